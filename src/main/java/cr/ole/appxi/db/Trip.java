/*
 * Mirrors one trip locally, linking passenger, driver, car and a RequestStatus row. It keeps two
 * local flags: isActive marks the current trip, and requestActive marks a request still in
 * progress. newTrip inserts or refreshes a row by tripId and marks it sent, leaving local flags
 * alone on existing rows. setStatus records a status change, flags the driver on rejection and
 * clears every requestActive flag once the status is terminal; setActive clears isActive on all
 * rows before setting it here. The rest turns stored state into notification text, navigation URIs
 * and a JSON socket payload.
 */
package cr.ole.appxi.db;

import android.content.Context;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.google.android.gms.maps.model.LatLng;

import cr.ole.appxi.R;
import cr.ole.appxi.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "Trip")
public class Trip extends Model{
    @Column(name = "taxiDriver", onDelete = Column.ForeignKeyAction.SET_NULL, onUpdate = Column.ForeignKeyAction.CASCADE)
    public User taxiDriver;

    @Column(name = "car", onDelete = Column.ForeignKeyAction.SET_NULL, onUpdate = Column.ForeignKeyAction.CASCADE)
    public Car car;

    @Column(name = "user", onDelete = Column.ForeignKeyAction.SET_NULL, onUpdate = Column.ForeignKeyAction.CASCADE)
    public User user;

    @Column(index = true, name = "tripId")
    public Integer tripId;

    @Column(name = "distance")
    public Double distance;

    /**
     * isActive, sent, requestActive and requestSent hold Generics.YES or Generics.NO rather than
     * booleans.
     */
    @Column(name = "isActive")
    public Integer isActive;

    @Column(name = "startingDate")
    public Date startingDate;

    @Column(name = "creationDate")
    public Date creationDate;

    @Column(name = "paidAmount")
    public Double paidAmount;

    @Column(name = "paidCash")
    public Double paidCash;

    @Column(name = "address")
    public String address;

    @Column(name = "sent")
    public Integer sent;

    /**
     * Raw status code as received, kept even when no RequestStatus row matches; tripStatus holds
     * the resolved row.
     */
    @Column(name = "tripStatusId")
    public Integer tripStatusId;

    @Column(name = "grade")
    public Integer grade;

    @Column(name = "comments")
    public String comments;

    @Column(name = "tripStatus", onDelete = Column.ForeignKeyAction.SET_NULL, onUpdate = Column.ForeignKeyAction.CASCADE)
    public RequestStatus tripStatus;

    /**
     * The status already shown to the user; shouldShowMessage compares it with tripStatus by code.
     */
    @Column(name = "lastStatusReviewed")
    public RequestStatus lastStatusReviewed;

    @Column(name = "requestActive")
    public Integer requestActive;

    @Column(name = "requestSent")
    public Integer requestSent;


    public Boolean didSendRequest(){
        return Generics.integerToBoolean(this.requestSent);
    }

    /**
     * For example, reviewed code 1 with current code 6 gives true, equal codes give false, and a
     * null current status with a reviewed one gives false.
     */
    public Boolean shouldShowMessage(){

        Boolean showMessage;

        if( this.lastStatusReviewed == null ){ // Nunca lo has mostrado
            showMessage = true;
        }
        else{
            showMessage = (this.tripStatus != null && !this.tripStatus.code.equals( this.lastStatusReviewed.code )); // Lo muestras si el estado no es el mismo
        }

        return showMessage;
    }


    /**
     * Persists immediately with save(), so the change does not wait for another write.
     */
    public void setLastStatusReviewed(RequestStatus lastStatusReviewed) {
        this.lastStatusReviewed = lastStatusReviewed;
        this.save();
    }

    public LatLng getDestination() {
        return user.getPosition();
    }


    public String getDestinationWazeUri(){
        return "waze://?ll=" +
                String.valueOf(this.getDestination().latitude) +
                "," + String.valueOf(this.getDestination().longitude) +
                "&navigate=yes";
    }

    /**
     * The same point becomes google.navigation:q=9.3697,-83.6995, without a navigate flag.
     */
    public String getDestinationGoogleMapsUri(){
        return "google.navigation:q=" +
                String.valueOf(this.getDestination().latitude) +
                "," + String.valueOf(this.getDestination().longitude);
    }

    public void setRequestActive(){
        this.requestActive = Generics.YES;
        this.save();
    }


    /**
     * One bulk UPDATE over the whole table, not only one trip; Trip objects already in memory keep
     * their old value.
     */
    public static void setRequestsInactive(){

        new Update(Trip.class)
                .set("requestActive = ?", Generics.NO)
                .where("requestActive = ?", Generics.YES)
                .execute();
    }

    /**
     * Saves the new status before the side effects, so rejection and finish handling below act on
     * what is already stored.
     */
    public void setStatus(Integer status){

        this.tripStatusId = status;

        this.tripStatus = RequestStatus.getRequestStatus( status );

        this.save();

        // On a rejection the assigned driver's row gets rejectedTrip set and is saved separately.
        if(this.tripStatus != null && this.tripStatus.rejected() && this.taxiDriver != null){
            this.taxiDriver.rejectedTrip = Generics.YES;

            this.taxiDriver.save();
        }

        if( this.tripStatus != null && this.tripStatus.isFinished() ){
            // The bulk update also writes NO to this row in the database; the next line mirrors it
            // on this instance so a later save() does not write YES back.
            Trip.setRequestsInactive();
            this.requestActive = Generics.NO;
        }




    }

    public static Trip getActiveRequest(){
        return new Select()
                .from(Trip.class)
                .where("requestActive = ?", Generics.YES)
                .executeSingle();
    }


    public static List<Trip> getTripPendingToSend(){

        return new Select()
                .from(Trip.class)
                .where("sent = ?", Generics.NO)
                .execute();
    }

    public static Trip getTrip(Integer tripId){
        return new Select()
                .from(Trip.class)
                .where("tripId = ?", tripId)
                .executeSingle();
    }
    /**
     * Drivers are matched on the taxiDriver column and passengers on user, taking the first
     * matching row; a null user yields null.
     */
    public static Trip getActiveTrip(User user){

        return user != null && user.isDriver() ? getActiveTripForDriver(user) : user != null
                && !user.isDriver() ? new Select()
                .from(Trip.class)
                .where("user = ? AND isActive = ?", user.getId(), Generics.YES)
                .executeSingle() : null;
    }


    public static List<Trip> getFinishedTrips(User user){

        RequestStatus finished = RequestStatus.getRequestStatus( RequestStatus.TERMINADO );

        // tripStatus stores the RequestStatus row id, not its code, so the TERMINADO row is looked
        // up first; null is returned when that row or the user is missing.
        return user != null && finished != null ? new Select()
                .from(Trip.class)
                .where("user = ? AND tripStatus = ?", user.getId(), finished.getId())
                .orderBy("startingDate DESC")
                .execute() : null;
    }

    private static Trip getActiveTripForDriver(User user){
        return new Select()
                .from(Trip.class)
                .where("taxiDriver = ? AND isActive = ?", user.getId(), Generics.YES)
                .executeSingle();
    }

    public static void setAllInactive(){

        new Update(Trip.class)
                .set("isActive = ?", Generics.NO)
                .where("isActive = ?", Generics.YES)
                .execute();

    }


    /**
     * Upsert by tripId. New rows start with requestSent, requestActive and isActive at NO, while
     * existing rows keep those local flags. All other fields are overwritten and sent becomes YES,
     * so the row drops out of getTripPendingToSend.
     */
    public static Trip newTrip(Integer tripId, User taxiDriver, User user, Integer tripStatusId,
                               Date startingDate, Double paidAmount, Double paidCash, Double distance,
                               Date creationDate, Car car, String address, Integer grade, String comments){

        Trip trip = Trip.getTrip ( tripId );

        if(trip == null){
            trip = new Trip();
            trip.tripId = tripId;
            trip.requestSent = Generics.NO;
            trip.requestActive = Generics.NO;
            trip.isActive = Generics.NO;
        }

        trip.taxiDriver = taxiDriver;
        trip.car = car;
        trip.user = user;
        trip.tripStatusId = tripStatusId;
        // An unknown code leaves tripStatus null while tripStatusId keeps the number.
        trip.tripStatus = RequestStatus.getRequestStatus(tripStatusId);
        trip.startingDate = startingDate;
        trip.paidAmount = paidAmount;
        trip.paidCash = paidCash;
        trip.distance = distance;
        trip.creationDate = creationDate;
        trip.address = address;
        trip.grade = grade;
        trip.comments = comments;
        trip.sent = Generics.YES;
        trip.save();

        return trip;
    }



    /**
     * Uses the same today-or-otherwise format as Message.createdDateStr, applied to startingDate.
     */
    public String startDateStr(){
        String strDate="";
        if( DateUtils.isToday(startingDate) ){
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.getDefault());
            strDate=sdf.format(startingDate);
        }
        else{
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd", Locale.getDefault());
            strDate=sdf.format(startingDate);
        }

        return strDate;
    }

    public void setInactive() {
        this.isActive = Generics.NO;

        this.save();
    }

    /**
     * Clearing every row first leaves this trip as the only one with isActive YES after the save.
     */
    public void setActive() {

        Trip.setAllInactive();

        this.isActive = Generics.YES;

        this.save();
    }



    /**
     * A SOLICITADO trip with a passenger gets the request text with that passenger's full name.
     * Otherwise the status's own text is used, which is null for ACEPTADO. A null ctx or
     * tripStatus gives an empty string.
     */
    public String getStatusMessage(Context ctx){

        String message;

        if( this.tripStatus != null && this.tripStatus.requested() && this.user != null ){ //Viaje
            message = String.format( ctx.getString(R.string.trip_request_trip), this.user.getFullName() );
        }
        else{ // Estados variados
            message =  ctx != null && this.tripStatus != null ? this.tripStatus.getStatusMessage( ctx )
                    : "";
        }

        return message;
    }



    /**
     * On a driver's device with a passenger set, the passenger's name is the title; otherwise the
     * driver's name if a driver is set, else null.
     */
    public String getNotificationTitle(){
        String title = null;

        User currentUser = User.getCurrentUser();

        if( currentUser != null && currentUser.isDriver() && this.user != null ){
            title = this.user.getFullName();
        }
        else if(this.taxiDriver != null){
            title = this.taxiDriver.getFullName();
        }

        return title;
    }


    /**
     * Builds a JSON object with messageType trip, tripId, statusId, who and to. who is the current
     * side's secret and to is the other side's, so a driver sends from taxiDriver to user and a
     * passenger the reverse. Returns null when User.getCurrentUser gives null or a JSONException
     * is caught.
     */
    public String getSocketMessage(){
        String socketMessage = null;

        try {
            User currentUser = User.getCurrentUser();

            if( currentUser != null ){

                String from;
                String to;

                if( currentUser.isDriver() ){
                    from  = this.taxiDriver.secret;
                    to = this.user.secret;
                }
                else{
                    to = this.taxiDriver.secret;
                    from = this.user.secret;
                }

                JSONObject json = new JSONObject();
                json.put("messageType","trip");
                json.put("tripId", this.tripId);
                json.put("statusId", this.tripStatus.code);
                json.put("who", from);
                json.put("to", to);



                socketMessage = json.toString();

            }

        }catch (JSONException e){
            e.printStackTrace();
        }

        return socketMessage;
    }


}
