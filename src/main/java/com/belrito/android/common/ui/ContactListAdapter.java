/*
 * Lists ChatContact entries in a ListView, one text row each, and reuses recycled rows through a
 * ViewHolder kept in the view tag. The same list reference is handed to ArrayAdapter and kept in a
 * field, and getCount, getItem and getContact all read that field.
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

import com.belrito.android.theme.ContactUtils;
import com.belrito.android.common.util.ViewStyleUtils;
import com.belrito.android.xsilibrary.model.ChatContact;

import java.util.List;

/**
 * Array adapter over directory entries. Each row shows the ContactUtils display name of its
 * entry.
 */
public class ContactListAdapter extends ArrayAdapter {

    /**
     * The same object passed to the superclass, so changes made to it are seen by both.
     */
    private List<ChatContact> contacts;

    /**
     * Returns the ChatContact at that position; an out-of-range position throws from List.get.
     */
    @Override
    @NonNull
    public Object getItem(int i) {
        return getContact(i);
    }

    public ContactListAdapter(Context context, List<ChatContact> contacts) {
        super(context, R.layout.list_item_general, contacts);
        this.contacts = contacts;
    }

    /**
     * New rows are inflated without a parent and styled once. A recycled row skips both steps and
     * only has its label text replaced.
     */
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

        ChatContact contact = getContact(position);
        holder.label.setText(ContactUtils.formatDisplayName(contact));

        return convertView;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @NonNull
    public ChatContact getContact(int position) {
        return contacts.get(position);
    }

    /**
     * Every row is reported as enabled, whatever its content.
     */
    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    private static class ViewHolder {
        TextView label;
    }
}
