/*
 * Handles Parse push messages. onPushReceive parses the JSON in the com.parse.Data extra. A
 * payload with a trip object updates that trip's status, shows a status notification and queues a
 * refresh job chosen by the current user's role. A payload with only an alert is stored as a
 * Message, shown, and announced by posting MessageReceived on the default EventBus. Both kinds of
 * notification use one id, so each replaces the last.
 */
package cr.ole.appxi.application;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.parse.ParsePushBroadcastReceiver;

import cr.ole.appxi.R;
import cr.ole.appxi.db.Message;
import cr.ole.appxi.db.RequestStatus;
import cr.ole.appxi.db.Trip;
import cr.ole.appxi.db.User;
import cr.ole.appxi.job.tripRequest.GetAppXiJob;
import cr.ole.appxi.job.tripRequest.UpdateTripJob;
import cr.ole.appxi.utils.NotificationUtils;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class AppxiBroadcastReceiver extends ParsePushBroadcastReceiver {

    private static final String TAG = AppxiBroadcastReceiver.class.getSimpleName();

    private static final int NOTIFICATION_MESSAGE_ID = 1000;

    public static final String TRIP_ID = "tripId";

    @Override
    protected void onPushReceive(Context context, Intent intent) {

        JSONObject data = getPushData(intent);

        // A trip payload takes priority; the !has("trip") check below stops a single push from
        // being handled twice.
        if (data != null && data.has("trip")) {
            handleTripNotification(data, context, intent);
        }

        if (data != null && data.has("alert") && !data.has("trip")) {

            // The title falls back to the app name when the payload carries none.
            String title = data.optString("title", context.getString(R.string.app_name));
            String message = data.optString("alert");

            Message.newMessageReceived(title, message, User.getCurrentUser());
            NotificationUtils.showNotificationMessage(context, intent, title, message, NOTIFICATION_MESSAGE_ID);
            EventBus.getDefault().post(new MessageReceived());
        }
    }

    private void handleTripNotification(JSONObject data, Context context, Intent intent) {
        try {
            JSONObject tripStatus = data.getJSONObject("trip");
            // getInt throws JSONException when statusId or tripId is missing, which skips the
            // status update but not the job queueing below.
            RequestStatus status = RequestStatus.getRequestStatus(tripStatus.getInt("statusId"));
            Trip trip = Trip.getTrip(tripStatus.getInt("tripId"));

            // An unknown status id, or a trip not stored locally, leaves the trip unchanged and
            // shows no notification.
            if (trip != null && status != null) {
                trip.setStatus(status.code);

                String title = context.getString(R.string.app_name);
                String message = status.getStatusMessage(context);
                NotificationUtils.showNotificationMessage(context, intent, title, message, NOTIFICATION_MESSAGE_ID);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs even after a JSON error. Drivers queue GetAppXiJob; everyone else, including the
        // case with no current user, queues UpdateTripJob.
        User user = User.getCurrentUser();
        if (user != null && user.isDriver()) {
            AppxiApplication.getInstance().getJobManager().addJobInBackground(new GetAppXiJob());
        } else {
            AppxiApplication.getInstance().getJobManager().addJobInBackground(new UpdateTripJob());
        }
    }

    @Override
    protected Notification getNotification(Context context, Intent intent) {
        Notification notification = super.getNotification(context, intent);

        // Notification.color exists only from API 21 onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notification.color = ContextCompat.getColor(context, R.color.colorAccent);
        }
        return notification;
    }

    @Override
    protected int getSmallIconId(Context context, Intent intent) {
        return NotificationUtils.getNotificationIcon();
    }

    private JSONObject getPushData(Intent intent) {
        // Stays null when the intent is null or its extra is not valid JSON, and onPushReceive
        // then does nothing.
        JSONObject pushData = null;
        try {
            pushData = intent != null ? new JSONObject(intent.getStringExtra("com.parse.Data")) : null;
        } catch (JSONException e) {
            Log.v(TAG, "Unexpected JSONException when receiving push data: ", e);
        }
        return pushData;
    }

    /**
     * An empty event, posted after a text message is saved, for subscribers to react to.
     */
    public class MessageReceived {

    }
}
