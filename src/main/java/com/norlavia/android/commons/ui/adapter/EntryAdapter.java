package com.norlavia.android.commons.ui.adapter;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per entry in mEntries, the entry's type being the view type. Each holder is bound with
 * getData() and its entry.
 */
public abstract class EntryAdapter<D> extends RecyclerView.Adapter<EntryHolder<D>> {

    protected final List<Entry> mEntries = new ArrayList<>();

    protected abstract D getData();

    @Override
    public int getItemViewType(int position) {
        return mEntries.get(position).type;
    }

    @Override
    public int getItemCount() {
        return mEntries.size();
    }

    @Override
    public void onBindViewHolder(EntryHolder<D> holder, int position) {
        holder.bind(position, getData(), mEntries.get(position));
    }
}
