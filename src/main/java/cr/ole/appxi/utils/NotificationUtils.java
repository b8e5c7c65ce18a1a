/*
 * Posts and removes the app's notifications by integer id. Each notification opens MainActivity
 * when tapped and cancels itself. The id serves both as the notification id and as the
 * PendingIntent request code. Showing again with the same id replaces the earlier notification,
 * and dismissNotification with that id removes it.
 */
package cr.ole.appxi.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import cr.ole.appxi.R;
import cr.ole.appxi.ui.activity.MainActivity;

public class NotificationUtils {

    /**
     * The intent is the push or the service's own; tapping the notification always opens the
     * map. Missing texts are shown empty.
     */
    public static void showNotificationMessage(Context context, Intent intent, String title, String message, int id) {
        Intent open = new Intent(context, MainActivity.class);
        // NEW_TASK is needed when the context is not an activity, such as a receiver or service.
        // CLEAR_TOP brings an existing MainActivity forward and closes what was stacked above it.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using the id as request code gives each id its own PendingIntent. UPDATE_CURRENT reuses
        // an existing one for the same id with the new intent's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(getNotificationIcon())
                .setColor(ContextCompat.getColor(context, R.color.colorAccent))
                .setContentTitle(title != null ? title : "")
                .setContentText(message != null ? message : "")
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A second call with the same id replaces the notification already shown, rather than
        // adding one.
        manager.notify(id, builder.build());
    }

    public static void dismissNotification(Integer id, Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id must equal the one given to showNotificationMessage for the right notification to
        // go away.
        manager.cancel(id);
    }

    /**
     * The small icon used by every notification this class posts.
     */
    public static int getNotificationIcon() {
        return R.drawable.ic_notification;
    }
}
