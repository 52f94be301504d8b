package org.belrito.iris.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ca.bell.btcmobile.R;

import com.belrito.android.common.activity.CallScreenHost;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.util.AppLog;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.xsilibrary.data.ChatContact;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import org.belrito.iris.analytics.AnalyticsManager;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.datamodel.LinkItem;
import org.belrito.iris.fragment.OptionsFragment;
import org.belrito.iris.fragment.CommonDialogFragment;
import org.belrito.iris.fragment.CallHistoryFragment;
import org.belrito.iris.fragment.MessagesFragment;
import org.belrito.iris.fragment.NativeContactDetailsFragment;
import org.belrito.iris.fragment.NewChatFragment;
import org.belrito.iris.fragment.LandingWebFragment;
import org.belrito.iris.fragment.IntroFragment;
import org.belrito.iris.fragment.SplitViewFragment;
import org.belrito.iris.fragment.UserProfileFragment;
import org.belrito.iris.fragment.RecentCallsFragment;
import org.belrito.iris.fragment.ContactDetailDialog;
import org.belrito.iris.fragment.ContactProfileFragment;
import org.belrito.iris.fragment.DialpadFragment;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.listener.ActivityListener;
import org.belrito.iris.calls.CallLauncher;
import org.belrito.iris.calls.ContactsManager;
import org.belrito.iris.calls.MUCManager;
import org.belrito.iris.calls.XsiSessionManager;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

/**
 * Home screen activity. It hosts the side drawer, call history, contact screens, chat and profile
 * dialogs, and sign-out.
 */
public class HomeScreenActivity extends FragmentBaseActivity implements MenuItem.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener
        , SearchView.OnQueryTextListener, CallScreenHost,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ActivityListener {

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private String pendingId;
    MenuItem menuItem;
    private Status apiStatus;
    private boolean isUiLoaded;

    private LocationRequest locationRequest = null;

    /**
     * On API 22 and newer the asynchronous removeAllCookies is followed by flush so the removal is
     * written to storage. Older releases go through CookieSyncManager, started before removal and
     * synced after it. Any failure is only logged, so the caller carries on.
     */
    private void clearCookies() {

        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                AppLog.logDebug("HomeScreenActivity", "clear cookies above lollipop");
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            } else {
                AppLog.logDebug("HomeScreenActivity", "clear cookies below lollipop");
                CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(this);
                cookieSyncMngr.startSync();
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                cookieManager.removeSessionCookie();
                cookieSyncMngr.stopSync();
                cookieSyncMngr.sync();
            }

        } catch (Exception e) {
            AppLog.logException("HomeScreenActivity", "Error while clearing cookies", e);
        }

    }

    private void clearBadgeCount() {
        ((IrisApp) getApplication()).setUnreadBadgeCount(0);

    }

    public boolean isUiLoaded() {

        return isUiLoaded;
    }

    /**
     * Removes every notification this app has posted, not only call or message ones.
     */
    private void cancelAllNotifications() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Sign-out sequence. autoLogin is set false so the next launch does not sign in by itself, and
     * the stored push token is set to null. Active calls end before the HTTP logout.
     */
    public void signOut(boolean isEnterPassword) {
        isUiLoaded = true;
        AppLog.logDebug("HomeScreenActivity", "Signing out...");
        XsiSessionManager.getInstance().setConnectionState(1);
        PreferenceUtil.remove("landing_page_url");
        PreferenceUtil.remove("landing_page_url_params");
        PreferenceUtil.removeValue("RECOMENDED_UPDATE_IGNORED");
        cancelAllNotifications();
        PreferenceUtil.putBoolean("autoLogin", false);
        AnalyticsManager.getInstance().trackSignOut();

        clearBadgeCount();

        PreferenceUtil.putString("KEY_GCM_TOKEN", null);

        // With isEnterPassword true, the rememberPwd check is skipped entirely.
        if (!isEnterPassword) {
            boolean isPersistToken = PreferenceUtil.getBoolean("rememberPwd", false);
            if (!isPersistToken) {
                PreferenceUtil.getEditor().apply();
            }
        }

        // The calling module is touched only once it has been initialized; getInstance is never
        // reached otherwise.
        if (CallingModuleManager.isInitialized()) {
            CallingModuleManager.getInstance().endAllCalls();
        }

        HttpManager.getInstance().logout(this);
        Utils.startNotificationService(this, "notification_signout");
        Utils.updateOutgoingCallOptionState(this, true);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // A non-empty callingNumber extra calls that number. When the extra is absent or empty,
        // the call goes to the user's own contact.
        Intent intent = item.getIntent();
        String callingId = null;
        if(intent != null && intent.hasExtra("callingNumber")) {
            callingId = intent.getStringExtra("callingNumber");
        }
        // Returns true for every item, including unmatched ids, so the click is always reported as
        // consumed.
        switch (item.getItemId()) {

            case R.id.video_call:
                AppLog.logDebug("HomeScreenActivity", "Establishing video call");

                // The break inside the if leaves the switch, so the own-contact fallback below is
                // skipped.
                if(!TextUtils.isEmpty(callingId)) {
                    CallLauncher.getInstance().placeCall(this, callingId, 2);
                    break;
                }
                ChatContact myContact = ContactsManager.getInstance().getOwnContactInfo();
                CallLauncher.getInstance().placeContactCall(this, myContact, 2);
                break;

            case R.id.voice_call:
                AppLog.logDebug("HomeScreenActivity", "Establishing voice call");

                if(!TextUtils.isEmpty(callingId)) {
                    CallLauncher.getInstance().placeCall(this, callingId, 1);
                    break;
                }
                myContact = ContactsManager.getInstance().getOwnContactInfo();
                CallLauncher.getInstance().placeContactCall(this, myContact, 1);

                break;

            case R.id.copyMyRoomInvitation:
                AppLog.logDebug("HomeScreenActivity", "Onclick of Copy My Room Invitation");
                String inviteText = MUCManager.getInstance().getInviteText();
                // A null or empty invite text shows a toast instead of copying.
                if (!TextUtils.isEmpty(inviteText)) {
                    Utils.copyToClipboard(this, inviteText);
                } else {
                    Toast.makeText(this, getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.emailMyRoomInvitation:
                AppLog.logDebug("HomeScreenActivity", "Onclick of Email My Room Invitation");
                inviteText = MUCManager.getInstance().getInviteText();
                if (!TextUtils.isEmpty(inviteText)) {
                    String subjectMyRoom = String.format(getString(R.string.myroom_invitation_subject), getString(R.string.app_full_name));
                    Utils.sendZipEmail(this, subjectMyRoom, inviteText, null, null);
                } else {
                    Toast.makeText(this, getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.copyGuestJoinLink:
                AppLog.logDebug("HomeScreenActivity", "Onclick of Copy Guest Join Link");
                String guestLink = MUCManager.getInstance().getGuestLink();
                if (!TextUtils.isEmpty(guestLink)) {
                    Utils.copyToClipboard(this, guestLink);
                } else {
                    Toast.makeText(this, getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                break;
        }
        return true;
    }

    @Override
    public boolean onLongClick(View v) {
        // Only the two room-call views consume the long press. Any other view returns false so
        // normal handling continues.
        boolean isLongClicked = true;
        switch (v.getId()) {
            case R.id.callRoomId:
            case R.id.shortcut_call_room_layout:
                drawerLayout.closeDrawers();
                ChatContact myContact = ContactsManager.getInstance().getOwnContactInfo();
                CallLauncher.getInstance().placeContactCall(this, myContact, 4097);
                break;
            default:
                isLongClicked = false;
        }

        return isLongClicked;
    }



    /**
     * Builds the drawer list from a typed array whose entries reference per-item typed arrays.
     * Items are filtered by mode, target type and feature flags, and group dividers left with no
     * items are dropped. A header with key 0 is put at index 0. After an exception the items built
     * so far are returned, without the header. The outer TypedArray is always recycled.
     */
    private ArrayList<LinkItem> buildSliderItems(Context context, int menuArray){
        Resources resources = context.getResources();
        TypedArray drawerItemArray = resources.obtainTypedArray(menuArray);
        ArrayList<LinkItem> linkItems = new ArrayList<>();
        try {
            HashMap<Integer, ArrayList<LinkItem>> spanItemBuffer = new HashMap<>();
            TypedValue refValue;
            for (int i = 0; i < drawerItemArray.length(); i++) {
                refValue = new TypedValue();
                drawerItemArray.getValue(i, refValue);
                int resourceId = refValue.resourceId;

                LinkItem sliderItem = buildSliderItem(context, resourceId);

                boolean isRemoveItemRequired = false;

                // Limited mode drops every item whose key is at or below the end key, except
                // directory, dialpad and divider 2. Keys are compared numerically, so resource
                // ordering matters: with an end key of 5, keys 1 to 5 go except the exempt ones.
                // The end key is divider 2 for WEB_VIEW and call history otherwise.
                if (Utils.isLimitedMode()) {
                    int endLimitedModePositionId = (getTargetType() == DeploymentModel.TargetType.WEB_VIEW ?
                            R.integer.menu_divider_id_2 : R.integer.menu_call_history_id);

                    if(sliderItem.getKey() <= resources.getInteger(endLimitedModePositionId) &&
                            sliderItem.getKey() != resources.getInteger(R.integer.menu_directory_id) &&
                            sliderItem.getKey() != resources.getInteger(R.integer.menu_dialpad_id) &&
                            sliderItem.getKey() != resources.getInteger(R.integer.menu_divider_id_2)){
                        isRemoveItemRequired = true;
                    }
                }

                // Items dropped here skip the span bookkeeping below, so they never create a group
                // entry.
                if (!isRemoveItemRequired) {
                    linkItems.add(sliderItem);
                } else {
                    continue;
                }

                // The checks below remove an item after it was added. The span block then uses
                // contains, so removed items are not counted in their group.
                if(sliderItem.getKey() == getResources().getInteger(R.integer.menu_use_voip)) {
                    if(!Utils.isVoipOptionsEnabled()){
                        AppLog.logDebug("HomeScreenActivity", "VOIP not enabled, removing VOIP option from side menu");
                        linkItems.remove(sliderItem);
                    } else {
                        // Highlighted only when VoIP mode is on and the outgoing call option
                        // equals 3.
                        boolean state = (CallingModuleManager.getInstance().isVoipModeEnabled() &&
                                CallSettings.getInstance().getOutgoingCallOption() == 3);
                        AppLog.logDebug("HomeScreenActivity", "Outgoing Call Option :"+ state);
                        sliderItem.setHighlighted(state);
                    }
                } else if(sliderItem.getKey() == getResources().getInteger(R.integer.menu_dialpad_id)){
                    if(CallingModuleManager.getInstance().isCallActive() || !isDialpadEnabled()
                            || getTargetType() == DeploymentModel.TargetType.DIAL_PAD){
                        linkItems.remove(sliderItem);
                    }
                } else if(sliderItem.getKey() == getResources().getInteger(R.integer.menu_voicemail)){
                    // Voicemail stays if visual voicemail is on. Otherwise it also needs the
                    // callvoicemaildisabled flag false and a non-empty voicemail number.
                    if(!CallingModuleManager.getInstance().isVisualVoiceMailEnabled() &&
                            (getResources().getBoolean(R.bool.callvoicemaildisabled) ||
                                    TextUtils.isEmpty(CallingModuleManager.getInstance().getVoiceMailNumber()))){
                        linkItems.remove(sliderItem);
                    }
                } else if(sliderItem.getKey() == getResources().getInteger(R.integer.menu_message_id) ||
                        sliderItem.getKey() == getResources().getInteger(R.integer.menu_divider_id_1)){
                    if(!Utils.isFullMode() || getTargetType() == DeploymentModel.TargetType.MESSAGING){
                        linkItems.remove(sliderItem);
                    }
                } else if(sliderItem.getKey() == resources.getInteger(R.integer.menu_call_history_id)) {
                    if ((getTargetType() == DeploymentModel.TargetType.RECENT_CALLS) || !Utils.hasCallHistory()) {
                        linkItems.remove(sliderItem);
                    }
                } else if (sliderItem.getKey() == resources.getInteger(R.integer.menu_help_id)) {
                    // Help is hidden when the helpURL string is empty.
                    if (TextUtils.isEmpty(getString(R.string.helpURL))){
                        linkItems.remove(sliderItem);
                    }
                }

                // Span 0 means the item belongs to no group. The first item of a span creates the
                // bucket even when it was removed, leaving an empty list, so that group's divider
                // is removed below.
                if(sliderItem.getSpan() != 0){
                    final ArrayList<LinkItem> linkItemArrayList = spanItemBuffer.get(sliderItem.getSpan());
                    if(linkItemArrayList == null){
                        ArrayList<LinkItem> linkItems1 = new ArrayList<>();
                        if(linkItems.contains(sliderItem)){
                            linkItems1.add(sliderItem);
                        }
                        spanItemBuffer.put(sliderItem.getSpan(), linkItems1);
                    }else{
                        if(linkItems.contains(sliderItem)){
                            linkItemArrayList.add(sliderItem);
                        }
                    }
                }

            }

            Set<Integer> keySet = spanItemBuffer.keySet();

            // Remove the group divider of every group left without items
            for (Integer key : keySet) {
                // The divider is looked up as a LinkItem whose key equals the span id. remove goes
                // through equals, so it only matches if LinkItem equality depends on those fields.
                ArrayList<LinkItem> linkItemArrayList = spanItemBuffer.get(key);

                if(linkItemArrayList == null || linkItemArrayList.size() == 0){
                    LinkItem divider = new LinkItem(key, 0,0);
                    linkItems.remove(divider);
                }
            }

            // Add drawer header item
            linkItems.add(0, new LinkItem(0, 0, 0));

        } catch (Exception e) {
            AppLog.logException("HomeScreenActivity", "Exception while getting slider items", e);
        } finally {
            if(drawerItemArray !=null) {
                drawerItemArray.recycle();
            }
        }
        return linkItems;
    }

    /**
     * The positions inside the item array come from the actionId, string, drawable, actionHint and
     * groupId integer resources. The offset is read only when there are more than 3 entries, and
     * the group only when there are more than 4. Missing values default to 0.
     */
    private LinkItem buildSliderItem(Context context, int sliderItemArray) {
        Resources resources = context.getResources();
        TypedArray linkItem = resources.obtainTypedArray(sliderItemArray);

        final LinkItem sliderItem = new LinkItem(linkItem.getInt(resources.getInteger(R.integer.actionId), 0),
                linkItem.getResourceId(resources.getInteger(R.integer.string), 0),
                linkItem.getResourceId(resources.getInteger(R.integer.drawable), 0));

        if(linkItem.length() > 3) {
            sliderItem.setOffset(linkItem.getResourceId(resources.getInteger(R.integer.actionHint), 0));
        }

        if(linkItem.length() > 4){
            // The group entry references an integer resource; the span is that resource's value,
            // not its id.
            sliderItem.setSpan(resources.getInteger(linkItem.getResourceId(resources.getInteger(R.integer.groupId), 0)));
        }
        linkItem.recycle();
        return sliderItem;
    }

    /**
     * On tablets outside MESSAGING this goes to the split view. With no split fragment, or one
     * showing messages, the arguments are wrapped under details with fragmentId 2008. Otherwise,
     * when fragmentId is absent, 2009 is set on the caller's own bundle. A bundle that already has
     * fragmentId falls through to the fragment path.
     */
    public void showCallHistory(Bundle arguments, FragmentManager fragmentManager) {

        if(getResources().getBoolean(R.bool.isTablet) && getTargetType() != DeploymentModel.TargetType.MESSAGING){

            SplitViewFragment splitFragment = (SplitViewFragment)getSupportFragmentManager().findFragmentByTag("SplitViewFragment");

            if(splitFragment == null || splitFragment.isShowing(MessagesFragment.TAG)){
                Bundle bundle = new Bundle();
                bundle.putBundle("details", arguments);
                bundle.putInt("fragmentId", 2008);
                showSplitView(bundle);
                return;
            }  else if(arguments.getInt("fragmentId", -1) == -1){
                arguments.putInt("fragmentId", 2009);
                showSplitView(arguments);
                return;
            }
        }

        if(fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }

        MessagesFragment messagesFragment = (MessagesFragment) fragmentManager.findFragmentByTag(MessagesFragment.TAG);
        if(messagesFragment != null){
            messagesFragment.setInactive(true);
        }

        // Any existing call history entry is popped inclusively, so only one stays on the back
        // stack.
        fragmentManager.popBackStack(CallHistoryFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        if (menuItem != null && menuItem.isActionViewExpanded()) {
            menuItem.collapseActionView();
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        Fragment fragment = new CallHistoryFragment();

        fragment.setArguments(arguments);
        // Only phones trim the back stack before the new entry is added.
        if(!getResources().getBoolean(R.bool.isTablet)){
            resetBackStack();
        }
        fragmentTransaction.replace(R.id.content_frame, fragment, CallHistoryFragment.TAG);
        fragmentTransaction.addToBackStack(CallHistoryFragment.TAG);
        // Allows committing after state was saved; the transaction can then be lost on restore.
        fragmentTransaction.commitAllowingStateLoss();

        if(getResources().getBoolean(R.bool.isTablet)){
            // On tablets a remove_view argument dismisses the open common dialog once the new
            // screen is committed.
            if(arguments.getBoolean("remove_view", false)) {
                CommonDialogFragment dialogFragment = (CommonDialogFragment) getSupportFragmentManager()
                        .findFragmentByTag("CommonDialogFragment");
                if (dialogFragment != null) {
                    dialogFragment.dismiss();
                }
            }
        }
    }

    /**
     * Pops every back stack entry not named after the target type's tag or the messages tag. If
     * the target type matches no case the tag stays null, equalsIgnoreCase(null) is false, and
     * only messages entries survive. popBackStack is asynchronous, so the count and indices stay
     * fixed within the loop.
     */
    public void resetBackStack(){
        DeploymentModel.TargetType targetType = getTargetType();
        String deploymentNavTag = null;

        switch (targetType){

            case DIAL_PAD:
                deploymentNavTag = DialpadFragment.TAG;
                break;

            case MESSAGING:
                deploymentNavTag = MessagesFragment.TAG;
                break;

            case WEB_VIEW:
                deploymentNavTag = LandingWebFragment.TAG;
                break;

            case RECENT_CALLS:
                deploymentNavTag = RecentCallsFragment.TAG;
                break;
        }
        FragmentManager.BackStackEntry backStackEntry;
        for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
            backStackEntry = getSupportFragmentManager().getBackStackEntryAt(i);
            if (!backStackEntry.getName().equalsIgnoreCase(deploymentNavTag) &&
                    !backStackEntry.getName().equalsIgnoreCase(MessagesFragment.TAG)) {
                getSupportFragmentManager().popBackStack(backStackEntry.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }

    public void openMessage(MessageBean message) {
        openMessage(message, false, 0);
    }

    public void openMessage(MessageBean message, int viewType) {
        openMessage(message, false, viewType);
    }

    /**
     * queryString carries pendingId, which may be null. remove_view equals isTablet, so tablets
     * dismiss the common dialog. The shorter overloads pass joinChat false and viewType 0.
     */
    public void openMessage(MessageBean messageBean, boolean joinChat, int viewType) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("message", messageBean);
        bundle.putString("queryString", pendingId);
        bundle.putBoolean("remove_view", getResources().getBoolean(R.bool.isTablet));
        bundle.putInt("launch_mode", viewType);
        if(joinChat) {
            bundle.putString("actionString", "join");
        }
        showCallHistory(bundle, null);
    }

    /**
     * The FAB flag is stored under a key taken from a string resource; otherwise chat_type is
     * stored. members is added only when non-empty, and the cast throws ClassCastException if the
     * list type is not Serializable.
     */
    public void openNewChat(boolean isFromFAB, List<?> members, int chatAction, String shareText) {
        NewChatFragment dialogFragment;
        dialogFragment = new NewChatFragment();
        Bundle bundle = new Bundle();
        if (isFromFAB) {
            bundle.putBoolean(getString(R.string.from_fab), isFromFAB);
        } else {
            bundle.putInt("chat_type", chatAction);
        }
        if (members != null && members.size() > 0) {
            bundle.putSerializable("members", (Serializable) members);
        }

        bundle.putString("shared_text", shareText);
        dialogFragment.setArguments(bundle);
        getDialogQueue().show(dialogFragment, NewChatFragment.TAG);
    }

    public void openNewChat(boolean isFromFAB, List<?> members, int chatAction) {
        AppLog.logVerbose("HomeScreenActivity","Launching new chat window without share text");
        // Only this overload collapses the toolbar action view first.
        toolbar.collapseActionView();
        openNewChat(isFromFAB, members, chatAction, null);
    }

    public void openUserProfile() {

        // Nothing opens while profile data is absent. contactId falls back to the user id when
        // impId is empty.
        if (XsiSessionManager.getInstance().getUserProfileData() != null) {
            AppLog.logVerbose("HomeScreenActivity", "Launching User Profile Screen");
            UserProfileFragment fragment = new UserProfileFragment();
            Bundle bundle = new Bundle();
            String impId = XsiSessionManager.getInstance().getUserProfileData().getImpId();
            bundle.putString("contactId", TextUtils.isEmpty(impId) ? XsiSessionManager.getInstance()
                    .getUserProfileData().getUserId() : impId);
            fragment.setArguments(bundle);
            getDialogQueue().show(fragment, UserProfileFragment.TAG);

        }
    }

    private void showIntroFragment() {
        // The intro is shown only when the message gateway is valid.
        if(Utils.isMessageGatewayValid()) {
            IntroFragment fragment = new IntroFragment();
            getDialogQueue().show(fragment, IntroFragment.TAG);
        }
    }

    private void showOptionsFragment() {
        OptionsFragment fragment = new OptionsFragment();
        getDialogQueue().show(fragment, OptionsFragment.TAG);
    }

    /**
     * A null bundle is ignored. contentView shows a common dialog with fragmentId 2010, except for
     * RECENT_CALLS, which uses the full contact screen. Without contentView a contact dialog is
     * shown.
     */
    public void showContactDetails(Bundle bundle) {
        if (bundle != null) {
            bundle.putBoolean("nativeContact", false);
            if (bundle.getBoolean("contentView", false)) {

                if (getTargetType() != DeploymentModel.TargetType.RECENT_CALLS) {

                    bundle.putInt("fragmentId", 2010);
                    showCommonDialog(bundle);

                } else {
                    showContactScreen(bundle, null);
                }

            } else {
                showContactDialog(bundle);
            }
        }

    }

    public void showNativeContactDetails(Bundle bundle) {
        AppLog.logVerbose("HomeScreenActivity", "Launching Contact Profile Screen");
        if (bundle != null) {
            bundle.putBoolean("nativeContact", true);
            if (bundle.getBoolean("contentView", false)) {
                if (getTargetType() != DeploymentModel.TargetType.RECENT_CALLS) {
                    bundle.putInt("fragmentId", 2011);
                    showCommonDialog(bundle);
                } else {
                    showNativeContactScreen(bundle, null);
                }
            } else {
                showContactDialog(bundle);
            }
        }
    }

    private void showContactDialog(Bundle bundle){

        AppLog.logVerbose("HomeScreenActivity", "Launching Contact Profile Screen");
        ContactDetailDialog dialogFragment = new ContactDetailDialog();
        dialogFragment.setArguments(bundle);
        // Added by a plain transaction, not the dialog queue, and committed allowing state loss.
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        tx.add(dialogFragment, "ContactDetailDialogFragment");
        tx.commitAllowingStateLoss();
    }

    public void showContactScreen(Bundle bundle, FragmentManager fragmentManager) {

        if (bundle != null) {
            if(fragmentManager == null) {
                fragmentManager = getSupportFragmentManager();
            }

            // Both contact screen types are popped so switching between them leaves one profile
            // screen on the back stack.
            fragmentManager.popBackStack(ContactProfileFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fragmentManager.popBackStack(NativeContactDetailsFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            AppLog.logVerbose("HomeScreenActivity", "Launching Contact Profile Screen");
            Fragment fragment = new ContactProfileFragment();
            fragment.setArguments(bundle);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                    R.anim.slide_in_left, R.anim.slide_out_right);
            fragmentTransaction.replace(R.id.content_frame, fragment, ContactProfileFragment.TAG);
            fragmentTransaction.addToBackStack(ContactProfileFragment.TAG);
            fragmentTransaction.commitAllowingStateLoss();
        }

    }

    /**
     * Unlike showContactScreen there is no null check here; a null bundle gives a fragment with no
     * arguments.
     */
    public void showNativeContactScreen(Bundle bundle, FragmentManager fragmentManager) {

        if(fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        fragmentManager.popBackStack(NativeContactDetailsFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.popBackStack(ContactProfileFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        AppLog.logVerbose("HomeScreenActivity", "Launching Contact Details Screen for Native contacts");
        Fragment fragment = new NativeContactDetailsFragment();
        fragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.content_frame, fragment, NativeContactDetailsFragment.TAG);
        fragmentTransaction.addToBackStack(NativeContactDetailsFragment.TAG);
        fragmentTransaction.commitAllowingStateLoss();

    }

}
