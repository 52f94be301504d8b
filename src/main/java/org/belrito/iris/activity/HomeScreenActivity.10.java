package org.belrito.iris.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ca.bell.btcmobile.R;

import com.belrito.android.common.activity.CallScreenHost;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.util.AppLog;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.xsilibrary.contact.ChatContact;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.adapter.MenuAdapter;
import org.belrito.iris.analytics.AnalyticsManager;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.calls.ContactsManager;
import org.belrito.iris.calls.MUCManager;
import org.belrito.iris.calls.RoomManager;
import org.belrito.iris.calls.XsiSessionManager;
import org.belrito.iris.datamodel.LinkItem;
import org.belrito.iris.fragment.BaseDialogFragment;
import org.belrito.iris.fragment.BaseFragment;
import org.belrito.iris.fragment.CallHistoryFragment;
import org.belrito.iris.fragment.CallHistoryFragment2;
import org.belrito.iris.fragment.DetailFragment;
import org.belrito.iris.fragment.DialpadFragment;
import org.belrito.iris.fragment.DirectoryFragment;
import org.belrito.iris.fragment.LandingWebFragment;
import org.belrito.iris.fragment.MessagesFragment;
import org.belrito.iris.fragment.PhoneNumberFragment;
import org.belrito.iris.fragment.SplitViewFragment;
import org.belrito.iris.fragment.VoicemailFragment;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.listener.ActivityListener;
import org.belrito.iris.util.CacheUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;
import org.belrito.iris.widget.CallFeatureWidgetProvider;

// Home screen activity: routes between fragments and deep links, and keeps the call log, voicemail,
// call room, accessibility and widget state up to date.
public class HomeScreenActivity extends FragmentBaseActivity implements
        SearchView.OnQueryTextListener, View.OnClickListener, MenuItem.OnMenuItemClickListener, View.OnLongClickListener,
        GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks, ActivityListener, CallScreenHost {

    MenuItem menuItem;
    private Toolbar toolbar;
    private MenuAdapter adapter;
    private Dialog dialog;
    private boolean deferIntents;
    private boolean initialized = false;

    private List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
    private Runnable cacheClearTask = new Runnable() {
        @Override
        public void run() {
            CacheUtils.clearCacheFor(XsiSessionManager.getInstance().getAppName());
        }
    };

    private AccessibilityManager accessibilityManager;
    private HomeScreenCallbackHandler callbackHandler;
    private RelativeLayout bannerLayout2;
    private TextView joinRoomIdText;
    private TextView callRoomIdText;
    private ClipboardManager.OnPrimaryClipChangedListener clipChangedListener;
    private ImageView avatarImage;
    private TextView countText;
    private TextView headerSubtitle;
    private boolean deferUiSetup;
    private Intent pendingIntent;

    /**
     * The relaunch is posted rather than run inline, so it happens after the current call returns.
     */
    @Override
    public void handleVoicemailRequest() {
        HomeScreenActivity activity = this;
        postTask(() -> activity.resumeLaunch());
    }

    /**
     * If calling is enabled but there are no login credentials, nothing is shown. If calling is
     * disabled, the dial pad opens with type 0 instead of voicemail.
     */
    private void resumeLaunch() {
        if (CallingModuleManager.getInstance().isCallingEnabled()) {
            if (XsiSessionManager.getInstance().getLoginCredentials() != null) {
                showVoiceMail();
            }
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("type", 0);
            showDialPad(bundle, null);
        }
    }

    @Override
    public void showMissedCalls() {
        if (Utils.hasCallHistory()) {
            AppLog.logVerbose("HomeScreenActivity", "Show call log Tab");
            CallingModuleManager.getInstance().dismissCallDialogs();
            showCalls(null, null);
        }
    }

    @Override
    public void refreshCalls() {
        AppLog.logVerbose("HomeScreenActivity", "update current calls");
    }

    /**
     * Walks the whole fragment tree, including child managers of fragments it has just dismissed.
     * Only BaseDialogFragment instances are closed; other dialog fragments stay open.
     */
    public void dismissAllDialogs(FragmentManager manager) {
        AppLog.logVerbose("HomeScreenActivity", "dismiss all dialogs");
        List<Fragment> fragments = manager.getFragments();
        if (fragments == null) return;
        for (Fragment fragment : fragments) {
            if (fragment == null) continue;

            if (fragment instanceof BaseDialogFragment) {
                ((DialogFragment) fragment).dismissAllowingStateLoss();
            }

            FragmentManager fragmentManager = fragment.getChildFragmentManager();
            if (fragmentManager != null) {
                dismissAllDialogs(fragmentManager);
            }
        }
    }

    public void refreshVoicemailCount() {
        AppLog.logDebug("HomeScreenActivity", "update vm count");
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateHamburgerIcon();
    }

    /**
     * Same body as refreshVoicemailCount; both redraw the menu list and the hamburger icon.
     */
    public void refreshVoicemailBadge() {
        AppLog.logDebug("HomeScreenActivity", "update vm count");
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateHamburgerIcon();
    }

    public void updateVoipOption() {
        // Expects the menu adapter to exist already; the null check covers only the menu entry
        // lookup.
        LinkItem item = adapter.findItemById(getResources().getInteger(R.integer.menu_use_voip));
        if (item != null) {
            boolean voip;
            // The VoIP entry is highlighted only when VoIP is available and the outgoing call
            // option equals 3; any other option clears it.
            if (CallingModuleManager.getInstance().isVoipAvailable() && CallSettings.getInstance().getOutgoingCallOption() == 3) {
                voip = true;
            } else {
                voip = false;
            }
            AppLog.logDebug("HomeScreenActivity", "Outgoing Call Option :" + voip);
            item.setHighlighted(voip);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * With no check view, the app view always gets the navigation size. The medium size is used
     * only while the check view is visible.
     */
    public void adjustTextSize(TextView checkView, TextView appView) {
        if (checkView != null && appView != null) {
            if (checkView.getVisibility() == View.VISIBLE) {
                appView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.FixedMediumStyle));
            } else {
                appView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.FixedNavigationStyle));
            }
        } else if (appView != null) {
            appView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.FixedNavigationStyle));
        }
    }

    public boolean shouldDeferIntents() {
        return deferIntents;
    }

    /**
     * Returns false only for hosts not listed below. Every listed host returns true, even when
     * nothing is opened. "close" and unlisted hosts skip the analytics event.
     */
    public boolean openDeepLinkUri(Uri uri, View origin) {
        String url = uri.getHost();
        String requestedWebLink = uri.getQueryParameter("ref");
        int fragmentId = -1;

        String status = "unrecognized scheme";
        // The URI must have a host, because switching on a null string throws
        // NullPointerException.
        switch (url) {
            case "close":
                closeWebLinkFragment();

                return true;
            case "messages":
                fragmentId = 1001;
                break;
            case "callhistory":
                // Without call history the id stays -1, so nothing opens and "unrecognized scheme"
                // is logged.
                if (Utils.hasCallHistory()) {
                    fragmentId = 1010;
                }

                break;
            case "favorites":
                fragmentId = 1005;
                break;
            case "groups":
                fragmentId = 1006;
                break;
            case "directory":
                fragmentId = 1007;
                break;
            case "availability":
                fragmentId = 1031;
                break;
            case "dialpad":
                fragmentId = 1009;
                break;
            case "voicemail":
                fragmentId = 1025;
                break;
            case "about":
                fragmentId = 1019;
                break;
            case "settings":
                fragmentId = 1015;
                break;

            case "profile":
                fragmentId = 1032;
                break;

            case "location":
                fragmentId = 1033;
                break;

            case "callroom":
                fragmentId = 1002;
                break;

            case "callsettings":
                fragmentId = 1034;
                break;

            case "weblink":
                AppLog.logVerbose("HomeScreenActivity", "Launching Support Links fragment");
                ConfigDetailsBean configBean = getLocalConfigBean();
                // No config means no fragment and no link opened.
                if (configBean == null) {
                    fragmentId = -1;
                } else {
                    LinkBean linkBean = configBean.getLinkBean();
                    // A missing link bean, or any type other than "direct", falls back to the
                    // generic links fragment (1018).
                    if (linkBean == null || !linkBean.getType().equals("direct")) {
                        fragmentId = 1018;
                    } else {
                        int rinkCount = linkBean.getLinks() != null ? linkBean.getLinks().size() : 0;
                        for (int i = 0; i < rinkCount; i++) {
                            String linkRef = linkBean.getLinks().get(i).getRef();

                            // Matches the "ref" query parameter against each link ref, ignoring
                            // case. An empty ref on either side never matches.
                            if (!TextUtils.isEmpty(linkRef) && !TextUtils.isEmpty(requestedWebLink)
                                    && linkRef.equalsIgnoreCase(requestedWebLink)) {
                                LinkBean.Link linkObj = linkBean.getLinks().get(i);

                                // The first match with a URL wins, and the break leaves only the
                                // for loop. Target "main" opens inside the app; any other target
                                // goes through fetchContactAndOpenLink.
                                if (linkObj != null && linkObj.getUrl() != null) {
                                    if (linkObj.getTarget() != null && linkObj.getTarget().equalsIgnoreCase("main")) {
                                        showWebLinkFragment(linkObj);
                                    } else {
                                        fetchContactAndOpenLink(linkObj, true, true);
                                    }
                                    status = "OK";
                                    // The link has already been handled, so the id is reset to
                                    // keep the generic navigation below from running as well.
                                    fragmentId = -1;
                                    break;
                                }
                            }
                        }
                    }
                }

                break;
            default:
                AppLog.logDebug("DeepLink", "URL not supported");
                return false;
        }

        if (fragmentId != -1) {
            status = "OK";
            // On tablets, ids accepted by shouldOpenAsFragment open in the common dialog. Every
            // other case goes through normal menu navigation.
            if (getResources().getBoolean(R.bool.isTablet) && shouldOpenAsFragment(fragmentId)) {
                Bundle bundle = new Bundle();
                bundle.putInt("fragmentId", fragmentId);
                showCommonDialog(bundle);
            } else {
                navigateByOption(-1, fragmentId, null, origin);
            }
        }
        AnalyticsManager.getInstance().getLogger().logEvent(uri.toString(), status);
        return true;
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    /**
     * A mismatch does not reset on the first call. The first mismatch only sets the pending flag,
     * and the next mismatch while it is still pending returns to the landing page. Returns true
     * for both mismatches; a null fragment is never a mismatch.
     */
    private boolean resetIfMismatched(Fragment fragment) {
        if (fragment == null)
            return false;
        // Only the four listed targets are checked; any other landing target never causes a reset.
        DeploymentModel.TargetType mStartupView = getLandingTarget();
        boolean mFragmentReset = false;

        if (mStartupView == DeploymentModel.TargetType.MESSAGING
                && !(fragment instanceof MessagesFragment)) {
            mFragmentReset = true;
        } else if (mStartupView == DeploymentModel.TargetType.RECENT_CALLS
                && !(fragment instanceof CallHistoryFragment2)) {
            mFragmentReset = true;
        } else if (mStartupView == DeploymentModel.TargetType.WEB_VIEW
                && !(fragment instanceof LandingWebFragment)) {
            mFragmentReset = true;
        } else if (mStartupView == DeploymentModel.TargetType.DIAL_PAD
                && !(fragment instanceof DialpadFragment)) {
            mFragmentReset = true;
        }
        if (mFragmentReset) {
            if (getDialogQueue().hasPending()) {
                resetToLandingPage();
            } else {
                getDialogQueue().setPending(true);
            }
        }
        return mFragmentReset;
    }

    public ConfigDetailsBean getLocalConfigBean() {
        return Utils.getConfigBean();
    }

    private void updateNoSelectionText() {
        if (countText != null) {
            DeploymentModel.TargetType mStartupView = getLandingTarget();
            if (mStartupView == DeploymentModel.TargetType.MESSAGING) {
                countText.setText(R.string.no_message_selected);
            } else if (mStartupView == DeploymentModel.TargetType.RECENT_CALLS) {
                countText.setText(R.string.no_call_selected);
            } else {
                countText.setText("");
            }
        }
    }

    /**
     * The back stack is emptied with immediate pops so the landing fragment is added on a clean
     * stack.
     */
    public void resetToLandingPage() {
        while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStackImmediate();
        }

        DeploymentModel.TargetType mStartupView = getLandingTarget();
        if (mStartupView == DeploymentModel.TargetType.WEB_VIEW) {
            // The argument is true when no local config is available.
            showPrimaryWeb(getLocalConfigBean() == null);
        } else if (mStartupView == DeploymentModel.TargetType.RECENT_CALLS) {
            showCalls(null, null);
        } else if (mStartupView == DeploymentModel.TargetType.DIAL_PAD) {
            showDialPad(null, null);
        } else {
            showMessages(null, null);
        }
        updateNoSelectionText();
        // Clearing the pending flag makes resetIfMismatched need two mismatches again before the
        // next reset.
        getDialogQueue().setPending(false);
    }

    public void refreshMenuFrame() {
        // Only the fragment in the menu frame is touched, and only while on the root screen.
        if (isOnRootScreen()) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            if (fragment instanceof MessagesFragment) {
                ((MessagesFragment) fragment).refreshMessages();
            } else if (fragment instanceof CallHistoryFragment2) {
                ((CallHistoryFragment2) fragment).resetToolbarTitle();
            } else if (fragment instanceof DialpadFragment) {
                ((DialpadFragment) fragment).clearNumber();
            }
        }
    }

    public boolean isContentFragmentMissing() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // A fragment that is found but not added counts as missing.
        return (fragment == null || (fragment != null && !fragment.isAdded()));
    }

    public boolean isMessagesOrCallsShown() {
        if (getResources().getBoolean(R.bool.isTablet)) {
            SplitViewFragment fragment = (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");

            return (fragment != null && (!fragment.isShowing(MessagesFragment.TAG) || !fragment.isShowing(CallHistoryFragment.TAG)));
        } else {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            if (fragment instanceof MessagesFragment) {
                return true;
            }
            fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            return (fragment instanceof MessagesFragment || fragment instanceof CallHistoryFragment);
        }
    }

    public void refreshWebViewFragment(boolean fromMenuRefresh) {
        if (getLandingTarget() == DeploymentModel.TargetType.WEB_VIEW) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            // Without fromMenuRefresh, the refresh happens only when the back stack holds exactly
            // one entry.
            if (fragment != null && fragment instanceof LandingWebFragment && (getSupportFragmentManager().getBackStackEntryCount() == 1 || fromMenuRefresh)) {
                ((LandingWebFragment) fragment).refreshContent();
            }
        }
    }

    public void refreshCallHistory() {
        CallHistoryFragment2 fragment = (CallHistoryFragment2) getSupportFragmentManager().findFragmentByTag(CallHistoryFragment2.TAG);
        if (fragment != null) {
            fragment.refreshCallLogs();
        }
    }

    /**
     * "landing_page" stores an ordinal of TargetType, and -1 means unset. For example, 2 returns
     * values()[2]. An index outside the enum throws ArrayIndexOutOfBoundsException, which is
     * logged, and the value from HttpManager is used instead.
     */
    public DeploymentModel.TargetType getLandingTarget() {
        int landingPage = PreferenceUtil.getInt("landing_page", -1);
        if (landingPage != -1) {
            try {
                return DeploymentModel.TargetType.values()[landingPage];
            } catch (Exception e) {
                AppLog.logException("HomeScreenActivity", "Error while get landing page", e);
            }
        }
        return HttpManager.getInstance().resolveLandingPage();
    }

    private void handleSettingsIntent(Intent intent) {
        AppLog.logDebug("HomeScreenActivity", "handleSettingIntent");

        // Only the "notification_settings" and "widget_settings" actions are handled, compared
        // ignoring case; any other intent is ignored.
        if (intent != null && !TextUtils.isEmpty(intent.getAction())
                && (intent.getAction().equalsIgnoreCase("notification_settings") || intent.getAction().equalsIgnoreCase("widget_settings"))) {
            if (intent.getAction().equalsIgnoreCase("notification_settings")) {
                AnalyticsManager.getInstance().trackSettingsEvent("Settings - Notification", "call control settings - notification");
            } else {
                AnalyticsManager.getInstance().trackSettingsEvent("Settings - Widget", "call control settings - widget");
            }

            // Analytics is tracked before this point, so it is recorded even when the phone path
            // returns early below.
            if (getResources().getBoolean(R.bool.isTablet)) {
                Bundle bundle = new Bundle();
                bundle.putInt("fragmentId", 2006);
                bundle.putBoolean("KEY_BUNDLE_LAUNCH_CALL_FROM", Utils.isDualPersonaEnabled());
                showCommonDialog(bundle);
            } else {
                FragmentManager manager = getSupportFragmentManager();
                // A detail fragment already on screen is left in place; a second one is not added.
                if (manager.findFragmentByTag(DetailFragment.TAG) != null) {
                    return;
                }

                final FragmentTransaction ft = manager.beginTransaction();
                ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

                // Unless the directory is showing, the stack is trimmed to one entry, so back from
                // settings goes to the root screen.
                if (!(getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DirectoryFragment)) {
                    while (manager.getBackStackEntryCount() > 1) {
                        manager.popBackStackImmediate();
                    }
                }

                DetailFragment detailFragment = new DetailFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("KEY_BUNDLE_LAUNCH_CALL_FROM", Utils.isDualPersonaEnabled());
                detailFragment.setArguments(bundle);

                ft.replace(R.id.content_frame, detailFragment, DetailFragment.TAG);
                ft.addToBackStack(null);
                if (menuItem != null && menuItem.isActionViewExpanded()) {
                    menuItem.collapseActionView();
                }
                // Allowing state loss lets this run when the intent arrives after the state has
                // been saved.
                ft.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Only fragments still attached to an activity get the callback. The walk still descends into
     * child managers of detached fragments.
     */
    private void dispatchFlagChanged(FragmentManager fm, boolean isVisible) {
        List<Fragment> fragments = fm.getFragments();
        if (fragments == null) {
            return;
        }

        for (Fragment fragment : fragments) {
            if (fragment == null) continue;

            if (fragment.getActivity() != null) {
                if (fragment instanceof BaseDialogFragment) {
                    ((BaseDialogFragment) fragment).onFlagChanged(isVisible);
                } else if (fragment instanceof BaseFragment) {
                    ((BaseFragment) fragment).onFlagChanged(isVisible);
                } else if (fragment instanceof PhoneNumberFragment) {
                    ((PhoneNumberFragment) fragment).onFlagChanged(isVisible);
                }
            }

            FragmentManager fragmentManager = fragment.getChildFragmentManager();
            if (fragmentManager != null) {
                dispatchFlagChanged(fragmentManager, isVisible);
            }
        }
    }

    private void updateXsiWidget(Context context) {
        // The widget stays enabled only while both the user setting and the xsiWidgetEnabled
        // resource are true.
        if (Utils.isXsiWidgetEnabled() && getResources().getBoolean(R.bool.xsiWidgetEnabled)) {
            AppLog.logDebug("HomeScreenActivity", "update XSI Widget");
            ComponentName componentName = new ComponentName(context, CallFeatureWidgetProvider.class);
            // DONT_KILL_APP keeps the running process alive while the widget component is toggled.
            context.getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

            String intentAction;
            // The "call from" variant is sent when either call control notification or widget is
            // on.
            if (Utils.isCallControlNotificationEnabled() || Utils.isCallControlWidgetEnabled())
                intentAction = "notification_signin_call_from";
            else
                intentAction = "notification_signin";
            Utils.startNotificationService(this, intentAction);
        } else {
            // Turns the call control notification preference off and signs the notification
            // service out before the widget provider is disabled.
            PreferenceUtil.putBoolean("call_control_notification", false);
            Utils.startNotificationService(context, "notification_signout");

            ComponentName componentName = new ComponentName(context, CallFeatureWidgetProvider.class);
            context.getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
    }

    public void refreshVoicemailFragment() {
        FragmentManager fragmentManager;
        // On tablets, voicemail lives inside the common dialog, so its child manager is searched
        // instead.
        if (getResources().getBoolean(R.bool.isTablet)) {
            fragmentManager = getCommonDialogChildFragmentManager();
        } else {
            fragmentManager = getSupportFragmentManager();
        }

        if (fragmentManager != null) {
            VoicemailFragment voicemailFragment = (VoicemailFragment) fragmentManager.findFragmentByTag(VoicemailFragment.TAG);
            if (voicemailFragment != null) {
                // Finding the voicemail fragment only stops its audio router; nothing is reloaded.
                voicemailFragment.stopAudioRouter();
            }
        }
    }

    public void enableMessagesAccessibility() {
        // Both toggles act only while accessibility is enabled and the messages view exists.
        if (accessibilityManager != null && accessibilityManager.isEnabled()) {
            MessagesFragment messagesFragment = (MessagesFragment) getSupportFragmentManager().findFragmentByTag(MessagesFragment.TAG);
            if (messagesFragment != null && messagesFragment.getView() != null) {
                messagesFragment.getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
        }
    }

    public void disableMessagesAccessibility() {
        if (accessibilityManager != null && accessibilityManager.isEnabled()) {
            MessagesFragment messagesFragment = (MessagesFragment) getSupportFragmentManager().findFragmentByTag(MessagesFragment.TAG);
            if (messagesFragment != null && messagesFragment.getView() != null) {
                // NO_HIDE_DESCENDANTS also hides every child view of the messages list from
                // accessibility services.
                messagesFragment.getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
        }
    }

    /**
     * Expects the banner and both room text views to be set up before this is called.
     */
    private void updateJoinRoomViews() {
        ChatContact ownContact = ContactsManager.getInstance().getOwnContactInfo();

        //update room specific views
        int callType = RoomManager.getInstance().getCallTypeForCall(ownContact);
        UserProfileData profileData = XsiSessionManager.getInstance().getUserProfileData();
        // Type 2 always shows the join entry and the banner and hides the call room entry; the
        // later checks keep it that way.
        if (callType == 2) {
            joinRoomIdText.setVisibility(View.VISIBLE);
            joinRoomIdText.setText(R.string.join_room);
            callRoomIdText.setVisibility(View.GONE);
            if (bannerLayout2.getVisibility() == View.GONE)
                bannerLayout2.setVisibility(View.VISIBLE);
        } else if (callType == 1) {
            joinRoomIdText.setVisibility(RoomManager.getInstance().isMyRoomAvailable() ? View.VISIBLE : View.GONE);
            callRoomIdText.setVisibility(RoomManager.getInstance().isMyRoomForCall(ownContact) ? View.VISIBLE : View.GONE);
            // When self activation is required, the call room entry shows the join text.
            callRoomIdText.setText(Utils.isSelfActivationRequired() ? R.string.join_room : R.string.call_room);
            if (profileData != null) {
                String roomId = RoomManager.getInstance().getChatRoomId(profileData.getUserId(), profileData.getImpId());
                MUCManager manager = MUCManager.getInstance();
                // Shows "leave room" while MUCManager reports an active room for this user's room
                // id.
                if (manager.hasActiveRoomPrefix(roomId))
                    joinRoomIdText.setText(R.string.menu_leave_room);
                else
                    joinRoomIdText.setText(R.string.join_room);
            }

            //If neither room option is available, hide the banner too
            if (!RoomManager.getInstance().isMyRoomAvailable() && !RoomManager.getInstance().isMyRoomForCall(ownContact)) {
                bannerLayout2.setVisibility(View.GONE);
            }
        } else {
            joinRoomIdText.setVisibility(View.GONE);
        }

        //update callRoomIdText visibility
        ChatContact ownInfo = ContactsManager.getInstance().getOwnContactInfo();
        // For every type except 2, this recomputes the call room visibility and overrides what the
        // branch above set.
        if (callType != 2) {
            callRoomIdText.setVisibility(RoomManager.getInstance().isMyRoomForCall(ownContact) ? View.VISIBLE : View.GONE);

            //Outside UCaaS mode, hide the call room entry when no dial string is available
            if (ownInfo != null && !Utils.isUcaasMode() && !RoomManager.getInstance().hasDialString(ownInfo)) {
                callRoomIdText.setVisibility(View.GONE);
            }
        }

        // Long press on the call room entry is only handled outside UCaaS mode
        if (!Utils.isUcaasMode())
            callRoomIdText.setOnLongClickListener(this);

        // The banner's final state depends only on the two entries: it is hidden when both are
        // gone and shown otherwise. This overrides any banner change made above.
        if (callRoomIdText.getVisibility() == View.GONE && joinRoomIdText.getVisibility() == View.GONE)
            bannerLayout2.setVisibility(View.GONE);
        else
            bannerLayout2.setVisibility(View.VISIBLE);
    }

}
