/*
 * Ties the account bridge to the activity's life: started in onCreate, where an IOException is
 * only logged so the activity still opens, and closed in onDestroy before the superclass runs.
 */
package com.zenmerio.mobile;

import android.app.Activity;
import android.os.Bundle;

import java.io.IOException;

public final class MainActivity extends Activity {
  private final ZenmerioAccountBridge bridge = new ZenmerioAccountBridge();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
      bridge.start(this);
    } catch (IOException error) {
      System.err.println("ZENMERIO bridge start failed: " + error.getClass().getSimpleName() + " - " + error.getMessage());
    }
  }

  @Override
  protected void onDestroy() {
    bridge.close();
    super.onDestroy();
  }
}
