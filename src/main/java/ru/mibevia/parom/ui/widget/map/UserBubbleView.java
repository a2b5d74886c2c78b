/*
 * Builds the card shown at the bottom of the map for a selected user. The title shows the name,
 * with the car number when one is present, or an anonymous label. A write action is shown only for
 * users who have a name and a positive profile id. The static add() creates the view, binds the
 * user and both listeners, and attaches it like the point bubble does.
 */
package ru.mibevia.parom.ui.widget.map;

import android.content.Context;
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
import ru.mibevia.parom.entity.User;

public class UserBubbleView extends FrameLayout {

    private ImageView fixLocation;
    private TextView title;
    private TextView write;
    // Swallows clicks on the bubble so they don't reach the views underneath
    private View.OnClickListener emptyClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

        }
    };

    /**
     * Layout params change only for a RelativeLayout parent, where the bubble spans the full width
     * and is aligned to the bottom.
     */
    public static View add(ViewGroup parent, User user, View.OnClickListener onFixLocationClick, OnClickListener onWriteClick) {
        UserBubbleView bubble = new UserBubbleView(parent.getContext());
        bubble.setUser(user, onWriteClick);
        bubble.fixLocation.setOnClickListener(onFixLocationClick);
        parent.addView(bubble);
        if (parent instanceof RelativeLayout) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bubble.setLayoutParams(params);
        }
        return bubble;
    }


    public UserBubbleView(Context context) {
        super(context);
        init();
    }

    public UserBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UserBubbleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.bubble_user, this, false);
        title = (TextView) root.findViewById(R.id.title);
        write = (TextView) root.findViewById(R.id.write);
        fixLocation = (ImageView) root.findViewById(R.id.fix_pin_location);

        addView(root);
        root.setOnClickListener(emptyClick);
    }


    public void setUser(User user, OnClickListener onWriteClick) {
        // Three outcomes. A null user gets the anonymous_only text. A user with an empty name or a
        // profileId of 0 or less gets the anonymous text. Any other user gets their name, with
        // write shown. For example, name "Ann" with profileId 0 is shown as anonymous with write
        // hidden.
        if (user == null) {
            title.setText(R.string.anonymous_only);
            write.setVisibility(View.GONE);
        } else {
            if (TextUtils.isEmpty(user.name) || user.profileId <= 0) {
                title.setText(R.string.anonymous);
                write.setVisibility(View.GONE);
            } else {
                if (TextUtils.isEmpty(user.carNumber)) {
                    title.setText(user.name);
                } else {
                    // The bubble_user_title format receives the name and the car number as its two
                    // arguments.
                    title.setText(getContext().getString(R.string.bubble_user_title, user.name, user.carNumber));
                }
                write.setVisibility(View.VISIBLE);
            }
        }
        fixLocation.setImageResource(R.drawable.ic_user);

        // The listener is attached in every case, including when write is hidden.
        write.setOnClickListener(onWriteClick);
    }


}
