package org.belrito.iris.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import ca.bell.btcmobile.R;

import com.belrito.android.util.AppLog;

import java.util.Locale;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.SplashActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.service.ForegroundNotificationService;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

/**
 * 
 *         <p>
 *         This class will provide all the implementation of Iris call feature widget
 *         </p>
 */

public class CallFeatureWidgetProvider extends AppWidgetProvider
{

    public final static String TAG = CallFeatureWidgetProvider.class.getSimpleName();

    /**
     * Rebuilds every instance of this provider, not only the ids passed in. A null intent makes
     * the view depend on the login state alone.
     */
    @Override
    public void onUpdate(final Context context, AppWidgetManager appWidgetManager, final int[] appWidgetIds)
    {

        // Get the ComponentName, which is the component name of the widget
        ComponentName thisWidget = new ComponentName(context, CallFeatureWidgetProvider.class);

        // Get all ids.
        int[] appWidgetId = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int id : appWidgetId)
        {
            // build the widget remote view
            RemoteViews rv = buildRemoteViews(context, null);

            // Update the app widget with the remote view
            appWidgetManager.updateAppWidget(id, rv);
        }

    }

    /**
     * Runs when the first instance is placed, and onDisabled runs when the last one is removed.
     * The stored flag therefore tells whether any instance exists.
     */
    @Override
    public void onEnabled(Context context)
    {
        setWidgetEnabled(Boolean.TRUE);
    }

    @Override
    public void onDisabled(Context context)
    {
        setWidgetEnabled(Boolean.FALSE);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {

        // Runs first so the standard widget broadcasts reach onUpdate and the other callbacks.
        // Every intent, standard ones included, then rebuilds all instances again below, so an
        // update broadcast leads to two rebuilds.
        super.onReceive(context, intent);

        // Broadcasts tagged with another package's app id are dropped. A missing, empty or
        // matching id is handled. The super call above has already run for all of them.
        if (intent != null && intent.hasExtra("connect".concat(".app_id")))
        {
            String appId = intent.getStringExtra("connect".concat(".app_id"));
            if (!(TextUtils.isEmpty(appId) || context.getPackageName().equalsIgnoreCase(appId)))
            {
                AppLog.logDebug(TAG, "Received from appId " + appId);
                return;
            }

        }

        AppLog.logDebug(TAG, "onReceiveCalled");

        // Get the ComponentName, which is the component name of the widget
        ComponentName thisWidget = new ComponentName(context, CallFeatureWidgetProvider.class);

        // Get the AppWidgetManager
        AppWidgetManager manager = AppWidgetManager.getInstance(context);

        // Get all ids.
        int[] appWidgetId = manager.getAppWidgetIds(thisWidget);
        for (int id : appWidgetId)
        {
            // build the widget remote view
            RemoteViews rv = buildRemoteViews(context, intent);

            // Update the app widget with the remote view
            manager.updateAppWidget(id, rv);
        }
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds)
    {
        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions)
    {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    /**
     * Builds and populates the {@link RemoteViews} for the widget according to the login state
     * and the received intent action.
     *
     * @param context Widget context
     * @param intent received intent, or null on a plain update
     * @return the populated {@link RemoteViews} object
     */
    @SuppressWarnings("deprecation")
    private RemoteViews buildRemoteViews(Context context, Intent intent)
    {
        // A fresh RemoteViews is built on each call and every part is set again, because
        // updateAppWidget replaces the whole previous view set.
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_call_feature_layout);

        // Requires the application object to be IrisApp.
        IrisApp app = (IrisApp) context.getApplicationContext();
        boolean isLogin = app.isActive();
        String userName = PreferenceUtil.getString("uName", null);
        String authKey = PreferenceUtil.getAuthKey();

        if (intent == null)
        {
            // The sign-in prompt appears only when the app is inactive and either stored
            // credential is missing. With both stored, the default buttons stay even while
            // inactive.
            if (!isLogin && (TextUtils.isEmpty(userName) || TextUtils.isEmpty(authKey)))
            {

                rv = setMessageViews(context, rv, Boolean.TRUE, context.getString(R.string.widget_login_text));

            }
            else
            {
                rv = setDefaultViews(context, rv);
            }
        }
        else
        {
            // Actions are compared ignoring case. Sign-in and refresh both show the normal button
            // row.
            if (!TextUtils.isEmpty(intent.getAction()) && (intent.getAction().equalsIgnoreCase("connect.widget.SIGNIN") || intent.getAction().equalsIgnoreCase("connect.widget.REFRESH_VIEW")))
            {
                rv = setDefaultViews(context, rv);
            }
            else if (!TextUtils.isEmpty(intent.getAction()) && intent.getAction().equalsIgnoreCase("connect.widget.SIGNOUT"))
            {
                rv = setMessageViews(context, rv, Boolean.TRUE, context.getString(R.string.widget_login_text));
            }
            else if (!TextUtils.isEmpty(intent.getAction()) && intent.getAction().equalsIgnoreCase("connect.widget.UPDATE_LOADING"))
            {
                // Without REQUEST_TYPE the value is -1, which matches no progress branch. Only the
                // shared layout and persona steps then apply.
                rv = setProgressViews(context, rv, intent.getIntExtra("connect.widget.REQUEST_TYPE", -1));
            }
            else if (!TextUtils.isEmpty(intent.getAction()) && intent.getAction().equalsIgnoreCase("connect.widget.UPDATE_MESSAGE"))
            {
                if (!TextUtils.isEmpty(intent.getStringExtra("connect.widget.UPDATE_MESSAGE")))
                {
                    rv = setMessageViews(context, rv, Boolean.FALSE, intent.getStringExtra("connect.widget.UPDATE_MESSAGE"));
                }
                else
                {
                    // An empty message falls back to the normal button row instead of showing
                    // empty text.
                    rv = setDefaultViews(context, rv);
                }
            }
            else
            {
                if (!isLogin && (TextUtils.isEmpty(userName) || TextUtils.isEmpty(authKey)))
                {

                    rv = setMessageViews(context, rv, Boolean.TRUE, context.getString(R.string.widget_login_text));

                }
                else
                {
                    rv = setDefaultViews(context, rv);
                }
            }
        }

        // Set widget call control Images
        Drawable moveWidgetTransferDrawable = ContextCompat.getDrawable(context, R.drawable.widget_call_transfer);
        // The cast requires these drawables to be bitmap drawables. The tint is applied before the
        // bitmap is taken, because only the bitmap is handed to the remote view.
        Utils.tintDrawable(moveWidgetTransferDrawable, R.color.SecondaryBackground);
        rv.setImageViewBitmap(R.id.iv_call_transfer, ((BitmapDrawable) moveWidgetTransferDrawable).getBitmap());

        Drawable moveWidgetPullDrawable = ContextCompat.getDrawable(context, R.drawable.widget_call_pull);
        Utils.tintDrawable(moveWidgetPullDrawable, R.color.SecondaryBackground);
        rv.setImageViewBitmap(R.id.iv_call_pull, ((BitmapDrawable) moveWidgetPullDrawable).getBitmap());

        Drawable moveWidgetSettingDrawable = ContextCompat.getDrawable(context, R.drawable.widget_call_setting);
        Utils.tintDrawable(moveWidgetSettingDrawable, R.color.SecondaryBackground);
        rv.setImageViewBitmap(R.id.iv_call_setting, ((BitmapDrawable) moveWidgetSettingDrawable).getBitmap());

        // Theme support for the widget UI.
        rv.setTextColor(R.id.app_name, ColorUtils.getColor(context, R.color.PrimaryButton));
        rv.setTextColor(R.id.tv_persona, ColorUtils.getColor(context, R.color.SecondaryContentText));
        rv.setTextColor(R.id.tv_call_transfer, ColorUtils.getColor(context, R.color.PrimaryContentText));
        rv.setTextColor(R.id.tv_call_pull, ColorUtils.getColor(context, R.color.PrimaryContentText));
        rv.setTextColor(R.id.tv_call_setting, ColorUtils.getColor(context, R.color.PrimaryContentText));

        return rv;
    }

    /**
     * Update the view to show login message or tap on widget to proceed Message.
     *
     * @param context - Widget context
     * @param rv - Widget remote view
     * @param isSignin - flag to check if user is signout or not
     * @param message - message to be shown on widget.
     */
    private RemoteViews setMessageViews(Context context, RemoteViews rv, boolean isSignin, String message)
    {

        // The main button row stays in the layout as INVISIBLE, while the move-disabled row and
        // the progress container are removed.
        rv.setViewVisibility(R.id.action_button_container, View.INVISIBLE);
        rv.setViewVisibility(R.id.action_button_container_move_disable, View.GONE);
        rv.setViewVisibility(R.id.progress_container, View.GONE);
        rv.setViewVisibility(R.id.container_text, View.VISIBLE);

        // isSignin true is the signed-out prompt, where a tap opens the splash screen. Otherwise a
        // tap starts sign-in through the notification service.
        if (!isSignin)
        {
            rv.setOnClickPendingIntent(R.id.container_text, createPendingIntent(104, context));

            // Only the transfer-success text, compared ignoring case, is shown without the
            // tap-to-continue suffix.
            if (!TextUtils.isEmpty(message) && message.equalsIgnoreCase(context.getString(R.string.widget_call_transfer_success)))
            {
                // Dont add tap to continue text for success message
            }
            else
            {
                message += " " + context.getString(R.string.widget_tap_to_continue_text);
            }

            String personaType = getPersonaLabel(context);

            if (!TextUtils.isEmpty(personaType))
            {
                rv.setViewVisibility(R.id.persona_container, View.VISIBLE);
                String personaNumber = PreferenceUtil.getSettingString("KEY_PERSONA_NUMBER", null);

                if (!TextUtils.isEmpty(personaNumber))
                {
                    // The second format argument is the persona number formatted for the locale,
                    // or an empty string when none is stored.
                    rv.setTextViewText(R.id.tv_persona, String.format(context.getString(R.string.persona_widget_default_text), personaType, formatPersonaNumber(personaNumber)));
                }
                else
                {
                    rv.setTextViewText(R.id.tv_persona, String.format(context.getString(R.string.persona_widget_default_text), personaType, ""));
                }
            }
            else
            {
                rv.setViewVisibility(R.id.persona_container, View.INVISIBLE);
            }

        }
        else
        {
            rv.setViewVisibility(R.id.persona_container, View.INVISIBLE);
            rv.setOnClickPendingIntent(R.id.container_text, createPendingIntent(100, context));
        }

        // Set after the suffix is appended, so the shown text includes it.
        rv.setTextViewText(R.id.tv_msg_text, message);

        // Widget container setup
        rv.setOnClickPendingIntent(R.id.widget_top_layout_container, createPendingIntent(100, context));

        return rv;
    }

    /**
     * Display default views on call widget with there own action.
     *
     * @param context Widget context
     * @param rv Remote view on which operation to be performed.
     */
    private RemoteViews setDefaultViews(Context context, RemoteViews rv)
    {
        // Controls are re-enabled and the dimming is undone below, because a progress update may
        // have disabled them.
        rv.setViewVisibility(R.id.action_button_container, View.VISIBLE);
        rv.setViewVisibility(R.id.progress_container, View.GONE);
        rv.setViewVisibility(R.id.container_text, View.GONE);

        rv.setBoolean(R.id.call_pull_container, "setEnabled", Boolean.TRUE);
        rv.setBoolean(R.id.call_transfer_container, "setEnabled", Boolean.TRUE);
        rv.setBoolean(R.id.call_transfer_container_move_disable, "setEnabled", Boolean.TRUE);

        // create action pending buttons
        rv.setOnClickPendingIntent(R.id.call_transfer_container, createPendingIntent(102, context));

        rv.setOnClickPendingIntent(R.id.call_pull_container, createPendingIntent(101, context));

        rv.setOnClickPendingIntent(R.id.call_setting_container, createPendingIntent(103, context));

        // Widget container setup
        rv.setOnClickPendingIntent(R.id.widget_top_layout_container, createPendingIntent(100, context));

        // Runs after the visibility set above. With the move feature off, it hides the main row
        // again and shows the move-disabled row.
        applyActionButtonLayout(context, rv);

        String personaType = getPersonaLabel(context);

        if (!TextUtils.isEmpty(personaType))
        {
            rv.setViewVisibility(R.id.persona_container, View.VISIBLE);
            String personaNumber = PreferenceUtil.getSettingString("KEY_PERSONA_NUMBER", null);

            if (!TextUtils.isEmpty(personaNumber))
            {
                rv.setTextViewText(R.id.tv_persona, String.format(context.getString(R.string.persona_widget_default_text), personaType, formatPersonaNumber(personaNumber)));
            }
            else
            {
                rv.setTextViewText(R.id.tv_persona, String.format(context.getString(R.string.persona_widget_default_text), personaType, ""));
            }
        }
        else
        {
            rv.setViewVisibility(R.id.persona_container, View.INVISIBLE);
        }

        // Remove progress view and alpha from widget as after update status will be success or error.
        rv.setViewVisibility(R.id.progress_bar_call_pull, View.GONE);
        // 255 is full opacity, which undoes the progress dimming.
        rv.setInt(R.id.iv_call_pull, "setAlpha", 255);

        rv.setViewVisibility(R.id.progress_bar_call_transfer, View.GONE);
        rv.setInt(R.id.iv_call_transfer, "setAlpha", 255);
        rv.setInt(R.id.iv_call_transfer_move_disable, "setAlpha", 255);

        rv.setViewVisibility(R.id.progress_bar_call_transfer_move_disable, View.GONE);

        return rv;
    }

    /**
     * Update widget views with progress loading view.
     *
     * @param context Widget context.
     * @param rv Remote view on which operation to be performed
     * @param requestType The request type to know which view to display.
     */
    private RemoteViews setProgressViews(Context context, RemoteViews rv, int requestType)
    {
        rv.setViewVisibility(R.id.action_button_container, View.VISIBLE);
        rv.setViewVisibility(R.id.progress_container, View.GONE);
        rv.setViewVisibility(R.id.container_text, View.GONE);

        // 10001: call pull in progress
        if (requestType == 10001)
        {
            // show progress for pull button and disable it for now.
            rv.setViewVisibility(R.id.progress_bar_call_pull, View.VISIBLE);
            rv.setViewVisibility(R.id.progress_bar_call_transfer, View.GONE);

            rv.setInt(R.id.iv_call_pull, "setAlpha", context.getResources().getInteger(R.integer.widget_progress_alpha));
            rv.setInt(R.id.iv_call_transfer, "setAlpha", 255);

            rv.setBoolean(R.id.call_pull_container, "setEnabled", Boolean.FALSE);
            rv.setBoolean(R.id.call_transfer_container, "setEnabled", Boolean.FALSE);

        }
        // 10002: call transfer in progress
        else if (requestType == 10002)
        {
            // A missing preference counts as move available.
            if (PreferenceUtil.getSettingBoolean("KEY_MOVE_CALL_FEATURE_AVAILABILITY", Boolean.TRUE))
            {
                // show progress for transfer button and disable it for now.
                rv.setViewVisibility(R.id.progress_bar_call_transfer, View.VISIBLE);
                rv.setViewVisibility(R.id.progress_bar_call_pull, View.GONE);

                rv.setInt(R.id.iv_call_pull, "setAlpha", 255);
                rv.setInt(R.id.iv_call_transfer, "setAlpha", context.getResources().getInteger(R.integer.widget_progress_alpha));

                rv.setBoolean(R.id.call_pull_container, "setEnabled", Boolean.FALSE);
                rv.setBoolean(R.id.call_transfer_container, "setEnabled", Boolean.FALSE);
            }
            else
            {
                // With move unavailable, only the transfer control of the move-disabled row shows
                // progress. The pull control is not touched.
                rv.setViewVisibility(R.id.progress_bar_call_transfer_move_disable, View.VISIBLE);
                rv.setInt(R.id.iv_call_transfer_move_disable, "setAlpha", context.getResources().getInteger(R.integer.widget_progress_alpha));
                rv.setBoolean(R.id.call_transfer_container_move_disable, "setEnabled", Boolean.FALSE);
            }

        }

        // Called after the progress changes, so the visible row follows the move setting while the
        // disabled and dimmed state set above is kept.
        applyActionButtonLayout(context, rv);

        rv.setOnClickPendingIntent(R.id.call_setting_container, createPendingIntent(103, context));

        String personaType = getPersonaLabel(context);

        if (!TextUtils.isEmpty(personaType))
        {
            rv.setViewVisibility(R.id.persona_container, View.VISIBLE);
            String personaNumber = PreferenceUtil.getSettingString("KEY_PERSONA_NUMBER", null);

            if (!TextUtils.isEmpty(personaNumber))
            {
                rv.setTextViewText(R.id.tv_persona, String.format(context.getString(R.string.persona_widget_default_text), personaType, formatPersonaNumber(personaNumber)));
            }
            else
            {
                rv.setTextViewText(R.id.tv_persona, String.format(context.getString(R.string.persona_widget_default_text), personaType, ""));
            }
        }
        else
        {
            rv.setViewVisibility(R.id.persona_container, View.INVISIBLE);
        }

        // Widget container setup
        rv.setOnClickPendingIntent(R.id.widget_top_layout_container, createPendingIntent(100, context));

        return rv;

    }

    /**
     * Enable/disable call control buttons based on request type.
     * 
     * @param isMoveDisableButton button to be set visible/gone
     */
    private void setActionButtons(Context context, boolean isMoveDisableButton, RemoteViews rv)
    {
        // The move-disabled row gets only transfer and settings handlers. The main row gets only
        // pull here; its transfer and settings handlers come from setDefaultViews.
        if (isMoveDisableButton)
        {
            rv.setViewVisibility(R.id.action_button_container_move_disable, View.VISIBLE);
            rv.setViewVisibility(R.id.action_button_container, View.GONE);

            rv.setOnClickPendingIntent(R.id.call_transfer_container_move_disable, createPendingIntent(102, context));

            rv.setOnClickPendingIntent(R.id.call_setting_container_move_disable, createPendingIntent(103, context));
        }
        else
        {
            rv.setViewVisibility(R.id.action_button_container_move_disable, View.GONE);
            rv.setViewVisibility(R.id.action_button_container, View.VISIBLE);

            rv.setOnClickPendingIntent(R.id.call_pull_container, createPendingIntent(101, context));

        }
    }

    /**
     * Create pending intent with request type.
     *
     * @param requestType The intent request type
     * @param context Widget context
     * @return The pending intent to be returned.
     */
    private PendingIntent createPendingIntent(int requestType, Context context)
    {

        // Every PendingIntent here uses request code 0. They still stay distinct because the
        // system matches PendingIntents by Intent.filterEquals, and each case differs in action or
        // component. A new case needs its own action or target.
        Intent intent;
        PendingIntent pendingIntent = null;

        switch (requestType)
        {

            case 101:

                // Move the call.
                intent = new Intent(context, ForegroundNotificationService.class);
                intent.setAction("widget_call_move");
                pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                break;

            case 102:

                // Transfer the call.
                intent = new Intent(context, ForegroundNotificationService.class);
                intent.setAction("widget_call_transfer");
                pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                break;

            case 103:

                // Open call setting screen when clicked on call setting button.
                intent = new Intent(context, HomeScreenActivity.class);
                intent.setAction("widget_settings");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

                break;

            case 104:

                // Sign in through the notification service.
                intent = new Intent(context, ForegroundNotificationService.class);
                intent.setAction("notification_signin");

                pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                break;

            case 100:

                // Open splash screen of iris.
                intent = new Intent(context, SplashActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                break;

            // Unknown request types return null.
            default:
                break;

        }

        return pendingIntent;

    }

    /**
     * Apply call control button background and image for widget as per move call disable flag.
     * @param context Widget context
     * @param rv remote view on which implementation need to perform
     */
    private void applyActionButtonLayout(Context context, RemoteViews rv)
    {
        if (PreferenceUtil.getSettingBoolean("KEY_MOVE_CALL_FEATURE_AVAILABILITY", Boolean.TRUE))
        {
            // set call control button as per flag.
            setActionButtons(context, false, rv);
        }
        else
        {
            // set call control button as per flag.
            setActionButtons(context, true, rv);
        }
    }

    /**
     * Show persona type as per persona selected on call setting screen
     * @return text to be displayed on persona text view.
     */
    private String getPersonaLabel(Context context)
    {

        // -1 means no persona is stored. It and any unmapped value give a null label, which hides
        // the persona container.
        int type = PreferenceUtil.getInt("KEY_PERSONA_INFORMATION", -1);
        String label = null;

        if (type != -1)
        {
            switch (type)
            {
                case 1002:
                    label = context.getString(R.string.persona_business_text);
                    break;

                case 1003:
                    label = context.getString(R.string.persona_personal_text);
                    break;

                case 1001:
                    label = context.getString(R.string.persona_hidden_text);
                    break;

            }
        }

        return label;
    }

    /**
     * <p>
     * Utility method to format the number as per current locale and country.
     * </p>
     * 
     * @param phoneNumber
     *            Phone number to be formatted.
     */
    private String formatPersonaNumber(String phoneNumber)
    {
        // The two-argument form, available from API 21, formats for the country of the default
        // locale. Older releases use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            String formatted = PhoneNumberUtils.formatNumber(phoneNumber, Locale.getDefault().getCountry());
            return formatted != null ? formatted : phoneNumber;
        }

        return PhoneNumberUtils.formatNumber(phoneNumber);
    }

    /**
     * Set call control widget flag to true/false.
     */
    private void setWidgetEnabled(boolean enabled)
    {
        // Written from onEnabled and onDisabled. It is true while at least one instance of the
        // widget exists.
        PreferenceUtil.putBoolean("call_control_widget", enabled);
    }
}
