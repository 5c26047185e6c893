/*
 * Checks the resources that NodeService holds while alive. Creating it shows a foreground
 * notification for port 8080 and takes a wake lock and one Wi-Fi lock. onStartCommand returns
 * START_STICKY. Destroying it must release both locks. node-args.txt swaps in a script that exits
 * at once.
 */
package com.fenbevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ServerServiceTest {
  @Test
  public void serviceRunsInTheForegroundWithLocksUntilDestroyed() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // debug override: a node that exits at once, so no server is left running
    Files.writeString(new File(context.getFilesDir(), "node-args.txt").toPath(), "node\n-e\n0");
    ServiceController<NodeService> controller =
        Robolectric.buildService(NodeService.class, new Intent(context, NodeService.class)).create();
    NodeService service = controller.get();
    assertEquals("Game server running on port 8080",
        shadowOf(service).getLastForegroundNotification().extras.getString("android.text"));
    // This is the latest wake lock from any PowerManager, so the check holds only if the service's
    // lock was the last one created.
    PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
    WifiManager wifi = context.getSystemService(WifiManager.class);
    assertTrue(wake.isHeld());
    assertEquals(1, shadowOf(wifi).getActiveLockCount());
    // A null intent is passed, as the system does when it restarts a sticky service.
    assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
    controller.destroy();
    assertFalse(wake.isHeld());
    assertEquals(0, shadowOf(wifi).getActiveLockCount());
  }
}
