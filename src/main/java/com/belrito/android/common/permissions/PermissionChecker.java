/*
 * Reports whether the runtime permissions behind the microphone, video, phone and contacts
 * features are granted. Each method returns true only when every permission it checks is granted,
 * and nothing is requested here.
 */
package com.belrito.android.common.permissions;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.belrito.android.common.calls.controller.CallController;

/**
 * Each check uses CallController's context.
 */
public class PermissionChecker
{
  public static boolean hasMicrophonePermission()
  {
    return (ContextCompat.checkSelfPermission(CallController.getInstance().getContext(),
      Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
  }

  public static boolean hasVideoPermission()
  {
    // Video also needs RECORD_AUDIO, so it is false whenever hasMicrophonePermission is false.
    return (ContextCompat.checkSelfPermission(CallController.getInstance().getContext(),
      Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) &&
      (ContextCompat.checkSelfPermission(CallController.getInstance().getContext(),
          Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
  }

  public static boolean hasPhonePermission() {
    // The && short-circuits, so READ_PHONE_STATE is checked only once CALL_PHONE is granted.
    return (ContextCompat.checkSelfPermission(CallController.getInstance().getContext(),
      Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) &&
      (ContextCompat.checkSelfPermission(
          CallController.getInstance().getContext(),
          Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
  }
  
  public static boolean hasContactsPermission() {    
    // Contacts access requires GET_ACCOUNTS as well as READ_CONTACTS, and GET_ACCOUNTS is checked
    // only once READ_CONTACTS is granted.
    return (ContextCompat.checkSelfPermission(CallController.getInstance().getContext(),
        Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) &&
        (ContextCompat.checkSelfPermission(
            CallController.getInstance().getContext(),
            Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED);
    }
}
