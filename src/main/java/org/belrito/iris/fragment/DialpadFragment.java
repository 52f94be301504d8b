/*
 * Keeps a typed number in a text field, fed by the dial-pad keys and a delete button, and calls it
 * from the call button or at start-up. dial either starts a call through CallLauncher or, when the
 * arguments mark the screen as part of an ongoing call, passes the number to the call controller
 * and navigates back. Arguments read in onViewCreated can prefill the number and dial it once.
 */
package org.belrito.iris.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import ca.bell.btcmobile.R;

import com.belrito.android.common.calls.controller.ICallController;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.calls.CallLauncher;
import org.belrito.iris.customviews.DialPadLayout;
import org.belrito.iris.customviews.Dialpad;

/**
 * The dial pad (menu 1009, deep links, the dial-pad deployment): type a number and call it.
 * Arguments: "NUMBER_TO_DIAL" fills the number in and "AUTO_DIAL" calls it at once; "type" 1 with
 * "sip_type" (1 new call, 2 transfer, 3 conference) hands the number to the ongoing call instead.
 */
public class DialpadFragment extends BaseFragment implements Dialpad.DialKeyListener,
        View.OnClickListener, ToolbarExemptFragment {

    public static final String TAG = "DialpadFragment";

    private EditText digitsField;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialpad_incall_screen, null, false);
        ((DialPadLayout) view.findViewById(R.id.dialpadLayout)).setDialPadType(1);
        ((Dialpad) view.findViewById(R.id.dialPad)).setOnDialKeyListener(this);
        digitsField = view.findViewById(R.id.digitsText);
        view.findViewById(R.id.deleteButton).setOnClickListener(this);
        view.findViewById(R.id.call_button_layout).setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getToolbar();
        setTitles(getString(R.string.menu_dialpad), null, null, null, null);
        Bundle args = getArguments();
        // The prefilled number is applied on every view creation, but AUTO_DIAL is removed before
        // dialing, so a later creation with the same arguments shows the number without calling
        // again.
        if (args != null && args.getString("NUMBER_TO_DIAL") != null) {
            digitsField.setText(args.getString("NUMBER_TO_DIAL"));
            if (args.getBoolean("AUTO_DIAL", false)) {
                args.remove("AUTO_DIAL");
                dial();
            }
        }
    }

    @Override
    public void onTrigger(int row, int key) {
        // Keys 10 and 11 are the star and hash keys and every other key is its own digit: key 7
        // inserts "7", key 11 inserts "#".
        String digit = key == 10 ? "*" : key == 11 ? "#" : String.valueOf(key);
        // The character goes in at the cursor; with no selection the start is -1 and it is
        // appended at the end.
        digitsField.getText().insert(digitsField.getSelectionStart() < 0 ? digitsField.length() : digitsField.getSelectionStart(), digit);
    }

    @Override
    public void onClick(View v) {
        // Delete removes the last character whatever the cursor position, and does nothing on an
        // empty field.
        if (v.getId() == R.id.deleteButton) {
            int end = digitsField.length();
            if (end > 0) {
                digitsField.getText().delete(end - 1, end);
            }
        } else {
            // Any other clicked view is the call button.
            dial();
        }
    }

    public void clearNumber() {
        if (digitsField != null) {
            digitsField.setText("");
        }
    }

    private void dial() {
        String number = digitsField.getText().toString().trim();
        // A number that is blank after trimming places no call.
        if (TextUtils.isEmpty(number)) {
            return;
        }
        Bundle args = getArguments();
        // With type 1 the number goes to the ongoing call: a sip_type of 1, also the default,
        // starts a new voice call, and any other value calls onNumberChosen with the number as
        // both arguments; the screen then navigates back.
        if (args != null && args.getInt("type", 0) == 1) {
            ICallController controller = CallingModuleManager.getInstance().getCallController();
            if (args.getInt("sip_type", 1) == 1) {
                controller.onNumberChosenNewVoiceCall(getActivity(), number);
            } else {
                controller.onNumberChosen(getActivity(), number, number);
            }
            ((HomeScreenActivity) getActivity()).navigateBack(false);
        } else {
            CallLauncher.getInstance().callNumber(getActivity(), number, 1);
        }
    }

    @Override
    protected void configureToolbar(Toolbar toolbar, BaseDialogFragment parent, Toolbar.OnMenuItemClickListener itemClickListener) {
        parent.setToolbarNavigationIcon(toolbar, R.drawable.action_top_nav_close_icon, null);
    }

    @Override
    protected void configureNavigation(boolean visible, int iconId, View.OnClickListener clickListener) {
        ((HomeScreenActivity) getActivity()).setNavigationState(visible, clickListener, iconId);
    }

    @Override
    protected boolean onToolbarItemSelected(MenuItem item) {
        return onOptionsItemSelected(item);
    }
}
