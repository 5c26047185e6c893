package com.fenbevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalPlayTest {
  @Test
  public void localChoiceRunsTheBundledServerAndOpensItsRoom() throws Exception {
    App app = App.start();
    app.page("choose", "local");
    // the system's part: create the service from its started intent
    Application context = app.activity.getApplication();
    Intent started = shadowOf(context).getNextStartedService();
    NodeService service = Robolectric.buildService(NodeService.class, started).create().startCommand(0, 1).get();

    String url = app.await("http://127.0.0.1:8080/play?room=");
    assertTrue(url, url.matches("http://127\\.0\\.0\\.1:8080/play\\?room=[A-Z]{4}&host=1"));
    String code = url.substring(url.indexOf('=') + 1, url.indexOf('&'));
    try (Scanner page = new Scanner(new URL(url).openStream()).useDelimiter("\\A")) {
      assertTrue(page.next().contains("Room " + code));
    }
    assertTrue(new File(context.getFilesDir(), "state/lan-ip.txt").exists());
    assertEquals("Game server running on port 8080",
        shadowOf(service).getLastForegroundNotification().extras.getString("android.text"));
  }
}
