/*
 * Holds the catalogue of trip and request statuses, one row per numeric code, and classifies a
 * code into the states the rest of the app branches on. newRequestStatus seeds or renames a row by
 * code. Trip and DriverStat refer to these rows. Every predicate and getStatusMessage switch on
 * the code field, so it must be set before any of them is called.
 */
package cr.ole.appxi.db;

import android.content.Context;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import cr.ole.appxi.R;

import java.util.List;

@Table(name = "RequestStatus")
public class RequestStatus extends Model {

    @Column(name = "name")
    public String name;

    @Column(index = true, name = "code")
    public Integer code;


    /**
     * Codes stored in the code column and compared by the predicates below.
     */
    public static final int EN_CAMINO = 1;
    public static final int ACEPTADO = 2;
    public static final int CANCELADO_TAXI = 3;
    public static final int CANCELADO_USUARIO = 4;
    public static final int RECHAZADO = 5;
    public static final int TERMINADO = 6;
    public static final int TIEMPO_AGOTADO = 7;
    public static final int SOLICITADO = 8;


    /**
     * Reverse lookups: the Trip and DriverStat rows whose tripStatus column refers to this row's
     * id.
     */
    public List<Trip> trips() {
        return getMany(Trip.class, "tripStatus" );
    }

    public List<DriverStat> stats() {
        return getMany(DriverStat.class, "tripStatus" );
    }

    public static RequestStatus getRequestStatus(Integer code){

        return new Select()
                .from(RequestStatus.class)
                .where("code = ?", code)
                .executeSingle();
    }



    /**
     * True only for codes 3 and 4, the two cancellation codes.
     */
    public Boolean cancelled(){
        switch (this.code){

            case CANCELADO_TAXI:
            case CANCELADO_USUARIO:
                return true;

            default:
                return false;
        }
    }

    public Boolean cancelledByDriver(){

        return this.code.equals( CANCELADO_TAXI );
    }

    public Boolean cancelledByUser(){

        return this.code.equals( CANCELADO_USUARIO );
    }

    public Boolean requested(){
        return this.code.equals( SOLICITADO );
    }

    public Boolean accepted(){
        return this.code.equals( ACEPTADO );
    }

    public Boolean onTheWay(){

        return this.code.equals( EN_CAMINO );
    }

    public Boolean timeOut(){

        return this.code.equals( TIEMPO_AGOTADO );
    }

    public Boolean rejected(){

        return this.code.equals( RECHAZADO );
    }

    public Boolean ended(){

        return this.code.equals( TERMINADO );
    }

    /**
     * Only codes 1 and 2 count as active; SOLICITADO, code 8, is neither active nor finished.
     */
    public Boolean isActive(){
        switch (this.code){
            case EN_CAMINO:
            case ACEPTADO:
                return true;
            default:
                return false;
        }
    }

    /**
     * The five terminal codes 3 through 7; Trip.setStatus relies on this to clear request flags.
     */
    public Boolean isFinished(){

        switch( this.code ){
            case CANCELADO_TAXI:
            case CANCELADO_USUARIO:
            case RECHAZADO:
            case TERMINADO:
            case TIEMPO_AGOTADO:
                return true;

            default:
                return false;
        }
    }



    /**
     * Maps six codes to string resources, with EN_CAMINO using the trip_accepted_by_driver text.
     * ACEPTADO and SOLICITADO have no case and yield null.
     */
    public String getStatusMessage(Context ctx){
        String statusMessage = null;

        switch( this.code ){

            case EN_CAMINO: {
                statusMessage = ctx.getString(R.string.trip_accepted_by_driver);
                break;
            }

            case RECHAZADO: {
                statusMessage = ctx.getString(R.string.trip_rejected_by_driver);
                break;
            }
            case TIEMPO_AGOTADO: {
                statusMessage = ctx.getString(R.string.trip_time_out);
                break;
            }
            case CANCELADO_TAXI: {
                statusMessage = ctx.getString(R.string.trip_cancelled_by_driver_push);
                break;
            }
            case CANCELADO_USUARIO: {
                statusMessage = ctx.getString(R.string.trip_cancelled_by_user);
                break;
            }
            case TERMINADO: {
                statusMessage = ctx.getString(R.string.trip_end);
                break;
            }
        }

        return statusMessage;
    }


    /**
     * Upsert by code: an existing row only has its name replaced, then it is saved.
     */
    public static RequestStatus newRequestStatus(Integer code, String name){
        RequestStatus requestStatus = RequestStatus.getRequestStatus(code);

        if(requestStatus == null){
            requestStatus = new RequestStatus();
            requestStatus.code = code;
        }

        requestStatus.name = name;
        requestStatus.save();

        return requestStatus;
    }
}
