/*
 * Android broadcast receiver whose onReceive takes the delivered context and intent and performs
 * no work.
 */
package cr.ole.appxi.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AcceptTripReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent i) {
    }

}
