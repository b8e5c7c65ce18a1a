/*
 * Tracks the status of a trip request for each driver, keeping one row per trip and driver pair
 * that newTripDriverRequest updates in place.
 */
package cr.ole.appxi.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

@Table(name = "TripDriverRequest")
public class TripDriverRequest extends Model {
    @Column(name = "trip", onDelete = Column.ForeignKeyAction.SET_NULL, onUpdate = Column.ForeignKeyAction.CASCADE)
    public Trip trip;

    @Column(name = "driver", onDelete = Column.ForeignKeyAction.SET_NULL, onUpdate = Column.ForeignKeyAction.CASCADE)
    public User driver;

    @Column(name = "status", onDelete = Column.ForeignKeyAction.SET_NULL, onUpdate = Column.ForeignKeyAction.CASCADE)
    public RequestStatus status;


    /**
     * Both arguments are dereferenced for their row ids, so neither may be null.
     */
    public static TripDriverRequest getTripDriverRequest(Trip trip, User driver){
        return new Select()
                .from(TripDriverRequest.class)
                .where("trip = ? AND driver = ?", trip.getId(), driver.getId())
                .executeSingle();
    }

    /**
     * Reuses the existing row for the pair and only replaces its status; a new row also gets trip
     * and driver. Either way it is saved.
     */
    public static TripDriverRequest newTripDriverRequest(Trip trip, User driver, RequestStatus status){

        TripDriverRequest request = TripDriverRequest.getTripDriverRequest(trip,driver);

        if(request == null){
            request = new TripDriverRequest();
            request.trip = trip;
            request.driver = driver;
        }

        request.status = status;
        request.save();


        return request;
    }
}
