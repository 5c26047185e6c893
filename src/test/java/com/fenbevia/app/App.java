/*
 * Launches MainActivity under Robolectric and then acts as the page. page() reflectively calls
 * methods on the JavaScript interface that the activity registered as FenbeviaMode. await() polls
 * until the WebView's last loaded URL, or its last loadDataWithBaseURL content, starts with a
 * prefix. Every read idles the main looper first, so work that was posted, such as a page load,
 * has run before the check.
 */
package com.fenbevia.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as the launcher does and plays the page's part on its FenbeviaMode bridge. */
final class App {
  final MainActivity activity;
  final WebView webView;

  private App(MainActivity activity) {
    this.activity = activity;
    this.webView = activity.getBridge().getWebView();
  }

  static App start() {
    // the device's part: an installed WebView package
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0.0.0";
    // Registered before the activity is built, so the WebView it creates finds an installed
    // package.
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    App app = new App(Robolectric.buildActivity(MainActivity.class).setup().get());
    shadowOf(Looper.getMainLooper()).idle();
    return app;
  }

  /** Calls a method of the page's FenbeviaMode bridge, as mode.html does. */
  Object page(String method, String... args) throws Exception {
    Object bridge = shadowOf(webView).getJavascriptInterface("FenbeviaMode");
    Class<?>[] types = new Class<?>[args.length];
    // Every parameter is looked up as String, so page("choose", "local") finds choose(String). A
    // bridge method taking any other type makes getMethod throw NoSuchMethodException.
    java.util.Arrays.fill(types, String.class);
    return bridge.getClass().getMethod(method, types).invoke(bridge, (Object[]) args);
  }

  /** Runs the main looper until the WebView shows a page that starts with prefix, or 90 s pass. */
  String await(String prefix) throws InterruptedException {
    long end = System.currentTimeMillis() + 90_000;
    while (System.currentTimeMillis() < end) {
      String url = url();
      ShadowWebView.LoadDataWithBaseURL data = shadowOf(webView).getLastLoadDataWithBaseURL();
      if (url != null && url.startsWith(prefix)) return url;
      // Error pages come as HTML data rather than as a URL load, so the data is matched too, as
      // with await("<body").
      if (data != null && data.data.startsWith(prefix)) return data.data;
      Thread.sleep(100);
    }
    throw new AssertionError("no page " + prefix + " but " + url());
  }

  String url() {
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(webView).getLastLoadedUrl();
  }
}
