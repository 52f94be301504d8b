/*
 * Collects an edited display name and personal number, prefilled from the arguments, and reports
 * them through the dismiss listener. The Save click stores the trimmed texts of both fields and
 * clears the cancelled flag before dismissing. Any other way of closing leaves the flag set, so
 * the listener checks isCancelled before it reads getDisplayName and getPhoneNumber.
 */
package org.belrito.iris.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import ca.bell.btcmobile.R;

/**
 * Edits a contact's display name and personal number (arguments "displayName",
 * "personalPhoneNumber"). Save closes it with the new values; closing it otherwise cancels. The
 * dismiss listener reads the result.
 */
public class ContactEditDialog extends BaseDialogFragment implements View.OnClickListener {

    public static final String TAG = "ContactEditDialog";

    private DialogInterface.OnDismissListener dismissListener;
    private EditText nameField;
    private EditText phoneField;
    /**
     * Starts true and only the Save click clears it, so closing with back or a tap outside reads
     * as a cancel.
     */
    private boolean cancelled = true;
    private String displayName;
    private String phoneNumber;

    public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_edit, null, false);
        nameField = view.findViewById(R.id.edit_display_name);
        phoneField = view.findViewById(R.id.edit_personal_phone);
        if (getArguments() != null) {
            nameField.setText(getArguments().getString("displayName"));
            phoneField.setText(getArguments().getString("personalPhoneNumber"));
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleRes(R.string.edit);
        setActionButtonText(R.string.save);
        setButtonClickListener(2, this);
    }

    @Override
    public void onClick(View v) {
        // Both values are trimmed, so a name typed as "  Ann " comes back as "Ann" and a blank
        // field as an empty string.
        displayName = nameField.getText().toString().trim();
        phoneNumber = phoneField.getText().toString().trim();
        cancelled = false;
        dismiss();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Null until Save is pressed, so a cancelled dialog gives null for both values.
     */
    public String getDisplayName() {
        return displayName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The base dismissal runs first; the listener is then called with the result already
        // stored, and nothing is called when no listener was set.
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
