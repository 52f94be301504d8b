package org.belrito.iris.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ca.bell.btcmobile.R;
import com.belrito.android.common.activity.CallScreenHost;
import com.belrito.android.util.AppLog;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.xsilibrary.core.PullCallDetails;
import com.belrito.android.xsilibrary.core.PullCallResponse;
import com.belrito.android.xsilibrary.model.ChatContact;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.ArrayList;

import org.belrito.iris.adapter.MenuAdapter;
import org.belrito.iris.analytics.AnalyticsManager;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.calls.CallLauncher;
import org.belrito.iris.calls.CallSettingsManager;
import org.belrito.iris.calls.ContactsManager;
import org.belrito.iris.calls.MUCManager;
import org.belrito.iris.calls.RoomManager;
import org.belrito.iris.calls.XsiSessionManager;
import org.belrito.iris.customviews.SlidingLayer;
import org.belrito.iris.datamodel.LinkItem;
import org.belrito.iris.datamodel.NotificationItem;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragment.CallHistoryFragment;
import org.belrito.iris.fragment.DetailFragment;
import org.belrito.iris.fragment.DialpadFragment;
import org.belrito.iris.fragment.DirectoryFragment;
import org.belrito.iris.fragment.MessagesFragment;
import org.belrito.iris.fragment.UserProfileFragment;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.listener.ActivityListener;
import org.belrito.iris.listener.LocationCallback;
import org.belrito.iris.util.Utils;

public class HomeScreenActivity extends FragmentBaseActivity implements MenuItem.OnMenuItemClickListener,
        View.OnClickListener, View.OnLongClickListener, SearchView.OnQueryTextListener, CallScreenHost,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,ActivityListener {

    private ContentChangeObserver contentChangeObserver;

    private ViewGroup containerLayout;

    private View rootView;

    private RelativeLayout mainLayout;

    MenuItem menuItem;

    private Toolbar toolbar;

    private MenuAdapter adapter;

    private ArrayList<LinkItem> menuItems;

    private SlidingLayer slidingLayer;

    private View.OnClickListener clickListener;

    private long lastActionTime = 0;

    private Intent pendingIntent;

    private boolean isLoginPending = false;

    private OutgoingCallOptionListener callbackHandler;

    private Dialog pendingDialogInfo;

    private LocationCallback contactInfo = null;

    /** Keeps track of current screen name */
    private String currentScreenName = null;

    private String pendingId;

    private Handler handler = new Handler();

    /**
     * Passes the search query to the visible list fragment.
     */
    private void updateSearchQuery(String query) {
        // The query is stored in pendingId before the lookup. Managers are tried content, then
        // menu, then support.
        this.pendingId = query;
        FragmentManager manager = getContentFragmentManager();
        if (manager == null) {
            manager = getMenuFragmentManager();
        }
        if (manager == null) {
            manager = getSupportFragmentManager();
        }
        Fragment fragment = manager.findFragmentById(R.id.content_frame);
        // Content frame results win. The menu frame is searched only for MessagesFragment, and
        // only when the content frame has neither list fragment.
        if (fragment != null && fragment instanceof DirectoryFragment) {
            ((DirectoryFragment) fragment).search(query);
        } else if (fragment != null && fragment instanceof MessagesFragment) {
            ((MessagesFragment) fragment).search(query);
        } else {
            Fragment menuFragment = manager.findFragmentById(R.id.menu_frame);
            if (menuFragment != null && menuFragment instanceof MessagesFragment) {
                ((MessagesFragment) menuFragment).search(query);
            }
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        AppLog.logDebug("HomeScreenActivity",
                "[onQueryTextSubmit]Searching from the Toolbar search [SearchQuery:" + query + "]");
        updateSearchQuery(query);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        AppLog.logDebug("HomeScreenActivity",
                "[onQueryTextChange]Searching from the Toolbar search [SearchQuery:" + query + "]");
        updateSearchQuery(query);
        // This lookup skips the menu manager and falls back straight to the support manager.
        FragmentManager manager = getContentFragmentManager();
        Fragment fragment = (manager == null ? getSupportFragmentManager() : manager)
                .findFragmentById(R.id.content_frame);
        if (fragment instanceof DirectoryFragment) {
            ((DirectoryFragment) fragment).onQueryChanged(query);
        }
        return true;
    }

    public void dismissLoading() {
        Utils.dismissProgress();
    }

    @Override
    public void openNotification(final NotificationItem notification) {
        // Callers may be off the UI thread, so all view work is posted to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppLog.logVerbose("HomeScreenActivity", "Opening the Notification in the Snackbar");
                if (notification != null) {
                    // toggleSlidingLayer flips the state, so it is called only when the layer is
                    // not already in the wanted state.
                    if (!slidingLayer.isOpened()) {
                        toggleSlidingLayer();
                    }
                    showNotification(notification);
                } else {
                    if (slidingLayer.isOpened()) {
                        toggleSlidingLayer();
                    }
                    resetNavigation();
                }
            }
        });
    }

    public void updatePresence() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    AppLog.logVerbose("HomeScreenActivity", "Updating the presence");
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    public void onPresenceUpdated() {
        updatePresence();
    }

    public void setNavigationHandler(boolean isLoginPending, View.OnClickListener listener, int iconRes) {
        this.isLoginPending = isLoginPending;
        updateNavigation(!isLoginPending, listener, iconRes);
    }

    /**
     * Shows the default navigation, or the given icon (none for -1) with the given click listener.
     */
    public void updateNavigation(boolean useDefault, View.OnClickListener listener, int iconRes) {
        if (useDefault) {
            resetNavigation();
        } else {
            // An iconRes of -1 clears the navigation icon.
            if (iconRes != -1) {
                Drawable drawable = Utils.getTintedDrawable(iconRes, R.color.ContentBackground);
                toolbar.setNavigationIcon(drawable);
            } else {
                toolbar.setNavigationIcon(null);
            }
            toolbar.setNavigationOnClickListener(listener);
        }
        // This runs last and can override the icon set above: while the menu screen is shown the
        // icon is cleared again.
        updateToolbarVisibility();
    }

    private void updateToolbarVisibility() {
        // Tablets with the web view target never show the toolbar.
        if (getResources().getBoolean(R.bool.isTablet) && getTargetType() == DeploymentModel.TargetType.WEB_VIEW) {
            toolbar.setVisibility(View.GONE);
            return;
        }
        if (isMenuScreenShown()) {
            toolbar.setNavigationIcon(null);
            // Tablet landscape keeps the toolbar for the menu screen but hides its title,
            // subtitle, unread count and cancel views.
            if (getResources().getBoolean(R.bool.isTablet)
                    && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setToolbarViewVisibility(R.id.unreadcount, View.GONE);
                setToolbarViewVisibility(R.id.toolbar_title, View.GONE);
                setToolbarViewVisibility(R.id.toolbar_subtitle, View.GONE);
                setToolbarViewVisibility(R.id.toolbar_cancel, View.GONE);
                toolbar.setVisibility(View.VISIBLE);
            } else {
                toolbar.setVisibility(View.GONE);
            }
        } else {
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    private void setToolbarViewVisibility(int viewId, int visibility) {
        Toolbar bar = toolbar;
        if (bar != null) {
            View view = bar.findViewById(viewId);
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }

    public void goBack(boolean inContentFrame) {
        if (inContentFrame) {
            FragmentManager manager = getContentFragmentManager();
            if (manager != null && manager.getBackStackEntryCount() > 0) {
                // The last content entry is not popped; the content is closed instead.
                if (manager.getBackStackEntryCount() == 1) {
                    closeContent();
                    return;
                }
                manager.popBackStackImmediate();
            }
        } else {
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            // The bottom support back stack entry is never popped here.
            if (supportFragmentManager.getBackStackEntryCount() > 1) {
                supportFragmentManager.popBackStackImmediate();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.logVerbose("HomeScreenActivity", new StringBuilder("[onActivityResult]").append(" requestCode:").append(requestCode)
                .append(",resultCode:").append(resultCode).append(",data:")
                .append(data != null ? data.toString() : "").toString());

        // Super runs first so fragments see the result before the handling below.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1020) {
            DetailFragment detailsFragment = (DetailFragment) getSupportFragmentManager().findFragmentByTag(DetailFragment.TAG);
            if (detailsFragment != null) {
                detailsFragment.refresh();
            }
        } else if (requestCode == 10010) {
            if (resultCode == Activity.RESULT_OK) {
                // Only an accepted request with a pending contactInfo is reported; a cancel is
                // only logged.
                if (contactInfo != null) {
                    AppLog.logDebug("HomeScreenActivity", "Location::log Device Location service is accepted");
                    contactInfo.onLocationEnabled(true);
                }
            }else if (resultCode == Activity.RESULT_CANCELED) {
                AppLog.logDebug("HomeScreenActivity", "Location::log Device Location service is rejected");
            }
        } else if (requestCode == 10020) {
            if (data != null) {
                int requestActionId = data.getIntExtra("id", -1);
                if (requestActionId == 1012) {
                    launchDefaultScreen();
                }
            }
        } else if (requestCode == 10112) {
            // This request returns early, so UserProfileFragment does not get this result.
            Utils.updateOutgoingCallOptionState(this, false);
            return;
        }

        // Every other request code is also forwarded to a visible UserProfileFragment.
        DialogFragment appDialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag(UserProfileFragment.TAG);
        if (appDialog != null && appDialog.isVisible() && appDialog instanceof UserProfileFragment) {
            appDialog.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void clearStoredNotification() {
        // Re-applies the stored state of feature 200 through handleFeatureChange; nothing happens
        // when no state is stored.
        CallSettingsManager.FeatureState cwState = CallSettingsManager.getInstance().getFeature(200);
        if (cwState != null) {
            CallSettingsManager.getInstance().handleFeatureChange(cwState);
        }
    }

    /**
     * create a general observer
     *
     * @param refreshOnToken whether a "refresh token" event retries the room call once
     * @param contact        the contact of the room
     * @return the observer
     */
    public io.reactivex.f.b_2 createRefreshObserver(final boolean refreshOnToken, final ChatContact contact) {

        return new io.reactivex.f.b_2() {
            @Override
            public void onComplete() {
                Utils.dismissProgress();
            }

            @Override
            public void onError(Throwable e) {
                AppLog.logException("HomeScreenActivity", e.getMessage(), e);
                // Errors may arrive off the UI thread, so the toast and progress dismissal are
                // posted to it.
                HomeScreenActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(HomeScreenActivity.this, getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
                        Utils.dismissProgress();
                    }
                });

            }

            @Override
            public void onNext(Object o) {
                // A "refresh token" event, matched ignoring case, retries the room call once; the
                // retry observer has refreshOnToken false, so a second such event does not retry
                // again.
                if (refreshOnToken && (o instanceof String) && ((String) o).equalsIgnoreCase("refresh token")) {
                    HttpManager.getInstance().callRoom(contact, createRefreshObserver(false, contact));
                }
            }
        };

    }



    private void joinRoomFromSideMenu() {
        AppLog.logDebug("HomeScreenActivity", "Joing room from side menu");
        int callType = RoomManager.getInstance().getCallType(HttpManager.getInstance().getUserJid());
        // Call type 2 opens the Webex url instead of toggling the room.
        if (callType == 2) {
            String webexUrl = RoomManager.getInstance().getWebexUrl(null, HttpManager.getInstance().getUserJid());
            if (!TextUtils.isEmpty(webexUrl)) {
                Utils.openUrl(webexUrl);
            } else {
                AppLog.logDebug("HomeScreenActivity", "Webex url is empty");
                Toast.makeText(this, getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
            }
        } else {
            ChatContact ownContactInfo = ContactsManager.getInstance().getOwnContactInfo();
            if (ownContactInfo == null) {
                AppLog.logDebug("HomeScreenActivity", "ownContactInfo is null");
                return;
            }
            String roomId = RoomManager.getInstance().getChatRoomId(ownContactInfo.getUserId(), ownContactInfo.getJid());
            if (roomId != null) {
                // The side menu entry toggles the room: leave it when it is active, join it
                // otherwise.
                if (MUCManager.getInstance().hasActiveRoomPrefix(roomId)) {
                    AppLog.logDebug("HomeScreenActivity", "Room is active called leaveRoom");
                    MUCManager.getInstance().leaveRoom(roomId, false);
                } else {
                    AppLog.logDebug("HomeScreenActivity", "Room is not active called joinRoom");
                    joinRoom2(roomId, ownContactInfo.getJid());
                }
            } else {
                AppLog.logDebug("HomeScreenActivity", "joinRoom --- roomId is null");
            }
        }
        // The menu is redrawn to show the new room state; this is skipped when own contact info is
        // missing.
        adapter.notifyDataSetChanged();
    }


    /** Opens the conversation of the given room, or scrolls to it if it is already shown. */
    public void joinRoom2(String roomId, String myJid) {
        if (TextUtils.isEmpty(roomId)) {
            AppLog.logDebug("HomeScreenActivity", "joinRoom() - roomId is null");
            return;
        }
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (f instanceof CallHistoryFragment) {
            CallHistoryFragment callHistoryFragment = (CallHistoryFragment) f;
            MessageBean selectedItem = callHistoryFragment.getSelectedMessage();
            // If the selected history entry's window id starts with the room id, that entry is
            // scrolled to and nothing is reopened.
            if (!TextUtils.isEmpty(selectedItem.getWindowId()) && (selectedItem.getWindowId().startsWith(roomId)
                    || selectedItem.getWindowId().equalsIgnoreCase(roomId))) {
                callHistoryFragment.scrollToSelectedItem();
                return;
            }
        }

        ArrayList<MessageBean> list = ((IrisApp) getApplicationContext()).getDatabase().queryMessages(roomId, myJid, 1);
        // The first queried message is opened; an empty or null result does nothing.
        if (list != null && list.size() > 0) {
            openMessage(list.get(0), true, 0);
        }
    }

    /**
     * Request Pull facility code
     *
     * @param boo true to only update the pull call menu state, false to place the pull call
     */
    private void subscribeToPullCalls(final boolean boo) {
        // Nothing is requested until an XSI login user id exists.
        if (XsiSessionManager.getInstance().getLoginUserId() == null) {
            return;
        }
        XsiSessionManager.getInstance().requestFacCode()
                .subscribeOn(io.reactivex.h.a_2.b())
                .observeOn(io.reactivex.a.b.a_2.a())
                .subscribe(new io.reactivex.f.b_2() // Observing result
                {
                    @Override
                    public void onNext(Object o) {
                        onPullCallResponse((PullCallResponse) o);
                    }

                    public void onPullCallResponse(PullCallResponse response) {

                        if (response == null) {
                            return;
                        }

                        try {
                            PullCallDetails details = response.getDetails();
                            // With boo true only the menu state changes. No details turns on edit
                            // mode and drops the pull call item; details store the number without
                            // separators and turn edit mode off.
                            if (boo) {
                                if (details == null) {
                                    runOnUiThread(() -> {
                                        onPullCallDisabled();
                                    });
                                    LinkItem menuItem = loadMenuItem(getApplicationContext(),
                                            R.array.menu_pullcall);
                                    if (menuItems != null) {
                                        // The item is freshly loaded, so remove(Object) only works
                                        // if LinkItem equality matches the listed item.
                                        menuItems.remove(menuItem);
                                    }
                                } else {
                                    runOnUiThread(() -> {
                                        onPullCallEnabled(details);
                                    });
                                }
                            } else {
                                // With boo false the call is placed. An empty number shows the
                                // pull call error, and the number is dialled with separators
                                // stripped.
                                String number = details.getPhoneNumber();
                                if (TextUtils.isEmpty(number)) {
                                    if (!boo) {
                                        runOnUiThread(() -> {
                                            showPullCallError();
                                        });
                                    }

                                } else {
                                    AnalyticsManager.getInstance().trackCallPull(null);
                                    CallLauncher.getInstance().placeCall(HomeScreenActivity.this, PhoneNumberUtils.stripSeparators(number), 1);
                                }
                            }
                        } catch (Exception e) {
                            AppLog.logException("HomeScreenActivity", e.getMessage(), e);
                            runOnUiThread(() -> {
                                showPullCallErrorFromException();
                            });
                        }
                    }

                    private void onPullCallDisabled() {
                        if (adapter != null) {
                            adapter.setEditMode(true);
                            adapter.notifyDataSetChanged();
                        }
                    }

                    private void onPullCallEnabled(PullCallDetails details) {
                        CallLauncher.getInstance().storePullCallNumber(
                                PhoneNumberUtils.stripSeparators(details.getPhoneNumber()));
                        if (adapter != null) {
                            adapter.setEditMode(false);
                            adapter.notifyDataSetChanged();
                        }
                    }

                    private void showPullCallError() {
                        showErrorMessage(getString(R.string.error), getString(R.string.pull_call_error));
                    }

                    private void showPullCallErrorFromException() {
                        showErrorMessage(getString(R.string.error), getString(R.string.pull_call_error));
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }


    /**
     * Call number.Checks if the preview mode is set to true and number to dail
     * show the dial pad
     * If the preview mode is missing show the contextual menu to call the numbers
     */
    private void callNumber(final String number) {
        AppLog.logDebug("DeepLink", "Calling Number " + number);
        ConfigDetailsBean configBean = Utils.getConfigBean();
        // When preview is configured the number is only put into the dial pad; AUTO_DIAL false
        // leaves the call to the user.
        if (configBean != null && configBean.getPreviewUrlSchemeNumberToDialInDialPad()) {
            Bundle bundle = new Bundle();
            bundle.putString("NUMBER_TO_DIAL", number);
            bundle.putBoolean("AUTO_DIAL", false);
            showDialPad(bundle, null);
        } else if (CallLauncher.getInstance().isReady()) {
            // Posted to rootView so the menu opens after the current UI pass. Registering only
            // around openContextMenu keeps long presses on rootView from opening it, and the
            // number goes in the view tag.
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    rootView.setTag(R.id.data, number);
                    registerForContextMenu(rootView);
                    openContextMenu(rootView);
                    unregisterForContextMenu(rootView);
                }
            });
        } else {
            // When CallLauncher is not ready the call is placed directly.
            CallLauncher.getInstance().placeCall(this, number, 1);
        }

    }

    /**
     * display the dialpad
     *
     * @param args the arguments.
     * @param fm   the fragment manager to be used to reach the dial pad
     */

    public void showDialPad(Bundle args, FragmentManager fm) {

        // The back stack is popped back to the dial pad entry first, so repeated calls do not
        // stack extra dial pads.
        popBackStackTo(DialpadFragment.TAG);
        dismissLoading();

        if (args == null) {
            args = new Bundle();
        }


        //Try to show the dial pad fragment as dialog.
        if (getTargetType() != DeploymentModel.TargetType.DIAL_PAD
                && getResources().getBoolean(R.bool.isTablet)
                && args.getInt("fragmentId", -1) == -1) {
            args.putInt("fragmentId", 2002);
            showCommonDialog(args);
            return;
        }

        if (fm == null) {
            fm = getSupportFragmentManager();
        }
        FragmentTransaction ft = fm.beginTransaction();
        currentScreenName = "DialPad";
        AnalyticsManager.getInstance().trackScreen(currentScreenName);

        int containerId = R.id.content_frame;
        // The DIAL_PAD target shows the dial pad in the menu frame without animation; other
        // targets slide it into the content frame.
        if (getTargetType() == DeploymentModel.TargetType.DIAL_PAD) {
            dismissLoading();
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            containerId = R.id.menu_frame;
        } else {
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

        }

        Fragment dialPadFrag = fm.findFragmentByTag(DialpadFragment.TAG);
        // Only a new fragment gets args and a back stack entry. A found fragment is reused as is,
        // so args passed now do not reach it.
        if (dialPadFrag == null) {
            AppLog.logDebug("HomeScreenActivity", "DialpadFragment not found");
            // initialize the dial pad fragment
            dialPadFrag = new DialpadFragment();
            dialPadFrag.setArguments(args);
            ft.addToBackStack(DialpadFragment.TAG);
        } else {
            AppLog.logDebug("HomeScreenActivity", "DialpadFragment found");
        }
        ft.replace(containerId, dialPadFrag, DialpadFragment.TAG);
        // commitAllowingStateLoss lets this run after state is saved; the transaction can then be
        // lost if the activity is restored.
        ft.commitAllowingStateLoss();

        invalidateOptionsMenu();
    }

    /**
     * handle on configuration change
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Configuration changes are ignored while the dialog queue is not resumed; the calling
        // module is then not notified either.
        if (!getDialogQueue().isResumed()) return;
        AppLog.logDebug("HomeScreenActivity", "{=} on configuration changed");

        if (getResources().getBoolean(R.bool.isTablet)) {
            if (getDialogQueue().getAlwaysShowDialogs()) {
                AppLog.logDebug("HomeScreenActivity", "configuration changed & updating landing page");

                // This branch empties the whole back stack and resets the flag, then returns
                // without reattaching fragments or notifying the calling module.
                while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStackImmediate();
                }
                getDialogQueue().setAlwaysShowDialogs(false);

                setContentView(R.layout.activity_home);
                getUiControls(getWindow().getDecorView().getRootView());
                setupToolbar();
                return;
            }

            // Detach the fragments, rebuild the layout and attach them again
            FragmentTransaction fragmentRemoveTransaction = getSupportFragmentManager().beginTransaction();
            Fragment menuFrag = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            Fragment contentFrag = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            fragmentRemoveTransaction.detach(menuFrag);
            if (contentFrag != null) {
                fragmentRemoveTransaction.detach(contentFrag);
            }
            fragmentRemoveTransaction.commitAllowingStateLoss();
            // The detach must be finished before setContentView runs, so pending transactions are
            // executed right away.
            getSupportFragmentManager().executePendingTransactions();

            setContentView(R.layout.activity_home);
            getUiControls(getWindow().getDecorView().getRootView());
            setupToolbar();

            FragmentTransaction fragmentAddTransaction = getSupportFragmentManager().beginTransaction();
            if (menuFrag != null) {
                fragmentAddTransaction.attach(menuFrag);
            }
            if (contentFrag != null) {
                fragmentAddTransaction.attach(contentFrag);
            }
            fragmentAddTransaction.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();

            if (CallingModuleManager.getInstance().isCallActive()) {
                updateSystemUiForFragment();
            }

            // On tablet landscape the web view target hides the content frame and its toolbar
            // after the rebuild.
            if (getTargetType() == DeploymentModel.TargetType.WEB_VIEW
                    && Utils.isTabletLandscape()) {
                findViewById(R.id.content_frame).setVisibility(View.GONE);
                findViewById(R.id.content_tool_bar).setVisibility(View.GONE);
            }
        } else {
            // Phones keep their layout, so only the content change handling runs, deferred by
            // postTask.
            postTask(new Runnable() {
                @Override
                public void run() {
                    onContentFragmentChanged();
                }
            });
        }


        if (CallingModuleManager.isInitialized()) {
            CallingModuleManager.getInstance().getCallsUpdateListener().onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware menu key opens the toolbar overflow and is consumed; other keys go to
        // super.
        if (keyCode != KeyEvent.KEYCODE_MENU) {
            return super.onKeyUp(keyCode, event);
        } else {
            //Forward this event to toolbar to handle.
            toolbar.showOverflowMenu();
            return true;
        }
    }

}
