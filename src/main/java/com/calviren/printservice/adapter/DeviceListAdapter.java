/*
 * Backs an Android list view with the caller's list of devices. getView inflates a new two-line
 * platform row or reuses a recycled one, then fills it from the subclass's name and detail hooks.
 * The count and items are read from the list on every call.
 */
package com.calviren.printservice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each device of the caller's list as a name line and a detail line. It wraps the list, so
 * changes show after notifyDataSetChanged.
 */
abstract class DeviceListAdapter<T> extends BaseAdapter {

    private final Context context;
    private final List<T> devices;

    DeviceListAdapter(Context context, List<T> devices) {
        this.context = context;
        this.devices = devices;
    }

    abstract String name(T device);

    abstract String detail(T device);

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position also serves as the id, so ids shift when items are removed or reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already has the simple_list_item_2 layout, so only its two text views are
        // rewritten. Inflating with attachToRoot false leaves adding the row to the parent to the
        // list view.
        View view = convertView != null ? convertView : LayoutInflater.from(context)
                .inflate(android.R.layout.simple_list_item_2, parent, false);
        T device = devices.get(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(name(device));
        ((TextView) view.findViewById(android.R.id.text2)).setText(detail(device));
        return view;
    }
}
