// Stand-in for com.afollestad.materialdialogs.MaterialDialog (material-dialogs library), for
// this build: the support AlertDialog with a title, a message and positive/negative buttons.
package com.afollestad.materialdialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;

/**
 * This stub is an AlertDialog, so getButton works on it; the library's MaterialDialog is not an
 * AlertDialog.
 */
public class MaterialDialog extends AlertDialog {

    protected MaterialDialog(final Builder builder) {
        super(builder.context);
        setTitle(builder.title);
        setMessage(builder.content);
        // AlertDialog closes itself after any button click; the negative button only does that.
        if (builder.positiveText != null) {
            setButton(BUTTON_POSITIVE, builder.positiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (builder.callback != null) {
                        builder.callback.onPositive(MaterialDialog.this);
                    }
                }
            });
        }
        if (builder.negativeText != null) {
            // A null listener means this button only closes the dialog; the library's
            // ButtonCallback also offers onNegative, which this stub lacks.
            setButton(BUTTON_NEGATIVE, builder.negativeText, (DialogInterface.OnClickListener) null);
        }
    }

    /** Button clicks. */
    public abstract static class ButtonCallback {
        public abstract void onPositive(@NonNull MaterialDialog dialog);
    }

    public static class Builder {
        protected final Context context;
        protected CharSequence title;
        protected CharSequence content;
        protected CharSequence positiveText;
        protected CharSequence negativeText;
        protected ButtonCallback callback;

        public Builder(@NonNull Context context) {
            this.context = context;
        }

        public Builder title(@StringRes int titleRes) {
            title = context.getText(titleRes);
            return this;
        }

        public Builder content(@StringRes int contentRes) {
            content = context.getText(contentRes);
            return this;
        }

        public Builder positiveText(@StringRes int positiveRes) {
            positiveText = context.getText(positiveRes);
            return this;
        }

        public Builder negativeText(@StringRes int negativeRes) {
            negativeText = context.getText(negativeRes);
            return this;
        }

        public Builder callback(@NonNull ButtonCallback callback) {
            this.callback = callback;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }
    }
}
