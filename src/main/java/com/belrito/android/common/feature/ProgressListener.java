/*
 * Callbacks that report a captioned numeric progress value, then completion.
 */
package com.belrito.android.common.feature;

public interface ProgressListener
{
  void onProgress(String caption, long value);

  void onFinished();
}
