/*
 * Holds one country as the API sends it, and toCountry hands its id, code and name, in that order,
 * to Country.newCountry.
 */
package cr.ole.appxi.api.appxi.model;

import cr.ole.appxi.db.Country;

public class CountryResponse {
    private Integer countryId;
    private String code;
    private String name;

    public CountryResponse(Integer countryId, String code, String name) {
        this.countryId = countryId;
        this.code = code;
        this.name = name;
    }

    public Country toCountry() {
        return Country.newCountry(countryId, code, name);
    }
}
