/*
 * Holds one request status from the API, and toRequestStatus builds a RequestStatus from its id
 * and name through RequestStatus.newRequestStatus.
 */
package cr.ole.appxi.api.appxi.model;

import cr.ole.appxi.db.RequestStatus;

public class RequestStatusResponse {
    private Integer statusId;
    private String name;

    public RequestStatusResponse(Integer statusId, String name) {
        this.statusId = statusId;
        this.name = name;
    }

    public RequestStatus toRequestStatus() {
        return RequestStatus.newRequestStatus(statusId, name);
    }
}
