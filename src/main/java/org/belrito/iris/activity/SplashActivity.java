/*
 * Decides which screen the app opens first and turns incoming links into home-screen launches.
 * onCreate builds the layout through the base class and refuses rooted devices when configured to.
 * With auto login on and a usable BAM URL it tries handleDeepLink and falls back to
 * launchHomeIfLoggedIn; otherwise it routes through launchEntryScreen and then sets the URL-scheme
 * component state. Link handling runs from handleDeepLink through extractParameterValues to
 * launchHomeScreen, which calls buildThreadId for message links. Each route that opens another
 * screen also finishes this activity, so the splash does not stay on the back stack.
 */
package org.belrito.iris.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import ca.bell.btcmobile.R;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.belrito.iris.analytics.AnalyticsManager;
import org.belrito.iris.calls.XsiSessionManager;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;
import com.belrito.android.common.feature.LoginLauncher;
import com.belrito.android.util.AppLog;
import com.belrito.android.umslibrary.http.UmsHashUtils;

/**
 * Entry screen: routes to the EULA, tour, login or home screen and handles deep links.
 */
public class SplashActivity extends FragmentBaseActivity {
    /**
     * Fully qualified class name, used as the log tag throughout.
     */
    private static final String TAG = SplashActivity.class.getName();

    private String deepLinkUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initLayoutChecked calls super.onCreate, so it has to run before anything else here; it
        // also invokes the empty hook overrides further down.
        super.initLayoutChecked(R.layout.activity_splash, savedInstanceState);

        /*
         * Do not run on rooted devices
         */
        if (getResources().getBoolean(R.bool.should_prevent_running_on_rooted_device) && Utils.isRooted()) {
            // Finishing here also skips all deep-link handling and routing, so nothing is launched
            // on a rooted device.
            Toast.makeText(this, getString(R.string.application_not_compatible_with_rooted_devices),
                                Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        final Intent intent = getIntent();

        AppLog.logDebug(TAG, "Deeplinking CFBundle URL Scheme :" + getString(R.string.CFBundleURLSchemes));

        // Because of the short-circuit &&, isBamUrlValid runs only when auto login is on. When it
        // returns false it has already reset SELF_ACTIVATION to false, which later makes
        // launchEntryScreen pick PreLoginActivity in UCaaS self-activation mode.
        if(isAutoLoginEnabled() && isBamUrlValid()){
            // handleDeepLink returns true only after it has launched the home screen; false covers
            // intents that are not links and links it rejects, such as broadcasts when they are
            // disabled.
            boolean isDeepLinkLaunch = handleDeepLink(intent);

            if(!isDeepLinkLaunch){ // if not deep linking
                launchHomeIfLoggedIn(intent);
            }
        }else{
            launchEntryScreen();
            // Runs after launchEntryScreen has called finish(); finish only schedules the close,
            // so this still executes.
            enableUrlSchemeActivity();
        }
    }

    private void launchEntryScreen() {
        // EULA defaults to true, so a fresh install counts as pending.
        boolean eulaPending = PreferenceUtil.getBoolean("EULA", true);

        final String disclaimerFooterTxt = getString(R.string.login_footer_text);

        Class<?> activityClass;
        // Example: with the EULA pending and empty footer text the EULA screen opens; with footer
        // text present the tour opens instead.
        if (eulaPending){
            if (TextUtils.isEmpty(disclaimerFooterTxt)) {
                AppLog.logVerbose(TAG, "Launching Eula screen");
                activityClass = EulaActivity.class;
            } else{
                AppLog.logVerbose(TAG, "Since disclaimer text is there, directly showing welcome screens");
                PreferenceUtil.putBoolean("EULA", false); // We are not showing EULA in that case so that again it will not be displayed while logging in.
                activityClass = IrisTourActivity.class;
            }
        } else {
            AppLog.logVerbose(TAG, "Launching Login screen");

            // PreLoginActivity is chosen only in UCaaS mode with self-activation enabled and not
            // yet done; SELF_ACTIVATION defaults to false.
            if (Utils.isUcaasMode() && Utils.isUcaasSelfActivationEnabled()
                    && !PreferenceUtil.getBoolean("SELF_ACTIVATION", false)){
                activityClass = PreLoginActivity.class;
            } else {
                // LoginLauncher starts the login screen itself, so this branch finishes and
                // returns early, which keeps the generic startActivity below from running with no
                // activityClass set.
                LoginLauncher.getInstance().launch(SplashActivity.this);

                overridePendingTransition(android.R.anim.fade_in,
                        android.R.anim.fade_out);

                //In here, we have to finish splash activity
                finish();
                return;
            }
        }

        // Reached by the EULA, tour and pre-login branches only.
        final Intent intent = new Intent(this, activityClass);
        startActivity(intent);

        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);

        finish();
    }


    /**
     * Handles the deep linking into Iris app . Redirects user to the specific screen.
     *
     * @param intent    The intent object to get the url associated.
     * @return          true if handled only
     */
    private boolean handleDeepLink(Intent intent){
        boolean status = false;
        // Only VIEW and DIAL intents are treated as links; any other action returns false straight
        // away.
        if (Intent.ACTION_VIEW.equalsIgnoreCase(intent.getAction()) ||
                Intent.ACTION_DIAL.equalsIgnoreCase(intent.getAction())) {

            final Uri data = intent.getData();

            final String scheme = data.getScheme();

            // Accepts the configured URL scheme or tel, compared without regard to case.
            if(getString(R.string.CFBundleURLSchemes).equalsIgnoreCase(scheme) ||
                    "tel".equalsIgnoreCase(scheme)){
                String url = data.toString();

                AppLog.logDebug(TAG, "Before replace " + url);

                //We are replacing the pattern as scheme:9999 to scheme://9999
                url = url.replaceFirst(scheme + ":[//]?[/]?", scheme + "://");

                AppLog.logDebug(TAG, "After replace " + url);

                final Uri theUri = Uri.parse(url);
                // The host is the link's action, such as message, call, callvoip or callvoipvideo.
                String action = theUri.getHost();

                List<String> pathSegments = theUri.getPathSegments();

                /*
                 * No path: the authority is the number to call
                 */
                if(pathSegments.size() == 0) {
                    final String authority = theUri.getAuthority();
                    if(!TextUtils.isEmpty(authority)) {
                        final List<String> participants = new ArrayList<String>();
                        participants.add(authority);

                        launchHomeScreen("call", "number", participants);

                        status = true;
                        return status;
                    }
                }

                // Also reached when a path-less link has an empty authority; size is then 0 and
                // the method returns false.
                int size = pathSegments.size();
                if(size > 0){
                    String type = pathSegments.get(0);

                    // Returning false here makes onCreate fall back to launchHomeIfLoggedIn, so a
                    // disabled broadcast link still opens the home screen.
                    if (getResources().getBoolean(R.bool.disableBroadcast)
                            && "broadcast".equals(type)) {
                        return status;
                    }

                    List<String> participants = null;
                    // A second path segment is taken as the single recipient; otherwise recipients
                    // come from repeated to[] query parameters, e.g. ?to[]=alice&to[]=bob gives
                    // [alice, bob].
                    if(size > 1){
                        participants = new ArrayList<String>();
                        participants.add(pathSegments.get(1));
                    }else{
                        participants = extractParameterValues("to[]", intent.getDataString());
                    }

                    if(participants.size() > 0){
                        String query = theUri.toString();

                        // Drops the query string, so to[] recipients are not included in the
                        // tracked analytics label.
                        final int indexOfQuery = query.indexOf('?');
                        if (indexOfQuery != -1){
                            query = query.substring(0, indexOfQuery);
                        }

                        AnalyticsManager.getInstance().trackEvent("InterApp",
                            "Handle",
                            query);

                        launchHomeScreen(action, type, participants);

                        status = true;
                    }else if(action != null && (action.equalsIgnoreCase("callvoip")
                            || action.equalsIgnoreCase("callvoipvideo"))){

                        AnalyticsManager.getInstance().trackEvent("InterApp",
                                "Handle",
                                theUri.toString());

                        participants = new ArrayList<String>();
                        participants.add(pathSegments.get(0));

                        launchHomeScreen(action, null, participants);

                        status = true;
                    } else {
                        // Any other link is only logged, and false is returned.
                        AppLog.logDebug(TAG, "Deep Link Launch Failed. Action :" + action + ", Type :" + type + ", Recipient :" + participants);
                    }
                }
            }
        }
        return status;
    }


    /**
     * Extracts all parameter values from the given URL for the
     * matching parameter name.
     *
     * @param  name        The parameter name to check
     * @param  url         The URL as string
     *
     * @return The list of all values
     */
    private List<String> extractParameterValues(String name, String url) {
        // If decoding throws, the exception is logged and url keeps its undecoded value, because
        // the assignment never happens.
        try{
            url = URLDecoder.decode(url, "UTF-8").toString();

            //Replacing &amp; with just & so as to support both broadcast/multichat urls
            url = url.replaceAll("&amp;", "&");
        }catch (Exception e){
            AppLog.logException(TAG, e.getMessage(), e);
        }

        // UrlQuerySanitizer splits the query part of the URL into name/value pairs.
        final UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url);

        List<UrlQuerySanitizer.ParameterValuePair> parameterList = sanitizer.getParameterList();

        List<String> result = new ArrayList<String>();

        for (UrlQuerySanitizer.ParameterValuePair pair : parameterList) {
            // Names match without regard to case and each matching pair adds its value in order,
            // so repeated to[] parameters all appear; no match gives an empty list.
            if (name.equalsIgnoreCase(pair.mParameter)) {
                result.add(pair.mValue);
            }
        }

        return result;
    }

    /**
     * Launch the Home screen
     * @param action        Deep link action, e.g. message or call
     * @param type          0 to 1, 1 to 1 chat, Broad cast or multi chat conversation
     * @param participants  Recipients list.
     */
    private void launchHomeScreen(String action, String type, List<String> participants){
        AppLog.logVerbose(TAG, "Launching Homescreen with Deep Link Parameters Action=" + action + ", Type=" + type + ", recipients=" + participants);

        final Intent intent = new Intent(this, HomeScreenActivity.class);
        // Only message links get a threadId; an empty result from buildThreadId is left out of the
        // intent.
        if("message".equalsIgnoreCase(action)){
            String threadId = buildThreadId(type, participants);

            if(!TextUtils.isEmpty(threadId)){
                intent.putExtra("threadId", threadId);
            }
        }
        intent.putExtra("launch-action", action);
        intent.putExtra("launch-type", type);
        // When buildThreadId ran past its single-chat shortcut, this list arrives sorted, with the
        // owner's JID already removed again.
        intent.putStringArrayListExtra("recipients", new ArrayList<String>(participants));
        startActivity(intent);
        // Clears the FAC code on the session manager before leaving, as launchHomeIfLoggedIn also
        // does.
        XsiSessionManager.getInstance().clearFacCode();
        finish();
    }

    /**
     * Launch the Home screen if user already logged in
     */
    private void launchHomeIfLoggedIn(Intent intent){
        AppLog.logDebug(TAG, "User is logged in, Profile Data : " + XsiSessionManager.getInstance().getUserProfileData());

        // Start HomeScreenActivity.
        final Intent intentDeepLink = new Intent(this, HomeScreenActivity.class);
        String action = getIntent().getStringExtra("launch-type");

        // Branch order matters: for MucInvite an accept notification wins over a reject, and both
        // win over the plain mucinvite bundle; GcJoin follows the same pattern. Every MUC branch
        // sets launch-action to muc-room.
        if(!TextUtils.isEmpty(action) && action.equalsIgnoreCase("MucInvite") && intent.hasExtra("mucAcceptInviteNotification")){
            intentDeepLink.putExtra("launch-action", "muc-room");
            intentDeepLink.putExtra("mucAcceptInviteNotification",intent.getBundleExtra("mucAcceptInviteNotification"));
        } else if (!TextUtils.isEmpty(action) && action.equalsIgnoreCase("MucInvite") && intent.hasExtra("mucRejectInviteNotification")){
            intentDeepLink.putExtra("launch-action", "muc-room");
            intentDeepLink.putExtra("mucRejectInviteNotification",intent.getBundleExtra("mucRejectInviteNotification"));
        } else if (!TextUtils.isEmpty(action) && action.equalsIgnoreCase("MucInvite")){
            intentDeepLink.putExtra("launch-action", "muc-room");
            intentDeepLink.putExtra("mucinvite",intent.getBundleExtra("mucinvite"));
        } else if (!TextUtils.isEmpty(action) && action.equalsIgnoreCase("GcJoin") && intent.hasExtra("mucAcceptGcJoinInviteNotification")){
            intentDeepLink.putExtra("launch-action", "muc-room");
            intentDeepLink.putExtra("mucAcceptGcJoinInviteNotification",intent.getBundleExtra("mucAcceptGcJoinInviteNotification"));
        } else if (!TextUtils.isEmpty(action) && action.equalsIgnoreCase("GcJoin") && intent.hasExtra("mucRejectGcJoinInviteNotification")){
            intentDeepLink.putExtra("launch-action", "muc-room");
            intentDeepLink.putExtra("mucRejectGcJoinInviteNotification",intent.getBundleExtra("mucRejectGcJoinInviteNotification"));
        } else if (!TextUtils.isEmpty(action) && action.equalsIgnoreCase("GcJoin")){
            intentDeepLink.putExtra("launch-action", "muc-room");
            intentDeepLink.putExtra("mucgcjoin",intent.getBundleExtra("mucgcjoin"));
        } else if (!TextUtils.isEmpty(action) && (action.equalsIgnoreCase("MUC_JOIN_REQUEST") ||
                action.equalsIgnoreCase("MUC_JOIN_ACCEPTED") ||
                action.equalsIgnoreCase("MUC_JOIN_REJECTED"))){
            // The three join-request states share the single mucAccessRequest extra.
            intentDeepLink.putExtra("launch-action", "muc-room");
            intentDeepLink.putExtra("mucAccessRequest",intent.getBundleExtra("mucAccessRequest"));
        }else {
            // Reached for any other launch-type or none at all; msgId and threadId are forwarded
            // independently, and only threadId also sets launch-action to message.
            final String msgId = intent.getStringExtra("msgId");
            if (!TextUtils.isEmpty(msgId)) {
                AppLog.logVerbose(TAG, "Launching Homescreen with msgId");

                intentDeepLink.putExtra("msgId", msgId);
            }

            // receive thread id for deep link launch
            final String threadId = getIntent().getStringExtra("threadId");
            if (!TextUtils.isEmpty(threadId)) {
                AppLog.logVerbose(TAG, "Launching Homescreen with threadId");

                intentDeepLink.putExtra("threadId", threadId);
                intentDeepLink.putExtra("launch-action", "message");
            }
        }
        // Copied in every case, so it is null when the incoming intent had none.
        intentDeepLink.putExtra("launch-type", getIntent().getStringExtra("launch-type"));

        // REORDER_TO_FRONT brings an existing HomeScreenActivity in the task to the front instead
        // of stacking a new instance.
        intentDeepLink.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        startActivity(intentDeepLink);
        XsiSessionManager.getInstance().clearFacCode();
        finish();

        AppLog.logVerbose(TAG, "Launching Homescreen since user is already logged in");
    }

    /**
     * Builds a thread Id for given deep link based on participant list and thread type seamlessly without showing in the ui.
     *
     * @param type          0 to 1, 1 to 1 chat, Broad cast or multi chat conversation
     * @param participants  Recipients list.
     * @return              ThreadId built out for given list of participants.
     */
    private String buildThreadId(String type, List<String> participants){
        String threadType = type;

        // Broadcast thread ids carry the thread type as a suffix
        boolean isOneToOneConversation = false;

        // Example: a chat with one participant returns that participant as the thread ID, with no
        // hashing.
        if("chat".equalsIgnoreCase(type)){
            if(participants.size() == 1){
                return participants.get(0);
            }

            isOneToOneConversation = false;
            // Chats with more participants hash under groupalias; any type other than chat or
            // broadcast is used unchanged as the prefix.
            threadType = "groupalias";
        }else if("broadcast".equalsIgnoreCase(type)){
            isOneToOneConversation = true;

            threadType = "groupalert";
        }

        // The owner's JID is added so this user is part of the hashed member set; sorting then
        // makes the ID independent of recipient order.
        final String owner = HttpManager.getInstance().getUserJid();
        if(!TextUtils.isEmpty(owner)){
            participants.add(owner);
        }

        Collections.sort(participants);

        final StringBuilder builder = new StringBuilder();

        builder.append(threadType);

        for (String participant : participants) {
            builder.append(participant);
        }

        // Example: a broadcast to [bob, alice] with owner carol hashes groupalertalicebobcarol in
        // lower case and then appends -groupalert.
        String threadId = UmsHashUtils.hash(builder.toString().toLowerCase());
        if(isOneToOneConversation){
            threadId =  threadId + "-" + threadType;
        }

        if(!TextUtils.isEmpty(owner)){
            // Removing the owner restores the caller's list, which launchHomeScreen then puts into
            // the recipients extra; the sorted order remains.
            participants.remove(owner);
        }

        return threadId;
    }


    /**
     * These no-op overrides are what initLayoutChecked calls, so the splash sets up no controls or
     * toolbar and has no ready step.
     */
    @Override
    public void getUiControls(View rootView) {
    }

    @Override
    public void setupToolbar() {
    }

    @Override
    public void onReady() {
    }

    /**
     * Enables the url scheme handling unless the configuration explicitly turns it off
     */
    private void enableUrlSchemeActivity(){
        try{
            PackageManager pm = getApplicationContext().getPackageManager();
            ComponentName componentName = new ComponentName(getPackageName(), "com.belrito.android.common.activity.UrlSchemeActivity");

            final String enableBundleURLSchemeHandlingKey = getString(R.string.EnableBundleURLSchemeHandling);

            // Example: EnableBundleURLSchemeHandling set to false or yes disables the component,
            // since Boolean.parseBoolean only accepts true (any case); an empty value or true
            // leaves it enabled.
            int componentSetting = PackageManager.COMPONENT_ENABLED_STATE_ENABLED; //Default to enabled

            if (!TextUtils.isEmpty(enableBundleURLSchemeHandlingKey) && !Boolean.parseBoolean(enableBundleURLSchemeHandlingKey)){
                componentSetting = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            }

            //Set the relevant state
            pm.setComponentEnabledSetting(componentName,
                    componentSetting, PackageManager.DONT_KILL_APP);
        } catch(Exception e){
            // Any failure is logged and the routing already done is unaffected.
            AppLog.logException(TAG, e.getMessage(), e);
        }
    }

    /**
     * Check whether auto login is enabled
     */
    private boolean isAutoLoginEnabled(){
        // Needs both a stored credential key and the autoLogin flag, which defaults to false.
        return !TextUtils.isEmpty(PreferenceUtil.getStoredCredentialKey())
                && PreferenceUtil.getBoolean("autoLogin", false);
    }

    private boolean isBamUrlValid(){
        boolean isBamUrlValid = true;
        // The URL counts as invalid only in UCaaS mode with self-activation enabled and no stored
        // BAM_URL; outside that case it is always valid.
        if(Utils.isUcaasMode()
                && Utils.isUcaasSelfActivationEnabled()
                && TextUtils.isEmpty(PreferenceUtil.getString("BAM_URL",null))){
                AppLog.logDebug(TAG , "BAM url is empty");
                isBamUrlValid = false;
                PreferenceUtil.putBoolean("SELF_ACTIVATION",false);
        }
        return isBamUrlValid;
    }
}
