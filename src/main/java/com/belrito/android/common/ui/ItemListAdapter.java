/*
 * Shows ListItem entries as single text rows and recycles row views through a ViewHolder stored in
 * the view tag. Each item's enabled flag drives both the label's enabled state and the adapter's
 * isEnabled, so a disabled item is drawn disabled and reported as not enabled to the list.
 */
package com.belrito.android.common.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.common.library.ui.res.R;

import com.belrito.android.common.util.ViewStyleUtils;

import java.util.List;

public class ItemListAdapter extends ArrayAdapter {

    /**
     * The same list passed to ArrayAdapter; getCount, getItem and getEntry all read it.
     */
    private List<ListItem> items;

    @Override
    public Object getItem(int i) {
        return getEntry(i);
    }

    public ItemListAdapter(Context context, List<ListItem> items) {
        super(context, R.layout.list_item_general, items);
        this.items = items;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_general, null);
            ViewStyleUtils.applyStyle(getContext(), convertView);
            holder.label = (TextView) convertView.findViewById(R.id.text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Text and enabled state are both reset on every bind, so a recycled row never keeps the
        // previous item's state.
        ListItem item = items.get(position);
        holder.label.setText(item.getText());
        holder.label.setEnabled(item.isEnabled());

        return convertView;
    }

    /**
     * A ListView does not treat a row as clickable when this returns false.
     */
    @Override
    public boolean isEnabled(int position) {
        return items.get(position).isEnabled();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public ListItem getEntry(int position) {
        return items.get(position);
    }

    private static class ViewHolder {
        TextView label;
    }
}
