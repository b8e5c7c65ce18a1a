/*
 * Keeps one OkHttp WebSocket for the user and uses it to send trips and to receive trip status
 * changes. sendTrip queues a trip while no socket is open and starts connect; onOpen then sends
 * the queue through send. A failure drops the queue and reports one error, and only if something
 * was waiting. Incoming trip messages update the local trip, queue a background job and notify the
 * callback. call, webSocket and pending are shared between callers and OkHttp's callback threads,
 * and are read and written under this object's lock.
 */
package cr.ole.appxi.websocket;

import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.squareup.okhttp.ws.WebSocket;
import com.squareup.okhttp.ws.WebSocketCall;
import com.squareup.okhttp.ws.WebSocketListener;

import cr.ole.appxi.application.AppxiApplication;
import cr.ole.appxi.db.Generics;
import cr.ole.appxi.db.RequestStatus;
import cr.ole.appxi.db.Trip;
import cr.ole.appxi.db.User;
import cr.ole.appxi.job.tripRequest.GetAppXiJob;
import cr.ole.appxi.job.tripRequest.UpdateTripJob;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Trip messages between a rider and a driver, relayed by the server to the user named in "to".
 * The user's secret names the connection. Messages sent before the socket opens wait for it.
 */
public class AppxiWebSocket {

    private static final String TAG = AppxiWebSocket.class.getSimpleName();
    /**
     * The address comes from the appxi.socket.url system property and falls back to the built-in
     * default.
     */
    private static final String SOCKET_URL = System.getProperty("appxi.socket.url", "wss://api.rideservice.example/socket");

    /**
     * Both methods can be called from OkHttp's background threads or from the thread that called
     * sendTrip, not necessarily the main thread.
     */
    public interface AppxiWebSocketCallback {
        void newTripStatusReceived(Trip trip);

        void errorSendingMessage();
    }

    private final String userSecret;
    private final AppxiWebSocketCallback callback;
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Trips waiting for the socket to open. It is emptied on open, on failure and on disconnect.
     */
    private final List<Trip> pending = new ArrayList<>();
    private WebSocket webSocket;
    /**
     * Non-null from connect until that call closes or fails, or until disconnect. This is what
     * makes a second connect do nothing.
     */
    private WebSocketCall call;

    public AppxiWebSocket(String userSecret, AppxiWebSocketCallback callback) {
        this.userSecret = userSecret;
        this.callback = callback;
        // The socket waits for messages as long as it is open.
        client.setReadTimeout(0, TimeUnit.MILLISECONDS);
    }

    /**
     * Opens the socket in the background; does nothing while one is open or opening.
     */
    public synchronized void connect() {
        if (call != null) {
            return;
        }
        Request request = new Request.Builder().url(SOCKET_URL + "?secret=" + userSecret).build();
        // Captured so that callbacks of a call already replaced, after disconnect and a new
        // connect, cannot clear the newer call's state through closed.
        final WebSocketCall thisCall = WebSocketCall.create(client, request);
        call = thisCall;
        thisCall.enqueue(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                List<Trip> waiting;
                // The queue is swapped out under the lock and sent outside it, because send takes
                // the lock itself and does network work. Trips arriving after webSocket is set
                // skip the queue.
                synchronized (AppxiWebSocket.this) {
                    webSocket = socket;
                    waiting = new ArrayList<>(pending);
                    pending.clear();
                }
                for (Trip trip : waiting) {
                    send(trip);
                }
            }

            @Override
            public void onFailure(IOException e, Response response) {
                Log.v(TAG, "Socket failure: " + e);
                boolean lost;
                synchronized (AppxiWebSocket.this) {
                    // Only a failure with trips still waiting is reported. A failure of an idle or
                    // open socket just clears the state, so the next sendTrip connects again.
                    lost = !pending.isEmpty();
                    pending.clear();
                    closed(thisCall);
                }
                if (lost) {
                    callback.errorSendingMessage();
                }
            }

            @Override
            public void onMessage(ResponseBody message) throws IOException {
                // The body is read whole and then closed before parsing, as OkHttp requires of
                // message bodies.
                String text = message.string();
                message.close();
                received(text);
            }

            // Pongs carry nothing the app uses.
            @Override
            public void onPong(Buffer payload) {
            }

            @Override
            public void onClose(int code, String reason) {
                synchronized (AppxiWebSocket.this) {
                    closed(thisCall);
                }
            }
        });
    }

    /**
     * Callers hold the lock. The fields are cleared only if the closing call is still the current
     * one. For example, if call A is disconnected and call B is started, a late onClose from A
     * leaves B in place.
     */
    private void closed(WebSocketCall closedCall) {
        if (call == closedCall) {
            call = null;
            webSocket = null;
        }
    }

    public synchronized void disconnect() {
        if (webSocket != null) {
            try {
                // 1000 is the WebSocket normal-closure code.
                webSocket.close(1000, "disconnect");
            } catch (IOException | IllegalStateException e) {
                Log.v(TAG, "Closing: " + e);
            }
        } else if (call != null) {
            // A call still opening has no socket yet, so it is cancelled instead.
            call.cancel();
        }
        // Cleared whatever happened above, so the next connect starts fresh. Queued trips are
        // dropped without an error callback.
        call = null;
        webSocket = null;
        pending.clear();
    }

    public void sendTrip(Trip trip) {
        synchronized (this) {
            // The check and the queueing happen under one lock, so onOpen cannot flush the queue
            // between them and miss this trip.
            if (webSocket == null) {
                pending.add(trip);
                connect();
                return;
            }
        }
        send(trip);
    }

    private void send(Trip trip) {
        String message = trip.getSocketMessage();
        // A trip with no socket message sends nothing and is not marked as sent.
        if (message == null) {
            return;
        }
        try {
            WebSocket socket;
            synchronized (this) {
                // The socket may have closed since the caller checked. It then reads null, the
                // send throws, and the catch below reports the error.
                socket = webSocket;
            }
            socket.sendMessage(RequestBody.create(WebSocket.TEXT, message));
            // A request goes out once: the service checks this before sending it again.
            if (trip.tripStatus.requested()) {
                trip.requestSent = Generics.YES;
                trip.save();
            }
        } catch (IOException | IllegalStateException | NullPointerException e) {
            Log.v(TAG, "Error sending: " + e);
            callback.errorSendingMessage();
        }
    }

    /**
     * Handled as a push with the same payload: the trip takes the new status, then the driver
     * fetches his pending trip and a rider his active one.
     */
    private void received(String text) {
        try {
            JSONObject json = new JSONObject(text);
            // Any message whose messageType is not "trip" is ignored.
            if (!"trip".equals(json.optString("messageType"))) {
                return;
            }
            // A missing statusId or tripId throws JSONException, so the message is only logged.
            RequestStatus status = RequestStatus.getRequestStatus(json.getInt("statusId"));
            Trip trip = Trip.getTrip(json.getInt("tripId"));
            // An unknown trip or status leaves local data unchanged, but the refresh job below is
            // still queued.
            if (trip != null && status != null) {
                trip.setStatus(status.code);
            }
            User user = User.getCurrentUser();
            // With no signed-in user, the rider's job is queued.
            if (user != null && user.isDriver()) {
                AppxiApplication.getInstance().getJobManager().addJobInBackground(new GetAppXiJob());
            } else {
                AppxiApplication.getInstance().getJobManager().addJobInBackground(new UpdateTripJob());
            }
            if (trip != null && status != null) {
                // The callback only hears about trips whose status was actually updated.
                callback.newTripStatusReceived(trip);
            }
        } catch (JSONException e) {
            Log.v(TAG, "Unexpected message: " + text);
        }
    }
}
