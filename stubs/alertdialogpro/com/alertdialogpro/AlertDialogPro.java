// Replacement for AlertDialogPro (not served): its Builder is the support library's AlertDialog
// builder, which shows the same single-choice lists.
package com.alertdialogpro;

import android.content.Context;
import android.support.v7.app.AlertDialog;

public class AlertDialogPro {

    public static class Builder extends AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
