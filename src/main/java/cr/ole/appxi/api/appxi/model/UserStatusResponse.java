/*
 * Holds one user status from the API, and toUserStatus builds a UserStatus from its id and name
 * through UserStatus.newUserStatus.
 */
package cr.ole.appxi.api.appxi.model;

import cr.ole.appxi.db.UserStatus;

public class UserStatusResponse {
    private Integer statusId;
    private String name;

    public UserStatusResponse(Integer statusId, String name) {
        this.statusId = statusId;
        this.name = name;
    }

    public UserStatus toUserStatus() {
        return UserStatus.newUserStatus(statusId, name);
    }
}
