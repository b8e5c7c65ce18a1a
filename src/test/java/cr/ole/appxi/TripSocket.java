/*
 * Opens an OkHttp WebSocket to the URL in the appxi.socket.url system property, with the secret as
 * a query parameter, and has the constructor block until the socket is open and the test server
 * reports that secret as connected. Every text frame received is queued for next(), and sendTrip
 * writes trip messages in the same JSON shape that RiderMapTest expects from the app.
 */
package cr.ole.appxi;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.squareup.okhttp.ws.WebSocket;
import com.squareup.okhttp.ws.WebSocketCall;
import com.squareup.okhttp.ws.WebSocketListener;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okio.Buffer;

/** The other party's device on the trip socket: what it receives, and trip messages it sends. */
class TripSocket {
    final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final String secret;
    /**
     * Released by onOpen, so the constructor can wait until socket is assigned.
     */
    private final CountDownLatch open = new CountDownLatch(1);
    private WebSocket socket;

    TripSocket(String secret) throws Exception {
        this.secret = secret;
        OkHttpClient client = new OkHttpClient();
        // A read timeout of 0 lets the socket sit idle between messages without the read timing
        // out.
        client.setReadTimeout(0, TimeUnit.MILLISECONDS);
        WebSocketCall.create(client, new Request.Builder()
                .url(System.getProperty("appxi.socket.url") + "?secret=" + secret).build()).enqueue(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                socket = webSocket;
                open.countDown();
            }

            @Override
            public void onFailure(IOException e, Response response) {
            }

            @Override
            public void onMessage(ResponseBody message) throws IOException {
                received.add(message.string());
                message.close();
            }

            @Override
            public void onPong(Buffer payload) {
            }

            @Override
            public void onClose(int code, String reason) {
            }
        });
        // The wait ends after ten seconds even if the socket never opened; socket then stays null.
        open.await(10, TimeUnit.SECONDS);
        // Up to 100 checks, 50 ms apart (about five seconds), for the server to register this
        // device.
        for (int i = 0; i < 100 && !AppTestBase.SERVER.isConnected(secret); i++) {
            Thread.sleep(50);
        }
    }

    void sendTrip(int tripId, int statusId, String to) throws IOException {
        socket.sendMessage(RequestBody.create(WebSocket.TEXT, "{\"messageType\":\"trip\",\"tripId\":" + tripId
                + ",\"statusId\":" + statusId + ",\"who\":\"" + secret + "\",\"to\":\"" + to + "\"}"));
    }

    String next() throws InterruptedException {
        // Returns null if nothing arrives within five seconds.
        return received.poll(5, TimeUnit.SECONDS);
    }
}
