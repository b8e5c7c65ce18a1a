/*
 * Sends locally queued messages to the server one at a time, from a persisted job that waits for a
 * network connection. sendPendingMessages takes the first message from Message.getMessagesToSend
 * and sends its title and body with the owner's secret. A non-empty answer stores the server's
 * messageId, marks the message sent and repeats the lookup. No event is posted in any case, and a
 * failed request is only logged.
 */
package cr.ole.appxi.job;

import android.util.Log;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.path.android.jobqueue.RetryConstraint;

import cr.ole.appxi.api.appxi.Api;
import cr.ole.appxi.api.appxi.RestClient;
import cr.ole.appxi.api.appxi.model.ApiResponse;
import cr.ole.appxi.api.appxi.model.MessageResponse;
import cr.ole.appxi.db.Generics;
import cr.ole.appxi.db.Message;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SendMessagesJob extends Job {
    /**
     * Priority 60 is the lowest among these jobs.
     */
    public static final int PRIORITY = 60;
    private static final String TAG = SendMessagesJob.class.getSimpleName();

    public SendMessagesJob() {
        super(new Params(PRIORITY).requireNetwork().persist());
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        sendPendingMessages();
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        List<Message> messageList = Message.getMessagesToSend();

        // Only throwables raised during onRun reach here; request failures arrive in the callback
        // instead.
        if (messageList != null && messageList.size() > 0) {
            return RetryConstraint.RETRY;

        } else {
            return super.shouldReRunOnThrowable(throwable, runCount, maxRunCount);
        }
    }

    private void sendPendingMessages() {
        List<Message> messageList = Message.getMessagesToSend();

        // With nothing pending, the method returns and no event is posted.
        if (messageList != null && messageList.size() > 0) {
            sendMessage(messageList.get(0));
        }
    }

    private void sendMessage(final Message message) {
        Api api = RestClient.getInstance().getApi();

        // message.user must be set, because its secret is read before the request is built.
        api.sendMessage(message.user.secret, message.title, message.body,
                new Callback<ApiResponse<List<MessageResponse>>>() {
                    @Override
                    public void success(ApiResponse<List<MessageResponse>> listApiResponse, Response response) {
                        final List<MessageResponse> list = listApiResponse.getValue();

                        // Retrofit runs this callback on the Android main thread, so saving and
                        // the next lookup move to a new thread.
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (list != null && list.size() > 0) {
                                    // Only the first entry is used, even if the server returns
                                    // more.
                                    MessageResponse messageResponse = list.get(0);
                                    message.messageId = messageResponse.getMessageId();
                                    message.sent = Generics.YES;
                                    message.save();

                                    // Only a sent message goes on to the next one. After an
                                    // empty answer it waits for another job run.
                                    sendPendingMessages();
                                }
                            }
                        });
                        thread.start();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // The message keeps its unsent state, and no further message is tried in
                        // this run.
                        Log.v(TAG, error.toString());
                    }
                });
    }
}
