/*
 * Builds the panel showing a ferry's name, description, speed, port and arrival, and adds it to a
 * parent layout. add creates the view, fills it through setFerry, wires the location button and
 * pins the panel to the bottom when the parent is a RelativeLayout. Every constructor inflates the
 * same layout and looks up its child views before anything else touches them.
 */
package ru.mibevia.parom.ui.widget.map;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.mibevia.parom.R;
import ru.mibevia.parom.entity.Ferry;

public class FerryBubbleView extends FrameLayout {

    private TextView title;
    private TextView subtitle;
    private TextView description;
    private ImageView fixLocation;
    private TextView speedValue;
    private TextView arrivalValue;
    private TextView portValue;

    /**
     * Clicks on the panel are consumed here, so they do not fall through to the map underneath.
     */
    private View.OnClickListener emptyClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    /**
     * The bubble is added to the parent before its layout params are set. Only a RelativeLayout
     * parent gets full width with the panel aligned to the bottom; other parents keep their
     * default params.
     */
    public static View add(ViewGroup parent, Ferry ferry, View.OnClickListener onFixLocationClick) {
        FerryBubbleView bubble = new FerryBubbleView(parent.getContext());
        bubble.setFerry(ferry);
        bubble.fixLocation.setOnClickListener(onFixLocationClick);
        parent.addView(bubble);
        if (parent instanceof RelativeLayout) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bubble.setLayoutParams(lp);
        }
        return bubble;
    }

    public FerryBubbleView(Context context) {
        super(context);
        init();
    }

    public FerryBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FerryBubbleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The layout is inflated with attachToRoot set to false and then added explicitly, so
        // contentView is the inflated root on which the click blocker is set.
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.bubble_ferry, this, false);
        title = (TextView) contentView.findViewById(R.id.title);
        subtitle = (TextView) contentView.findViewById(R.id.subtitle);
        description = (TextView) contentView.findViewById(R.id.description);
        fixLocation = (ImageView) contentView.findViewById(R.id.fix_pin_location);
        speedValue = (TextView) contentView.findViewById(R.id.speed_value);
        arrivalValue = (TextView) contentView.findViewById(R.id.arrival_value);
        portValue = (TextView) contentView.findViewById(R.id.port_value);
        addView(contentView);
        contentView.setOnClickListener(emptyClick);
    }

    public void setFerry(Ferry ferry) {
        subtitle.setText(R.string.ferry);
        // An empty name, or the literal "unknown" in any letter case, shows the localized
        // unknown-boat label instead.
        if (TextUtils.isEmpty(ferry.name) || "unknown".equalsIgnoreCase(ferry.name)) {
            title.setText(R.string.unknown_boat);
        } else {
            title.setText(ferry.name);
        }
        if (TextUtils.isEmpty(ferry.description)) {
            description.setVisibility(GONE);
        } else {
            description.setVisibility(VISIBLE);
            // Paragraph tags are stripped before parsing the HTML, so the text does not pick up
            // paragraph spacing.
            description.setText(Html.fromHtml(ferry.description.replace("<p>", "").replace("</p>", "")));
        }
        // A moving ferry shows its speed. A stopped ferry in port shows the anchor label, and any
        // other stopped ferry shows a dash.
        if (ferry.speed > 0) {
            speedValue.setText(getContext().getString(R.string.speed_value, ferry.speed));
        } else if (ferry.inThePort) {
            speedValue.setText(R.string.at_anchor);
        } else {
            speedValue.setText("-");
        }
        // In port, the current port is shown; otherwise the destination port is shown.
        if (ferry.inThePort) {
            portValue.setText(ferry.currentPort);
        } else {
            portValue.setText(ferry.destinationPort);
        }
        if (ferry.inThePort) {
            arrivalValue.setText(R.string.in_port);
        } else if (ferry.arrivalTime > 0) {
            // arrivalTime is divided by 60 and truncated, so 150 gives 2.
            arrivalValue.setText(getContext().getString(R.string.arrival_value, ((int) (ferry.arrivalTime / 60))));
        } else {
            arrivalValue.setText("-");
        }
        fixLocation.setImageResource(R.drawable.ic_boat);
    }
}
