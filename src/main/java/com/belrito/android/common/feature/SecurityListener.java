/*
 * Callbacks that SecurityClassificationManager fires on classification state and level changes.
 */
package com.belrito.android.common.feature;

public interface SecurityListener
{
  void onClassified();

  void onUnclassified();

  void onLevelChanged(String level);
  
  void onReset();
}
