package com.dalrebex.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives activity recognition broadcasts; currently it only logs their reception.
 *
 */
public class ActivityRecognitionReceiver extends BroadcastReceiver {
  private static String Tag = "ActRecog";
  @Override
  public void onReceive(Context context, Intent intent) {
    // The intent's contents are ignored; each broadcast only writes a debug log line.
    Log.d(Tag, "onReceive");
  }

}
