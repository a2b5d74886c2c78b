/*
 * Builds the card shown at the bottom of the map for a selected point. Its title comes from the
 * point's label and its subtitle from its pin type, and it shows either a gas-station action
 * button or an HTML description. The static add() creates the view, binds it through setPoi, wires
 * the fix-location icon and attaches it to the parent. Every constructor runs init() first, so the
 * child views exist before setPoi is called. The action button's click handler reads the station
 * id that setPoi stored in the button's tag.
 */
package ru.mibevia.parom.ui.widget.map;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlavia.android.commons.util.Utils;

import ru.mibevia.parom.R;
import ru.mibevia.parom.entity.Pin;
import ru.mibevia.parom.entity.PinType;
import ru.mibevia.parom.entity.Poi;
import ru.mibevia.parom.io.GA;

public class PoiBubbleView extends FrameLayout {

    private ImageView fixLocation;
    private TextView title;
    private TextView subtitle;
    private TextView description;
    private TextView openGas;
    // Swallows clicks on the bubble so they don't reach the views underneath
    private View.OnClickListener emptyClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

        }
    };

    /**
     * Creates a bubble, binds the point, wires the fix-location icon and attaches it. Layout
     * params are replaced only when the parent is a RelativeLayout, where the bubble spans the
     * full width and sticks to the bottom edge. Any other parent keeps the params that addView
     * gave it.
     */
    public static View add(ViewGroup parent, final Poi poi, PinType type, OnClickListener onFixLocationClick) {
        PoiBubbleView bubble = new PoiBubbleView(parent.getContext());
        bubble.setPoi(poi, type);
        bubble.fixLocation.setOnClickListener(onFixLocationClick);
        parent.addView(bubble);
        if (parent instanceof RelativeLayout) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bubble.setLayoutParams(params);
        }
        return bubble;
    }


    public PoiBubbleView(Context context) {
        super(context);
        init();
    }

    public PoiBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PoiBubbleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The layout is inflated with attachToRoot false so the root can be added explicitly below
        // and given its own click listener. The layout must contain open_gas, or
        // setOnClickListener throws a NullPointerException.
        View root = LayoutInflater.from(getContext()).inflate(R.layout.bubble_poi, this, false);
        title = (TextView) root.findViewById(R.id.title);
        subtitle = (TextView) root.findViewById(R.id.subtitle);
        description = (TextView) root.findViewById(R.id.description);
        fixLocation = (ImageView) root.findViewById(R.id.fix_pin_location);

        openGas = (TextView) root.findViewById(R.id.open_gas);
        openGas.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The installed check runs again at click time, so it can disagree with the label
                // chosen in setPoi if the app was installed or removed in between. Each branch
                // logs its own analytics event. The deep link carries the station id as a query
                // parameter, cast from the tag that setPoi sets only for gas points.
                if (Utils.isAppInstalled("ru.mibevia.gashelper")) {
                    GA.event(R.string.ga_category_map, R.string.ga_open_gas_app);
                    Uri uri = Uri.parse("gas-app://app.gas.example").buildUpon()
                                                                .appendQueryParameter("station_id", (String) v.getTag())
                                                                .build();
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // FLAG_ACTIVITY_CLEAR_TASK takes effect only together with
                    // FLAG_ACTIVITY_NEW_TASK; together they start the target in a task cleared of
                    // earlier activities.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                } else {
                    GA.event(R.string.ga_category_map, R.string.ga_open_gas_app_download);
                    getContext().startActivity(Utils.getStoreIntent("ru.mibevia.gashelper"));
                }
            }
        });

        addView(root);
        root.setOnClickListener(emptyClick);
    }

    /**
     * Both optional views are reset to GONE first, so rebinding a bubble never keeps the button or
     * text from the previous point. Gas points take priority over content: a gas point that also
     * has content still shows the fixed helper text.
     */
    public void setPoi(Poi poi, PinType type) {
        title.setText(poi.label);
        subtitle.setText(type.title);
        description.setVisibility(View.GONE);
        openGas.setVisibility(View.GONE);

        if (poi.typeId == Pin.GAS_TYPE_ID) {
            // The id is stored as a String because the click handler casts the tag to String.
            openGas.setTag(String.valueOf(poi.id));
            openGas.setVisibility(View.VISIBLE);

            description.setVisibility(View.VISIBLE);
            description.setText(R.string.gas_open_helper);

            if (Utils.isAppInstalled("ru.mibevia.gashelper")) {
                openGas.setText(R.string.open_gas);
            } else {
                openGas.setText(R.string.download_gas);
            }
        } else if (!TextUtils.isEmpty(poi.content)) {
            description.setVisibility(View.VISIBLE);
            description.setMovementMethod(LinkMovementMethod.getInstance());
            // Paragraph tags are stripped before parsing. For example, "<p>See <a
            // href=...>site</a></p>" becomes "See site" with a tappable link, which
            // LinkMovementMethod enables. The movement method is set only in this branch.
            description.setText(Html.fromHtml(poi.content.replace("<p>", "").replace("</p>", "")));
        }
        fixLocation.setImageResource(type.resId);
    }


}
