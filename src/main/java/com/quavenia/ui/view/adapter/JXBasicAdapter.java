/*
 * Base adapter that reads rows straight from the caller's list and leaves getView to subclasses,
 * which use the shared context and list fields.
 */
package com.quavenia.ui.view.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 列表适配器的基类。保留调用方传入的列表本身，调用方改动列表后 notifyDataSetChanged 即可。
 */
public abstract class JXBasicAdapter<T, V> extends BaseAdapter {

    protected Context context;
    protected List<T> list;

    public JXBasicAdapter(Context context, List<T> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the view asks for no items.
        return list == null ? 0 : list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it names a row only until the list changes.
        return position;
    }
}
