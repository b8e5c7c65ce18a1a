/*
 * Holds the driver status lookup table, keyed by a server statusId, with constants for the three
 * ids that User relies on. getUserStatus finds the row for an id, and newUserStatus updates that
 * row or creates it, keeping one row per id as long as rows are created through it.
 */
package cr.ole.appxi.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

@Table(name = "UserStatus")
public class UserStatus extends Model {

    public static final Integer AVAILABLE = 1;
    public static final Integer BUSY = 2;
    public static final Integer DISCONECTED = 3;

    @Column(name = "statusId", unique = false, index = true)
    public Integer statusId;

    @Column(name = "name")
    public String name;

    public UserStatus() {
        super();
    }

    public Boolean isAvailable() {
        // Uses equals, so boxed ids compare by value; statusId has to be set.
        return statusId.equals(AVAILABLE);
    }

    public static UserStatus getUserStatus(Integer id) {
        return id != null ? new Select()
                .from(UserStatus.class)
                .where("statusId = ?", id)
                .executeSingle() : null;
    }

    public static UserStatus newUserStatus(Integer statusId, String name) {
        UserStatus status = UserStatus.getUserStatus(statusId);
        if (status == null) {
            status = new UserStatus();
            status.statusId = statusId;
        }
        status.name = name;
        status.save();
        return status;
    }
}
