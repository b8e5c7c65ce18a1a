/*
 * Holds a rectangular area as two corner positions, northeast and southwest, with plain accessors
 * for each corner.
 */
package cr.ole.appxi.api.googleMaps.model;

public class BoundResponse {

    private PositionResponse northeast;

    private PositionResponse southwest;

    public BoundResponse(PositionResponse northeast, PositionResponse southwest) {
        this.northeast = northeast;
        this.southwest = southwest;
    }

    public PositionResponse getNortheast() {
        return northeast;
    }

    public void setNortheast(PositionResponse northeast) {
        this.northeast = northeast;
    }

    public PositionResponse getSouthwest() {
        return southwest;
    }

    public void setSouthwest(PositionResponse southwest) {
        this.southwest = southwest;
    }
}
