/*
 * Builds a cancel-proof, untitled dialog from a fixed layout and hands its two buttons the
 * caller's listeners, so all actions stay with the caller.
 */
package com.a815q.rosedaddy.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.a815q.rosedaddy.R;

/**
 * Update Version Dialog - negative: close the app, positive: go to the store
 */

public class UpdateVersionDialog extends Dialog {

    public UpdateVersionDialog(Context context, View.OnClickListener negativeClickListener, View.OnClickListener positiveClickListener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_update_version);
        // The back key cannot close it, and a click does not dismiss it either; a listener must do
        // that.
        setCancelable(false);

        findViewById(R.id.btnNegative).setOnClickListener(negativeClickListener);
        findViewById(R.id.btnPositive).setOnClickListener(positiveClickListener);
    }
}
