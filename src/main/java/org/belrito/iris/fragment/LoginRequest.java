/*
 * A sign-in form that reads its defaults from the app's CallScreen callbacks (CommonConfig) and
 * hands the entered details back to them. onCreateView prefills the fields and uses
 * host.isIncoming() to choose whether the server field or the edit-access-code link is shown.
 * onResume shows the last login error from CommonFeatureManager. Sign in checks the fields in
 * order and calls host.launchCall with a LoginDetails; edit access code closes the form and calls
 * host.finishCall.
 */
package org.belrito.iris.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ca.bell.btcmobile.R;

import com.belrito.android.common.feature.CallScreen;
import com.belrito.android.common.feature.CommonConfig;
import com.belrito.android.common.feature.CommonFeatureManager;
import com.belrito.android.common.feature.LoginDetails;

/**
 * The sign-in form (LoginActivity.startLogin, the pre-login screen's settings): user name,
 * password, server address, remember password. Sign in hands the details to the app's login
 * callbacks (CommonConfig), which store them and start the login; the form stays below it and
 * shows the error a failed login ends with. In UCaaS mode the server comes from the access code,
 * which "edit access code" lets the user change.
 */
public class LoginRequest extends DialogFragment implements View.OnClickListener {

    public static final String TAG = "LoginRequest";

    private EditText userField;
    private EditText passwordField;
    private EditText serverField;
    private CheckBox rememberBox;
    private TextView errorView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CallScreen host = CommonConfig.getInstance().getCallbacks();
        View view = inflater.inflate(R.layout.fragment_login_request, container, false);
        host.loadAvatar(getContext(), (ImageView) view.findViewById(R.id.logo), R.drawable.logo_top);
        userField = view.findViewById(R.id.user_name);
        userField.setText(host.getCallerNumber());
        passwordField = view.findViewById(R.id.password);
        serverField = view.findViewById(R.id.server_address);
        serverField.setText(host.getRemoteName());
        // The server field and the edit-access-code link take opposite visibilities from the same
        // check, so exactly one of them is shown.
        serverField.setVisibility(host.isIncoming() ? View.GONE : View.VISIBLE);
        rememberBox = view.findViewById(R.id.remember_password);
        // The remember box starts from host.isVideoEnabled() and is written back through
        // setVideoEnabled on sign in.
        rememberBox.setChecked(host.isVideoEnabled());
        view.findViewById(R.id.sign_in).setOnClickListener(this);
        View editAccessCode = view.findViewById(R.id.edit_access_code);
        editAccessCode.setVisibility(host.isIncoming() ? View.VISIBLE : View.GONE);
        editAccessCode.setOnClickListener(this);
        ((TextView) view.findViewById(R.id.version)).setText(host.getDisplayName());
        errorView = view.findViewById(R.id.login_error);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read on every resume, so an error left by a failed login shows when the user returns to
        // the form.
        errorView.setText(CommonFeatureManager.getInstance().getLoginError());
    }

    @Override
    public void onClick(View v) {
        CallScreen host = CommonConfig.getInstance().getCallbacks();
        if (v.getId() == R.id.edit_access_code) {
            // dismissAllowingStateLoss lets the dialog close even after its state has been saved;
            // host.finishCall follows.
            dismissAllowingStateLoss();
            host.finishCall(getActivity());
            return;
        }
        // The user name and server are trimmed; the password is taken exactly as typed.
        String user = userField.getText().toString().trim();
        String password = passwordField.getText().toString();
        String server = serverField.getText().toString().trim();
        // The checks stop at the first empty field, so each tap sets at most one error. A hidden
        // server field still needs its prefilled value to pass.
        if (TextUtils.isEmpty(user)) {
            userField.setError(getString(R.string.user_name_missing));
        } else if (TextUtils.isEmpty(password)) {
            passwordField.setError(getString(R.string.password_missing));
        } else if (TextUtils.isEmpty(server)) {
            serverField.setError(getString(R.string.host_name_missing));
        } else {
            host.setVideoEnabled(rememberBox.isChecked());
            // The remember choice is stored before the login starts. LoginDetails also takes
            // host.getServiceName() and host.getStatusMessage() as they stand.
            host.launchCall(new LoginDetails(user, password, server, host.getServiceName(), host.getStatusMessage()), getActivity());
        }
    }
}
