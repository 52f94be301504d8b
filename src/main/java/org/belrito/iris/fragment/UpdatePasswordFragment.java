/*
 * Changes the password when the action button is pressed. onClick checks the fields on the UI
 * thread, then a BackgroundTask calls XsiSessionManager.changePassword and rereads the user
 * profile. The task returns an error text, or null on success, to onPostExecute. An error is shown
 * in an OK dialog. On success the new password is stored and a toast shown, then sign-in goes on
 * through LoginActivity when ARG_FLAG asks for it, or else the dialog closes.
 */
package org.belrito.iris.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import ca.bell.btcmobile.R;

import com.belrito.android.util.AppLog;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.google.gson.Gson;

import org.belrito.iris.activity.LoginActivity;
import org.belrito.iris.async.BackgroundTask;
import org.belrito.iris.calls.XsiSessionManager;
import org.belrito.iris.util.PreferenceUtil;

/**
 * Changes the account password on the XSI server (menu 1017, or at sign-in when the password
 * has expired: argument ARG_FLAG true, where sign-in then goes on with the new password).
 */
public class UpdatePasswordFragment extends BaseDialogFragment implements View.OnClickListener {

    public static final String TAG = "UpdatePasswordFragment";
    public static final String ARG_FLAG = "ARG_FLAG";

    private EditText oldField;
    private EditText newField;
    private EditText confirmField;

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_update_password, null, false);
        oldField = view.findViewById(R.id.old_password);
        newField = view.findViewById(R.id.new_password);
        confirmField = view.findViewById(R.id.confirm_password);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleRes(R.string.menu_update_password);
        setActionButtonText(R.string.save);
        setButtonClickListener(2, this);
        // Back and taps outside don't close it; only a successful change or the host does.
        setCancelable(false);
    }

    @Override
    public void onClick(View v) {
        // Final so the background task can read them.
        final String oldPassword = oldField.getText().toString();
        final String newPassword = newField.getText().toString();
        if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword)) {
            // Both fields are marked in one pass, and setError(null) clears an earlier error on a
            // filled field: old empty and new "x" marks only the old field.
            oldField.setError(TextUtils.isEmpty(oldPassword) ? getString(R.string.password_missing) : null);
            newField.setError(TextUtils.isEmpty(newPassword) ? getString(R.string.password_missing) : null);
            return;
        }
        // The confirmation must match exactly, including case and spaces.
        if (!newPassword.equals(confirmField.getText().toString())) {
            confirmField.setError(getString(R.string.passwords_do_not_match));
            return;
        }
        new BackgroundTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    XsiSessionManager.getInstance().changePassword(oldPassword, newPassword);
                } catch (XsiException e) {
                    // A server error without a message gets the generic text.
                    return e.getMessage() == null ? getString(R.string.unable_to_process) : e.getMessage();
                }
                // A failed profile reread is only logged; the change still counts as done.
                try {
                    // the profile gives the changed password's expiry, which the home screen checks at each start
                    UserProfileData data = XsiSessionManager.getInstance().getXsiRequestManager().getUserProfile();
                    XsiSessionManager.getInstance().setUserProfileData(data);
                    // The profile is kept as JSON in secure preferences.
                    PreferenceUtil.putSecureString("PROFILE_DATA", new Gson().toJson(data));
                } catch (XsiException e) {
                    AppLog.logException("UpdatePasswordFragment", "The profile was not read again", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(String error) {
                // If the fragment is no longer attached, the result is dropped.
                if (getActivity() == null) {
                    return;
                }
                if (error != null) {
                    getBaseActivity().showOkDialog(getString(R.string.error), error);
                    return;
                }
                // The new password is stored only after the server accepted the change.
                PreferenceUtil.getInstance().storePassword(newPassword);
                Toast.makeText(getActivity(), R.string.password_changed, Toast.LENGTH_SHORT).show();
                // Sign-in goes on only with both the flag and a LoginActivity host; otherwise the
                // dialog just closes.
                if (getArguments() != null && getArguments().getBoolean(ARG_FLAG, false)
                        && getActivity() instanceof LoginActivity) {
                    ((LoginActivity) getActivity()).loginWithPassword(newPassword);
                } else {
                    dismiss();
                }
            }
        }.execute();
    }
}
