package cr.ole.appxi.api.appxi.model;

import cr.ole.appxi.db.DriverStat;
import cr.ole.appxi.db.RequestStatus;
import cr.ole.appxi.db.User;

/**
 * How many of the driver's trips of the day ended in one status.
 */
public class TripStatsResponse {
    private Integer tripStatusId;
    private String description;
    private Float count;

    public TripStatsResponse(Integer tripStatusId, String description, Float count) {
        this.tripStatusId = tripStatusId;
        this.description = description;
        this.count = count;
    }

    /**
     * Stored for the signed-in driver, whose stats are the ones shown.
     */
    public DriverStat toDriverStat() {
        return DriverStat.newDriverStat(RequestStatus.getRequestStatus(tripStatusId), description,
                User.getCurrentUser(), count);
    }
}
