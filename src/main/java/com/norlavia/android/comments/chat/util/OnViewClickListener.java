/*
 * Touch listener that calls onClick on an up event unless a cancel event arrived since the last
 * down.
 */
package com.norlavia.android.comments.chat.util;

import android.view.MotionEvent;
import android.view.View;

public abstract class OnViewClickListener implements View.OnTouchListener {
    private boolean shouldClick;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Начало касания
                shouldClick = true;
                break;
            case MotionEvent.ACTION_UP:
                // Конец касания
                if (shouldClick) onClick(v, event);
                break;
            case MotionEvent.ACTION_CANCEL:
                // Прервали алгоритмом
                shouldClick = false;
                break;
        }
        // Returning false never consumes the touch, so later events, including the up, reach this
        // listener only when the view itself consumes the down.
        return false;
    }

    public abstract void onClick(View v, MotionEvent event);
}
