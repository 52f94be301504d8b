package org.belrito.iris.activity;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import com.belrito.android.util.AppLog;
import com.belrito.android.common.activity.CallScreenHost;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.connection.Call911Manager;
import com.belrito.android.common.permissions.PermissionChecker;
import com.belrito.android.common.prefs.UcConfiguration;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.adapter.MenuAdapter;
import org.belrito.iris.calls.CallSettingsManager;
import org.belrito.iris.calls.CallLauncher;
import org.belrito.iris.calls.HubManager;
import org.belrito.iris.calls.MessageHistoryManager;
import org.belrito.iris.calls.NetworkUtils;
import org.belrito.iris.calls.StorageManager;
import org.belrito.iris.calls.SystemNotificationManager;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.customviews.SlidingLayer;
import org.belrito.iris.datamodel.ErrorInfo;
import org.belrito.iris.fragment.NewCallFragment;
import org.belrito.iris.fragment.MessagesFragment;
import org.belrito.iris.fragment.CallHistoryFragment;
import org.belrito.iris.fragment.CallHistoryFragment2;
import org.belrito.iris.fragment.ContactProfileFragment;
import org.belrito.iris.fragment.DialpadFragment;
import org.belrito.iris.fragment.DirectoryFragment;
import org.belrito.iris.fragment.LandingWebFragment;
import org.belrito.iris.fragment.NativeContactDetailsFragment;
import org.belrito.iris.fragment.SplitViewFragment;
import org.belrito.iris.listener.ActivityListener;
import org.belrito.iris.util.CacheUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

public class HomeScreenActivity extends FragmentBaseActivity implements
        MenuItem.OnMenuItemClickListener, View.OnClickListener,
        View.OnLongClickListener, SearchView.OnQueryTextListener, CallScreenHost,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ActivityListener {

    private SettingsObserver contentObserver;
    private ViewGroup rootLayout;
    private View rootView;
    private RelativeLayout bannerLayout;
    private TextView countText;
    private TextView headerSubtitle;

    private ClipboardManager.OnPrimaryClipChangedListener clipChangedListener;

    private Intent missedCallIntent;

    private boolean deferUiSetup;

    MenuItem menuItem;
    private Toolbar toolbar;
    private Toolbar drawerToolbar;
    private MenuAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private DrawerLayout drawerLayout;
    private SlidingLayer slidingLayer;
    private View.OnClickListener clickListener;

    private boolean isUiLoaded;
    private boolean deferIntents;

    private Drawable defaultNavIcon;

    private NetworkChangeReceiver connectivityReceiver = new NetworkChangeReceiver();
    private boolean isLoginPending = false;

    private Handler handler = new Handler();
    private boolean isMenuOpen = false;
    private List<BroadcastReceiver> receivers = new ArrayList<>();

    private Runnable cacheClearTask = new Runnable() {
        @Override
        public void run() {
            CacheUtils.clear(StorageManager.getInstance().getCacheDirectory());
        }
    };

    /**
     * The badge follows a fixed priority: system notifications, then unread voicemail, then
     * web-view messages in full mode, then missed calls. Only the first matching case sets the
     * icon. Nothing changes unless the root screen is showing.
     */
    private void updateHamburgerIcon() {
        if (isOnRootScreen()) {
            Drawable drawable = null;

            if (SystemNotificationManager.getInstance().getCount() > 0) {
                AppLog.logVerbose("HomeScreenActivity",
                        "Updating the Hamburger Icon");
                drawable = (LayerDrawable) ContextCompat.getDrawable(this,
                        R.drawable.drawer_with_notification);

                if (drawable != null) {

                    // The layer indices 3, 1 and 0 must match the layer order in
                    // drawer_with_notification. Reordering that resource means changing these
                    // indices too.
                    Utils.tintDrawable(((LayerDrawable) drawable).getDrawable(3),
                            R.color.AppNotification);

                    Utils.tintDrawable(((LayerDrawable) drawable).getDrawable(1),
                            R.color.PrimaryBackground);

                    Utils.tintDrawable(((LayerDrawable) drawable).getDrawable(0),
                            R.color.PrimaryText);

                }
            } else if (CallingModuleManager.getInstance().getUnreadVoiceMailCount() > 0) {
                AppLog.logVerbose("HomeScreenActivity", "Updating the VM Hamburger Icon");
                drawable = (LayerDrawable) ContextCompat.getDrawable(this,
                        R.drawable.drawer_with_vm_count);

                if (drawable != null) {
                    Utils.tintDrawable(((LayerDrawable) drawable).getDrawable(0),
                            R.color.PrimaryText);
                }
            } else if (getTargetType() == DeploymentModel.TargetType.WEB_VIEW
                    && (Utils.isFullMode())
                    && (MessageHistoryManager.getInstance().getTotalCount() > 0)) {
                AppLog.logVerbose("HomeScreenActivity", "Updating the Messages Hamburger Icon");
                drawable = (LayerDrawable) ContextCompat.getDrawable(this,
                        R.drawable.drawer_with_vm_count);

                if (drawable != null) {
                    Utils.tintDrawable(((LayerDrawable) drawable).getDrawable(0),
                            R.color.PrimaryText);
                }

            } else if (CallingModuleManager.getInstance().getMissedCallCount() > 0) {
                AppLog.logVerbose("HomeScreenActivity", "Updating the VM Hamburger Icon");
                drawable = (LayerDrawable) ContextCompat.getDrawable(this,
                        R.drawable.drawer_with_vm_count);

                if (drawable != null) {
                    Utils.tintDrawable(((LayerDrawable) drawable).getDrawable(0),
                            R.color.PrimaryText);
                }
            } else  {
                // The plain icon is loaded and tinted once and then reused on every later call
                // with no counts.
                if (defaultNavIcon == null) {
                    defaultNavIcon = ContextCompat.getDrawable(this,
                            R.drawable.action_menu);
                    Utils.tintDrawable(defaultNavIcon,
                            R.color.PrimaryText);
                }
            }

            // A branch whose drawable failed to load falls back to the cached plain icon.
            drawerToolbar.setNavigationIcon(drawable == null ? defaultNavIcon : drawable);

            drawerToolbar.setNavigationContentDescription(R.string.side_menu_icon);
        }
    }

    /**
     * Does nothing when the adapter has no presence holder.
     */
    public void dispatchSelection(final ErrorInfo errorInfo) {
        if (adapter.getPresenceHolder() != null) {
            adapter.getPresenceHolder().onSelection(this, errorInfo);
        }
    }

    public void toggleSlidingPanel() {
        // Posted to the UI thread, so this may be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (slidingLayer.isOpened()) {
                    slidingLayer.closeLayer(true);
                } else {
                    slidingLayer.openLayer(true);
                }
            }
        });
    }

    @Override
    public void setupToolbar() {
        // Stored name order and sort choices are read only when the contactDisplaySortSettings
        // flag is set. Both default to true. Otherwise the shared defaults are applied.
        if (PreferenceUtil.getBoolean("contactDisplaySortSettings", false)) {
            Utils.displayFirstNameFirst = PreferenceUtil
                    .getBoolean("displayFirstNameFirst", true);
            Utils.sortByFirstName = PreferenceUtil.getBoolean(
                    "sortByFirstName", true);
        } else {
            Utils.applyContactSortSettings();
        }

        getSupportFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        // The toolbar is only refreshed from back-stack changes while isUiLoaded
                        // is false.
                        if (isUiLoaded) {
                            return;
                        }

                        Fragment fragment = getSupportFragmentManager()
                                .findFragmentById(R.id.content_frame);

                        // In split mode the toolbar follows the fragment in menu_frame. Otherwise
                        // it follows content_frame and also refreshes the title and subtitle.
                        if (isSplitMode()) {
                            Fragment currentFragment = getSupportFragmentManager()
                                    .findFragmentById(R.id.menu_frame);
                            updateToolbarForFragment(currentFragment);
                        } else {
                            updateToolbarForFragment(fragment);
                            updateToolbarTitles(
                                    (TextView) toolbar.findViewById(R.id.toolbar_subtitle),
                                    (TextView) toolbar.findViewById(R.id.toolbar_title)
                            );
                        }

                        AppLog.logDebug("HomeScreenActivity", "onBackStackChange " + fragment);
                        refreshToolbarState();
                    }
                }
        );
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the hardware menu key keeps it from opening the options menu.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        setupSearchMenu(menu);
        return true;
    }

    public void setupSearchMenu(final Menu menu) {
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        Utils.tintDrawable(searchItem.getIcon(),
                R.color.ContentBackground);

        // The tinted drawable returned here is not kept.
        Utils.getTintedDrawable(R.drawable.action_top_nav_arrow,
                R.color.ContentBackground);

        MenuItemCompat.setContentDescription(searchItem,
                getString(R.string.ctd_searchButton));
        searchItem.setOnActionExpandListener(
                new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        AppLog.logVerbose("HomeScreenActivity", "Setting visibility of FAB button to invisible based on search option expansion");
                        ((SearchView) item.getActionView()).setOnQueryTextListener(HomeScreenActivity.this);
                        // Fragments are looked up first in the common dialog's child manager, then
                        // the split view's, then the activity's. The first non-null manager wins.
                        FragmentManager fragmentManager = getCommonDialogChildFragmentManager();
                        if (fragmentManager == null) {
                            fragmentManager = getSplitViewChildFragmentManager();
                        }
                        if (fragmentManager == null) {
                            fragmentManager = getSupportFragmentManager();
                        }
                        Fragment fragment = fragmentManager.findFragmentById(R.id.menu_frame);
                        if (fragment != null && fragment instanceof MessagesFragment) {
                            ((MessagesFragment) fragment).setSearchActive(false);
                        }
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        AppLog.logVerbose("HomeScreenActivity", "Setting visibility of FAB button to visible based on search option expansion");
                        SearchView searchView = (SearchView) item.getActionView();
                        FragmentManager fragmentManager = getCommonDialogChildFragmentManager();
                        if (fragmentManager == null) {
                            fragmentManager = getSplitViewChildFragmentManager();
                        }
                        if (fragmentManager == null) {
                            fragmentManager = getSupportFragmentManager();
                        }
                        Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);

                        if (fragment instanceof DirectoryFragment) {
                            navigateBack(getResources().getBoolean(R.bool.isTablet));

                        } else if (fragment instanceof MessagesFragment) {
                            ((MessagesFragment) fragment).setSearchActive(true);
                            (new Handler()).post(new Runnable() {
                                @Override
                                public void run() {
                                    toolbar.collapseActionView();
                                }
                            });
                        }

                        Fragment fragment2 = fragmentManager.findFragmentById(R.id.menu_frame);

                        if (fragment2 instanceof MessagesFragment) {
                            ((MessagesFragment) fragment2).setSearchActive(true);

                            // Leaving search in the menu pane resets the navigation state before
                            // the drawer toolbar's search collapses.
                            setNavigationState(false, null, -1);
                            (new Handler()).post(new Runnable() {
                                @Override
                                public void run() {
                                    drawerToolbar.collapseActionView();
                                    drawerToolbar.findViewById(R.id.toolbar_cancel).setVisibility(View.GONE);
                                }
                            });
                        }
                        return true;
                    }
                }
        );

        SearchView searchView = (SearchView) // setup by onCreateOptionsMenu
                menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Unlike the expand and collapse handlers, this lookup skips the split
                        // view's child manager.
                        FragmentManager fragmentManager = getCommonDialogChildFragmentManager();
                        if (fragmentManager == null) {
                            fragmentManager = getSupportFragmentManager();
                        }

                        Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
                        if (fragment instanceof DirectoryFragment) {
                            ((DirectoryFragment) fragment).updateEmptyViews(hasFocus);
                        }
                    }
                });
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        // The search field is shown already expanded instead of as an icon.
        searchView.setIconifiedByDefault(false);
        menuItem = menu.findItem(R.id.action_search);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The menu can be rebuilt, so the search item is refreshed here; onBackPressed reads
        // menuItem.
        menuItem = menu.findItem(R.id.action_search);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While login is pending, every options item is ignored and reported as unhandled.
        if (isLoginPending) {
            return false;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Back is handled in priority order: the split view dialog, the open drawer, the expanded
     * search, then the per-fragment rules. Each earlier case consumes the press.
     */
    @Override
    public void onBackPressed() {
        final Fragment fragmentByTag = getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
        if (fragmentByTag != null && fragmentByTag.isAdded()) {

            // The split view is collapsed before dismissal except in tablet landscape.
            if (!Utils.isTabletLandscape()) {
                ((SplitViewFragment) fragmentByTag).collapseSplitView();
            }

            ((SplitViewFragment) fragmentByTag).dismiss();
            return;
        }

        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            AppLog.logVerbose("HomeScreenActivity", "Closing the Navigation Drawer");
            drawerLayout.closeDrawer(Gravity.START);
            return;
        }

        if (menuItem != null && menuItem.isActionViewExpanded()) {
            AppLog.logVerbose("HomeScreenActivity", "Closing the Expanded SearchView");
            menuItem.collapseActionView();
            return;
        }

        Fragment fragmentById = getSupportFragmentManager().findFragmentById(R.id.menu_frame);

        if (isSplitMode()) {
            if ((fragmentById instanceof MessagesFragment)
                    || (fragmentById instanceof LandingWebFragment)
                    || (fragmentById instanceof CallHistoryFragment2)
                    || (fragmentById instanceof DialpadFragment)) {

                // When the landing web page reports it can go back, the press is consumed and
                // nothing else happens here.
                if(fragmentById instanceof LandingWebFragment
                        && ((LandingWebFragment)fragmentById).canGoBack()) {

                    AppLog.logDebug("HomeScreenActivity","handel landing web page back navigation");
                    return;
                }
                AppLog.logVerbose("HomeScreenActivity",
                        " Move the task containing this activity to the back of the activity stack");
                // On these split-mode root screens, back sends the whole task to the background
                // instead of finishing the activity.
                moveTaskToBack(true);
                return;
            }
        } else {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment != null) {
                // For call history, the messages list is told about the back press, and the press
                // then still reaches super.onBackPressed.
                if (fragment instanceof CallHistoryFragment) {
                    if (fragmentById instanceof MessagesFragment) {
                        ((MessagesFragment) fragmentById).handleBack(true);
                    }
                } else if ((fragment instanceof ContactProfileFragment) || (fragment instanceof NativeContactDetailsFragment)) {
                    if (fragmentById instanceof CallHistoryFragment2) {
                        CallHistoryFragment2 callHistoryFragment = (CallHistoryFragment2) fragmentById;
                        callHistoryFragment.clearSelection();
                        callHistoryFragment.clearSelectedItem(true);
                    }
                } else if (fragment instanceof NewCallFragment) {
                    ((NewCallFragment)fragment).cancelNewCall();
                    return;
                }
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A voice-call launch sets isMenuOpen and also suppresses the update check below.
        if ("action_voice_call".equalsIgnoreCase(getIntent().getAction())) {
            isMenuOpen = true;
            AppLog.logDebug("AutomaticUpdateCheck", "From - onResume()");
        }

        // deferIntents is set only in onPause. So the full refresh runs on resumes that follow a
        // pause, and the first resume after creation takes the posted path below.
        if (deferIntents) {
            deferIntents = false;

            if (!"action_voice_call".equalsIgnoreCase(getIntent().getAction())) {
                checkForUpdates();
                AppLog.logDebug("AutomaticUpdateCheck", "From - onResume()");
            }

            if (isSplitMode()) {
                applyNavigationState(true, null, -1);
            }

            CallingModuleManager.getInstance().refreshVisualVoiceMail();
            if (CallingModuleManager.isInitialized()) {
                if (CallingModuleManager.getInstance().isVoipModeEnabled()) {
                    CallSettings.getInstance().getOutgoingCallOption();
                }

                CallingModuleManager.getInstance()
                        .getCallsUpdateListener().resume();
            }

            // Cache files are cleared 20,000 ms, which is 20 s, after resuming. onDestroy cancels
            // this if it is still pending.
            postTaskDelayed(cacheClearTask, 20000L);

            HubManager thisWeb = HubManager.getInstance();
            thisWeb.requestHeartbeat();

            Fragment dialKeyPadFragment = getSupportFragmentManager().findFragmentByTag(
                    NewCallFragment.TAG);
            // A visible new-call screen with no active call is closed when the user returns.
            if (dialKeyPadFragment != null
                    && dialKeyPadFragment.isVisible() &&
                    !CallingModuleManager.getInstance().isCallActive()) {
                navigateBack(false);
            }

            if (getDialogQueue().hasPendingDialogs()) {
                showSlidingPanel();
            }

            if (Utils.isPresenceEnabled()) {
                requestDataRefresh(false);
            }

            // The stored missed-call intent is handled once and then dropped, so a later resume
            // does not repeat it.
            if (missedCallIntent != null) {
                AppLog.logDebug("HomeScreenActivity", "Process mMissedCallIntent");
                CallingModuleManager.getInstance().handleCallsIntent(missedCallIntent);
                missedCallIntent = null;
            }
        } else {
            // Posting lets resume finish first. The isFinishing check skips the work if the
            // activity is closing by then.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    if (isFinishing()) {
                        return;
                    }

                    if (CallingModuleManager.isInitialized()) {
                        if (CallingModuleManager.getInstance().isVoipModeEnabled()) {
                            CallSettings.getInstance().getOutgoingCallOption();
                        }
                        CallingModuleManager.getInstance()
                                .getCallsUpdateListener().resume();
                    }
                    CallingModuleManager.getInstance().startCallUiMonitor();

                    postRefresh();
                }
            });
        }

        // The offline banner reflects connectivity at every resume.
        if (NetworkUtils.getInstance().isConnected(this)) {
            bannerLayout.setVisibility(View.GONE);
        } else {
            bannerLayout.setVisibility(View.VISIBLE);
        }
    }

    private void postRefresh() {
        // uiLoadedTask is run from the root view's message queue on the UI thread.
        rootView.post(uiLoadedTask);
    }

    @Override
    protected void onPause() {
        // The calls listener is paused before super.onPause, and it is resumed or started again in
        // onResume and onPostResume.
        if (CallingModuleManager.isInitialized()) {
            CallingModuleManager.getInstance()
                    .getCallsUpdateListener().pause();
        }
        super.onPause();
        CallLauncher.getInstance().stop();
        // Marks that the next onResume must run the full refresh path.
        deferIntents = true;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Posted so the listener start and the emergency-calling and token checks run after resume
        // processing completes, and not at all if the activity is finishing.
        handler.post(new Runnable() {
            @Override
            public void run() {

                if (isFinishing()) {
                    return;
                }

                if (CallingModuleManager.isInitialized()) {
                    CallingModuleManager.getInstance()
                            .getCallsUpdateListener().start();
                }

                Call911Manager.checkEmergencyCalling(HomeScreenActivity.this);
                checkTokenExpiry();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unregistering is wrapped so that a receiver that is not registered does not abort
        // onStop.
        try {
            unregisterTrackedReceiver(connectivityReceiver);
        } catch (Exception e) {
            AppLog.logException("HomeScreenActivity", e.getMessage(), e);
        }

        Utils.dismissProgress();
        // Preferences are cleared before the background start time is written. Reversing these two
        // calls would wipe the timestamp.
        PreferenceUtil.clear();
        PreferenceUtil.putLong("BACKGROUND_START_TIME",
                System.currentTimeMillis());
    }

    @Override
    protected void onDestroy() {
        AppLog.logDebug("HomeScreenActivity", "HomeScreenActivity onDestroy Started");
        if (CallingModuleManager.isInitialized()) {
            // The calling module is reset before super.onDestroy, passing whether the UI had
            // loaded.
            CallingModuleManager.getInstance().reset(isUiLoaded);
        }

        super.onDestroy();
        cancelTask(cacheClearTask);
        AppLog.logDebug("HomeScreenActivity", "HomeScreenActivity onDestroy Completed");
        // Observer unregistration errors are logged and swallowed so the receiver cleanup below
        // still runs.
        try {
            if (PermissionChecker.hasContactsPermission()) {
                this.getContentResolver().unregisterContentObserver(
                        contentObserver);
            }
            CallSettingsManager.getInstance().unregisterObserver(contentObserver);

        } catch (Exception e) {
            AppLog.logException("HomeScreenActivity","Error while unregister observer",e);
        }

        unregisterLocalReceiver(signOutReceiver);
        unregisterLocalReceiver(gcmReceiver);
        unregisterLocalReceiver(doNotDisturbReceiver);
        unregisterLocalReceiver(errorReceiver);
        unregisterLocalReceiver(localBroadcastReceiver);

        unregisterTrackedReceiver(restrictBackgroundReceiver);
        unregisterTrackedReceiver(connectivityReceiver);

        // Only a listener that was actually created is removed from the clipboard service.
        if (clipChangedListener != null) {
            ClipboardManager cm = (ClipboardManager) this.getSystemService(CLIPBOARD_SERVICE);
            cm.removePrimaryClipChangedListener(clipChangedListener);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();

        UcConfiguration ucConfiguration = CallController.getInstance().getUCConfiguration();

        // The meeting invite menu is offered only from the shortcut "more" view when meetings are
        // enabled. The copy-link item is shown only when a guest join link exists.
        if (ucConfiguration.isMeetingEnabled() && v.getId() == R.id.shortcut_more_layout) {
            inflater.inflate(R.menu.send_meeting_invite_menu, menu);

            if (!TextUtils.isEmpty(ucConfiguration.getGuestJoinLink())) {
                menu.findItem(R.id.copyGuestJoinLink).setVisible(true);
            } else {
                menu.findItem(R.id.copyGuestJoinLink).setVisible(false);
            }

        }
        // The room id view, any WebView and the slider share the dialing-service menu.
        if ((v.getId() == R.id.callRoomId
                || v instanceof WebView)
                || v.getId() == R.id.slider) {
            inflater.inflate(R.menu.dialing_service_menu, menu);
        }
        String callingNumber = null;
        // Only the slider carries a number, stored as a String tag under R.id.data.
        if (v.getId() == R.id.slider) {
            callingNumber = (String) v
                    .getTag(R.id.data);
        }
        // Every inflated item reports back to this activity. When a number is present, each item
        // carries it in the "callingNumber" extra of its intent. For example, a slider tagged with
        // a number gives every dialing item an intent holding that number, while a room id view
        // gives items with no intent.
        for (int i = 0, size = menu.size(); i < size; ++i) {
            menu.getItem(i).setOnMenuItemClickListener(this);
            if (!TextUtils.isEmpty(callingNumber)) {
                Intent intent = new Intent();
                intent.putExtra("callingNumber", callingNumber);
                menu.getItem(i).setIntent(intent);
            }
        }
    }
}
