/*
 * Lists conference participants in the platform's two-line row. The base ArrayAdapter inflates and
 * recycles the rows, and getView then overwrites both lines from the participant's getters.
 */
package com.belrito.android.common.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.belrito.android.common.calls.controller.ParticipantData;

import java.util.List;

/**
 * Rows of a conference's participants: name, and address below it.
 */
public class ParticipantAdapter extends ArrayAdapter<ParticipantData> {

    public ParticipantAdapter(FragmentActivity activity, List<ParticipantData> participants) {
        // Naming text1 as the text field makes the base adapter write each participant's toString
        // there first; getView then replaces it with the display name.
        super(activity, android.R.layout.simple_list_item_2, android.R.id.text1, participants);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        ParticipantData participant = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(participant.getDisplayName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(participant.getAddress());
        return view;
    }
}
