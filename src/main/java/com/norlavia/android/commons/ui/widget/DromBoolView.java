package com.norlavia.android.commons.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlavia.android.commons.R;

/**
 * Row with a title and a switch; a tap anywhere on the row toggles the switch.
 */
public class DromBoolView extends LinearLayout {

    private final TextView titleView;
    private final CompoundButton switchView;

    public DromBoolView(Context context) {
        this(context, null);
    }

    public DromBoolView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.cmns_view_bool, this);
        titleView = (TextView) findViewById(R.id.bool_title);
        switchView = (CompoundButton) findViewById(R.id.bool_switch);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DromBoolView);
        titleView.setText(typedArray.getString(R.styleable.DromBoolView_infoTitle));
        typedArray.recycle();

        int vPadding = getResources().getDimensionPixelOffset(R.dimen.container_vpadding);
        int hPadding = getResources().getDimensionPixelOffset(R.dimen.container_hpadding);
        setPadding(hPadding, vPadding, hPadding, vPadding);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.drawable.selector_default);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchView.toggle();
            }
        });
    }

    public void setChecked(boolean checked) {
        switchView.setChecked(checked);
    }

    public void setOnCheckedChangedListener(CompoundButton.OnCheckedChangeListener listener) {
        switchView.setOnCheckedChangeListener(listener);
    }

    /**
     * Enabled shows a black title, disabled a gray_disabled one and a locked switch.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        switchView.setEnabled(enabled);
        titleView.setTextColor(enabled ? Color.BLACK : ContextCompat.getColor(getContext(), R.color.gray_disabled));
    }
}
