/*
 * Tests NodeService's static helpers against the app's files dir. Project extraction is driven by
 * a .stamp file, and zip entries that resolve outside the target directory are refused. The status
 * and log readers tolerate missing or broken files. The extraction tests share the nodejs-project
 * directory, and the reader test uses state/ next to it.
 */
package com.fenbevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the local server's start rests on. */
@RunWith(RobolectricTestRunner.class)
public class NodeServiceTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final File dir = new File(context.getFilesDir(), "nodejs-project");

  @Test
  public void extractsTheProjectAgainOnlyForANewStamp() throws Exception {
    NodeService.extractProjectIfNeeded(context.getAssets(), dir);
    assertTrue(new File(dir, "main.js").exists());
    // The zip has no such file, so it survives a later call only if the directory was left
    // untouched.
    File marker = new File(dir, "marker");
    assertTrue(marker.createNewFile());
    NodeService.extractProjectIfNeeded(context.getAssets(), dir);
    assertTrue("same stamp: left as it is", marker.exists());
    // Any .stamp content that differs from the packaged stamp counts as stale; re-extraction then
    // replaces the directory, and the marker is gone.
    Files.writeString(new File(dir, ".stamp").toPath(), "an older build");
    NodeService.extractProjectIfNeeded(context.getAssets(), dir);
    assertFalse("new stamp: extracted anew", marker.exists());
    assertTrue(new File(dir, "main.js").exists());
  }

  @Test
  public void refusesAZipEntryOutsideTheProject() throws Exception {
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipOutputStream z = new ZipOutputStream(zip)) {
      // The ../ entry resolves to the sibling nodejs-projectX, whose name begins with the target's
      // name, so the refusal can't rest on a plain string-prefix match.
      z.putNextEntry(new ZipEntry("../nodejs-projectX/evil.js"));
      z.write('x');
    }
    AssetManager assets = mock(AssetManager.class);
    when(assets.open("nodejs-project.stamp")).thenReturn(new ByteArrayInputStream("1".getBytes()));
    when(assets.open("nodejs-project.zip")).thenReturn(new ByteArrayInputStream(zip.toByteArray()));
    assertThrows(SecurityException.class, () -> NodeService.extractProjectIfNeeded(assets, dir));
    assertFalse(new File(context.getFilesDir(), "nodejs-projectX/evil.js").exists());
    // No stamp is left after a refused extraction, so the next call extracts again.
    assertFalse(new File(dir, ".stamp").exists());
  }

  @Test
  public void statusAndLogReadersTakeMissingAndBadFiles() throws Exception {
    File state = new File(context.getFilesDir(), "state");
    state.mkdirs();
    assertNull(NodeService.readStatus(context));
    assertEquals("", NodeService.logTail(context, 10));
    Files.writeString(new File(state, "server-status.json").toPath(), "{\"ok\":tr");
    // Truncated JSON reads as null, the same as a missing file.
    assertNull(NodeService.readStatus(context));
    NodeService.writeStatusError(state, "boom");
    JSONObject status = NodeService.readStatus(context);
    assertFalse(status.getBoolean("ok"));
    assertEquals("boom", status.getString("error"));
    Files.writeString(new File(state, "node.log").toPath(), "0123456789");
    // logTail keeps the last n characters: 10 characters with n = 4 give 6789.
    assertEquals("6789", NodeService.logTail(context, 4));
  }
}
