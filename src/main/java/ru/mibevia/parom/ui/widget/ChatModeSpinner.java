/*
 * Spinner that lists the R.array.chat_modes entries and reports each selection to a single
 * listener as a boolean, true for position 1 and false otherwise. setFilterEnabled maps the
 * boolean back to a position. A position change made that way is reported through the same
 * item-selected callback installed in the constructor.
 */
package ru.mibevia.parom.ui.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import ru.mibevia.parom.R;

/**
 * Toolbar spinner with the two chat modes: position 0 is the whole chat, position 1 only the
 * user's region. The dark toolbar overlay keeps its text light on the toolbar.
 */
public class ChatModeSpinner extends AppCompatSpinner {

    private ModeChangedListener modeChangedListener;

    public ChatModeSpinner(Context context) {
        // The context is wrapped before it reaches super, so the adapter, built from getContext(),
        // inflates its rows with the overlay's theme.
        super(new ContextThemeWrapper(context, R.style.ThemeOverlay_AppCompat_Dark_ActionBar));
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                getContext(), R.array.chat_modes, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(adapter);
        setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selections made before a listener is set are dropped, not queued; the initial
                // position 0 reaches a listener only if one is set by then.
                if (modeChangedListener != null) {
                    modeChangedListener.onFilterChanged(position == 1);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public void setFilterEnabled(boolean isEnabled) {
        setSelection(isEnabled ? 1 : 0);
    }

    public void setModeChangedListener(ModeChangedListener modeChangedListener) {
        this.modeChangedListener = modeChangedListener;
    }

    /**
     * Receives true when position 1 is selected and false for any other position.
     */
    public interface ModeChangedListener {
        void onFilterChanged(boolean isEnabled);
    }
}
