/*
 * Builds a dialog with a title, a message and two buttons. The positive button opens a web page
 * through a view intent for a fixed address, and the negative button has no callback of its own.
 */
package ru.mibevia.parom.ui.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;

import ru.mibevia.parom.R;

public class WtfConnectionFragment extends DialogFragment {

    /**
     * Takes no arguments, so no argument Bundle is set.
     */
    public static WtfConnectionFragment newInstance() {
        return new WtfConnectionFragment();
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new MaterialDialog.Builder(getActivity())
                .title(R.string.wtf_connection_attention)
                .content(R.string.wtf_connection_text)
                .positiveText(R.string.wtf_connection_go_to_site)
                .negativeText(android.R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(@NonNull MaterialDialog dialog) {
                        // Calls startActivity without a chooser, so the system picks the app that
                        // handles the view intent.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://ferry.example"));
                        startActivity(intent);
                    }
                })
                .build();
    }
}
