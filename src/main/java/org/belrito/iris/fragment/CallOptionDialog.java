/*
 * Shows a dialog saying a call cannot be placed right now. It can offer the last-used call option
 * and a shortcut to call settings. The static entry points build the dialog, may set the
 * "emergencyVoipOnly" or "dialingUnavailable" argument flags, and queue it on the activity's
 * dialog queue. onViewCreated reads those flags to pick the description and to decide whether the
 * last-option button appears. The settings button is handled by this class's own onClick, which
 * expects a HomeScreenActivity host.
 */
package org.belrito.iris.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import ca.bell.btcmobile.R;

import com.belrito.android.common.prefs.AppSettings;

import org.belrito.iris.activity.FragmentBaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.calls.CallSettingsManager;
import org.belrito.iris.calls.NetworkUtils;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

public class CallOptionDialog extends DialogFragment implements View.OnClickListener {

    private TextView lastCallOption, callSettings;

    /**
     * Applied to the button only inside onViewCreated, so it must be set before the view is
     * created.
     */
    private View.OnClickListener lastCallOptionListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.call_option_dialog, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        TextView callOptionTitle = view.findViewById(R.id.call_option_title);
        callOptionTitle.setText(R.string.cannot_call);

        TextView callOptionDescription = view.findViewById(R.id.call_option_description);
        callOptionDescription.setText(R.string.call_wifi_unavailable);

        // Inspect input bundle
        Bundle bundle = getArguments();
        // Stays null when there are no arguments, as with showIfNeeded, and a null label hides the
        // last-option button further down.
        String lastOutgoingCallOption = null;
        if (bundle != null) {
            boolean emergencyVoipOnly = bundle.getBoolean("emergencyVoipOnly");
            if (!emergencyVoipOnly) {
                // Falls back to the CallSettingsManager default when no option has been stored
                // yet.
                int callOption = PreferenceUtil.getInt("lastOutgoingCallOption", CallSettingsManager.getInstance().getDefaultCallingOption());
                // Maps stored codes 0 to 3 to labels; for example a stored 2 gives the this_phone
                // string, and any other code gives null, which hides the button.
                lastOutgoingCallOption = callOption == 1 ? getString(R.string.call_back) : callOption == 0 ? getString(R.string.call_through) : callOption == 2 ? getString(R.string.this_phone) : callOption == 3 ? Utils.getCustomCallOptionName() : null;

                boolean isDialingUnavailable = bundle.getBoolean("dialingUnavailable");
                // This flag overrides the stored option: the emergency description is shown and
                // the last-option button is hidden.
                if (isDialingUnavailable) {
                    callOptionDescription.setText(R.string.voip_unavailable_emergency_number);
                    lastOutgoingCallOption = null;
                }
            } else {
                // The emergency variant ignores the stored preference and always labels the button
                // with the this_phone string.
                callOptionDescription.setText(R.string.voip_unavailable_emergency_number);
                lastOutgoingCallOption = getString(R.string.this_phone);
            }
        }

        lastCallOption = view.findViewById(R.id.lastCallOption);
        callSettings = view.findViewById(R.id.callSettings);
        lastCallOption.setOnClickListener(lastCallOptionListener);
        callSettings.setOnClickListener(this);
        lastCallOption.setTextColor(ColorUtils.getColor(getContext(), R.color.PrimaryButton));
        callSettings.setTextColor(ColorUtils.getColor(getContext(), R.color.PrimaryButton));
        // TextUtils.isEmpty treats null and "" alike, so a custom option whose name is empty also
        // hides the button.
        if (TextUtils.isEmpty(lastOutgoingCallOption)) {
            ((TextView) view.findViewById(R.id.lastCallOption)).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.lastCallOption)).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.lastCallOption)).setText(lastOutgoingCallOption);
        }
    }

    public static boolean showIfNeeded(Context context, FragmentBaseActivity fragmentBaseActivity, View.OnClickListener listener) {
        // A true result means the call can go ahead and no dialog is created.
        if (AppSettings.isCallingAlwaysAllowed() || NetworkUtils.getInstance().canMakeCall(context)) {
            return true;
        }

        final CallOptionDialog dialog = new CallOptionDialog();
        dialog.setLastCallOptionListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards only clicks from the last-option button to the caller's listener, and
                // then closes the dialog.
                if (v.getId() == R.id.lastCallOption) {
                    listener.onClick(v);
                    dialog.dismiss();
                }
            }
        });

        // With a null activity nothing is shown, but false is still returned.
        if (fragmentBaseActivity != null) {
            fragmentBaseActivity.getDialogQueue().showDialog(dialog, "calloptiondialog");
        }
        return false;
    }

    // Shows the emergency variant, which only offers calling from this phone
    public static void showEmergencyVoipOnly(Context context, FragmentBaseActivity fragmentBaseActivity, View.OnClickListener listener) {
        final CallOptionDialog dialog = new CallOptionDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("emergencyVoipOnly", true);
        dialog.setArguments(bundle);
        dialog.setLastCallOptionListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.lastCallOption) {
                    listener.onClick(v);
                    dialog.dismiss();
                }
            }
        });

        if (fragmentBaseActivity != null) {
            fragmentBaseActivity.getDialogQueue().showDialog(dialog, "calloptiondialog");
        }
    }

    /**
     * Has effect only if called before onViewCreated attaches it to the button.
     */
    public void setLastCallOptionListener(View.OnClickListener listener) {
        lastCallOptionListener = listener;
    }

    @Override
    public void onClick(View v) {

        // The isTablet resource picks between a common dialog and a detail screen; both paths cast
        // the host to HomeScreenActivity.
        if (getResources().getBoolean(R.bool.isTablet)) {
            Bundle dialogBundle = new Bundle();
            dialogBundle.putInt("fragmentId", 2006);
            ((HomeScreenActivity)getActivity()).showCommonDialog(dialogBundle);
        } else {
            ((HomeScreenActivity)getActivity()).launchDetailScreen(null, null);
        }
        dismiss();

        // Also closes a contact detail dialog, if one is open under that tag, so it is not left
        // behind the new screen.
        ContactDetailDialog dialog = (ContactDetailDialog) getFragmentManager().findFragmentByTag("ContactDetailDialogFragment");
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * No last-option listener is set here; the button stays hidden because the dialingUnavailable
     * flag clears its label.
     */
    public static void showDialingUnavailable(Context context, FragmentBaseActivity fragmentBaseActivity, View.OnClickListener listener) {
        final CallOptionDialog dialog = new CallOptionDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("dialingUnavailable", true);
        dialog.setArguments(bundle);

        if (fragmentBaseActivity != null) {
            fragmentBaseActivity.getDialogQueue().showDialog(dialog, "calloptiondialog");
        }
    }
}
