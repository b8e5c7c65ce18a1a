package cr.ole.appxi.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.util.Patterns;
import android.widget.Toast;

import cr.ole.appxi.R;
import cr.ole.appxi.db.User;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    /**
     * DATE_SHORT is a calendar day, DATE_FULL a moment, both as the API writes them.
     */
    public enum DateFormatType {
        DATE_SHORT("yyyy-MM-dd"),
        DATE_FULL("yyyy-MM-dd HH:mm:ss");

        private final String pattern;

        DateFormatType(String pattern) {
            this.pattern = pattern;
        }
    }

    // Only one progress dialog is shown at a time; showing another replaces it.
    private static AlertDialog progressDialog;

    public static String dateToString(Date date, DateFormatType type) {
        return date == null ? null : new SimpleDateFormat(type.pattern, Locale.US).format(date);
    }

    public static String getDeviceUniqueIdentifier(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * A null context (a fragment already detached) shows nothing.
     */
    public static void showToast(Context context, int message) {
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    public static void showToast(Context context, String message) {
        if (context != null && message != null) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A wait message that can't be dismissed by the user, except through Cancel when a cancel
     * listener is given.
     */
    public static void showProgressDialog(Context context, int message, DialogInterface.OnClickListener onCancel) {
        dismissProgressDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false);
        if (onCancel != null) {
            builder.setNegativeButton(R.string.cancel, onCancel);
        }
        progressDialog = builder.show();
    }

    public static void dismissProgressDialog() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // Its activity is already gone.
            }
            progressDialog = null;
        }
    }

    public static File createImageFile() throws IOException {
        return createImageFile(null);
    }

    /**
     * A new JPEG file in the public pictures folder, named after the user when there is one.
     */
    public static File createImageFile(User user) throws IOException {
        String name = "JPEG_" + (user != null ? user.userId + "_" : "")
                + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "_";
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        folder.mkdirs();
        return File.createTempFile(name, ".jpg", folder);
    }
}
