package com.belrito.android.common.ui;

import android.text.InputType;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.belrito.android.common.feature.CallScreen;
import com.belrito.android.common.feature.CommonConfig;

/**
 * Sets up a phone number field: phone keyboard, and no copy or paste when the host app forbids
 * editing actions on input fields.
 */
public final class EditTextHelper {

    private EditTextHelper() {
    }

    public static void setupEditText(EditText editText) {
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        CallScreen callbacks = CommonConfig.getInstance().getCallbacks();
        // the host's isOnHold() tells whether paste and edit actions are allowed
        if (callbacks != null && !callbacks.isOnHold()) {
            editText.setLongClickable(false);
            editText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                }
            });
        }
    }
}
