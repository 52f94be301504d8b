package org.belrito.iris.activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ca.bell.btcmobile.R;

import com.belrito.android.common.activity.CallScreenHost;
import com.belrito.android.common.calls.Call;
import com.belrito.android.util.AppLog;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.belrito.iris.analytics.AnalyticsManager;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.call.dialog.CallDialogFragment;
import org.belrito.iris.datamodel.LinkItem;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.fragment.ContactDetailDialog;
import org.belrito.iris.fragment.DialPadDialog;
import org.belrito.iris.fragment.DialpadFragment;
import org.belrito.iris.fragment.LandingWebFragment;
import org.belrito.iris.fragment.MessagesFragment;
import org.belrito.iris.fragment.NewCallFragment;
import org.belrito.iris.fragment.VoicemailFragment;
import org.belrito.iris.fragment.WebLinkFragment;
import org.belrito.iris.listener.ActivityListener;
import org.belrito.iris.listener.SearchListener;
import org.belrito.iris.calls.ContactsManager;
import org.belrito.iris.calls.XsiSessionManager;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

/**
 * Home screen that hosts the navigation drawer and the content fragments, and opens calls,
 * dialpad, voicemail, chat and configured web links.
 */
public class HomeScreenActivity extends FragmentBaseActivity implements MenuItem.OnMenuItemClickListener,
        View.OnClickListener, View.OnLongClickListener, SearchView.OnQueryTextListener, CallScreenHost,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ActivityListener {

    private static final String TAG = "HomeScreenActivity";

    private View menuHeaderView;
    private RelativeLayout headerLayout;
    private boolean drawerOpened;
    private AccessibilityManager accessibilityManager;
    private TextView userNameText;
    private TextView userStatusText;
    private TextView badgeCountText;
    private RelativeLayout profileLayout;
    private Intent pendingIntent;
    MenuItem searchMenuItem;
    private Timer loginTokenTimer;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private ArrayList<LinkItem> menuItems;
    private Status connectionStatus;
    private boolean isActivityStopped;
    private ActivityDelegate activityDelegate;

    /**
     * Does nothing when no view has focus. Errors are only logged.
     */
    public void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            View focusedView = getCurrentFocus();
            if (focusedView != null) {
                imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            }
        } catch (Exception e) {
            AppLog.logException(TAG, e.getMessage(), e);
        }
    }

    private void updateVoicemailMenu(boolean isChange) {
        // Voicemail is removed when it is unavailable and either disabled by resource or has no
        // number. Disabled call control removes it in every case.
        if ((!CallingModuleManager.getInstance().isVoicemailAvailable() && (getResources().getBoolean(R.bool.callvoicemaildisabled) || TextUtils.isEmpty(CallingModuleManager.getInstance().getVoicemailNumber()))) || Utils.isCallControlDisabled()) {
            removeMenuItems(R.array.menu_voicemail, isChange);
        }
    }

    private void updatePullCallMenu(boolean isChange) {
        boolean isCallPullDisabled = getResources().getBoolean(R.bool.callpulldisabled);
        ConfigDetailsBean configDetailsBean = Utils.getConfigDetails();
        // A missing config does not remove pull call. Only the resource flag, a config that
        // disables it, or disabled call control do.
        if (isCallPullDisabled || (configDetailsBean != null && !configDetailsBean.isCallPullEnabled()) || Utils.isCallControlDisabled()) {
            removeMenuItems(R.array.menu_pullcall, isChange);
        } else {
            addMenuItems(R.array.menu_pullcall, R.array.menu_divider_2, false);
        }
    }

    private void createWebLinkMenuItems() {
        AppLog.logDebug(TAG, "create Web link");
        int dividerCount = 0;
        // Drops link items, and all but the first divider of this kind, left from an earlier
        // build, so rebuilding the menu does not duplicate them.
        for (Iterator<LinkItem> iterator = menuItems.iterator(); iterator.hasNext(); ) {
            LinkItem item = iterator.next();
            if (item.getId() == getResources().getInteger(R.integer.menu_support_link_id)) {
                iterator.remove();
            }
            // keep only the first divider of this kind
            if (item.getId() == getResources().getInteger(R.integer.menu_divider_id_3)) {
                if (dividerCount != 0) {
                    iterator.remove();
                }
                dividerCount++;
            }
        }

        if (getConfigDetails() != null) {
            LinkBean links = getConfigDetails().getLinkBean();
            if (links != null && links.isEnabled() && links.getLinkSize() > 0) {
                List<LinkItem> linkMenuItems = null;
                List<LinkBean.Link> linkGroups = links.getLinks();
                AppLog.logDebug(TAG, "Link type: " + links.getType());
                // The "direct" type gets one menu item per enabled link. Any other type gets a
                // single support links entry.
                if (links.getType().equals("direct")) {
                    if (linkGroups != null && linkGroups.size() > 0) {
                        linkMenuItems = new ArrayList<>();
                        // Icons cycle through three drawables by the group's position in the list,
                        // not by the count of enabled groups. With five groups the icons are 1, 2,
                        // 3, 1, 2, and a disabled group still uses up its slot.
                        int[] drawables = new int[]{R.drawable.weblink_1, R.drawable.weblink_2, R.drawable.weblink_3};
                        int i=0;
                        for (LinkBean.Link group: linkGroups) {
                            if (group.isEnabled()) {
                                int linkIcon = drawables[i % 3];
                                LinkItem item = new LinkItem(getResources().getInteger(R.integer.menu_support_link_id), 0, linkIcon);
                                item.setLink(group);
                                linkMenuItems.add(item);
                            }
                            i++;
                        }
                    }
                } else if (linkGroups != null && linkGroups.size() > 0) {
                    linkMenuItems = new ArrayList<>();
                    linkMenuItems.add(new LinkItem(getResources().getInteger(R.integer.menu_support_link_id), R.string.support_links, R.drawable.link));
                }
                if (linkMenuItems != null && linkMenuItems.size() > 0) {
                    AppLog.logDebug(TAG, "web button links size: " + linkMenuItems.size());
                    LinkItem dividerItem;
                    if (Utils.isNewMenuStyle()) {
                        dividerItem = new LinkItem(getResources().getInteger(R.integer.menu_divider_id_3), 0, 0);
                    } else {
                        dividerItem = new LinkItem(getResources().getInteger(R.integer.menu_divider_id_3), 0, 0);
                    }
                    // The new divider goes in front of the links, and the whole block is inserted
                    // before the existing divider, giving divider, links, divider. Without a
                    // matching divider in the menu nothing is inserted.
                    int dividerPos = menuItems.indexOf(dividerItem);
                    linkMenuItems.add(0, dividerItem);
                    if (dividerPos != -1) {
                        menuItems.addAll(dividerPos, linkMenuItems);
                    }
                }
            }
        }
    }

    /**
     * The own contact comes from ContactsManager first. Failing that, the database is searched by
     * IMP id and then by user id. The contact may stay null, and then the phone placeholders are
     * left empty.
     */
    public void fetchContactAndOpenLink(final LinkBean.Link link, boolean isShowOverlay, final boolean isNewWindow) {
        AppLog.logDebug(TAG, "Fetch contact details ");
        if (isShowOverlay) {
            Utils.showProgressDialog(this, "");
        }
        ContactRecord contactRecord = ContactsManager.getInstance().toContact(ContactsManager.getInstance().getOwnContactInfo());
        if (contactRecord == null) {
            IrisApp irisApp = (IrisApp) getApplicationContext();
            DatabaseManager db = irisApp.getDatabase();
            if (db != null) {

                UserProfileData userDetails = XsiSessionManager.getInstance().getUserProfileData();
                if (userDetails != null) {
                    String jid = userDetails.getImpId();
                    if (!TextUtils.isEmpty(jid)) {
                        contactRecord = db.findContact(jid);
                    }
                    String userID = userDetails.getUserId();
                    if (contactRecord == null && !TextUtils.isEmpty(userID)) {
                        contactRecord = db.findContact(userID);
                    }
                }
            }
        }
        replaceLinkTags(contactRecord, link, isNewWindow);
    }

    private void replaceLinkTags(ContactRecord contactOwner, LinkBean.Link link, boolean isNewWindow) {
        AppLog.logDebug(TAG, "web link replace tag with value");
        if (!XsiSessionManager.getInstance().isConnectionActive() && XsiSessionManager.getInstance().getUserProfileData() != null) {
            XsiSessionManager.getInstance().ensureSessionConnected();
            if (XsiSessionManager.getInstance().getLoginCredentials() != null && link != null && !TextUtils.isEmpty(link.getUrl())) {
                AppLog.logDebug(TAG, "login Details available");
                String linkurl = link.getUrl();
                // For the "ext" target the optional token becomes a required one:
                // "%(OptionalBWToken)" turns into "%(BWToken)", which later starts the login token
                // fetch. For other targets the optional placeholder is replaced with "0" below.
                if (linkurl.contains("OptionalBWToken")) {
                    if ("ext".equalsIgnoreCase(link.getTarget())) {
                        linkurl = linkurl.replaceAll("OptionalBWToken", "BWToken");
                    }
                }

                ConfigDetailsBean configDetailsBean = getConfigDetails();
                String sipUsername = null;
                if (configDetailsBean != null) {
                    sipUsername = getConfigDetails().getSipUsername();
                }
                String workPhone = null;
                String mobilePhone = null;
                String extension = null;
                String optBWToken = "0";

                if (contactOwner != null) {
                    workPhone = Utils.getPhoneNumber(contactOwner, 2, false);
                    mobilePhone = Utils.getPhoneNumber(contactOwner, 8, false);
                    extension = Utils.getPhoneNumber(contactOwner, 4, false);
                }
                boolean isEncode = link.isEncode();

                // Token values are masked up to the next "&" before logging, here and in the later
                // log lines.
                AppLog.logDebug(TAG, "Before replace url " + linkurl.replaceAll("(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)(.*?)(.&)", "******&"));

                // Placeholders have the form "%(Name)" and the name matches in any case, so
                // "%(firstname)" is replaced like "%(FirstName)". Missing values become empty
                // strings. "%(BWToken)" is left in place here and filled in once the login token
                // arrives.
                linkurl = linkurl.replaceAll("%(\\((?i)BWUserID\\))", encodeParam(XsiSessionManager.getInstance().getUserAddress(), isEncode))
                        .replaceAll("%(\\((?i)FirstName\\))", encodeParam(XsiSessionManager.getInstance().getUserProfileData().getFirstName(), isEncode))
                        .replaceAll("%(\\((?i)LastName\\))", encodeParam(XsiSessionManager.getInstance().getUserProfileData().getLastName(), isEncode))
                        .replaceAll("%(\\((?i)Username\\))", encodeParam(sipUsername, isEncode))
                        .replaceAll("%(\\((?i)JID\\))", encodeParam(XsiSessionManager.getInstance().getUserProfileData().getImpId(), isEncode))
                        .replaceAll("%(\\((?i)EMailAddress\\))", encodeParam(XsiSessionManager.getInstance().getUserProfileData().getEmailAddress(), isEncode))
                        .replaceAll("%(\\((?i)WorkPhone\\))", encodeParam(workPhone, isEncode))
                        .replaceAll("%(\\((?i)MobilePhone\\))", encodeParam(mobilePhone, isEncode))
                        .replaceAll("%(\\((?i)Extension\\))", encodeParam(extension, isEncode))
                        .replaceAll("%(\\((?i)Language\\))", encodeParam(Locale.getDefault().getLanguage(), isEncode))
                        .replaceAll("%(\\((?i)XSP\\))", encodeParam(XsiSessionManager.getInstance().getLoginCredentials().getXspHost(), isEncode))
                        .replaceAll("%(\\((?i)OptionalBWToken\\))", optBWToken);

                AppLog.logDebug(TAG, "After replace url " + linkurl.replaceAll("(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)(.*?)(.&)", "******&"));

                final String before = "(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)(.*?)(.&)";
                final String encodedUrl = linkurl;
                // Only one login token fetch runs at a time. A link requested while a fetch is
                // pending is dropped and not opened. The guard is cleared on success, on error or
                // after the timeout.
                if (encodedUrl.contains("%(BWToken)")) {
                    if (beginAwaitLoginToken()) {
                        AppLog.logDebug(TAG, "Fetch LoginToken");
                        XsiSessionManager.getInstance().authenticateHubUser()
                                .subscribe(loginToken -> applyLoginToken(encodedUrl, before, link, isNewWindow, loginToken), error -> onLoginTokenError(error));
                    } else {
                        AppLog.logDebug(TAG, "Fetching LoginToken in progress");
                    }
                } else {
                    openWebLink(link, encodedUrl, isNewWindow);
                }
            }
        } else {
            LandingWebFragment linkFragment = (LandingWebFragment) getSupportFragmentManager().findFragmentByTag(LandingWebFragment.TAG);
            if (linkFragment != null) {
                linkFragment.setInteractive(false);
                linkFragment.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears the guard only after the link has been opened, so a later link can fetch a new token.
     */
    private void applyLoginToken(String encodedUrl, String before, LinkBean.Link link, boolean isNewWindow, String loginToken) throws Exception {
        AppLog.logDebug(TAG, "After replace LoginToken " + encodedUrl.replaceAll(before, "******&"));
        encodedUrl = encodedUrl.replaceAll("%(\\((?i)BWToken\\))", loginToken);
        openWebLink(link, encodedUrl, isNewWindow);
        cancelAwaitLoginToken();
    }

    /**
     * Hides the progress dialog and clears the guard so the user can try again.
     */
    private void onLoginTokenError(Throwable error) throws Exception {
        Utils.hideProgressDialog();
        AppLog.logException(TAG, error.getMessage(), error);
        cancelAwaitLoginToken();
    }

    private boolean beginAwaitLoginToken() {
        if (loginTokenTimer == null) {
            awaitLoginToken();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only the guard is timed here. After 20000 ms (20 s) the field is cleared so a new fetch may
     * start. The timeout does not cancel a request already running, so a late token still opens
     * its link.
     */
    public void awaitLoginToken() {
        AppLog.logDebug(TAG, "awaitLoginToken...");
        cancelAwaitLoginToken();

        loginTokenTimer = new Timer();
        loginTokenTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                AppLog.logDebug(TAG, "LoginToken wait time out");
                loginTokenTimer = null;
            }
        }, 20000L);
    }

    public void cancelAwaitLoginToken() {
        if (loginTokenTimer != null) {
            AppLog.logDebug(TAG, "cancelAwaitLoginToken...");
            loginTokenTimer.cancel();
            loginTokenTimer = null;
        }
    }

    /**
     * A null value yields an empty string, so the placeholder is removed rather than becoming the
     * text "null". Without encoding the value is inserted as it is.
     */
    private String encodeParam(String param, boolean isEncode) {
        try {
            if(param == null) {
                return "";
            }

            if(isEncode) {
                return Uri.encode(param, "UTF-8");
            }
        } catch (Exception e) {
            AppLog.logException(TAG, e.getMessage(), e);
        }
        return param;
    }

    private void openWebLink(final LinkBean.Link link, final String encodedUrl, final boolean isNewWindow) {

        try {
            // Nothing is opened while the activity is stopped, and in that case the progress
            // dialog stays up.
            if(isActivityStopped) {
                return;
            }

            Utils.hideProgressDialog();
            AppLog.logDebug(TAG, "encoded url: " + encodedUrl.replaceAll("(?i)((BWToken|token)\\s*=\\s*)[^&]*", "$1******"));

            if(encodedUrl != null) {

                final LandingWebFragment landingFragment = (LandingWebFragment) getSupportFragmentManager().findFragmentByTag(LandingWebFragment.TAG);

                // When no new window is asked for and a landing fragment exists, the URL loads
                // there. The expanded URL is stored only when the link is the page currently
                // shown.
                if (!isNewWindow && landingFragment != null) {
                    final String landingPageUrl = landingFragment.getCurrentUrl();

                    if (link.getUrl().equalsIgnoreCase(landingPageUrl)) {
                        PreferenceUtil.putString("landing_page_url", encodedUrl);
                    }

                    // Loading is posted to the UI thread because this method is also reached from
                    // the login token callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            landingFragment.loadUrl(encodedUrl);
                        }
                    });
                } else {
                    // The "main" target loads into an existing web link fragment and does nothing
                    // if there is none. Any other target opens an external viewer.
                    if (link.getTarget() != null && link.getTarget().equalsIgnoreCase("main")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                WebLinkFragment webLinkFragment =
                                        (WebLinkFragment) getSupportFragmentManager().findFragmentByTag(WebLinkFragment.TAG);
                                if (webLinkFragment != null) {
                                    webLinkFragment.loadUrl(encodedUrl);
                                }
                            }
                        });
                    } else {
                        AnalyticsManager.getInstance().trackScreen("Web Link");
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(encodedUrl));
                        // If no app can handle the URL, the exception is caught and logged below.
                        startActivity(intent);
                    }
                }
            }
        } catch (Exception e) {
            AppLog.logException(TAG, e.getMessage(), e);
        }
    }

    public void showWebLinkFragment(LinkBean.Link link) {
        AppLog.logVerbose(TAG, "Launching Web Link View Fragment");
        WebLinkFragment webLinkFragment =
                new WebLinkFragment();
        webLinkFragment.setLink(link);
        webLinkFragment.setSearchListener((SearchListener) null);
        getFragmentHost().addFragment(webLinkFragment, WebLinkFragment.TAG);
    }

    public void closeWebLinkFragment() {
        WebLinkFragment webLinkFragment =
                (WebLinkFragment) getSupportFragmentManager().findFragmentByTag(WebLinkFragment.TAG);
        // Without an open web link fragment this falls back to normal back navigation.
        if (webLinkFragment != null) {
            webLinkFragment.dismiss();
            updateBackNavigation(false);
        } else {
            navigateBack(false);
        }
    }

    /**
     * Tablets show the screen in the common dialog. Phones first dismiss call dialogs and then
     * push the new call fragment.
     */
    public void launchCallType(int type) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        if (getResources().getBoolean(R.bool.isTablet)) {
            bundle.putInt("fragmentId", 2003);
            showCommonDialog(bundle);
        } else {
            CallingModuleManager.getInstance().dismissCallDialogs();
            launchNewCallFragment(bundle, null);
        }
    }

    /**
     * A null manager means the activity's own manager. State loss is allowed so the transaction
     * can commit even after the state is saved. The back stack entry lets Back return to the
     * previous screen.
     */
    public void launchNewCallFragment(Bundle bundle, FragmentManager fragmentManager) {

        ContactDetailDialog cdDialog = (ContactDetailDialog) getSupportFragmentManager().findFragmentByTag("ContactDetailDialogFragment");
        if(cdDialog != null) {
            cdDialog.dismiss();
        }
        if (toolbar != null) {
            toolbar.collapseActionView();
        }

        AppLog.logVerbose(TAG, "Launching New Call Fragment");
        NewCallFragment frag = new NewCallFragment();
        frag.setArguments(bundle);

        FragmentTransaction fragmentTransaction;
        if(fragmentManager == null) {
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
        } else {
            fragmentTransaction = fragmentManager.beginTransaction();
        }
        fragmentTransaction.setCustomAnimations
                (R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.content_frame, frag, NewCallFragment.TAG);
        fragmentTransaction.addToBackStack(NewCallFragment.TAG);
        fragmentTransaction.commitAllowingStateLoss();
    }


    /**
     * Same transaction pattern as the new call fragment; a null manager means the activity's own.
     */
    public void launchDialpadFragment(int sipType, int type, FragmentManager fragmentManager) {

        AppLog.logVerbose(TAG, "Launching Dialpad Fragment");
        DialpadFragment frag = new DialpadFragment();
        Bundle args = new Bundle();
        args.putInt("sip_type", sipType);
        args.putInt("type", type);
        frag.setArguments(args);

        FragmentTransaction fragmentTransaction;
        if(fragmentManager == null) {
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
        } else {
            fragmentTransaction = fragmentManager.beginTransaction();
        }
        fragmentTransaction.setCustomAnimations
                (R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.content_frame, frag, DialpadFragment.TAG);
        fragmentTransaction.addToBackStack(DialpadFragment.TAG);
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void showVoiceMail() {
        AppLog.logDebug(TAG, "Voice mail action");
        drawerLayout.closeDrawers();

        FragmentManager fragmentManager;
        if (getResources().getBoolean(R.bool.isTablet)) {
            fragmentManager = getCommonDialogChildFragmentManager();
        } else {
            fragmentManager = getSupportFragmentManager();
        }

        // Returns early when voicemail already fills the content frame, so a second copy is not
        // stacked on top.
        if (fragmentManager != null) {
            Fragment activeFragment = fragmentManager.findFragmentById(R.id.content_frame);
            if (activeFragment != null && activeFragment instanceof VoicemailFragment) {
                AppLog.logDebug(TAG, "Voice mail fragment is already in foreground");
                return;
            }
        }

        //dismiss other contact popups before opening voice mail
        Fragment cdFragment = getSupportFragmentManager().findFragmentByTag("ContactDetailDialogFragment");
        if(cdFragment instanceof ContactDetailDialog) {
            ((ContactDetailDialog) cdFragment).dismissAllowingStateLoss();
        }

        Fragment dialogFragment = getSupportFragmentManager().findFragmentByTag("calldialogfragment");
        if(dialogFragment instanceof CallDialogFragment) {
            ((CallDialogFragment) dialogFragment).dismissAllowingStateLoss();
        }

        if (getResources().getBoolean(R.bool.isTablet)) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragmentId", 1025);
            bundle.putInt("position", 0);
            showCommonDialog(bundle);
        } else {
            navigateByOption(0, 1025, null, null);
        }
    }

    public void requestNewSipCall() {
        AppLog.logVerbose(TAG, "Request New Sip Call");
        launchCallType(1);
    }

    public void requestSipTransfer() {
        AppLog.logVerbose(TAG, "Request Sip Transfer ");
        launchCallType(2);
    }

    public void requestSipConference() {
        AppLog.logVerbose(TAG, "Request Sip Conference ");
        launchCallType(3);
    }

    @Override
    public void showCall(final Call call, final boolean isOutgoing) {
        if (CallingModuleManager.getInstance().isCallActive()) {
            CallingModuleManager.getInstance().showSecondaryCallDialog();
        }
    }

    @Override
    public void showXsiCall() {
        AppLog.logVerbose(TAG, "Show Xsi Call");
        // Posting defers the dialog to a later pass of the current thread's message loop. The
        // Handler needs a Looper on the calling thread.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                CallingModuleManager.getInstance().showCallDialog();
            }
        });
    }

    @Override
    public void showChat() {
        AppLog.logVerbose(TAG, "Show Chat Tab");
        CallingModuleManager.getInstance().dismissCallDialogs();
        resetFragmentStack(getSupportFragmentManager());

        if (getSupportFragmentManager().findFragmentByTag(MessagesFragment.TAG) == null) {
            openMessages();
        } else {
            // Outside the messaging target the chat tab is opened. In the messaging target the
            // stack is popped down to its first entry, leaving the root screen.
            if (getTargetType() != DeploymentModel.TargetType.MESSAGING) {
                openChatTab();
            } else {
                FragmentManager fragmentManager = getSupportFragmentManager();
                while(fragmentManager.getBackStackEntryCount() > 1) {
                    fragmentManager.popBackStackImmediate();
                }
            }

            updateSystemUiForFragment();
        }
    }

    @Override
    public void showDialpad() {
        AppLog.logVerbose(TAG, "Show Dialpad Tab");
        DialPadDialog dialPadDialog = (DialPadDialog) getSupportFragmentManager().
                findFragmentByTag("DialPadDialogFragment");
        // An existing dialpad dialog is reused by its tag. Running pending transactions right away
        // marks it as added at once, so a second call in quick succession does not add it twice.
        if (dialPadDialog == null) {
            dialPadDialog = new DialPadDialog();
        }

        if(!dialPadDialog.isAdded()) {
            getFragmentHost().addFragment(dialPadDialog, "DialPadDialogFragment");
            getSupportFragmentManager().executePendingTransactions();
        }
    }

}
