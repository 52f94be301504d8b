package com.belrito.android.common.permissions;

import android.Manifest;

import androidx.core.content.ContextCompat;

import com.belrito.android.common.calls.controller.CallController;

/**
 * Each check uses CallController's context; 0 is PackageManager.PERMISSION_GRANTED.
 */
public class PermissionChecker
{
  public static boolean hasMicrophonePermission()
  {
    return (ContextCompat.checkSelfPermission(CallController.getInstance().getContext(),
      "android.permission.RECORD_AUDIO") == 0);
  }

  /**
   * Video requires both camera and microphone; if either is missing the result is false.
   */
  public static boolean hasVideoPermission()
  {
    return (ContextCompat.checkSelfPermission(CallController.getInstance().getContext(),
      "android.permission.CAMERA") == 0) &&
      (ContextCompat.checkSelfPermission(CallController.getInstance().getContext(),
          "android.permission.RECORD_AUDIO") == 0);
  }

  public static boolean hasPhonePermission() {
    return (ContextCompat.checkSelfPermission(CallController.getInstance().getContext(),
      "android.permission.CALL_PHONE") == 0) &&
      (ContextCompat.checkSelfPermission(
          CallController.getInstance().getContext(),
          "android.permission.READ_PHONE_STATE") == 0);
  }
  
  /**
   * Contacts also needs GET_ACCOUNTS, so READ_CONTACTS alone returns false.
   */
  public static boolean hasContactsPermission() {    
    return (ContextCompat.checkSelfPermission(CallController.getInstance().getContext(),
        Manifest.permission.READ_CONTACTS) == 0) &&
        (ContextCompat.checkSelfPermission(
            CallController.getInstance().getContext(),
            Manifest.permission.GET_ACCOUNTS) == 0);
    }
}
