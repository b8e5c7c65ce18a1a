/*
 * A sticky service that keeps a websocket open for the current user and drives it through
 * Messenger messages. Binding builds the socket. MSG_PING reconnects or closes it depending on
 * whether a user is logged in, MSG_CONNECT rebuilds it, MSG_DISCONNECT closes it, and
 * MSG_SEND_TRIP sends a trip either over the socket or as a push through RestClient. The connected
 * flag is set right after each connect call and cleared on disconnect, and it prevents
 * reconnecting an instance already marked connected. Incoming trip statuses post MessageReceived
 * and may show a notification built from the intent saved on bind.
 */
package cr.ole.appxi.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import cr.ole.appxi.api.appxi.Api;
import cr.ole.appxi.api.appxi.RestClient;
import cr.ole.appxi.db.Trip;
import cr.ole.appxi.db.User;
import cr.ole.appxi.db.UserStatus;
import cr.ole.appxi.utils.NotificationUtils;
import cr.ole.appxi.websocket.AppxiWebSocket;

import de.greenrobot.event.EventBus;

public class WebsocketService extends Service {

    private static final String TAG = WebsocketService.class.getSimpleName();
    /**
     * Message.what values for IncomingHandler; MSG_SEND_TRIP expects the trip id in arg1.
     */
    public static final int MSG_SEND_TRIP = 1;
    public static final int MSG_PING = 2;
    public static final int MSG_DISCONNECT = 3;
    public static final int MSG_CONNECT = 4;

    private Intent intent;
    /**
     * Reflects only whether connect was last called on the current instance, not whether the
     * socket is actually open.
     */
    private Boolean connected = false;

    private AppxiWebSocket appxiWebSocket;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "Socket Service Running");
        // START_STICKY asks the system to recreate the service if it is killed. No socket is built
        // here; that happens on bind or when a message arrives.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(TAG, "Socket Service Bind");
        // Saved for showNotification; notifications need a bind to have happened first.
        this.intent = intent;
        initWebSocket(User.getCurrentUser());
        return mMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "Socket Service Destroy");
        disconnect();
    }

    private void disconnect()
    {
        if(appxiWebSocket != null) {
            appxiWebSocket.disconnect();
            // The socket reference is kept, so a later ping skips rebuilding it but sees connected
            // as false and calls connect on the same instance.
            connected = false;
        }
    }

    private void ping()
    {
        // With no logged-in user, ping closes any open socket instead of connecting.
        if (User.getCurrentUser() == null) {
            if (appxiWebSocket != null) {
                disconnect();
            }
        } else {
            if (appxiWebSocket == null) {
                initWebSocket(User.getCurrentUser());
            }
            if (!connected && appxiWebSocket != null) {
                appxiWebSocket.connect();
                connected = true;
            }
        }
    }

    private void sendTrip(int tripId)
    {
        Trip trip = Trip.getTrip(tripId);
        if(trip != null) {
            if (appxiWebSocket == null) {
                initWebSocket(User.getCurrentUser());
            }
            if (appxiWebSocket == null) {
                // No user with a secret is logged in, so there is no socket to send on.
                return;
            }
            if (!connected) {
                appxiWebSocket.connect();
                connected = true;
            }

            // A requested trip is sent over the socket only once, guarded by didSendRequest, while
            // rejected, accepted, timed-out and on-the-way trips are sent every time.
            if(trip.tripStatus.requested() && !trip.didSendRequest()) {
                appxiWebSocket.sendTrip(trip);
            }
            else if(trip.tripStatus.rejected() || trip.tripStatus.accepted() || trip.tripStatus.timeOut() || trip.tripStatus.onTheWay() )
            {
                appxiWebSocket.sendTrip(trip);
            }
            else if(trip.tripStatus.cancelledByUser()) {
                // A cancellation by the passenger is pushed to the driver; every other remaining
                // status is pushed to the passenger.
                RestClient.sendCustomPush(trip.taxiDriver, trip.getStatusMessage(this), "trip", trip.getSocketMessage());
            }
            else
            {
                RestClient.sendCustomPush(trip.user, trip.getStatusMessage(this), "trip", trip.getSocketMessage());
            }
        }
    }

    class IncomingHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_SEND_TRIP:
                    sendTrip(msg.arg1);
                    break;

                case MSG_PING:
                    ping();
                    break;

                case MSG_CONNECT:
                    // Always builds a new socket for the current user, closing the old one, while
                    // ping reuses an existing one.
                    initWebSocket(User.getCurrentUser());
                    break;

                case MSG_DISCONNECT:
                    disconnect();
                    break;

                default:
                    super.handleMessage(msg);
            }
        }
    }

    final Messenger mMessenger = new Messenger(new IncomingHandler());

    private void initWebSocket(User user)
    {
        // Without a user or secret, the existing socket is closed but the reference is kept.
        if(user != null && user.secret != null) {
            // Disconnects and replaces any existing socket instance.
            disconnect();
            appxiWebSocket = new AppxiWebSocket(user.secret, new AppxiWebSocket.AppxiWebSocketCallback() {
                @Override
                public void newTripStatusReceived(Trip trip) {
                    showNotification(trip);
                }

                @Override
                public void errorSendingMessage() {

                    // If the active trip is still in requested state when a send fails, the driver
                    // is flagged as disconnected on the server and subscribers are notified.
                    Trip trip = Trip.getActiveTrip(User.getCurrentUser());
                    if (trip != null && trip.tripStatus.requested()) {
                        RestClient.updateUserFlag(trip.taxiDriver, Api.USER_DRIVER_STATUS, UserStatus.DISCONECTED);
                        EventBus.getDefault().post(new ErrorSendingMessage());
                    }
                }
            });

            appxiWebSocket.connect();
            connected = true;
        }
        else
        {
            disconnect();
        }
    }

    private void showNotification(Trip trip) {
        if(trip != null) {
            // Posted for every non-null trip, even when the notification below is suppressed.
            EventBus.getDefault().post(new MessageReceived());
            User user = User.getCurrentUser();
            // Passengers get no notification for a requested status; drivers do.
            if(user != null && !user.isDriver() && trip.tripStatus.requested())
            {
                return;
            }
            NotificationUtils.showNotificationMessage(getApplicationContext(), intent, trip.getNotificationTitle(), trip.getStatusMessage(getApplicationContext()), trip.tripId);
        }
    }

    /**
     * Marker events with no data; subscribers react only to their type.
     */
    public class MessageReceived
    {

    }

    public class ErrorSendingMessage
    {

    }
}
