/*
 * Shows ChoiceItem entries as rows of the platform's single-choice layout, each row checked from
 * its item's own flag.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.List;

/**
 * Rows of a single-choice list, the chosen one checked.
 */
public class ChoiceAdapter extends ArrayAdapter<ChoiceItem> {

    public ChoiceAdapter(Activity activity, List<ChoiceItem> items) {
        super(activity, android.R.layout.simple_list_item_single_choice, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter fills in the text from toString, and this layout's root is the
        // CheckedTextView cast next.
        View view = super.getView(position, convertView, parent);
        ((CheckedTextView) view).setChecked(getItem(position).isChecked());
        return view;
    }
}
