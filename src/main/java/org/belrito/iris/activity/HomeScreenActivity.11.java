package org.belrito.iris.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.PorterDuff;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrito.android.util.AppLog;
import com.belrito.android.common.activity.CallScreenHost;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.ArrayList;
import java.util.List;

import ca.bell.btcmobile.R;
import org.belrito.iris.adapter.MenuAdapter;
import org.belrito.iris.calls.AutomaticUpgradeManager;
import org.belrito.iris.calls.CallSettingsManager;
import org.belrito.iris.calls.ContactCache;
import org.belrito.iris.calls.MUCManager;
import org.belrito.iris.calls.NetworkUtils;
import org.belrito.iris.calls.SystemNotificationManager;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.datamodel.LinkItem;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragment.CallHistoryFragment;
import org.belrito.iris.fragment.CallHistoryFragment2;
import org.belrito.iris.fragment.LandingWebFragment;
import org.belrito.iris.fragment.MessagesFragment;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.listener.ActivityListener;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Home screen host: owns the slider menu, presence refresh, update checks, connectivity banner and
 * the receivers it registers, and hands incoming call, Google API and activity events to the
 * screen.
 */
@SuppressWarnings("deprecation")
public class HomeScreenActivity extends FragmentBaseActivity implements
        MenuItem.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener, SearchView.OnQueryTextListener,
        CallScreenHost, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ActivityListener {

    // Tag to identify the class name
    private static final String TAG = "HomeScreenActivity";

    private View rootView;
    private Handler handler = new Handler();
    private Intent launchIntent;
    private ArrayList<LinkItem> menuItems;
    private GoogleApiClient googleApiClient;

    private RelativeLayout bannerLayout;
    private TextView headerSubtitle;
    private TextView countText;
    private Toolbar toolbar;
    private boolean connected;
    private long lastActionTime = 0;
    private boolean isMenuOpen = false;
    private SettingsObserver contentObserver;
    private MenuAdapter adapter;

    private List<BroadcastReceiver> receivers=new ArrayList<>();

    MenuItem menuItem;


    public String getCurrentWindowId(){
        // With no split-view child manager, the support fragment manager is searched instead.
        FragmentManager fm = getSplitViewChildFragmentManager();
        if (fm == null) {
            fm = getSupportFragmentManager();
        }
        CallHistoryFragment callHistoryFragment = (CallHistoryFragment)fm.findFragmentByTag(CallHistoryFragment.TAG);
        if(callHistoryFragment!=null){
            MessageBean bean = callHistoryFragment.getSelectedMessage();
            if(bean!=null){
                return bean.getWindowId();
            }
        }
        // Null when no call history fragment is found or nothing is selected in it.
        return null;
    }

    public boolean isCurrentWindow(String jid){
        // A null or empty jid never matches; otherwise the match ignores case.
        if(!TextUtils.isEmpty(jid))
            return (jid.equalsIgnoreCase(getCurrentWindowId()));
        else
            return false;
    }

    public void onCallEnded() {
        AppLog.logDebug(TAG, "ended");
        AppLog.logDebug("AutomaticUpdateCheck", "From - onCallended");
        // The update check runs only if the menu was open during the call, and the flag is cleared
        // so it runs once.
        if (isMenuOpen) {
            checkForUpdates();
            isMenuOpen = false;
        }
        // Presence and the call list are refreshed one second after the call ends, not at once.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadPresence(0 /* millis */, true);
                refreshCurrentFragment();
            }
        }, 1000);
    }

    // Requests presence again once the given interval has passed since the last request
    private void loadPresence(long pullInterval, boolean refresh) {
        if (Utils.isPresenceEnabled()) {
            // A zero lastActionTime means presence was never requested, so it always goes out.
            // Otherwise the elapsed time must exceed pullInterval: with 30000 and a request 20 s
            // ago, nothing is sent. onCallEnded passes 0, so any elapsed time over 0 ms passes.
            if (lastActionTime == 0 || ((System.currentTimeMillis() - lastActionTime) > pullInterval)) {
                // With refresh false no callback is built and null is passed on, so the response
                // leaves the screen untouched.
                Callback<PresenceInfoResponse> presenceInfoResponseCallback = null;
                if (refresh) {
                    presenceInfoResponseCallback = new Callback<PresenceInfoResponse>() {
                        @Override
                        public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
                            refreshPresence();

                            if (getTargetType() == DeploymentModel.TargetType.WEB_VIEW) {
                                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
                                if (fragment != null && fragment instanceof LandingWebFragment) {
                                    LandingWebFragment landingWebFragment = (LandingWebFragment) fragment;
                                    landingWebFragment.refreshWebView();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {

                        }
                    };
                }
                HttpManager.getInstance().getUserPresence(presenceInfoResponseCallback);
                // The timestamp is taken when the request is sent, not on response, so a failed
                // request still counts against the next interval.
                lastActionTime = System.currentTimeMillis();
            }
        }
    }


    /**
     * Listens for call settings, contacts, vCard and room list changes, matched by the change URI.
     */
    class SettingsObserver extends ContentObserver {
        public SettingsObserver(Handler h) {
            super(h);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {
                super.onChange(selfChange, uri);
                // Once call settings are completed, this observer removes itself, so this branch
                // runs only once per registration.
                if (uri.toString().equalsIgnoreCase("observer:callsettingsCompleted")) {
                    Utils.dismissProgress();
                    handleDeepLink(getIntent());
                    CallSettingsManager.getInstance().unregisterObserver(contentObserver);
                    LinkItem callSetting = new LinkItem(getResources().getInteger(R.integer.menu_use_voip), 0, 0);
                    // -1 means the VoIP entry is not in the menu, and nothing changes.
                    int index = menuItems.indexOf(callSetting);
                    if (index != -1) {
                        callSetting = menuItems.get(index);
                        // set callSetting bean value
                        boolean isHighlighted = ((CallingModuleManager.getInstance().isVoipModeEnabled()) && (CallSettings.getInstance().getOutgoingCallOption() == 3));
                        // The adapter is notified only when the highlight actually changes.
                        if (callSetting.isHighlighted() != isHighlighted) {
                            callSetting.setHighlighted(isHighlighted);
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else if (uri.toString().equalsIgnoreCase("content://com.android.contacts")) {
                    ContactCache.getInstance().reloadAll();
                }else if(uri.toString().equals(getString(R.string.vcardupdate))
                        ||uri.toString().equalsIgnoreCase(getString(R.string.mucroomlistupdate))){
                    if (adapter != null) {
                        refreshContactAndRooms();
                        adapter.notifyDataSetChanged();

                    }
                }
            } catch (Exception exception) {
                AppLog.logException(TAG, exception.getMessage(), exception);
            }
        }
    }


    /**
     * Checks for an application update.
     * Asks the server again if the last check is older than one day, otherwise runs the local check.
     */
    public void checkForUpdates() {
        if (!Utils.isAutomaticUpdateAvailable()) {
            return;
        }
        long lastCheckTime = PreferenceUtil.getLastCheckTime();
        // A zero last check time means none was recorded, and no check of either kind is made.
        if (lastCheckTime == 0)
            return;
        // check update API if profile check interval is past
        if (System.currentTimeMillis() - lastCheckTime > 86400000L) {
            HttpManager.getInstance().connectUms(null, null, true);
        }
        // Otherwise check locally
        else {
            AutomaticUpgradeManager.getInstance().checkForUpdate(this);
        }
    }

    // Slider menu OUTGOING call settings listener
    public class OutgoingCallOptionListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (isChecked) {
                onSlideOn(compoundButton);
            } else {
                onSlideOff(compoundButton);
            }
        }

        public void onSlideOn(final View view) {
            // The switch tag must hold an Integer index into menuItems, or the cast or the get
            // fails.
            final int position = ((Integer) view.getTag(R.id.preference_slideswitch));
            LinkItem callSetting = menuItems.get(position);
            setOutgoingCallOption(callSetting, true);
        }

        public void onSlideOff(final View view) {
            final int position = ((Integer) view.getTag(R.id.preference_slideswitch));
            LinkItem callSetting = menuItems.get(position);
            setOutgoingCallOption(callSetting, false);
        }

        private void setOutgoingCallOption(final LinkItem callSetting, final boolean isVoip) {
            // The progress dialog opens here on the UI thread and is dismissed only in the
            // runOnUiThread block at the end of the worker.
            Utils.showProgress(HomeScreenActivity.this, "");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int option;
                    if (isVoip) {
                        //Saving current setting for restoring back when user disable the VoIP
                        PreferenceUtil.putInt("lastOutgoingCallOption", CallSettings.getInstance().getOutgoingCallOption());
                        option = 3;
                    } else {
                        //Get default outgoing option for VOIP/UNSIP only mode
                        option = PreferenceUtil.getInt("lastOutgoingCallOption", CallSettingsManager.getInstance().getDefaultCallingOption());

                    }
                    //Set outgoing call flag to local
                    Utils.setOutgoingCallOption2(option);
                    CallingModuleManager.getInstance().refreshActiveCalls();

                    CallSettingsManager.FeatureState feature = CallSettingsManager.getInstance().getFeature(207);
                    CallSettingsManager.getInstance().saveFeature(feature);
                    // Applying outgoing call setting command to server(It will send request to server immediately if proxy is ONLINE)
                    if(!isVoip) {
                        CallSettingsManager.getInstance().applyOutgoingOption(3);
                    }

                    // The highlight is read back after the change and needs both VoIP mode and
                    // outgoing option 3.
                    boolean isVoipEnabled = CallingModuleManager.getInstance().isVoipModeEnabled() && (CallSettings.getInstance().getOutgoingCallOption() == 3);
                    AppLog.logDebug(TAG, "Outgoing Call Option :" + isVoipEnabled);

                    // The item is changed on the worker thread; the adapter is told only
                    // afterwards, on the UI thread.
                    callSetting.setHighlighted(isVoipEnabled);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The position is looked up by menu id when the notify runs, not taken
                            // from the switch tag.
                            int indexOfItem = adapter.indexOfItemId(getResources().getInteger(R.integer.menu_use_voip));
                            adapter.notifyItemChanged(indexOfItem);
                            Utils.dismissProgress();
                        }
                    });
                }
            }).start();
        }
    }

    public void updateVoipMenu(boolean isHighLighted) {
        // Posted to the root view so it runs on the UI thread later. The menu is rebuilt only
        // outside a login launch, and only when the VoIP entry is missing or a highlight is asked
        // for.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                if (rootView != null && !getIntent().getBooleanExtra("launch_login", false)
                        && adapter != null && (adapter.findItemById(getResources().getInteger(R.integer.menu_use_voip)) == null || isHighLighted)) {
                    AppLog.logDebug(TAG, "VOIP option not listed, update slider menu list");
                    updateSliderMenu();
                }
            }
        });
    }

    // Tints the overflow button of the action bar and adds padding on both sides of it
    public void setOverflowButtonColor() {
        final ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        final ViewTreeObserver observer = decorView.getViewTreeObserver();
        // The listener fires on every global layout and is removed only once the overflow view is
        // found, so it keeps firing until then.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                try {
                    final ArrayList<View> outViews = new ArrayList<View>();
                    // The overflow button is found by its content description, which must equal
                    // the R.string.more text.
                    decorView.findViewsWithText(outViews,
                            getResources().getString(R.string.more),
                            View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);

                    if (!outViews.isEmpty() && outViews.get(0) != null) {
                        // The overflow view may be either image class; both get the same padding
                        // and tint.
                        if (outViews.get(0) instanceof AppCompatImageView) {
                            AppCompatImageView overflowButton = (AppCompatImageView) outViews.get(0);
                            // set left and right to make space for button
                            overflowButton.setPadding((int) (getResources().getDimension(R.dimen.overflow_menu_left_margin)),
                                    0,
                                    (int) (getResources().getDimension(R.dimen.overflow_menu_right_margin)),
                                    0);
                            overflowButton.setColorFilter(ColorUtils.getColor(HomeScreenActivity.this, R.color.ContentBackground), PorterDuff.Mode.SRC_ATOP);

                        } else if (outViews.get(0) instanceof AppCompatImageButton) {
                            AppCompatImageButton overflowButton = (AppCompatImageButton) outViews.get(0);
                            // set left and right to make space for button
                            overflowButton.setPadding((int) (getResources().getDimension(R.dimen.overflow_menu_left_margin)),
                                    0,
                                    (int) (getResources().getDimension(R.dimen.overflow_menu_right_margin)),
                                    0);
                            overflowButton.setColorFilter(ColorUtils.getColor(HomeScreenActivity.this, R.color.ContentBackground), PorterDuff.Mode.SRC_ATOP);
                        }
                        decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                } catch (Exception exception) {
                    AppLog.logException(TAG, "Error while setting OverflowButtonColor", exception);
                }
            }
        });
    }

    public void launchRecentJoinedRoom() {
        if (getTargetType() != DeploymentModel.TargetType.MESSAGING && Utils.isFullMode()) {
            // A pending room that is already the shown window is cleared, so it is not opened
            // again.
            if (isCurrentWindow(MUCManager.getInstance().getPendingRoomJid()))
                MUCManager.getInstance().setPendingRoomJid(null);
            FragmentManager fm;
            // Tablets keep messages in the split view, phones in the activity's own manager.
            if (getResources().getBoolean(R.bool.isTablet)) {
                fm = getSplitViewChildFragmentManager();
            } else {
                fm = getSupportFragmentManager();
            }
            // && binds tighter than ||: messages open when there is no manager, or when neither
            // the messages nor the call history fragment is present.
            if (fm == null || fm.findFragmentByTag(MessagesFragment.TAG) == null
                    && fm.findFragmentByTag(CallHistoryFragment.TAG) == null) {
                AppLog.logDebug(TAG, "launch recent joined room");
                openMessages();
            }
        }
    }

    // Method to refresh list of calls if call item option is selected
    // This will refresh the list so user can get latest call log
    public void refreshCurrentFragment() {
        Fragment currentFragment = null;
        // Which fragment is checked depends on target type and tablet layout. Only a
        // CallHistoryFragment2 is refreshed, and instanceof is false for null.
        if (getTargetType() == DeploymentModel.TargetType.RECENT_CALLS) {
            currentFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        } else if (getResources().getBoolean(R.bool.isTablet)) {
            FragmentManager fm = getCommonDialogChildFragmentManager();
            if (fm != null) {
                currentFragment = fm.findFragmentByTag(CallHistoryFragment2.TAG);
            }
        } else {
            currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        }
        if (currentFragment instanceof CallHistoryFragment2) {
            CallHistoryFragment2 callHistoryFragment2 = (CallHistoryFragment2) currentFragment;
            callHistoryFragment2.onRefresh();
        }
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onPaused() {

    }

    // Keep track on registered local receiver
    private void registerLocalReceiver(BroadcastReceiver broadcastReceiver, IntentFilter filter) {
        AppLog.logDebug(TAG, "Added " + broadcastReceiver.getClass().getName());
        // Unregistering first means registering the same receiver twice leaves one registration
        // and one list entry.
        unregisterLocalReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
        receivers.add(broadcastReceiver);
    }

    /**
     * Local and regular receivers share one list, so each must be removed by the method matching
     * how it was registered. Only listed receivers are touched; failures are logged, and the entry
     * is removed anyway.
     */
    private void unregisterLocalReceiver(BroadcastReceiver broadcastReceiver) {
        if(receivers.contains(broadcastReceiver)) {
            try {
                AppLog.logDebug(TAG, "Removed " + broadcastReceiver.getClass().getName());
                LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            } catch (Exception e) {
                AppLog.logException(TAG, "Error while unregister local receiver", e);
            }
            receivers.remove(broadcastReceiver);
        }
    }

    // Keep track on registered receiver(default)
    private void registerTrackedReceiver(BroadcastReceiver broadcastReceiver, IntentFilter filter) {
        AppLog.logDebug(TAG, "Added " + broadcastReceiver.getClass().getName());
        unregisterTrackedReceiver(broadcastReceiver);
        registerReceiver(broadcastReceiver, filter);
        receivers.add(broadcastReceiver);
    }

    private void unregisterTrackedReceiver(BroadcastReceiver broadcastReceiver) {
        if(receivers.contains(broadcastReceiver)) {
            try {
                AppLog.logDebug(TAG, "Removed " + broadcastReceiver.getClass().getName());
                unregisterReceiver(broadcastReceiver);
            } catch (Exception e) {
                AppLog.logException(TAG, "Error while unregister receiver", e);
            }
            receivers.remove(broadcastReceiver);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return true;
    }


    /**
     * Network change receiver
     */
    public class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.logDebug(TAG, "Received message during network state change");
            NetworkInfo activeNetworkInfo = NetworkUtils.getInstance().getConnectedNetworkInfo(context);
            // The network counts as up only when an active network exists and reports connected.
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                connected = true;
                // A fast login starts only when the stored LOGIN_STATUS equals 101, using the user
                // name, password and token type kept in preferences.
                if (PreferenceUtil.getInt("LOGIN_STATUS", -1) == 101) {
                    String userId = PreferenceUtil.getString("uName", null);
                    String password = PreferenceUtil.getStoredPassword();
                    int tokenType = PreferenceUtil.getTokenType("uTokenType", -1);
                    startFastLogin(userId, password, tokenType);
                }
                bannerLayout.setVisibility(View.GONE);
                SystemNotificationManager.getInstance().clearNetworkErrorNotification();
            } else {
                connected = false;
                bannerLayout.setVisibility(View.VISIBLE);
            }
            // The new state goes to the fragments after the banner is switched, and the menu
            // redraws only if its adapter exists.
            applyConnectionState(getSupportFragmentManager(), connected);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    private void clearPendingState() {
    }

}
