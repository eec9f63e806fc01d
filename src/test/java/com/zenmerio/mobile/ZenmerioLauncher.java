package com.zenmerio.mobile;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import portal.GamePortalStub;

/**
 * The README's start command: starts the stand-in portal and launches MainActivity under
 * Robolectric, stays up for -Dseconds (60 when not given), then destroys the activity.
 * Its name keeps it out of surefire's default includes.
 */
@RunWith(RobolectricTestRunner.class)
public class ZenmerioLauncher {
  @Test
  public void run() throws Exception {
    try (GamePortalStub portal = new GamePortalStub()) {
      ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
      System.out.println("ZENMERIO bridge: http://127.0.0.1:27273/bridge");
      System.out.println("session.lua: " + new File(app.get().getFilesDir(), "zenmerio_runtime/session.lua"));
      // Long.getLong reads the seconds property, so -Dseconds=5 sleeps 5 × 1000 = 5000 ms; a value
      // that is not a valid long falls back to 60.
      Thread.sleep(Long.getLong("seconds", 60) * 1000);
      app.destroy();
    }
  }
}
