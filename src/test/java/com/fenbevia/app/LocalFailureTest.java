/*
 * Replaces node's arguments with a script that writes a line to node.log and exits with code 3. It
 * then checks that the WebView ends on an HTML error page showing that exit code and the log tail,
 * with < and > escaped.
 */
package com.fenbevia.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalFailureTest {
  @Test
  public void nodeExitingAtOnceEndsInTheErrorPageWithTheLogTail() throws Exception {
    App app = App.start();
    Application context = app.activity.getApplication();
    // debug override of node's arguments: log a line, then exit
    Files.writeString(new File(context.getFilesDir(), "node-args.txt").toPath(), "node\n-e\n"
        + "require('fs').appendFileSync(process.env.STATE_DIR+'/node.log','port <busy>\\n');process.exit(3)");
    // The choice only requests the service start, and Robolectric doesn't create the service
    // itself, so the test builds it from the recorded intent.
    app.page("choose", "local");
    // Only create() runs, with no startCommand, so launching node and reporting its exit must
    // happen from onCreate alone.
    Robolectric.buildService(NodeService.class, shadowOf(context).getNextStartedService()).create();

    String page = app.await("<body");
    assertTrue(page, page.contains("<p>Node.js exited (code 3)</p>"));
    assertTrue(page, page.contains("port &lt;busy&gt;"));
  }
}
