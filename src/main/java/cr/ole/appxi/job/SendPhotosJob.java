/*
 * Uploads each user's stored photo as a multipart form post, one user at a time, from a queued job
 * that needs network and is persisted. A run with no upload URL only asks the API for one and
 * keeps it in urlToUpload; the upload chain starts from that callback. Each pass runs on a new
 * worker thread that re-reads User.getPhotosToSend and handles only its first entry. An upload, a
 * skip or a missing file then starts the next pass, so the chain ends when the list is empty or a
 * pass throws.
 */
package cr.ole.appxi.job;

import android.util.Log;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.path.android.jobqueue.RetryConstraint;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import cr.ole.appxi.api.appxi.Api;
import cr.ole.appxi.api.appxi.ApiInterceptor;
import cr.ole.appxi.api.appxi.RestClient;
import cr.ole.appxi.api.appxi.model.ApiResponse;
import cr.ole.appxi.db.Generics;
import cr.ole.appxi.db.User;

import java.io.File;
import java.io.IOException;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;

public class SendPhotosJob extends Job
{
    public static final int PRIORITY = 80;
    private static final String TAG = SendPhotosJob.class.getSimpleName();
    /**
     * Set only by the success callback in getUrlToUpload; while it is null, onRun fetches it
     * instead of uploading.
     */
    private String urlToUpload;

    public SendPhotosJob()
    {
        // Priority 80, run only with network, and persisted so a queued job outlives a process
        // restart.
        super(new Params(PRIORITY).requireNetwork().persist());
    }

    @Override
    public void onAdded()
    {
    }

    @Override
    public void onRun() throws Throwable
    {
        // This first branch sends nothing itself: uploads begin from the URL callback.
        if(urlToUpload == null)
        {
            getUrlToUpload();
        }
        else
        {
            sendPendingPhotos();
        }
    }

    @Override
    protected void onCancel()
    {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount)
    {
        // Any photo still pending forces a retry whatever the run count; with none left, the
        // default policy decides.
        List<User> photos = User.getPhotosToSend();

        return photos != null && photos.size() > 0 ? RetryConstraint.RETRY :
                super.shouldReRunOnThrowable(throwable, runCount, maxRunCount);
    }

    private void sendPendingPhotos()
    {
        // The list is read on the calling thread before the worker starts, and each pass handles
        // only its head.
        final List<User> photos = User.getPhotosToSend();

        // Every pass, including each recursive call, starts a new thread, so the blocking upload
        // never runs on the caller's thread and the chain does not deepen any stack.
        Thread sendUserThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if(photos != null && photos.size() > 0)
                {
                    try
                    {
                        if(photos.get(0).photoPath != null)
                        {
                            sendPhoto(photos.get(0));
                        }
                        else
                        {
                            // Nothing to upload: the picture is cleared and the chain moves on.
                            photos.get(0).setProfilePicture(null);
                            sendPendingPhotos();
                        }
                    }
                    catch(Exception e)
                    {
                        // Any exception ends the chain here, including the IOException that
                        // sendPhoto throws on a failed upload: it is logged and no further pass
                        // starts.
                        Log.v(TAG, "CHECK THIS: " + e.toString());
                    }
                }
            }
        });
        sendUserThread.start();
    }

    private void sendPhoto(User user) throws Exception
    {
        File file = new File(user.photoPath);

        // A path whose file is gone is not treated as an error: the picture is cleared and the
        // chain goes on, as in the null-path case.
        if(file.exists())
        {
            Log.v(TAG, "TRYING TO UPLOAD: " + user.photoPath);
            OkHttpClient client = new OkHttpClient();

            MultipartBuilder builder = new MultipartBuilder();
            builder.type(MultipartBuilder.FORM);
            // The image goes under form field "file" with the file's own name and type image/jpg.
            // The user's secret and the API key follow as plain form fields.
            builder.addFormDataPart("file", file.getName(),
                    RequestBody.create(MediaType.parse("image/jpg"), file));
            builder.addPart(
                    Headers.of("Content-Disposition", "form-data; name=\"userSecret\""),
                    RequestBody.create(null, user.secret));
            builder.addPart(
                    Headers.of("Content-Disposition", "form-data; name=\"apiKey\""),
                    RequestBody.create(null, ApiInterceptor.API_KEY));

            RequestBody requestBody = builder.build();

            // The API key is sent twice, as this header and as the apiKey form field.
            Request request = new Request.Builder()
                    .header("apiKey", ApiInterceptor.API_KEY)
                    .header("User-Agent", ApiInterceptor.USER_AGENT)
                    .url(urlToUpload)
                    .post(requestBody)
                    .build();

            // execute() blocks until the response arrives, which is why sendPhoto is called only
            // from the worker thread.
            Response response = client.newCall(request).execute();

            // On a non-success status, photoSent is saved as NO and the body is closed to release
            // the connection. The throw then stops the chain in the caller's catch.
            if (!response.isSuccessful())
            {
                Log.v(TAG, "ERROR UPLOADING");
                user.photoSent = Generics.NO;
                user.save();
                response.body().close();
                throw new IOException("Unexpected response " + response);
            }
            else
            {
                Log.v(TAG, "IMAGE UPLOADED");
                // string() reads the whole body, which also closes it.
                Log.v(TAG, response.body().string());
                // photoSent is saved as YES before the next pass re-reads the pending list.
                user.photoSent = Generics.YES;
                user.save();
                sendPendingPhotos();
            }

        }
        else
        {
            Log.v(TAG, "FILE DOESN'T EXISTS: " + user.photoPath);
            user.setProfilePicture(null);
            sendPendingPhotos();
        }
    }

    private void getUrlToUpload()
    {
        Api api = RestClient.getInstance().getApi();

        api.getPhotoURL(new Callback<ApiResponse<String>>()
        {
            @Override
            public void success(ApiResponse<String> stringApiResponse, retrofit.client.Response response)
            {
                // A null value leaves urlToUpload null and starts nothing. The empty failure
                // callback below does the same, so such a run ends with no upload.
                if(stringApiResponse.getValue() != null)
                {
                    urlToUpload = stringApiResponse.getValue();
                    sendPendingPhotos();
                }
            }

            @Override
            public void failure(RetrofitError error)
            {

            }
        });
    }
}
