package com.fenbevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class LocalPlayTest {
  @Test
  public void localChoiceRunsTheBundledServerAndOpensItsRoom() throws Exception {
    App app = App.start();
    app.page("choose", "local");
    // the system's part: create the service from its started intent
    Application context = app.activity.getApplication();
    ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
    Network wifi = connectivity.getActiveNetwork();
    NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
    shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    shadowOf(connectivity).setNetworkCapabilities(wifi, caps);
    shadowOf(connectivity).setLinkProperties(wifi, lan("10.1.2.3"));
    Intent started = shadowOf(context).getNextStartedService();
    NodeService service = Robolectric.buildService(NodeService.class, started).create().startCommand(0, 1).get();

    String url = app.await("http://127.0.0.1:8080/play?room=");
    assertTrue(url, url.matches("http://127\\.0\\.0\\.1:8080/play\\?room=[A-Z]{4}&host=1"));
    // For a URL ending ?room=ABCD&host=1, the code is the text between the first '=' and '&', here
    // ABCD.
    String code = url.substring(url.indexOf('=') + 1, url.indexOf('&'));
    try (Scanner page = new Scanner(new URL(url).openStream()).useDelimiter("\\A")) {
      assertTrue(page.next().contains("Room " + code));
    }
    File lanIpFile = new File(context.getFilesDir(), "state/lan-ip.txt");
    assertEquals("10.1.2.3", Files.readString(lanIpFile.toPath()));
    // the system's part: a new address on the default network
    shadowOf(connectivity).setLinkProperties(wifi, lan("10.1.2.4"));
    // Robolectric doesn't fire network callbacks itself, so each registered callback gets the new
    // link properties by hand.
    for (ConnectivityManager.NetworkCallback cb : shadowOf(connectivity).getNetworkCallbacks()) {
      cb.onLinkPropertiesChanged(wifi, connectivity.getLinkProperties(wifi));
    }
    assertEquals("10.1.2.4", Files.readString(lanIpFile.toPath()));
    assertEquals("Game server running on port 8080",
        shadowOf(service).getLastForegroundNotification().extras.getString("android.text"));
  }

  private static LinkProperties lan(String ip) throws Exception {
    LinkProperties lp = new LinkProperties();
    // Only the address is expected in lan-ip.txt; the prefix length is not written.
    lp.addLinkAddress(new LinkAddress(InetAddress.getByName(ip), 24));
    return lp;
  }
}
