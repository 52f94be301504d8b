/*
 * Asks for the user's own phone number in a dialog that cannot be cancelled, and can register that
 * number as a new call location. initViews fills the field with any stored number and enables Yes
 * only while the field holds at least four characters. Both buttons save the number if it changed.
 * Yes also builds a CallLocation and saves it in AddLocationTask, whose null, true or false result
 * decides whether the dialog closes or an error dialog appears. The overridden dismiss then checks
 * permissions, refreshes the dialing options and, when the dialog was opened with the onLogin
 * argument, checks for updates.
 */
package org.belrito.iris.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import ca.bell.btcmobile.R;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.mobility.MobilityPushNotifier;
import com.belrito.android.common.ui.EditTextHelper;
import com.belrito.android.util.AppLog;
import com.belrito.android.xsilibrary.core.CallLocation;
import com.belrito.android.xsilibrary.core.CallLocationList;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.async.BackgroundTask;
import org.belrito.iris.calls.CallSettingsManager;
import org.belrito.iris.calls.CallSettingsManager.FeatureState;
import org.belrito.iris.calls.PermissionHelper;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

/**
 * Fragment for the auto configuration dialog that asks the user for a phone number.
 */
public class PhoneNumberDialogFragment extends DialogFragment implements View.OnClickListener {

    private Button notNowButton, yesButton;
    private EditText phoneNumberField;
    /**
     * Number read when the views are set up; saveOwnPhoneNumber compares against it to skip
     * writing an unchanged number.
     */
    private String ownPhoneNumber;
    /**
     * Built by createNewLocation on Yes and read by AddLocationTask, both while saving and
     * afterwards to update the cached location list.
     */
    private CallLocation newLocation;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CallAppDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.activity_phone_num_config, null, false);
        initViews(rootView);
        applyStatusBarColor(R.color.ContentBackground);
        return rootView;
    }

    private void initViews(View rootView) {
        yesButton = rootView.findViewById(R.id.yesBtn);
        yesButton.setOnClickListener(this);

        notNowButton = rootView.findViewById(R.id.notNowBtn);
        notNowButton.setOnClickListener(this);
        notNowButton.setTextColor(ColorUtils.getColor(getContext(), R.color.PrimaryButton));

        phoneNumberField = rootView.findViewById(R.id.phoneNumberEdtTxt);
        // The field starts non-focusable and only becomes focusable in touch mode when a stored
        // number is prefilled below.
        phoneNumberField.setFocusable(false);
        phoneNumberField.addTextChangedListener(phoneNumberWatcher);

        EditTextHelper.setupEditText(phoneNumberField);
        int valueNormal = ColorUtils.getColor(getContext(), R.color.PrimaryButton);
        // The pressed state uses the button colour darkened by the factor 0.85.
        int valuePressed = ColorUtils.darken(valueNormal, 0.85f);
        yesButton.setBackground(Utils.createStateListDrawable(getResources(), R.drawable.roundcorner_light_blue, valueNormal, valuePressed));
        ((GradientDrawable) notNowButton.getBackground()).setStroke(4, ColorUtils.getColor(getContext(), R.color.PrimaryButton));

        ownPhoneNumber = PreferenceUtil.getPreference(null);
        if (!TextUtils.isEmpty(ownPhoneNumber)) {
            phoneNumberField.setText(PhoneNumberUtils.formatNumber(ownPhoneNumber));
            phoneNumberField.requestFocus();
            phoneNumberField.setFocusableInTouchMode(true);
            phoneNumberField.setCursorVisible(true);
            // Places the cursor after the last character of the formatted number.
            phoneNumberField.setSelection(phoneNumberField.getText().length());
        }
        updateYesButtonState();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.notNowBtn: {
                AppLog.logDebug("AutoConfigBwkSFragment", "Onclick of Not Now Button");
                saveOwnPhoneNumber();
                dismiss();
                break;
            }

            case R.id.yesBtn: {
                AppLog.logDebug("AutoConfigBwkSFragment", "Onclick of Yes Button");
                saveOwnPhoneNumber();
                createNewLocation();
                // Stripping can leave nothing even when Yes is enabled; for example "----" strips
                // to an empty string, and then no task starts and the dialog stays open.
                if (!TextUtils.isEmpty(newLocation.getPhoneNumber())) {
                    new AddLocationTask().execute();
                }
                break;
            }
        }
    }

    private void saveOwnPhoneNumber() {
        hideKeyboard();
        // Removes formatting, so "(555) 123-4567" becomes "5551234567" before it is compared and
        // stored.
        String num = PhoneNumberUtils.stripSeparators(phoneNumberField.getText().toString());
        if (!ownPhoneNumber.equals(num)) {
            PreferenceUtil.setPreference("uPhoneNo", num);
            CallSettings.getInstance().setOwnPhoneNumber(num);
        }
    }

    private void createNewLocation() {
        String deviceDesc = Build.MODEL;
        newLocation = new CallLocation();
        String phoneNumber = PhoneNumberUtils.stripSeparators(phoneNumberField.getText().toString());
        newLocation.setPhoneNumber(phoneNumber);
        if (TextUtils.isEmpty(deviceDesc)) {
            deviceDesc = getString(R.string.android);
        }
        newLocation.setName(deviceDesc);
        // The location is created disabled only when VoIP mode is on and the outgoing call option
        // is 3; otherwise it is enabled.
        boolean enabled = !(CallingModuleManager.getInstance().isVoipModeEnabled() && CallSettings.getInstance().getOutgoingCallOption() == 3);
        newLocation.setEnabled(enabled);
        newLocation.setDefault(false);
        newLocation.setPrimary(false);
        newLocation.setVisible(false);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(phoneNumberField.getApplicationWindowToken(), 0);
    }

    private void updateYesButtonState() {
        // The length includes formatting characters, so "555" keeps Yes disabled at alpha 0.5,
        // while "555-1" enables it.
        boolean valid = phoneNumberField.length() >= 4;
        if (valid) {
            yesButton.setEnabled(true);
            yesButton.setAlpha(1.0f);
        } else {
            yesButton.setEnabled(false);
            yesButton.setAlpha(0.5f);
        }
    }

    /**
     * The result has three states: null means the number already exists as a location, true means
     * it was saved, and false means an exception was thrown while saving.
     */
    private class AddLocationTask extends BackgroundTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            Utils.showProgress(getContext(), "");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            AppLog.logDebug("AutoConfigBwkSFragment", "Adding the new location");
            boolean success;
            try {
                final FeatureState feature = CallSettingsManager.getInstance().getFeature(CallSettingsManager.BROADWORKS_ANYWHERE);
                // When BroadWorks Anywhere is enabled and both Utils checks pass, an existing location
                // with the same number returns null instead of saving it a second time.
                if(feature !=null && feature.isEnabled() && Utils.isAutoConfigureAnywhereEnabled()&& Utils.isOttDeployment()){
                    if (!TextUtils.isEmpty(newLocation.getPhoneNumber()) && MobilityPushNotifier.findAnywhereLocation(newLocation.getPhoneNumber()) != null) {
                        return null;
                    }
                }
                CallSettingsManager.getInstance().saveCallForwardRule(newLocation);
                // The feature is read again after the save and, if enabled, its request is
                // dispatched.
                final FeatureState callFeature=CallSettingsManager.getInstance().getFeature(CallSettingsManager.BROADWORKS_ANYWHERE);
                if(callFeature !=null && callFeature.isEnabled())
                    CallSettingsManager.getInstance().dispatchFeatureRequest(callFeature);
                success = true;
            } catch (Exception e) {
                AppLog.logException("AutoConfigBwkSFragment", e.getMessage(), e);
                success = false;
            }
            return success;


        }

        @Override
        protected void onPostExecute(Boolean result) {
            Utils.dismissProgress();
            if (result == null) {
                dismiss();
            } else if (result) {
                AppLog.logDebug("AutoConfigBwkSFragment", "Added new location successfully");
                FeatureState feature = CallSettingsManager.getInstance().getFeature(CallSettingsManager.BROADWORKS_ANYWHERE);
                // On success the new location is appended to the cached list only when that list
                // is synced, so the local data matches the server without a reload.
                if (feature != null && feature.isEnabled() && feature.isSynced()) {
                    CallLocationList data = (CallLocationList) feature.getData();
                    ArrayList<CallLocation> locations = data.getLocations();
                    if (locations != null) {
                        locations.add(newLocation);
                    }
                }
                dismiss();

            } else {
                AppLog.logDebug("AutoConfigBwkSFragment", "Failed to add new location");
                // On failure the dialog fragment stays open behind the error message, so the user
                // can tap Yes again.
                Utils.showDialog(getActivity(), getString(R.string.unable_to_setup), getString(R.string.unable_to_setup_msg), getString(R.string.ok), "", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            dialog.dismiss();
                        }
                    }
                });
            }
        }
    }


    @Override
    public void dismiss() {
        final Bundle bundle = getArguments();
        // The onLogin argument defaults to false, so permission and update checks run only when
        // the caller set it.
        if(bundle!=null && bundle.getBoolean("onLogin",false)){
            if(getActivity() !=null && !getActivity().isFinishing())
                PermissionHelper.checkPermissions(getActivity());
        }
        Utils.dismissProgress();
        super.dismiss();
        // If the dialing service screen is open it refreshes itself. Otherwise the outgoing option
        // is reset to -1, unless VoIP mode is on with option 3, and the call options are rebuilt
        // and announced.
        DialingServiceFragment dialingServiceFragment = (DialingServiceFragment) getFragmentManager().findFragmentByTag(DialingServiceFragment.TAG);
        if (dialingServiceFragment != null) {
            dialingServiceFragment.refreshOptions();
        } else {
            boolean isASK = CallingModuleManager.getInstance().isVoipModeEnabled()
                    && CallSettings.getInstance().getOutgoingCallOption() == 3;
            if (!isASK) {
                CallSettings.getInstance().setOutgoingCallOption(-1);
            }
            CallSettingsManager.getInstance().updateCallOptions();
            CallSettingsManager.getInstance().notifyDialingService();

        }

        if(bundle!=null && bundle.getBoolean("onLogin",false)){
            AppLog.logDebug("AutomaticUpdateCheck","From - after autoConfigurescreen");
            ((HomeScreenActivity) getActivity()).checkForUpdates();
           }
    }

   /**
    * Only afterTextChanged acts, re-checking the Yes button after every edit.
    */
   TextWatcher phoneNumberWatcher = new TextWatcher() {
       @Override
       public void beforeTextChanged(CharSequence s, int start, int count, int after) {

       }

       @Override
       public void onTextChanged(CharSequence s, int start, int before, int count) {

       }

       @Override
       public void afterTextChanged(Editable s) {
           updateYesButtonState();
       }
   };

    public void applyStatusBarColor(int colorValue) {
        // Does nothing below Lollipop or when the fragment has no dialog. Clearing the translucent
        // flag and adding the bar-background flag lets setStatusBarColor take effect.
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.LOLLIPOP && getDialog() != null) {
            Window window = getDialog().getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ColorUtils.getColor(getContext(), colorValue));
        }
    }
}
