/*
 * A full-screen dialog that asks for the phone number, prefilled with the device's own number when
 * the platform reports one. The yes button checks the number, stores it, sets it as the own number
 * in the call settings, and queues and then runs a call-options update. Both buttons close the
 * dialog, and any dismissal lets HomeScreenActivity go on to check for updates. onFlagChanged can
 * enable or disable yes from outside.
 */
package org.belrito.iris.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import ca.bell.btcmobile.R;

import com.belrito.android.common.calls.CallSettings;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.calls.CallSettingsManager;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

/**
 * Asks for this phone's number when none is stored (HomeScreenActivity.launchPhoneNumberScreen).
 * The number is stored as "uPhoneNo" and becomes the own number of the dialing options.
 */
public class PhoneNumberFragment extends DialogFragment implements View.OnClickListener {

    private EditText numberField;
    private View yesButton;

    /** The question takes the whole screen, as the app's other dialogs (AppDialogTheme) do. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_phone_num_config, container, false);
        numberField = view.findViewById(R.id.phoneNumberEdtTxt);
        // When this is empty, the field keeps what the layout gives it.
        String deviceNumber = Utils.getDevicePhoneNumber(getContext());
        if (!TextUtils.isEmpty(deviceNumber)) {
            numberField.setText(deviceNumber);
        }
        yesButton = view.findViewById(R.id.yesBtn);
        yesButton.setOnClickListener(this);
        view.findViewById(R.id.notNowBtn).setOnClickListener(this);
        return view;
    }

    /** The number can be sent only while connected. */
    public void onFlagChanged(boolean connected) {
        // A call before the view exists is dropped, and the button keeps its layout state.
        if (yesButton != null) {
            yesButton.setEnabled(connected);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.yesBtn) {
            // Separators go, keeping digits and dial characters, e.g. "(555) 010-0199" becomes
            // "5550100199".
            String number = PhoneNumberUtils.stripSeparators(numberField.getText().toString());
            // At least one digit anywhere is needed; "+" or an empty field shows the error and
            // keeps the dialog open.
            if (!number.matches(".*\\d.*")) {
                numberField.setError(getString(R.string.number_not_available));
                return;
            }
            PreferenceUtil.putString("uPhoneNo", number);
            CallSettings.getInstance().setOwnPhoneNumber(number);
            // The update is queued as pending before it runs.
            CallSettingsManager.getInstance().addPendingAction("update_call_option");
            CallSettingsManager.getInstance().updateCallOptions();
            // The call-from persona (notification and widget) follows the number given.
            Utils.updateOutgoingCallOptionState(getActivity(), false);
        }
        // Also reached by "not now"; allowing state loss keeps a click after the activity saved
        // its state from throwing.
        dismissAllowingStateLoss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after every dismissal, whichever button closed the dialog.
        if (getActivity() instanceof HomeScreenActivity) {
            ((HomeScreenActivity) getActivity()).checkForUpdates();
        }
    }
}
