/*
 * For the user's own number, sets three server-side call settings, reached through
 * XsiRequestManager, to the enabled state newEnabled: mobility (through mobile identities or a
 * single mobility record, depending on server version), an anywhere location and remote office.
 * Each setting is changed only if its state differs, and the changes are summarised in a single
 * toast. The static notifiedNoLocations flag lets the "no locations" toast show once, until a
 * later run changes or finds something, or runs in disable mode. The find helpers return the entry
 * matching a number, or null when the service or a match is missing.
 */
package com.belrito.android.common.mobility;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.prefs.AppSettings;
import com.belrito.android.theme.StringUtils;
import com.belrito.android.util.AppLog;
import com.belrito.android.util.ToastHelper;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.CallLocation;
import com.belrito.android.xsilibrary.core.CallLocationList;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.MobileIdentity;
import com.belrito.android.xsilibrary.core.MobilityData;
import com.belrito.android.xsilibrary.core.ServiceSetting;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.MatchType;

import org.belrito.app.common.R;

public class MobilityPushNotifier
{
  private static final String TAG = AppLog.getCoreTag(MobilityPushNotifier.class);
  /**
   * True after the no-locations toast has been shown, which suppresses repeats until the reset
   * below.
   */
  private static boolean notifiedNoLocations = false;

  public static void notifyLocationChanges()
  {
    CallController controller = CallController.getInstance();
    Context context = controller.getContext();

    // Runs only when audio is enabled and push notifications are either connected or enabled in
    // configuration; otherwise nothing is changed or shown.
    if ((controller.isAudioEnabled() == true) &&
        ((controller.arePNConnected()) ||
            (controller.getUCConfiguration().isPushNotificationEnabled() == true)))
    {
      // Example: with push connected, the first term is false, so newEnabled ends up true exactly
      // when VoIP mode is not active.
      boolean newEnabled = (controller.arePNConnected() == false) &&
          (controller.getUCConfiguration().isPushNotificationEnabled() == false);
      newEnabled = (newEnabled == true) || 
          (AppSettings.isVoipModeActive() == false);
      
      String ownPhoneNumber = CallSettings.getInstance().getOwnPhoneNumber();
      if (TextUtils.isEmpty(ownPhoneNumber) == false)
      {
        CallLocation anywhereLocation = null;
        XsiRequestManager xsiManager = controller.getXsiRequestManager();
        boolean isMobilityChanged = false;
        // The defaults are the disable messages. The both, one and all variants cover two, one and
        // three changed settings.
        int notifyResId = R.string.push_notification_disable_both;
        int notifyResIdSingle = R.string.push_notification_disable_one;
        int notifyResIdMulti = R.string.push_notification_disable_all;

        boolean mobilityUpdated = false;
        boolean ucupdated = false;
        boolean ucupdated2 = false;

        boolean enabledLocationFound = false;

        if (newEnabled == true)
        {
          notifyResId = R.string.push_notification_enable_both;
          notifyResIdSingle = R.string.push_notification_enable_one;
          notifyResIdMulti = R.string.push_notification_enable_all;
        }

        try
        {
          MobilityData location = null;
          // Service 208 gates all mobility work. The server version is fetched and cached once, so
          // later runs skip that request.
          if (CallController.getInstance().getCallSettingsData().hasService(208) == true)
          {
            if (CallSettings.getInstance().hasBroadworksVersion() == false)
            {
              CallSettings.getInstance()
                  .setBroadWorksVersion(xsiManager.getBroadWorksVersion());
            }

            boolean isV21plus = CallSettings.getInstance()
                .isBroadWorksVersionAbove21();

            if (isV21plus)
            {
              // From version 21 upward, mobility is read with true, and identities are touched
              // only while mobility itself is enabled.
              MobilityData status = xsiManager
                  .getMobility(true);
              if (status.isEnabled())
              {
                // Every identity whose number matches the own number is set to newEnabled if it
                // differs, so several matching identities may each be updated. A matching identity
                // that is already enabled during an enabling run counts as found instead.
                for (MobileIdentity identity : xsiManager.getMobileIdentities())
                {
                  if ((StringUtils.numbersMatch(identity.getPhoneNumber(), ownPhoneNumber) == true) &&
                      (identity.isEnabled() != newEnabled))
                  {
                    // Updates the server first, then the local CallSettings flag.
                    xsiManager.setMobileIdentityEnabled(identity.getId(), newEnabled);
                    CallSettings.getInstance()
                        .setIdentityEnabled(newEnabled);
                    isMobilityChanged = true;
                  }
                  else if ((newEnabled == true) && (identity.isEnabled()) &&
                      (StringUtils.numbersMatch(identity.getPhoneNumber(), ownPhoneNumber) == true))
                  {
                    enabledLocationFound = true;
                  }
                }
              }
            }
            else
            {
              boolean isAbove20 = CallSettings.getInstance()
                  .isBroadWorksVersionAbove20();

              // Below version 21, a single mobility record is changed, written with
              // updateMobility, then re-read and cached in CallSettings.
              location = findMobilityLocation(ownPhoneNumber);

              if ((location != null) && (location.isEnabled() != newEnabled))
              {
                location.setEnabled(newEnabled);
                xsiManager.updateMobility(location, isAbove20);

                location = xsiManager.getMobility(isAbove20);

                CallSettings.getInstance().setMobilityData(
                    location);

                isMobilityChanged = true;
              }
              else if ((newEnabled == true) && (location != null) &&
                  (location.isEnabled()))
              {
                enabledLocationFound = true;
              }
            }

            mobilityUpdated = isMobilityChanged;
          }
        }
        catch (Exception e)
        {
          AppLog.logException(TAG, "Can't handle mobility data", e);
          // Copies the flag in the failure path too, so an update that succeeded before a later
          // call threw is still reported in the toast.
          mobilityUpdated = isMobilityChanged;
        }

        try
        {
          // Only XsiException is caught around the anywhere step; any other exception leaves this
          // method.
          anywhereLocation = findAnywhereLocation(ownPhoneNumber);
          if ((anywhereLocation != null) &&
              (anywhereLocation.isEnabled() != newEnabled))
          {
            anywhereLocation.setEnabled(newEnabled);
            xsiManager.updateAnywhereLocation(anywhereLocation.getPhoneNumber(),
                anywhereLocation);
            // Re-reads the whole anywhere list after the update and caches it in CallSettings.
            CallLocationList data = xsiManager.getAnywhereData();

            CallSettings.getInstance().setAnywhereData(data);
            ucupdated = true;
          }
          else if ((newEnabled == true) && (anywhereLocation != null) &&
              (anywhereLocation.isEnabled()))
          {
            enabledLocationFound = true;
          }
        }
        catch (XsiException e)
        {
          AppLog.logException(TAG, "Can't handle anywhere data", e);
        }

        // Remote office is skipped entirely when the controller says to ignore it, so it can
        // neither change nor count as found.
        if (controller.ignoreRemoteOffice() == false)
        {
          try
          {
            ServiceSetting remoteOfficeData = findRemoteOffice(ownPhoneNumber);

            if ((remoteOfficeData != null) &&
                (remoteOfficeData.isEnabled() != newEnabled))
            {
              // The inner catch keeps a failed update from setting ucupdated2, while the outer
              // catch logs lookup failures.
              try
              {
                // Writes a new ServiceSetting that copies the number and both attributes, with
                // only the enabled state changed.
                xsiManager.updateRemoteOffice(205, new ServiceSetting(newEnabled, remoteOfficeData.getPhoneNumber(), remoteOfficeData.getPrimaryAttribute(), remoteOfficeData.getSecondaryAttribute()));
                
                ucupdated2 = true;
              }
              catch (XsiException e)
              {
                AppLog.logException(TAG,
                    "Can't handle remote office data", e);
              }
            }
            else if ((newEnabled == true) &&
                (remoteOfficeData != null) &&
                (remoteOfficeData.isEnabled()))
            {
              enabledLocationFound = true;
            }
          }
          catch (XsiException e)
          {
            AppLog.logException(TAG, "Can't handle remote office data", e);
          }
        }

        // Resets the one-time flag when anything changed, an enabled location was already present,
        // or this run disables. A later enabling run that finds nothing then shows the toast
        // again.
        if ((ucupdated) || (mobilityUpdated) ||
            (ucupdated2) || (enabledLocationFound) ||
            (newEnabled == false))
        {
          notifiedNoLocations = false;
        }

        // The checks run from all three changes, through each pair, to each single change, so at
        // most one toast is shown. For example, if anywhere and remote office changed but mobility
        // did not, notifyResId is shown with those two names.
        if ((ucupdated) && (mobilityUpdated) && (ucupdated2))
        {
          try
          {
            ToastHelper.show(context,
                context.getString(notifyResIdMulti,
                    new Object[] { context
                        .getString(
                            R.string.callsettings_broadworks_anywhere),
                        context.getString(
                            R.string.mobility_enabled),
                        context.getString(
                            R.string.callsettings_remote_office) }));
          }
          catch (Exception e)
          {
            // If formatting or showing with arguments throws, the same message is shown without
            // them.
            ToastHelper.show(context,
                context.getString(notifyResIdMulti));
          }
        }
        else if ((mobilityUpdated) && (ucupdated2))
        {
          try
          {
            ToastHelper.show(context,
                context.getString(notifyResId,
                    new Object[] {
                        context.getString(
                            R.string.mobility_enabled),
                        context.getString(
                            R.string.callsettings_remote_office) }));
          }
          catch (Exception e)
          {
            ToastHelper.show(context,
                context.getString(notifyResId));
          }
        }
        else if ((ucupdated) && (ucupdated2))
        {
          try
          {
            ToastHelper.show(context,
                context.getString(notifyResId,
                    new Object[] {
                        context.getString(
                            R.string.callsettings_broadworks_anywhere),
                        context.getString(
                            R.string.callsettings_remote_office) }));
          }
          catch (Exception e)
          {
            ToastHelper.show(context,
                context.getString(notifyResId));
          }
        }
        else if ((ucupdated) && (mobilityUpdated))
        {
          try
          {
            ToastHelper.show(context, context.getString(notifyResId,
                new Object[] { context.getString(
                    R.string.callsettings_broadworks_anywhere),
                    context.getString(
                        R.string.mobility_enabled) }));
          }
          catch (Exception e)
          {
            ToastHelper.show(context,
                context.getString(notifyResId));
          }
        }
        else if (ucupdated)
        {
          try
          {
            ToastHelper.show(context, context.getString(notifyResIdSingle,
                new Object[] { context.getString(
                    R.string.callsettings_broadworks_anywhere) }));
          }
          catch (Exception e)
          {
            ToastHelper.show(context,
                context.getString(notifyResIdSingle));
          }
        }
        else if (mobilityUpdated)
        {
          try
          {
            ToastHelper.show(context, context.getString(notifyResIdSingle,
                new Object[] { context
                    .getString(R.string.mobility_enabled) }));
          }
          catch (Exception e)
          {
            ToastHelper.show(context,
                context.getString(notifyResIdSingle));
          }
        }
        else if (ucupdated2)
        {
          try
          {
            ToastHelper.show(context, context.getString(notifyResIdSingle,
                new Object[] { context.getString(
                    R.string.callsettings_remote_office) }));
          }
          catch (Exception e)
          {
            ToastHelper.show(context,
                context.getString(notifyResIdSingle));
          }
        }
        else if ((newEnabled) && (!enabledLocationFound) && (!notifiedNoLocations))
        {
          ToastHelper.show(context,
              context.getString(R.string.push_notification_no_locations));
          notifiedNoLocations = true;
        }
      }
      else if ((newEnabled) && (!notifiedNoLocations))
      {
        ToastHelper.show(context, context.getString(R.string.push_notification_no_locations));
        notifiedNoLocations = true;
      }
    }
  }

  /**
   * Accepts any libphonenumber match other than NO_MATCH and NOT_A_NUMBER, i.e. exact, national or
   * short national matches. Returns null when cached call settings are missing, service 208 is
   * absent, or the record does not match.
   */
  public static MobilityData findMobilityLocation(String fullnumber)
      throws XsiException, NullPointerException
  {
    CallController controller = CallController.getInstance();
    CallSettingsData data = controller
        .getCachedCallSettingsData();
    if ((data != null) && (data.hasService(208) == true))
    {
      XsiRequestManager xsiManager = controller.getXsiRequestManager();
      MobilityData location = xsiManager.getMobility(
          CallSettings.getInstance().isBroadWorksVersionAbove20());
      if (location != null)
      {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        MatchType match = util.isNumberMatch(fullnumber,
            location.getPhoneNumber());
        if ((MatchType.NO_MATCH.equals(match) == false) &&
            (MatchType.NOT_A_NUMBER.equals(match) == false))
        {
          return location;
        }
      }
    }

    return null;
  }

  /**
   * Unlike the other helpers, this one matches with StringUtils.numbersMatch and returns the first
   * matching identity.
   */
  public static MobileIdentity findIdentity(String identity)
      throws XsiException, NullPointerException
  {
    CallController controller = CallController.getInstance();
    CallSettingsData data = controller
        .getCachedCallSettingsData();
    if ((data != null) && (data.hasService(208)))
    {
      XsiRequestManager xsiManager = controller.getXsiRequestManager();

      for (MobileIdentity item : xsiManager.getMobileIdentities())
      {
        if (StringUtils.numbersMatch(item.getPhoneNumber(), identity))
        {
          return item;
        }
      }
    }

    return null;
  }

  /**
   * Returns the first anywhere location matching the number, or null when the cached data, service
   * 207, the location list or a match is missing.
   */
  public static CallLocation findAnywhereLocation(String fullnumber)
      throws XsiException
  {
    CallController controller = CallController.getInstance();
    CallSettingsData data = controller
        .getCachedCallSettingsData();
    if ((data != null) && (data.hasService(207) == true))
    {
      XsiRequestManager xsiManager = controller.getXsiRequestManager();

      CallLocationList locations = xsiManager
          .getAnywhereData();
      if (locations != null)
      {

        for (CallLocation item : locations
            .getLocations())
        {
          PhoneNumberUtil util = PhoneNumberUtil.getInstance();
          MatchType match = util.isNumberMatch(fullnumber,
              item.getPhoneNumber());
          if ((MatchType.NO_MATCH.equals(match) == false) &&
              (MatchType.NOT_A_NUMBER.equals(match) == false))
          {
            return item;
          }
        }
      }
    }

    return null;
  }
  

  /**
   * Returns the remote office setting only when service 205 is present and its number is non-empty
   * and matches; otherwise returns null.
   */
  public static ServiceSetting findRemoteOffice(String fullnumber) throws XsiException
  {
    CallController controller = CallController.getInstance();
    CallSettingsData data = controller.getCachedCallSettingsData();
    if ((data != null) && (data.hasService(205) == true))
    {
      XsiRequestManager xsiManager = controller.getXsiRequestManager();
      ServiceSetting remoteOfficeData = xsiManager.getRemoteOffice(205);
      if (remoteOfficeData != null)
      {
        String number = remoteOfficeData.getPhoneNumber();
        
        if (TextUtils.isEmpty(number) == false)
        {
          PhoneNumberUtil util = PhoneNumberUtil.getInstance();
          MatchType match = util.isNumberMatch(fullnumber, number);
          if ((MatchType.NO_MATCH.equals(match) == false) && (MatchType.NOT_A_NUMBER.equals(match) == false))
          {
            return (remoteOfficeData);
          }
        }
      }
    }
    
    return (null);
  }
}
