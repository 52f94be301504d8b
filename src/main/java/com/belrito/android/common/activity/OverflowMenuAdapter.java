/*
 * Builds plain TextView rows for a popup list from ListItem entries, reusing a recycled TextView
 * when one is given. Sizes are fixed in code at 16 dp padding and 16 sp text, and darkTheme picks
 * the text color. Both getItemId and the row's view id come from the ListItem. isEnabled lets the
 * list refuse taps on disabled entries, and the row is also dimmed.
 */
package com.belrito.android.common.activity;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.belrito.android.common.ui.ListItem;
import com.belrito.android.theme.ContactUtils;

import org.belrito.android.common.R;

import java.util.List;

/**
 * Rows of a call screen popup menu (overflow functions, audio sources). Each row takes its item's
 * view id; disabled items cannot be chosen.
 */
public class OverflowMenuAdapter extends BaseAdapter {

    private final FragmentActivity activity;
    private final List<ListItem> items;
    /**
     * True picks the call theme's primary text color; false uses plain black.
     */
    private final boolean darkTheme;

    public OverflowMenuAdapter(FragmentActivity activity, List<ListItem> items, boolean darkTheme) {
        this.activity = activity;
        this.items = items;
        this.darkTheme = darkTheme;
    }

    public ListItem getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        return getItemAt(position).getItemId();
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemAt(position).isEnabled();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view that is not a TextView is not reused, and a new TextView is made
        // instead.
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
        ListItem item = getItemAt(position);
        int padding = ContactUtils.dpToPx(activity, 16);
        row.setPadding(padding, padding, padding, padding);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.setTextColor(darkTheme ? ContextCompat.getColor(activity, R.color.CallPrimaryText) : Color.BLACK);
        row.setText(item.getText());
        row.setEnabled(item.isEnabled());
        // Dimmed to 40% opacity, so disabled entries look unavailable as well as ignoring taps.
        row.setAlpha(item.isEnabled() ? 1f : 0.4f);
        // A view id of 0 is left unset; only a nonzero id is given to the row.
        if (item.getViewId() != 0) {
            row.setId(item.getViewId());
        }
        return row;
    }
}
