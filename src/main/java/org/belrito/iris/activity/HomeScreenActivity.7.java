package org.belrito.iris.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ca.bell.btcmobile.R;
import com.belrito.android.common.activity.CallScreenHost;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.util.AppLog;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.ArrayList;

import org.belrito.iris.adapter.MenuAdapter;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.calls.PermissionHelper;
import org.belrito.iris.calls.PresenceManager;
import org.belrito.iris.calls.CallSettingsManager;
import org.belrito.iris.calls.XsiSessionManager;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.datamodel.db.Group;
import org.belrito.iris.fragment.AnyWhereSettingsFragment;
import org.belrito.iris.fragment.AnyWhereFragment;
import org.belrito.iris.fragment.AutoDownloadFragment;
import org.belrito.iris.fragment.CallForwardFragment;
import org.belrito.iris.fragment.CallForwardRingFragment;
import org.belrito.iris.fragment.CallFromFragment;
import org.belrito.iris.fragment.CommonDialogFragment;
import org.belrito.iris.fragment.DetailFragment;
import org.belrito.iris.fragment.DialingServiceFragment;
import org.belrito.iris.fragment.DirectoryFragment;
import org.belrito.iris.fragment.FeatureFragment;
import org.belrito.iris.fragment.GroupMemberFragment;
import org.belrito.iris.fragment.HubScreenFragment;
import org.belrito.iris.fragment.LocationEditFragment;
import org.belrito.iris.fragment.MeetingFragment;
import org.belrito.iris.fragment.PhoneNumberDialogFragment;
import org.belrito.iris.fragment.PhoneNumberFragment;
import org.belrito.iris.fragment.SplitViewFragment;
import org.belrito.iris.fragment.WebCallSettingsFragment;
import org.belrito.iris.listener.ActivityListener;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

/**
 * This is the home activity that swaps screens into R.id.content_frame and shows the common
 * dialog. It also serves as the menu, click, search, call screen and Google API client callback
 * target.
 */
public class HomeScreenActivity extends FragmentBaseActivity implements MenuItem.OnMenuItemClickListener,
        View.OnClickListener, View.OnLongClickListener, SearchView.OnQueryTextListener, CallScreenHost,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ActivityListener {

    private CallbackHandler callbackHandler;
    private Toolbar toolbar;

    private GoogleApiClient googleApiClient;

    private MenuAdapter adapter;
    private SettingsObserver contentObserver;

    MenuItem menuItem;

    public void showCommonDialog(Bundle bundle) {
        CommonDialogFragment commonDialogFragment = (CommonDialogFragment)
            this.getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
        // A new CommonDialogFragment is created whenever no dialog is on screen, including when a
        // fragment with this tag exists but its dialog is gone. The new fragment carries the given
        // bundle as its arguments.
        if (commonDialogFragment == null || commonDialogFragment.getDialog() == null || !commonDialogFragment.getDialog().isShowing()) {
            AppLog.logVerbose("HomeScreenActivity", "Launching MainDialogFragment");
            commonDialogFragment = new CommonDialogFragment();
            commonDialogFragment.setArguments(bundle);
            final FragmentTransaction beginTransaction = this.getSupportFragmentManager().beginTransaction();
            beginTransaction.add(commonDialogFragment, "CommonDialogFragment");
            // commitAllowingStateLoss lets this run after onSaveInstanceState without throwing.
            // The transaction can be dropped if the activity is later restored from saved state,
            // and the same holds for every commit in this class.
            beginTransaction.commitAllowingStateLoss();
            return;
        }
        if (commonDialogFragment != null && commonDialogFragment.getDialog() != null && commonDialogFragment.getDialog().isShowing()) {
            commonDialogFragment.getDialog().dismiss();
            // Relies on dismiss() having cleared isShowing() by the time this call runs. The
            // nested call then takes the first branch and adds a fresh fragment, so the recursion
            // goes only one level deep.
            this.showCommonDialog(bundle);
            return;
        }
        commonDialogFragment.updateArguments(bundle);
    }

    public void dismissCommonDialog() {
        final CommonDialogFragment commonDialogFragment = (CommonDialogFragment) this.getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
        // With no registered dialog fragment this call does nothing.
        if (commonDialogFragment != null) {
            commonDialogFragment.dismiss();
        }
    }

    /**
     * Returns null when no CommonDialogFragment is registered. Launch methods treat a null manager
     * as the activity's own manager.
     */
    public FragmentManager getCommonDialogChildFragmentManager() {
        final CommonDialogFragment commonDialogFragment = (CommonDialogFragment) this.getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
        if (commonDialogFragment != null) {
            return commonDialogFragment.getChildFragmentManager();
        }
        return null;
    }

    /**
     * This is non-null only for a non-messaging target on a tablet whose SplitViewFragment is
     * present. Otherwise it is null, which launch methods read as the activity's manager.
     */
    private FragmentManager getSplitViewChildFragmentManager() {
        FragmentManager splitViewChildFragmentManager = null;
        if (this.getTargetType() != DeploymentModel.TargetType.MESSAGING && this.getResources().getBoolean(R.bool.isTablet)) {
            final SplitViewFragment splitViewFragment = (SplitViewFragment) this.getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
            if (splitViewFragment != null) {
                splitViewChildFragmentManager = splitViewFragment.getChildFragmentManager();
            }
        }
        return splitViewChildFragmentManager;
    }

    public void launchGroupMemberScreen(FragmentManager fragmentManager, Group group) {
        AppLog.logVerbose("HomeScreenActivity", "Launching Group Member from group data");
        GroupMemberFragment groupMemberFragment = new GroupMemberFragment();
        groupMemberFragment.setGroup(group);

        // With no manager supplied, the activity's manager is used and the slide animations are
        // applied. A caller-supplied manager, such as a dialog's or split view's child manager,
        // gets the same replace without animations.
        if (fragmentManager == null) {
            fragmentManager = this.getSupportFragmentManager();
            final FragmentTransaction beginTransaction = fragmentManager.beginTransaction();
            beginTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                    R.anim.slide_in_left, R.anim.slide_out_right);
            beginTransaction.replace(R.id.content_frame, groupMemberFragment, GroupMemberFragment.TAG);
            beginTransaction.addToBackStack(GroupMemberFragment.TAG);
            beginTransaction.commitAllowingStateLoss();
        } else {
            final FragmentTransaction beginTransaction2 = fragmentManager.beginTransaction();
            beginTransaction2.replace(R.id.content_frame, groupMemberFragment, GroupMemberFragment.TAG);
            beginTransaction2.addToBackStack(GroupMemberFragment.TAG);
            beginTransaction2.commitAllowingStateLoss();
        }
    }

    public void launchGroupMemberListScreen(ArrayList<ContactRecord> arrayList, FragmentManager fragmentManager) {
        AppLog.logVerbose("HomeScreenActivity", "Launching Group Member from Member List");
        GroupMemberFragment groupMemberFragment = new GroupMemberFragment();
        groupMemberFragment.setMembers(arrayList);

        if (fragmentManager == null) {
            fragmentManager = this.getSupportFragmentManager();
            final FragmentTransaction beginTransaction = fragmentManager.beginTransaction();
            beginTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                    R.anim.slide_in_left, R.anim.slide_out_right);
            beginTransaction.replace(R.id.content_frame, groupMemberFragment, GroupMemberFragment.TAG);
            beginTransaction.addToBackStack(GroupMemberFragment.TAG);
            beginTransaction.commitAllowingStateLoss();
        } else {
            final FragmentTransaction beginTransaction2 = fragmentManager.beginTransaction();
            beginTransaction2.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                    R.anim.slide_in_left, R.anim.slide_out_right);
            beginTransaction2.replace(R.id.content_frame, groupMemberFragment, GroupMemberFragment.TAG);
            beginTransaction2.addToBackStack(GroupMemberFragment.TAG);
            beginTransaction2.commitAllowingStateLoss();
        }
    }

    /**
     * Whichever manager is used must host an R.id.content_frame view for the replace to find its
     * container. The back stack name matches the fragment tag, so the entry can be popped by that
     * name.
     */
    public void launchHubScreen(FragmentManager fragmentManager) {
        AppLog.logVerbose("HomeScreenActivity", "Launching Hub Screen");
        HubScreenFragment hubScreenFragment = new HubScreenFragment();
        if (fragmentManager == null) {
            fragmentManager = this.getSupportFragmentManager();
        }
        final FragmentTransaction beginTransaction = fragmentManager.beginTransaction();
        beginTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);
        beginTransaction.replace(R.id.content_frame, hubScreenFragment, HubScreenFragment.TAG);
        beginTransaction.addToBackStack(HubScreenFragment.TAG);
        beginTransaction.commitAllowingStateLoss();
    }

    public void launchDialingServiceScreen(FragmentManager fragmentManager) {
        AppLog.logVerbose("HomeScreenActivity", "Launching Dialing Service Screen");
        DialingServiceFragment dialingServiceFragment = new DialingServiceFragment();
        if (fragmentManager == null) {
            fragmentManager = this.getSupportFragmentManager();
        }
        final FragmentTransaction beginTransaction = fragmentManager.beginTransaction();
        beginTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);
        beginTransaction.replace(R.id.content_frame, dialingServiceFragment,
                DialingServiceFragment.TAG);
        beginTransaction.addToBackStack(DialingServiceFragment.TAG);
        beginTransaction.commitAllowingStateLoss();
    }

    public void launchMeetingScreen(FragmentManager fragmentManager) {
        AppLog.logVerbose("HomeScreenActivity", "Launching Meeting Screen");
        MeetingFragment meetingFragment = new MeetingFragment();
        if (fragmentManager == null) {
            fragmentManager = this.getSupportFragmentManager();
        }
        final FragmentTransaction beginTransaction = fragmentManager.beginTransaction();
        beginTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);
        beginTransaction.replace(R.id.content_frame, meetingFragment, MeetingFragment.TAG);
        beginTransaction.addToBackStack(MeetingFragment.TAG);
        beginTransaction.commitAllowingStateLoss();
    }

    public void launchCallFromScreen(FragmentManager fragmentManager) {
        AppLog.logVerbose("HomeScreenActivity", "Launching CallFrom Screen");
        CallFromFragment callFromFragment = new CallFromFragment();
        if (fragmentManager == null) {
            fragmentManager = this.getSupportFragmentManager();
        }
        final FragmentTransaction beginTransaction = fragmentManager.beginTransaction();
        beginTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);
        beginTransaction.replace(R.id.content_frame, callFromFragment,
                "CallFromFragment");
        beginTransaction.addToBackStack("CallFromFragment");
        beginTransaction.commitAllowingStateLoss();
    }

    public void launchAnyWhereScreen(FragmentManager fragmentManager) {
        AppLog.logVerbose("HomeScreenActivity", "Launching AnyWhere Screen");
        AnyWhereSettingsFragment anyWhereSettingsFragment = new AnyWhereSettingsFragment();
        if (fragmentManager == null) {
            fragmentManager = this.getSupportFragmentManager();
        }

        final FragmentTransaction beginTransaction = fragmentManager.beginTransaction();
        beginTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);
        beginTransaction.replace(R.id.content_frame, anyWhereSettingsFragment, AnyWhereSettingsFragment.TAG);
        beginTransaction.addToBackStack(AnyWhereSettingsFragment.TAG);
        beginTransaction.commitAllowingStateLoss();
    }

    public void launchDefaultScreen() {
        Bundle args = new Bundle();
        // Tablets show the screen inside the common dialog
        if (this.getResources().getBoolean(R.bool.isTablet)) {
            // The fragment id tells the common dialog which screen to show.
            args.putInt("fragmentId", 2005);
            this.showCommonDialog(args);
            return;
        }
        this.launchAnyWhereFragment(args, null);
    }

    public void launchAnyWhereFragment(Bundle args, FragmentManager fragmentManager) {
        AppLog.logVerbose("HomeScreenActivity", "Launching AnyWhere Screen");
        FragmentTransaction fragmentTransaction;
        if (fragmentManager == null) {
            fragmentManager = this.getSupportFragmentManager();
            fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
        } else {
            fragmentTransaction = fragmentManager.beginTransaction();
        }
        // An AnyWhereFragment already registered in the target manager is reused instead of
        // stacked again. In that case the passed args are not applied and no new back stack entry
        // is added, so a repeat launch does not need an extra back press.
        AnyWhereFragment anyWhereFragment = (AnyWhereFragment)fragmentManager.findFragmentByTag(AnyWhereFragment.TAG);
        if (anyWhereFragment == null) {
            anyWhereFragment = new AnyWhereFragment();
            anyWhereFragment.setArguments(args);
            // Only a newly created instance pushes a back stack entry. Replacing with the reused
            // instance changes nothing that back can undo.
            fragmentTransaction.addToBackStack(AnyWhereFragment.TAG);
        }

        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.content_frame, anyWhereFragment, AnyWhereFragment.TAG);
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void launchFeatureScreen(FragmentManager fragmentManager) {
        AppLog.logVerbose("HomeScreenActivity", "Launching AnyWhere Screen");
        FeatureFragment featureFragment = new FeatureFragment();
        if (fragmentManager == null) {
            fragmentManager = this.getSupportFragmentManager();
        }

        final FragmentTransaction beginTransaction = fragmentManager.beginTransaction();
        beginTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);
        beginTransaction.replace(R.id.content_frame, featureFragment, FeatureFragment.TAG);
        beginTransaction.addToBackStack(FeatureFragment.TAG);
        beginTransaction.commitAllowingStateLoss();
    }

    public void launchAutoDownloadScreen(FragmentManager fragmentManager) {
        AppLog.logVerbose("HomeScreenActivity", "Launching Auto Download Screen");
        AutoDownloadFragment autoDownloadFragment = new AutoDownloadFragment();
        if (fragmentManager == null) {
            fragmentManager = this.getSupportFragmentManager();
        }

        final FragmentTransaction beginTransaction = fragmentManager.beginTransaction();
        beginTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);
        beginTransaction.replace(R.id.content_frame, autoDownloadFragment, AutoDownloadFragment.TAG);
        beginTransaction.addToBackStack(AutoDownloadFragment.TAG);
        beginTransaction.commitAllowingStateLoss();
    }

    public void launchSettingsListScreen(FragmentManager fragmentManager) {
        DirectoryFragment directoryFragment = new DirectoryFragment();
        if (fragmentManager == null) {
            fragmentManager = this.getSupportFragmentManager();
            final FragmentTransaction beginTransaction = fragmentManager.beginTransaction();
            beginTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                    R.anim.slide_in_left, R.anim.slide_out_right);
            beginTransaction.replace(R.id.content_frame, directoryFragment, DirectoryFragment.TAG);
            beginTransaction.addToBackStack(DirectoryFragment.TAG);
            beginTransaction.commitAllowingStateLoss();
        } else {
            final FragmentTransaction beginTransaction2 = fragmentManager.beginTransaction();
            beginTransaction2.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                    R.anim.slide_in_left, R.anim.slide_out_right);
            beginTransaction2.replace(R.id.content_frame, directoryFragment, DirectoryFragment.TAG);
            beginTransaction2.addToBackStack(DirectoryFragment.TAG);
            beginTransaction2.commitAllowingStateLoss();
        }
    }

    public void launchDetailScreen(Bundle args, FragmentManager fragmentManager) {
        DetailFragment fragment = new DetailFragment();
        fragment.setArguments(args);
        if (fragmentManager == null) {
            fragmentManager = this.getSupportFragmentManager();
            final FragmentTransaction beginTransaction = fragmentManager.beginTransaction();
            beginTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                    R.anim.slide_in_left, R.anim.slide_out_right);
            beginTransaction.replace(R.id.content_frame, fragment, DetailFragment.TAG);
            beginTransaction.addToBackStack(DetailFragment.TAG);
            beginTransaction.commitAllowingStateLoss();
        } else {
            final FragmentTransaction beginTransaction2 = fragmentManager.beginTransaction();
            beginTransaction2.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                    R.anim.slide_in_left, R.anim.slide_out_right);
            beginTransaction2.replace(R.id.content_frame, fragment, DetailFragment.TAG);
            beginTransaction2.addToBackStack(DetailFragment.TAG);
            beginTransaction2.commitAllowingStateLoss();
        }
    }

    public void launchCallForwardSettingsScreen(int callFwdId, FragmentManager fragmentManager) {
        AppLog.logVerbose("HomeScreenActivity", "Launching Call Forward Settings Screen");
        CallForwardFragment callForwardFragment = new CallForwardFragment();
        Bundle mArgs = new Bundle();
        // The forward id is passed through the arguments, so the fragment can read it after being
        // recreated.
        mArgs.putInt("call_fwd_id", callFwdId);
        callForwardFragment.setArguments(mArgs);
        if (fragmentManager == null) {
            fragmentManager = this.getSupportFragmentManager();
        }
        final FragmentTransaction beginTransaction = fragmentManager.beginTransaction();
        beginTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);
        beginTransaction.replace(R.id.content_frame, callForwardFragment, CallForwardFragment.TAG);
        beginTransaction.addToBackStack(CallForwardFragment.TAG);
        beginTransaction.commitAllowingStateLoss();

        // The transaction above is only scheduled, so the slider refresh runs before
        // CallForwardFragment is attached.
        refreshSliderState();
    }

    public void launchCallForwardRingScreen(int callFwdId, FragmentManager fragmentManager) {
        AppLog.logVerbose("HomeScreenActivity", "Launching Call Forward Ring Screen");
        CallForwardRingFragment callForwardRingFragment = new CallForwardRingFragment();
        Bundle mArgs = new Bundle();
        mArgs.putInt("call_fwd_id", callFwdId);
        callForwardRingFragment.setArguments(mArgs);
        if (fragmentManager == null) {
            fragmentManager = this.getSupportFragmentManager();
        }

        final FragmentTransaction beginTransaction = fragmentManager.beginTransaction();
        beginTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);
        beginTransaction.replace(R.id.content_frame, callForwardRingFragment, CallForwardRingFragment.TAG);
        beginTransaction.addToBackStack(CallForwardRingFragment.TAG);
        beginTransaction.commitAllowingStateLoss();
    }

    public void launchAddLocationScreen(String telephonenumber, FragmentManager fragmentManager) {
        AppLog.logVerbose("HomeScreenActivity", "Launching Add Location Screen");
        LocationEditFragment locationEditFragment = new LocationEditFragment();
        Bundle args = new Bundle();
        // The number may be null, and the bundle stores it as given.
        args.putString("telephonenumber", telephonenumber);
        locationEditFragment.setArguments(args);
        if (fragmentManager == null) {
            fragmentManager = this.getSupportFragmentManager();
        }
        final FragmentTransaction beginTransaction = fragmentManager.beginTransaction();
        beginTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);
        beginTransaction.replace(R.id.content_frame, locationEditFragment, LocationEditFragment.TAG);
        beginTransaction.addToBackStack(LocationEditFragment.TAG);
        beginTransaction.commitAllowingStateLoss();
    }

    public void launchCallSettingsScreen(FragmentManager fragmentManager) {
        AppLog.logVerbose("HomeScreenActivity", "Launching CallSettings Fragment");
        WebCallSettingsFragment callSettingsFragment = new WebCallSettingsFragment();
        if (fragmentManager == null) {
            fragmentManager = this.getSupportFragmentManager();
        }
        final FragmentTransaction beginTransaction = fragmentManager.beginTransaction();
        beginTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);
        beginTransaction.replace(R.id.content_frame, callSettingsFragment, WebCallSettingsFragment.TAG);
        beginTransaction.addToBackStack(WebCallSettingsFragment.TAG);
        beginTransaction.commitAllowingStateLoss();
    }

    /**
     * onLogin is passed through the arguments as a boolean, so the fragment can tell a login-time
     * launch apart.
     */
    public void launchAutoConfigBwksScreen(boolean onLogin) {
        AppLog.logVerbose("HomeScreenActivity", "Launching Auto config bwks Screen");
        PhoneNumberDialogFragment autoConfigBwksFragment = new PhoneNumberDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("onLogin", onLogin);
        autoConfigBwksFragment.setArguments(args);
        final FragmentTransaction beginTransaction = this.getSupportFragmentManager().beginTransaction();
        // The fragment is added without a container, so it is not placed in content_frame and gets
        // no back stack entry. There is no tag lookup first, so each call adds another instance.
        beginTransaction.add(autoConfigBwksFragment, "AutoConfigBwkSFragment");
        beginTransaction.commitAllowingStateLoss();
    }

    public void launchPhoneNumberScreen() {
        AppLog.logVerbose("HomeScreenActivity", "Launching phone number screen");
        PhoneNumberFragment phoneNumberFragment = new PhoneNumberFragment();
        final FragmentTransaction beginTransaction = this.getSupportFragmentManager().beginTransaction();
        // The same add-without-container pattern is used here. Repeated calls each add another
        // PhoneNumberFragment.
        beginTransaction.add(phoneNumberFragment, "PhoneNumberFragment");
        beginTransaction.commitAllowingStateLoss();
    }

    private void checkPhoneNumberSetup() {
        // Nothing happens when a phone number is already stored or the device is a phone-capable
        // tablet. With no number and no config, or with phone numbers disabled, the method only
        // checks for updates.
        if (TextUtils.isEmpty(
                PreferenceUtil.getPhoneNumber(null)) && !Utils.isPhoneCapableTablet()) {

            ConfigDetailsBean config = Utils.getConfigBean();
            if (config != null && config.isPhoneNumberEnabled()) {
                launchPhoneNumberScreen();
            } else {
                checkForUpdates();
                AppLog.logDebug("AutomaticUpdateCheck", "From - no phonenumber enabled");
            }
        }
    }

    private void handleLaunchLoginIntent(Bundle savedInstanceState) {
        // The login path refreshes visual voicemail before handling any bwks step. Intents without
        // the flag go to the phone number check instead.
        if (getIntent().getBooleanExtra("launch_login", false)){
            CallingModuleManager.getInstance().refreshVisualVoiceMail();

            // The bwks step runs only on a fresh creation. On recreation with a saved state only
            // the voicemail refresh happens, and checkPhoneNumberSetup is not called either.
            if(savedInstanceState == null && getIntent().hasExtra("launch_bwks")){
                String bwek = this.getIntent().getStringExtra("launch_bwks");
                if("auto_config_bwks_number".equals(bwek)){
                    launchAutoConfigBwksScreen(true);
                } else if("phone_number".equals(bwek)){
                    launchPhoneNumberScreen();
                } else {
                    String telephoneNumber = PreferenceUtil.getPhoneNumber(null);
                    CallSettings.getInstance().setOwnPhoneNumber(telephoneNumber);
                    // The call option update is requested only once, while it is still not marked
                    // as updated. The call settings refresh below runs every time.
                    if(!CallSettingsManager.getInstance().isCallOptionUpdated()) {
                        CallSettingsManager.getInstance().requestUpdate("update_call_option");
                    }

                    CallSettingsManager.getInstance().refreshCallSettings();
                    // Permissions are requested only on this path, after the own number is set and
                    // call settings are refreshed.
                    PermissionHelper.requestPermissions(this);
                    AppLog.logDebug("AutomaticUpdateCheck", "From - login - number already added to bwks");
                    checkForUpdates();
                }
                // Removing the extra means a later read of the same intent in this activity will
                // not repeat the bwks step.
                getIntent().removeExtra("launch_bwks");
            }
        } else {
            checkPhoneNumberSetup();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        AppLog.logVerbose("HomeScreenActivity", "Google API Client On Connected");
        // Location updates start only once the client reports a connection and use that connected
        // client.
        PresenceManager.getInstance().startLocationUpdates(googleApiClient);
    }

    @Override
    public void onConnectionSuspended(int i) {
        AppLog.logVerbose("HomeScreenActivity", "Google API Client On Suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        AppLog.logVerbose("HomeScreenActivity", "Google API Client On Failed");
        // A finishing activity can no longer host a new dialog window, so the error dialog is
        // skipped there.
        if (!isFinishing()) {
            // The request code 0 is what comes back with the result of any resolution this dialog
            // starts.
            GoogleApiAvailability.getInstance().getErrorDialog(this, connectionResult.getErrorCode(), 0).show();
        }
    }

    public boolean updateOwnDisplayName() {
        UserProfileData userProfileData = XsiSessionManager.getInstance().getUserProfileData();

        if (userProfileData != null) {
            try {
                Utils.storeUserName(userProfileData.getFirstName(), userProfileData.getLastName());
                // The display name changes only when both names are non-empty. The stored user
                // name above and the refresh below happen either way.
                if (!TextUtils.isEmpty(userProfileData.getFirstName()) && !TextUtils.isEmpty(userProfileData.getLastName())) {
                    // The family-name-first form joins the names with no separator. For first
                    // "Ann" and last "Lee", the other forms give "Ann Lee" or "Lee, Ann".
                    if (Utils.isFamilyNameFirst(userProfileData.getFirstName(), userProfileData.getLastName())) {
                        adapter.getPresenceHolder().setDisplayName(userProfileData.getLastName() + userProfileData.getFirstName());
                    } else if (Utils.displayFirstNameFirst) {
                        adapter.getPresenceHolder().setDisplayName(userProfileData.getFirstName() + " " + userProfileData.getLastName());
                    } else {
                        adapter.getPresenceHolder().setDisplayName(userProfileData.getLastName() + ", " + userProfileData.getFirstName());
                    }
                }

                adapter.getPresenceHolder().refresh(this.getApplicationContext());
            } catch (Exception e) {
                AppLog.logException("HomeScreenActivity", e.getMessage(), e);
            }
        }

        // The return value reports only whether a profile was available, not whether the display
        // name was updated.
        return userProfileData != null;
    }

}
