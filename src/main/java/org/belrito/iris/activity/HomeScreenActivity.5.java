package org.belrito.iris.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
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
import com.belrito.android.xsilibrary.model.ChatContact;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.ArrayList;

import org.belrito.iris.adapter.MenuAdapter;
import org.belrito.iris.analytics.AnalyticsManager;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.attachments.AttachmentCache;
import org.belrito.iris.attachments.AttachmentManager;
import org.belrito.iris.async.BitmapCache;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.calls.CallLauncher;
import org.belrito.iris.calls.CallLogManager;
import org.belrito.iris.calls.CallSettingsManager;
import org.belrito.iris.calls.ContactsManager;
import org.belrito.iris.calls.FeatureFlags;
import org.belrito.iris.calls.HubManager;
import org.belrito.iris.calls.MUCManager;
import org.belrito.iris.calls.MessageHistoryManager;
import org.belrito.iris.calls.NetworkUtils;
import org.belrito.iris.calls.PresenceManager;
import org.belrito.iris.calls.SystemNotificationManager;
import org.belrito.iris.calls.XsiSessionManager;
import org.belrito.iris.datamodel.LinkItem;
import org.belrito.iris.fragment.AboutFragment;
import org.belrito.iris.fragment.CallForwardFragment;
import org.belrito.iris.fragment.CallHistoryFragment2;
import org.belrito.iris.fragment.DetailFragment;
import org.belrito.iris.fragment.DialpadFragment;
import org.belrito.iris.fragment.DirectoryFragment;
import org.belrito.iris.fragment.FavoritesFragment;
import org.belrito.iris.fragment.GroupsFragment;
import org.belrito.iris.fragment.LandingWebFragment;
import org.belrito.iris.fragment.MessagesFragment;
import org.belrito.iris.fragment.PaFragment;
import org.belrito.iris.fragment.SplitViewFragment;
import org.belrito.iris.fragment.SupportLinksFragment;
import org.belrito.iris.fragment.UpdatePasswordFragment;
import org.belrito.iris.fragment.VoicemailFragment;
import org.belrito.iris.fragment.WebCallSettingsFragment;
import org.belrito.iris.http.HttpConnections;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.listener.ActivityListener;
import org.belrito.iris.util.LoginHelper;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.SessionCache;
import org.belrito.iris.util.SettingsUtils;
import org.belrito.iris.util.Utils;

/**
 * Hosts the home screen. The main list lives in menu_frame and detail screens in content_frame,
 * and on tablets some screens open as dialogs instead.
 */
public class HomeScreenActivity extends FragmentBaseActivity implements MenuItem.OnMenuItemClickListener,
        View.OnClickListener, View.OnLongClickListener, SearchView.OnQueryTextListener, CallScreenHost,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ActivityListener {

    private DrawerLayout drawerLayout;
    private CallbackHandler callbackHandler;
    private ArrayList<LinkItem> menuItems;
    private MenuAdapter adapter;
    private View.OnClickListener clickListener;
    private Toolbar toolbar;

    private Intent pendingIntent;
    private boolean deferIntents;
    private ViewGroup rootLayout;
    private View rootView;
    MenuItem menuItem;
    private String currentScreenName = null;

    /**
     * Prefers the split view's child fragment manager and falls back to the support manager. Does
     * nothing unless menu_frame holds the messages fragment.
     */
    public void setMessagesEnabled(boolean enabled) {
        FragmentManager fm = getSplitViewChildFragmentManager();
        if (fm == null) {
            fm = getSupportFragmentManager();
        }
        Fragment f = fm.findFragmentById(R.id.menu_frame);
        if (f != null && f instanceof MessagesFragment) {
            ((MessagesFragment) f).setEnabled(enabled);
        }
    }

    public void openMessages() {
        showMessages(null, null);
    }

    /**
     * Shows the messages list, and a null bundle is replaced by an empty one. On a tablet, unless
     * the deployment targets messaging, a bundle without fragmentId is tagged with 2008 and handed
     * to the split view instead. The caller's bundle is modified in place.
     */
    public void showMessages(Bundle b, FragmentManager fm) {
        if (b == null) {
            b = new Bundle();
        }
        // When messages already fill menu_frame, the whole back stack is cleared first.
        if (getTargetType() == DeploymentModel.TargetType.MESSAGING) {
            popBackStackTo(MessagesFragment.TAG);
        }
        if (getTargetType() != DeploymentModel.TargetType.MESSAGING && getResources().getBoolean(R.bool.isTablet)) {
            if (b.getInt("fragmentId", -1) == -1) {
                b.putInt("fragmentId", 2008);
                showSplitView(b);
                return;
            }
        }
        int containerId = R.id.content_frame;
        if (fm == null) {
            fm = getSupportFragmentManager();
        }
        FragmentTransaction ft = fm.beginTransaction();
        // Messaging deployments and bundles carrying fragmentId place the list in menu_frame
        // without animation. All others slide it into content_frame.
        if (getTargetType() == DeploymentModel.TargetType.MESSAGING ||
                b.getInt("fragmentId", -1) != -1) {
            dismissLoading();
            containerId = R.id.menu_frame;
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        } else {
            ft.setCustomAnimations(
                    R.anim.slide_in_right, R.anim.slide_out_left,
                    R.anim.slide_in_left, R.anim.slide_out_right);
        }

        currentScreenName = "Conversation Summary";
        // An existing fragment is reused and not pushed again, so repeated calls add at most one
        // back stack entry.
        Fragment frag = fm.findFragmentByTag(MessagesFragment.TAG);
        if (frag == null) {
            AppLog.logDebug("HomeScreenActivity", "MessagesFragment not found");
            frag = new MessagesFragment();
            ft.addToBackStack(MessagesFragment.TAG);
        } else {
            AppLog.logDebug("HomeScreenActivity", "MessagesFragment found");
        }
        frag.setArguments(b);
        ft.replace(containerId, frag, MessagesFragment.TAG);
        AnalyticsManager.getInstance().trackScreen(currentScreenName);
        // Commits even after state has been saved, and the change may then be lost if the activity
        // is recreated.
        ft.commitAllowingStateLoss();
        invalidateOptionsMenu();
    }

    /**
     * Shows the landing web page in menu_frame. On a tablet the content pane and its toolbar are
     * hidden.
     */
    private void showPrimaryWeb(boolean isRedirected) {
        popBackStackTo(LandingWebFragment.TAG);

        if (getResources().getBoolean(R.bool.isTablet)) {
            findViewById(R.id.content_frame).setVisibility(View.GONE);
            findViewById(R.id.content_tool_bar).setVisibility(View.GONE);
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        // While deferIntents is set the back stack is kept. Otherwise it is emptied before the
        // landing page is shown.
        if (!deferIntents) {
            while (fm.getBackStackEntryCount() > 0) {
                //clear the backstack
                fm.popBackStackImmediate();
            }
        }
        Fragment frag = fm.findFragmentByTag(LandingWebFragment.TAG);
        if (frag == null) {
            AppLog.logDebug("HomeScreenActivity", "PrimaryWebFragment not found");
            frag = new LandingWebFragment();
            LinkBean.Link link;
            // Without loaded config the URL comes from the landing_page_url preference, defaulting
            // to about:blank.
            if (getConfigDetails() == null || getConfigDetails().getDeploymentModel() == null) {
                AppLog.logDebug("HomeScreenActivity", "Config not loadded sending blank");
                link = new LinkBean.Link();
                link.setUrl(PreferenceUtil.getString("landing_page_url", "about:blank"));
            } else {
                link = getConfigDetails().getDeploymentModel().getLandingPageLink();
            }
            ((LandingWebFragment) frag).setLandingLink(link);
            ((LandingWebFragment) frag).setKeepLoaded(isRedirected);
            // Only a newly created fragment is given the link and keepLoaded flag and pushed. A
            // reused one keeps its earlier link.
            ft.addToBackStack(LandingWebFragment.TAG);
        } else {
            AppLog.logDebug("HomeScreenActivity", "PrimaryWebFragment found");
        }
        ft.replace(R.id.menu_frame, frag, LandingWebFragment.TAG);
        ft.commitAllowingStateLoss();
        invalidateOptionsMenu();
    }

    // Clears the back stack when the fragment shown in the menu frame has the given tag.
    private void popBackStackTo(String tag) {
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        if (frag != null && !TextUtils.isEmpty(frag.getTag())) {
            // The tag match ignores case, and only the fragment in menu_frame is compared.
            if (frag.getTag().equalsIgnoreCase(tag)) {
                while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    //clear the backstack
                    getSupportFragmentManager().popBackStackImmediate();
                }
            }
        }
    }

    /**
     * Opens the split view dialog, or passes the bundle to the one already showing. A new dialog
     * is added when none is found or its dialog is not showing.
     */
    public void showSplitView(Bundle b) {
        SplitViewFragment frag = (SplitViewFragment) getSupportFragmentManager()
                .findFragmentByTag("SplitViewFragment");
        if (frag == null || frag.getDialog() == null || !frag.getDialog().isShowing()) {
            AppLog.logVerbose("HomeScreenActivity", "Launching SplitViewFragment");
            frag = new SplitViewFragment();
            frag.setArguments(b);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(frag, "SplitViewFragment");
            ft.commitAllowingStateLoss();
        } else {
            frag.updateWithBundle(b);
        }
    }

    /**
     * Shows call history in the same way as showMessages. A tablet call without fragmentId
     * (outside a recent-calls deployment) is tagged with 2004 and goes to showCommonDialog
     * instead.
     */
    public void showCalls(Bundle args, FragmentManager fm) {
        popBackStackTo(CallHistoryFragment2.TAG);
        dismissLoading();
        if (args == null) {
            args = new Bundle();
        }
        if (getTargetType() != DeploymentModel.TargetType.RECENT_CALLS
                && getResources().getBoolean(R.bool.isTablet)) {
            if (args.getInt("fragmentId", -1) == -1) {
                args.putInt("fragmentId", 2004);
                showCommonDialog(args);
                return;
            }
        }
        if (fm == null) {
            fm = getSupportFragmentManager();
        }
        FragmentTransaction ft = fm.beginTransaction();
        currentScreenName = "Conversation Summary";
        AnalyticsManager.getInstance().trackScreen(currentScreenName);
        int containerId = R.id.content_frame;
        if (getTargetType() == DeploymentModel.TargetType.RECENT_CALLS) {
            dismissLoading();
            containerId = R.id.menu_frame;
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        } else {
            ft.setCustomAnimations(
                    R.anim.slide_in_right, R.anim.slide_out_left,
                    R.anim.slide_in_left, R.anim.slide_out_right);

        }
        // Arguments reach only a newly created fragment. A reused one keeps its old arguments.
        Fragment frag = fm.findFragmentByTag(CallHistoryFragment2.TAG);
        if (frag == null) {
            AppLog.logDebug("HomeScreenActivity", "CallsFragment not found");
            frag = new CallHistoryFragment2();
            frag.setArguments(args);
        } else {
            AppLog.logDebug("HomeScreenActivity", "CallsFragment found");
        }
        // Unlike showMessages, the back stack entry is added even when the fragment is reused.
        ft.addToBackStack(CallHistoryFragment2.TAG);
        ft.replace(containerId, frag, CallHistoryFragment2.TAG);
        ft.commitAllowingStateLoss();
        invalidateOptionsMenu();
    }

    /**
     * Handles a menu option id. With no fragment manager given, the support manager is used and
     * screens slide in. The back stack is first trimmed to one entry (two in tablet landscape),
     * unless the directory is showing in content_frame. A manager passed in gets neither
     * animations nor trimming.
     */
    public void navigateByOption(int index, int optionId, FragmentManager fm, View view) {

        AppLog.logVerbose("HomeScreenActivity", "Launching Support Links fragment");
        // This transaction is begun for every option. Options that return early never commit it,
        // and options that replace nothing commit it empty.
        FragmentTransaction ft = null;
        if (fm == null) {
            ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(
                    R.anim.slide_in_right, R.anim.slide_out_left,
                    R.anim.slide_in_left, R.anim.slide_out_right);
            Fragment currentFragment = getSupportFragmentManager()
                    .findFragmentById(R.id.content_frame);
            if (!(currentFragment instanceof DirectoryFragment)) {
                // Trimming happens before the option is looked at, so it also applies to options
                // that open no fragment, such as sign-out or help.
                int toLevel = 1;
                if (Utils.isTabletLandscape()) {
                    toLevel = 2;
                }
                while (getSupportFragmentManager().getBackStackEntryCount() > toLevel) {
                    // clear the backstack
                    getSupportFragmentManager().popBackStackImmediate();
                }

            }
        } else {
            ft = fm.beginTransaction();
        }
        String fragTag = null;
        switch (optionId) {
            case 1001:
                AppLog.logVerbose("HomeScreenActivity", "Launching Messages fragment");
                openMessages();
                return;

            case 1002: {
                AppLog.logVerbose("HomeScreenActivity", "Launching Call My Room fragment");
                if (CallLauncher.getInstance().isReady()) {
                    // The context menu is registered only for the duration of this open, so a
                    // later long press on the view does not bring it up.
                    registerForContextMenu(view);
                    openContextMenu(view);
                    unregisterForContextMenu(view);
                } else {
                    ChatContact user = ContactsManager.getInstance().getOwnContactInfo();
                    CallLauncher.getInstance().launchCall(this, user, 1);
                }
            }
            break;

            case 1005: {
                AppLog.logVerbose("HomeScreenActivity", "Launching Favories fragment");
                Fragment frag = new FavoritesFragment();
                ft.replace(R.id.content_frame, frag, FavoritesFragment.TAG);
                fragTag = FavoritesFragment.TAG;
                updateSliderState();
            }
            break;

            case 1006: {
                AppLog.logVerbose("HomeScreenActivity", "Launching Groups fragment");
                Fragment frag = new GroupsFragment();
                ft.replace(R.id.content_frame, frag, GroupsFragment.TAG);
                fragTag = GroupsFragment.TAG;
                updateSliderState();
            }
            break;

            case 1007: {
                AppLog.logVerbose("HomeScreenActivity", "Launching Directory fragment");
                Fragment frag = new DirectoryFragment();
                ft.replace(R.id.content_frame, frag, DirectoryFragment.TAG);
                fragTag = DirectoryFragment.TAG;
                updateSliderState();
            }
            break;

            case 1009: {
                AppLog.logVerbose("HomeScreenActivity", "Launching DialPad fragment");
                Fragment frag = new DialpadFragment();
                ft.replace(R.id.content_frame, frag, DialpadFragment.TAG);
                fragTag = DialpadFragment.TAG;
                updateSliderState();
            }
            break;

            case 1010: {
                AppLog.logVerbose("HomeScreenActivity", "Launching Call History fragment");
                showCalls(null, null);
                updateSliderState();
                return;
            }

            case 1013: {
                AppLog.logVerbose("HomeScreenActivity", "Launching Call Forward fragment");
                Fragment frag = new CallForwardFragment();
                Bundle args = new Bundle();
                args.putInt("call_fwd_id", 201);
                frag.setArguments(args);
                ft.replace(R.id.content_frame, frag, CallForwardFragment.TAG);
                fragTag = CallForwardFragment.TAG;
            }
            break;

            case 1014: {
                AppLog.logVerbose("HomeScreenActivity", "Launching Personal Assistant fragment");
                Fragment frag = new PaFragment();
                ft.replace(R.id.content_frame, frag, PaFragment.TAG);
                fragTag = PaFragment.TAG;
            }
            break;

            case 1015: {
                AppLog.logVerbose("HomeScreenActivity", "Launching Preferences fragment");
                Fragment frag = new DetailFragment();
                ft.replace(R.id.content_frame, frag, DetailFragment.TAG);
                fragTag = DetailFragment.TAG;
                updateSliderState();
            }
            break;

            case 1017: {
                AppLog.logVerbose("HomeScreenActivity", "Launching Update Password fragment");
                showUpdatePassword(null);
            }
            break;

            case 1018: {
                AppLog.logVerbose("HomeScreenActivity", "Launching Support Links fragment");

                ConfigDetailsBean configBean = getConfigDetails();
                if (configBean != null) {
                    LinkBean linkBean = configBean.getLinkBean();
                    if (linkBean != null) {
                        if (linkBean.getType().equals("direct")) {
                            // index must be a valid position in menuItems. A direct link with a
                            // "main" target opens inside the app, and any other target goes
                            // through fetchContactAndOpenLink. A link without a URL does nothing,
                            // and this branch returns without committing ft.
                            LinkBean.Link link = menuItems.get(index).getLink();
                            if (link != null && link.getUrl() != null) {
                                if (link.getTarget() != null && link.getTarget().equalsIgnoreCase("main")) {
                                    showWebLinkFragment(link);
                                } else {
                                    fetchContactAndOpenLink(link, true, true);
                                }
                            }
                            return;
                        }
                    }
                    // Reached when the link type is not "direct" or there is no LinkBean. With no
                    // config details at all, the option does nothing.
                    Fragment frag = new SupportLinksFragment();
                    ft.replace(R.id.content_frame, frag, SupportLinksFragment.TAG);
                    fragTag = SupportLinksFragment.TAG;
                }

            }
            break;

            case 1019: {
                AppLog.logVerbose("HomeScreenActivity", "Launching About fragment");
                AboutFragment frag = new AboutFragment();
                // About goes through the dialog queue, not through the transaction ft.
                getDialogQueue().enqueue(frag, AboutFragment.TAG);
                fragTag = AboutFragment.TAG;
            }
            break;

            case 1020: {
                AppLog.logVerbose("HomeScreenActivity", "Launching Help WebPage");
                Utils.openHelpUrl();
            }
            break;

            case 1021: {
                AppLog.logVerbose("HomeScreenActivity", "Clicked on Signout option");
                CallSettingsManager.getInstance().signOut(this);
            }
            break;

            case 1025: {
                AppLog.logVerbose("HomeScreenActivity", "Clicked on voice mail option");
                Fragment frag;
                // With visual voicemail the fragment opens. Otherwise the voicemail number is
                // dialed, but only once the calling module is initialized.
                if (CallingModuleManager.getInstance().isVisualVoiceMailEnabled()) {
                    frag = new VoicemailFragment();
                    ft.replace(R.id.content_frame, frag, VoicemailFragment.TAG);
                    fragTag = VoicemailFragment.TAG;
                }
                else if (CallingModuleManager.isInitialized()) {
                    String voicemail = CallingModuleManager.getInstance().getVoicemailNumber();
                    CallLauncher.getInstance().launchNumber(this, voicemail, 1);
                }
                updateSliderState();
            }
            break;

            case 1029: {
                AppLog.logVerbose("HomeScreenActivity", "Clicked on call pull option");
                subscribeToPullCalls(false);
            }
            break;

            case 1031:
                openPresenceMenu();
                break;

            case 1032:
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
                openProfile();
                break;

            case 1033:
                openExtraOption();
                break;

            case 1034: {
                AppLog.logVerbose("HomeScreenActivity", "Launching Call Settings fragment");
                Fragment frag = new WebCallSettingsFragment();
                ft.replace(R.id.content_frame, frag, WebCallSettingsFragment.TAG);
                fragTag = DirectoryFragment.TAG;
            }
            break;

            default:
                break;
        }
        // Only options that set fragTag add a back stack entry.
        if (fragTag != null) {
            ft.addToBackStack(fragTag);
        }
        // Collapses an expanded search action view so it is not left open over the new screen.
        if (menuItem != null && menuItem.isActionViewExpanded()) {
            menuItem.collapseActionView();
        }
        ft.commitAllowingStateLoss();
    }

    /**
     * Goes through the dialog queue rather than a fragment transaction.
     */
    public void showUpdatePassword(FragmentManager fm) {
        if (fm == null) {
            fm = getSupportFragmentManager();
        }
        UpdatePasswordFragment frag = new UpdatePasswordFragment();
        getDialogQueue().enqueue(frag, UpdatePasswordFragment.TAG);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.shortcut_pull_call_layout:
                drawerLayout.closeDrawers();
                subscribeToPullCalls(false);
                break;

            case R.id.shortcut_more_layout:
                AppLog.logDebug("HomeScreenActivity", "Onclick of More");
                drawerLayout.closeDrawers();
                registerForContextMenu(v);
                openContextMenu(v);
                unregisterForContextMenu(v);
                break;

            case R.id.callRoomId:
                drawerLayout.closeDrawers();
                refreshNetworkData();
                if (CallLauncher.getInstance().isReady()) {
                    registerForContextMenu(v);
                    openContextMenu(v);
                    unregisterForContextMenu(v);
                } else {
                    ChatContact user = ContactsManager.getInstance().getOwnContactInfo();
                    CallLauncher.getInstance().launchCall(this, user, 1);
                }
                break;

            case R.id.joinRoomId:
                drawerLayout.closeDrawers();
                refreshNetworkData();
                joinRoomFromSideMenu();
                break;

            case R.id.notificationPanel:
                toggleSlidingPanel();
                // Request code 10020 is shared by all three entries that open system
                // notifications.
                startActivityForResult(new Intent(this, SystemNotificationsActivity.class),
                        10020);
                break;

            case R.id.sliderNotificationPanel:
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
                startActivityForResult(new Intent(this, SystemNotificationsActivity.class),
                        10020);
                break;

            case R.id.more:
                toggleSlidingPanel();
                startActivityForResult(new Intent(this, SystemNotificationsActivity.class),
                        10020);
                break;

            case R.id.cancel:
                toggleSlidingPanel();
                break;

            case R.id.call_progress_bar:
                if (CallingModuleManager.getInstance().isCallActive()) {
                    CallingModuleManager.getInstance().showSecondaryCallDialog();
                }
                break;

            case R.id.presence_container:
                // Taps on the presence area are ignored while offline.
                if (NetworkUtils.getInstance().isConnected(this)) {
                    openPresenceMenu();
                }
                break;

            case R.id.toolbar_cancel:
                navigateBack(false);
                break;

            case R.id.slider_header:
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
                openProfile();
                break;

            default:
                break;
        }
    }

    public void cleanUpData() {
        AppLog.logDebug("HomeScreenActivity", "HomeScreenActivity cleanUpData Started");
        // Every step runs inside one try, so the first exception skips all later steps, including
        // the logged-out flag and the loggingOut reset at the end. The exception is only logged,
        // never rethrown.
        try {
            if (adapter != null && menuItems != null) {
                menuItems.clear();
                adapter.notifyDataSetChanged();
            }
            if (rootView != null) {
                // Drops a pending uiLoadedTask so it cannot run against the state cleared below.
                rootView.removeCallbacks(uiLoadedTask);
            }
            FragmentManager manager = getSupportFragmentManager();
            MessagesFragment cchatFragment = (MessagesFragment) manager
                    .findFragmentByTag(MessagesFragment.TAG);
            if (cchatFragment != null) {
                // onStop is called directly on the fragment, outside its lifecycle, while it is
                // still attached.
                cchatFragment.onStop();
            }
            // A WebView may only be created on the UI thread. Its cache is shared by the whole
            // application, so clearing it through a throwaway instance clears it for every
            // WebView.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebView w = new WebView(HomeScreenActivity.this);
                    w.clearCache(true);
                }
            });
            SessionCache.getInstance().clear();
            AttachmentManager.getInstance().cancelDownloads();
            openOutgoingOptions();
            Utils.clearWebViewCache();
            Utils.clearVoicemailCache(this);
            XsiSessionManager.getInstance().disconnect(true);
            unregisterLocalReceiver(pendingIntentReceiver);
            unregisterLocalReceiver(gcmReceiver);
            unregisterLocalReceiver(doNotDisturbReceiver);
            unregisterLocalReceiver(errorReceiver);
            unregisterLocalReceiver(signOutReceiver);
            unregisterTrackedReceiver(restrictBackgroundReceiver);
            HttpConnections.cancelAll();
            ContactsManager.getInstance().clearInstance();
            CallLauncher.getInstance().reset();
            MessageHistoryManager.getInstance().release();
            CallLogManager.getInstance().release();
            NetworkUtils.getInstance().clearInstance();
            PresenceManager.getInstance().reset();
            HubManager.getInstance().reset();
            SystemNotificationManager.getInstance().reset();
            HttpManager.getInstance().clearServices();
            BitmapCache.getInstance(this).clear();
            AttachmentManager.getInstance().clear();
            AttachmentCache.getInstance().clear();
            SettingsUtils.clearSettings();
            FeatureFlags.getInstance().clearInstance();
            MUCManager.clearInstance();

            // The app is marked inactive before its database is emptied and reset.
            IrisApp app = (IrisApp) getApplicationContext();
            app.setActive(false);

            app.getDatabase().clearAll();
            app.resetDatabase();

            // These run last, so the logged-out flag is written and loggingOut released only after
            // every earlier teardown step has finished without throwing.
            PreferenceUtil.saveBoolean("app_loggedout", true);
            HttpConnections.reset();
            CallSettings.clear();
            LoginHelper.loggingOut.set(false);
        } catch (Exception ex) {
            AppLog.logException("HomeScreenActivity", ex.getMessage(), ex);
        }
        AppLog.logDebug("HomeScreenActivity", "HomeScreenActivity cleanUpData Completed");
    }

}
