/*
 * RecyclerView holder base that caches the item view's context and wraps common lookups through
 * it: views by id, strings, plurals, string arrays, drawables and starting activities. Subclasses
 * can be built from a ready view or from a layout id inflated against the list.
 */
package com.norlavia.android.commons.ui.holder;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.annotation.ArrayRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.PluralsRes;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class BaseViewHolder extends RecyclerView.ViewHolder {

    protected final Context context;

    public BaseViewHolder(View itemView) {
        super(itemView);

        // Taken from the item view, so resources follow that view's theme and configuration.
        this.context = itemView.getContext();
    }

    public BaseViewHolder(@LayoutRes int layoutId, ViewGroup parent) {
        // attachToRoot is false because the RecyclerView attaches the view itself; passing the
        // parent still lets the inflater apply its layout params.
        this(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
    }

    public <T extends View> T findView(@IdRes int id) {
        return (T) itemView.findViewById(id);
    }

    public String getString(@StringRes int resId) {
        return context.getString(resId);
    }

    public String[] getStringArray(@ArrayRes int resId) {
        return context.getResources().getStringArray(resId);
    }

    public String getQuantityString(@PluralsRes int resId, int quantity) {
        return context.getResources().getQuantityString(resId, quantity);
    }

    /**
     * Chooses the plural form for quantity and then formats it with args, so quantity 3 with args
     * {3} fills that form's placeholder with 3.
     */
    public String getQuantityString(@PluralsRes int resId, int quantity, Object... args) {
        return context.getResources().getQuantityString(resId, quantity, args);
    }

    public Drawable getDrawable(@DrawableRes int resId) {
        return ContextCompat.getDrawable(context, resId);
    }

    public Context getContext() {
        return context;
    }

    public void startActivity(Intent intent) {
        context.startActivity(intent);
    }
}
