/*
 * Shows a two-line row: a title on top, an info line below it, and an optional icon on the right,
 * all inside a RelativeLayout. The constructor reads the title, a placeholder for the info line
 * and an icon from XML attributes. It then builds both text views in code, positions the info line
 * through a BELOW rule on android.R.id.title, and applies default padding and a background. The
 * stored placeholder is shared state: setInfo falls back to it, and setEmptyInfo swaps it on
 * screen only while it is showing. The icon view is created lazily by updateIcon, and setEnabled
 * recolours both lines.
 */
package com.norlavia.android.commons.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlavia.android.commons.R;

public class DromTextInfoView extends RelativeLayout{

    private ImageView iconView;

    private TextView titleView;
    private TextView infoView;

    /**
     * Placeholder for the info line, used whenever setInfo receives null or empty text. It is null
     * when the attribute is not set.
     */
    private String emptyInfo;

    public DromTextInfoView(Context context) {
        this(context, null);
    }

    public DromTextInfoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DromTextInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Each read below returns null when its attribute is absent, including when attrs is null
        // from the shorter constructors.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DromTextInfoView);

        String title = typedArray.getString(R.styleable.DromTextInfoView_infoTitle);
        emptyInfo = typedArray.getString(R.styleable.DromTextInfoView_infoEmpty);
        Drawable drawable = typedArray.getDrawable(R.styleable.DromTextInfoView_drawableRight);


        // Recycled before any view is built, because everything needed later has already been
        // copied into locals or emptyInfo.
        typedArray.recycle();

        {
            titleView = new TextView(context);
            titleView.setTextSize(15);

            // The info view's BELOW rule refers to this id, so the two must stay in step.
            titleView.setId(android.R.id.title);

            addView(titleView);
        }

        {
            infoView = new TextView(context);
            infoView.setTextColor(ContextCompat.getColor(context, R.color.gray));
            addView(infoView);
        }

        {
            LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Params set after addView replace the defaults the parent assigned during addView.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            titleView.setLayoutParams(layoutParams);
        }

        {
            LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.addRule(RelativeLayout.BELOW, android.R.id.title);
            infoView.setLayoutParams(layoutParams);
        }

        {

            // Horizontal padding is always forced to the default, while top and bottom keep any
            // non-zero XML value. For example, paddingTop 0 becomes container_vpadding, but
            // paddingTop 4px stays 4px; an explicit 0 is treated as unset.
            int defaultVPadding = getResources().getDimensionPixelOffset(R.dimen.container_vpadding);
            int defaultHPadding = getResources().getDimensionPixelOffset(R.dimen.container_hpadding);

            setPadding(
                    defaultHPadding,
                    getPaddingTop() == 0 ? defaultVPadding : getPaddingTop(),
                    defaultHPadding,
                    getPaddingBottom() == 0 ? defaultVPadding : getPaddingBottom()
            );

        }

        // Must run after both text views have their layout params, because the first non-null
        // drawable adds LEFT_OF rules to those params.
        updateIcon(drawable);

        titleView.setText(title);
        infoView.setText(emptyInfo);

        // Replaces any background set through XML attributes.
        setBackgroundResource(R.drawable.selector_default);

    }

    public void setTitle(CharSequence text){
        titleView.setText(text);
    }

    public CharSequence getTitle() {
        return titleView.getText();
    }

    @Override
    public void setEnabled(boolean enabled){
        super.setEnabled(enabled);

        // Enabled gives a black title and a gray info line; disabled gives both lines
        // gray_disabled. Until this is first called, the title keeps the TextView default colour.
        int color = enabled ? Color.BLACK : ContextCompat.getColor(getContext(), R.color.gray_disabled);
        titleView.setTextColor(color);

        color = enabled ? ContextCompat.getColor(getContext(), R.color.gray) : ContextCompat.getColor(getContext(), R.color.gray_disabled);
        infoView.setTextColor(color);
    }

    public void setInfo(@Nullable String infoText){

        // Both null and "" fall back to the placeholder, which may itself be null and show
        // nothing.
        if(TextUtils.isEmpty(infoText)){
            infoView.setText(emptyInfo);
        }else {
            infoView.setText(infoText);
        }

    }

    public void setEmptyInfo(String text){

        // The new placeholder is shown only if the old one is on screen, with a null placeholder
        // compared as "". For example, with old placeholder "None": showing "None" becomes the new
        // text, but showing "42" is kept.
        if(TextUtils.equals(infoView.getText(), emptyInfo == null ? "" : emptyInfo)){
            infoView.setText(text);
        }

        // Stored for later setInfo calls, even when the visible text was left unchanged.
        emptyInfo = text;
    }

    public void setDrawableRight(@DrawableRes int resourceId){
        // This always looks up a resource; hiding the icon goes through updateIcon(null).
        updateIcon(ContextCompat.getDrawable(getContext(), resourceId));
    }

    /**
     * A null drawable hides an existing icon view and creates nothing; a later non-null drawable
     * shows it again. The first non-null drawable creates the view, pins it right and vertically
     * centred, and keeps both text lines to its left. Returns null if no icon was ever set.
     */
    public ImageView updateIcon(@Nullable Drawable drawable){

        if(drawable == null){

            if(iconView != null){
                iconView.setVisibility(GONE);
            }

        }else {

            if(iconView == null){

                iconView = new AppCompatImageView(getContext());
                iconView.setId(android.R.id.icon);

                addView(iconView);

                // addView gave the icon default RelativeLayout params, so the cast holds and rules
                // can be added to them in place.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)iconView.getLayoutParams();
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                ((RelativeLayout.LayoutParams)titleView.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, android.R.id.icon);
                ((RelativeLayout.LayoutParams)infoView.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, android.R.id.icon);
            }

            iconView.setImageDrawable(drawable);
            iconView.setVisibility(VISIBLE);
            // A relayout is needed because the LEFT_OF rules and the new drawable's size change
            // how much width the text lines get.
            requestLayout();
            invalidate();

        }
        return iconView;
    }

    /**
     * Colours or text set directly on this view can be overwritten later by setEnabled, setInfo or
     * setEmptyInfo.
     */
    public TextView getInfoView() {
        return infoView;
    }

    public TextView getTitleView() {
        return titleView;
    }
}
