/*
 * Runs the Flavor hooks around Capacitor's bridge setup: beforeCreate runs before super.onCreate,
 * and afterCreate runs after it, once the bridge's WebView exists.
 */
package com.fenbevia.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Flavor.beforeCreate(this);
    super.onCreate(savedInstanceState);
    Flavor.afterCreate(this, bridge.getWebView());
  }
}
