/*
 * Startup path for the Cast build. After the activity is created it adds a Cast button and loads a
 * mode-picker page, whose JavaScript bridge calls choose. Online mode starts a CastRelay in direct
 * mode against the configured host. Local mode starts NodeService, polls its status until the port
 * answers or an error is reported, then starts a relay in relay mode on the loopback port. Either
 * way the relay's room callback loads the host play page in the WebView, and attachSessions wires
 * current and later Cast sessions to the single relay.
 */
package com.fenbevia.app;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Cast flavor: adds a Cast button and a mode picker that starts either the online host
  * or a device-local server, relaying the room to a Chromecast. */
final class Flavor {
  static final boolean LOCAL = true;

  // ---------- mode picker ----------
  // The picker page calls choose() once; later calls are ignored until the activity is created
  // again.

  private static final String MODE_ASSET = "https://qb-shell/mode.html";
  /**
   * Set by the first choice and reset by afterCreate, so each new activity's picker takes effect
   * once.
   */
  private static volatile boolean chosen;   // guard vs re-entry

  static void beforeCreate(Activity a) {}

  static void afterCreate(Activity a, WebView wv) {
    if (wv == null) return;
    // Cleared for each new activity so its picker can choose once; only the first choose call
    // after this takes effect.
    chosen = false;

    addCastButton(a);

    // JS bridge used by the mode picker page
    wv.addJavascriptInterface(new Object() {
      @JavascriptInterface public String hostUrl() { return BuildConfig.HOST_URL; }
      // Runs cloudUp synchronously, so the page's call can block for up to about 4 s to connect
      // plus 4 s to read.
      @JavascriptInterface public boolean cloudReachable() { return Flavor.cloudUp(); }
      @JavascriptInterface
      public void choose(String mode) { // "local", otherwise online
        if (Flavor.chosen) return;
        Flavor.chosen = true;
        if ("local".equals(mode)) Flavor.startLocal(a, wv);
        else Flavor.startOnline(a, wv);
      }
    }, "FenbeviaMode");
    // The bridge is registered before the load so the picker page can reach FenbeviaMode; loadUrl
    // is posted to the UI thread.
    a.runOnUiThread(() -> wv.loadUrl(MODE_ASSET));
  }

  /** Reachability probe for the online host. */
  static boolean cloudUp() {
    try {
      HttpURLConnection c = (HttpURLConnection)
          new URL(BuildConfig.HOST_URL + "/healthz").openConnection();
      c.setConnectTimeout(4000); c.setReadTimeout(4000);
      // Only an HTTP 200 counts as reachable; other statuses, timeouts and exceptions all give
      // false.
      return c.getResponseCode() == 200;
    } catch (Exception e) { return false; }
  }

  private static void startOnline(Activity a, WebView wv) {
    // Strips trailing slashes, e.g. a host ending in "//" loses both, so "/play" and "/healthz"
    // join with a single slash.
    String base = BuildConfig.HOST_URL.replaceAll("/+$", "");
    // CastRelay.start builds at most one relay per process; if one already holds a room, the
    // callback fires at once with that code.
    CastRelay.start(base, false, code ->
        a.runOnUiThread(() ->
            wv.loadUrl(base + "/play?room=" + code + "&host=1")));
    a.runOnUiThread(() -> attachSessions(a));
  }

  private static void startLocal(Activity a, WebView wv) {
    // Uses the application context so the service start is not tied to this activity.
    NodeService.start(a.getApplicationContext());
    new Thread(() -> {
      long t0 = System.currentTimeMillis();
      String error = null;
      int port = -1;
      // Polls every 250 ms for up to 180 000 ms, which is the 3 minutes in the timeout message.
      while (System.currentTimeMillis() - t0 < 180_000) {
        JSONObject st = NodeService.readStatus(a);
        // An ok status is not enough; the port must also answer isUp. A missing port defaults to
        // the server's PORT.
        if (st != null && st.optBoolean("ok") && NodeService.isUp(st.optInt("port", NodeService.PORT))) {
          port = st.optInt("port", NodeService.PORT);
          break;
        }
        // Gives up early only on a definite failure: not ok, not starting, and carrying an error
        // field.
        if (st != null && !st.optBoolean("ok") && !st.optBoolean("starting") && st.has("error")) {
          error = st.optString("error");
          break;
        }
        // An interrupt ends the thread without showing any page.
        try { Thread.sleep(250); }
        catch (InterruptedException e) { return; }
      }
      if (port < 0) {
        final String msg = error != null ? error : "The game server did not start within 3 minutes.";
        // Message and log tail are HTML-escaped before going into the inline error page.
        a.runOnUiThread(() -> wv.loadDataWithBaseURL(null,
            "<body style='background:#1a0b3d;color:#fff;font-family:sans-serif;padding:20px'>"
                + "<h2>Quizzlebop</h2><p>" + TextUtils.htmlEncode(msg) + "</p>"
                + "<pre style='white-space:pre-wrap;font-size:11px'>" +
                TextUtils.htmlEncode(NodeService.logTail(a, 3000)) + "</pre>",
            "text/html", "utf-8", null));
        return;
      }
      final int p = port;
      // The server is on this device's loopback address, so relay mode is used. Hello then sends
      // an empty server and the receiver's emits and API gets pass through the relay.
      CastRelay.start("http://127.0.0.1:" + p, true,
          code -> a.runOnUiThread(() ->
              wv.loadUrl("http://127.0.0.1:" + p + "/play?room=" + code + "&host=1")));
      a.runOnUiThread(() -> attachSessions(a));
    }, "wait-server").start();
  }

  // ---------- cast button ----------

  private static void addCastButton(Activity a) {
    // Without a valid Cast application ID there is no button, and attachSessions also returns
    // early.
    if (!CastOptionsProvider.configured()) {
      Log.w(TAG, "castAppId not set in app.config.json \u2013 Cast disabled (no Default Media Receiver fallback)");
      Toast.makeText(a, "Cast not configured (castAppId in app.config.json)", Toast.LENGTH_LONG).show();
      return;
    }
    try {
      // Throws when Play services are missing or outdated; the catch below keeps the game running
      // without Cast.
      CastContext.getSharedInstance(a);
      // button in a themed wrapper so the dialog picks up a sane style
      MediaRouteButton b = new MediaRouteButton(new ContextThemeWrapper(a, androidx.appcompat.R.style.Theme_AppCompat));
      CastButtonFactory.setUpMediaRouteButton(a.getApplicationContext(), b);
      b.setContentDescription("Cast");
      b.setBackgroundResource(android.R.drawable.dialog_holo_dark_frame);
      // A 56 dp square anchored bottom-end with 12 dp margins; with density 2.75, dp gives 154 px.
      FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(a, 56), dp(a, 56),
          Gravity.BOTTOM | Gravity.END);
      lp.setMargins(0, 0, dp(a, 12), dp(a, 12));
      a.addContentView(b, lp);
      b.setVisibility(View.VISIBLE);
    } catch (Exception e) {
      // Play services missing/outdated -> no Cast UI, but the game still works
      Log.e(TAG, "Cast unavailable (Google Play services?)", e);
    }
  }

  private static void attachSessions(Activity a) {
    if (!CastOptionsProvider.configured()) return;
    try {
      CastContext c = CastContext.getSharedInstance(a);
      c.getSessionManager().addSessionManagerListener(LISTENER, CastSession.class);
      CastSession cur = c.getSessionManager().getCurrentCastSession();
      // The listener reports only later events, so an already connected session is attached here.
      // Nothing is attached if no relay exists yet.
      if (cur != null && cur.isConnected() && CastRelay.get() != null) CastRelay.get().attach(cur);
    } catch (Exception e) {
      Log.e(TAG, "session manager", e);
    }
  }

  /**
   * Started and resumed sessions are attached to the relay and ended sessions detached; the other
   * callbacks only log or do nothing.
   */
  private static final SessionManagerListener<CastSession> LISTENER = new SessionManagerListener<CastSession>() {
    @Override public void onSessionStarting(CastSession s) {}
    @Override public void onSessionStarted(CastSession s, String sessionId) {
      CastRelay r = CastRelay.get(); if (r != null) r.attach(s);
    }
    @Override public void onSessionStartFailed(CastSession s, int error) { Log.w(TAG, "cast start failed " + error); }
    @Override public void onSessionEnding(CastSession s) {}
    @Override public void onSessionEnded(CastSession s, int error) {
      CastRelay r = CastRelay.get(); if (r != null) r.detach();
    }
    @Override public void onSessionResuming(CastSession s, String sessionId) {}
    @Override public void onSessionResumed(CastSession s, boolean wasSuspended) {
      CastRelay r = CastRelay.get(); if (r != null) r.attach(s);
    }
    @Override public void onSessionResumeFailed(CastSession s, int error) {}
    @Override public void onSessionSuspended(CastSession s, int reason) {}
  };

  private static final String TAG = CastRelay.TAG;
  /**
   * Converts dp to pixels with rounding, e.g. 12 dp at density 1.5 gives 18 px.
   */
  private static int dp(Activity a, int v) {
    return Math.round(v * a.getResources().getDisplayMetrics().density);
  }

  private Flavor() {}
}
