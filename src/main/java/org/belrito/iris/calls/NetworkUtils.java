/*
 * Answers connectivity and telephony-readiness questions through Android system services: whether
 * a network is up, whether it is Wi-Fi or mobile data, whether airplane mode is on, and whether a
 * SIM is present. canMakeCall combines these with call settings. When the outgoing call option is
 * 3 it defers to CallController; otherwise it needs a SIM with airplane mode off. The singleton
 * holds the context from Utils.getContext, but each query uses the Context passed to it.
 */
package org.belrito.iris.calls;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;

import org.belrito.iris.util.Utils;

public class NetworkUtils {
	
	/**
	 * Built lazily by getInstance. clearInstance drops it, so the next getInstance builds a new
	 * one with the context current at that time.
	 */
	private static NetworkUtils instance;

	private final Context context;

	private NetworkUtils(Context context) {

		this.context = context;		
	}
	
	public static NetworkUtils getInstance() {

		if (instance == null) {
			instance = new NetworkUtils(Utils.getContext());
		}

		return instance;
	}
	    
    /**
     * A network still connecting counts as connected. No active network gives false.
     */
    public boolean isConnected(final Context context){
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo cni = connectivityManager.getActiveNetworkInfo();
        
        if (cni != null && cni.isConnectedOrConnecting()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Walks every network in the order the system reports them and returns the first Wi-Fi or
     * mobile network that is both connected and available. When both are up, that order decides
     * which one is returned. Other network types are never returned, and null means none
     * qualified.
     */
    public static NetworkInfo getConnectedNetworkInfo(final Context context){
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] cni = connectivityManager.getAllNetworkInfo();

        if (cni != null) {
            for (NetworkInfo ni: cni) {
                if (ni.getType() == ConnectivityManager.TYPE_WIFI && ni.isConnected() && ni.isAvailable()) {
                    // connected to wifi
                    return ni;
                }

                if (ni.getType() == ConnectivityManager.TYPE_MOBILE && ni.isConnected()&& ni.isAvailable()) {
                    // connected to the mobile provider's data plan
                    return ni;
                }
            }
        }
        return null;
    }

    /**
     * Stricter than isConnected: the active network must be fully connected, not just connecting,
     * and must be Wi-Fi.
     */
    public boolean isOnWifi(final Context context){
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo cni = connectivityManager.getActiveNetworkInfo();
        
        if(cni != null && cni.isConnected() && cni.getType() == ConnectivityManager.TYPE_WIFI){
            return true;
        }else{
            return false;
        }
    }
	
	public void clearInstance() {
		instance = null;
	}

	/**
	 * From API 17 the airplane flag is read from Settings.Global and before that from
	 * Settings.System. A missing setting reads as 0, which counts as off.
	 */
	public static boolean isAirplaneModeOn(Context c) {
        if (Build.VERSION.SDK_INT < 17) {
            return Settings.System.getInt(c.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        }
        return Settings.Global.getInt(c.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

	/**
	 * From API 22 a SIM counts as present when slot 0 or slot 1 has an active subscription, so
	 * only those two slots are checked. Older releases test whether TelephonyManager reports a SIM
	 * serial number.
	 */
	public static boolean hasSimCard(Context context) {
	   if (Build.VERSION.SDK_INT >= 22) {
	       SubscriptionManager subService = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
	       SubscriptionInfo simSlot0 = subService.getActiveSubscriptionInfoForSimSlotIndex(0);
	       SubscriptionInfo simSlot1 = subService.getActiveSubscriptionInfoForSimSlotIndex(1);
	       return (simSlot0!=null)||(simSlot1 !=null);
	    }
	    TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	    return telMgr.getSimSerialNumber()!=null;
	}

	/**
	 * A VoIP call (outgoing option 3) needs Wi-Fi, or mobile data where VoIP over cellular is
	 * allowed; the other dialing options need the phone network.
	 */
	public boolean canMakeCall(Context context) {
		if (CallSettings.getInstance().getOutgoingCallOption() == 3) {
			return CallController.getInstance().isVoipOnCellularAndEnabledOrOnWiFI();
		}
		return canUseSimWithoutAirplane(context);
	}

	/**
	 * Both conditions must hold: airplane mode on or no SIM each give false.
	 */
	public static boolean canUseSimWithoutAirplane(Context context) {
	   return !isAirplaneModeOn(context) && hasSimCard(context);
	}
}
