/*
 * Holds one identification type from the API, and toIdentificationType builds an
 * IdentificationType from its id and name through IdentificationType.newIdentificationType.
 */
package cr.ole.appxi.api.appxi.model;

import cr.ole.appxi.db.IdentificationType;

public class IdentificationTypeResponse {
    private Integer typeId;
    private String name;

    public IdentificationTypeResponse(Integer typeId, String name) {
        this.typeId = typeId;
        this.name = name;
    }

    public IdentificationType toIdentificationType() {
        return IdentificationType.newIdentificationType(typeId, name);
    }
}
