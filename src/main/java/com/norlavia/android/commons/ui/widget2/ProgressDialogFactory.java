/*
 * Builds, but does not show, a modal alert dialog holding a progress layout with a caller-given
 * message; the caller calls show and dismiss.
 */
package com.norlavia.android.commons.ui.widget2;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.norlavia.android.commons.R;

/**
 * Алертдиалоги с анимацией вращающегося круга и произвольным сообщением
 */
public class ProgressDialogFactory {

    public static AlertDialog createProgressDialog(Context context, String message) {
        final View view = LayoutInflater
                .from(context).inflate(R.layout.cmns_dialog_progress, null, false);

        final TextView textView = (TextView) view.findViewById(R.id.message);
        textView.setText(message);

        // Making it non-cancelable blocks the back key; the separate outside-touch flag set below
        // also blocks taps outside the dialog.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setCancelable(false)
                .setView(view)
                .create();

        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
