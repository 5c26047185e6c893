/*
 * Runs a bundled Node.js server inside the app process from an Android service, keeping the device
 * awake and publishing its LAN address. start launches the service; onCreate goes foreground,
 * takes wake and Wi-Fi locks, records the LAN IPv4 in the lanIp field and in lan-ip.txt, watches
 * the default network, then launches Node once on a dedicated thread. That thread unpacks the
 * project zip from assets when its stamp changes, passes port, host, state paths and the IP
 * through environment variables, and runs the BOOT script. The app and Node share files/state:
 * server-status.json carries failures, and logTail reads node.log back from it.
 */
package com.fenbevia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class NodeService extends Service {
  /** Bootstrap script run with "node -e": guards the Buffer slice methods
   *  against out-of-range arguments (with a manual UTF-8 decode fallback),
   *  keeps the event loop alive, then loads QB_MAIN and records a load
   *  failure in server-status.json. */
  static final String BOOT =
      "const P=Buffer.prototype,o=P.utf8Slice;"
      + "P.utf8Slice=function(s,e){try{return o.call(this,s,e)}catch(x){"
      + "const n=this.length;s=(typeof s==='number'&&s>=0)?Math.min(s,n):0;"
      + "e=(typeof e==='number'&&e>=s)?Math.min(e,n):n;"
      + "if(!P.qbWarned){P.qbWarned=1;console.error('utf8Slice guard active (bad range from this CPU/emulator)')}"
      + "try{return o.call(this,s,e)}catch(y){return D(this,s,e)}}};"
      + "['asciiSlice','latin1Slice','hexSlice','base64Slice','base64urlSlice','ucs2Slice'].forEach(function(k){"
      + "const f=P[k];if(!f)return;P[k]=function(s,e){try{return f.call(this,s,e)}catch(x){"
      + "const n=this.length;s=(typeof s==='number'&&s>=0)?Math.min(s,n):0;"
      + "e=(typeof e==='number'&&e>=s)?Math.min(e,n):n;return f.call(this,s,e)}}});"
      + "function D(b,s,e){let r='',c=[];for(let i=s;i<e;){"
      + "let x=b[i++],u;"
      + "if(x<128)u=x;"
      + "else if(x>=192&&x<224&&i<e)u=((x&31)<<6)|(b[i++]&63);"
      + "else if(x>=224&&x<240&&i+1<e){u=((x&15)<<12)|((b[i]&63)<<6)|(b[i+1]&63);i+=2}"
      + "else if(x>=240&&i+2<e){u=((x&7)<<18)|((b[i]&63)<<12)|((b[i+1]&63)<<6)|(b[i+2]&63);i+=3}"
      + "else u=65533;"
      + "if(u>65535){u-=65536;c.push(55296+(u>>10),56320+(u&1023))}else c.push(u);"
      + "if(c.length>8000){r+=String.fromCharCode.apply(null,c);c=[]}}"
      + "return r+String.fromCharCode.apply(null,c)}"
      + "process.on('uncaughtException',function(e){console.error('uncaught',e&&e.stack||e)});"
      + "setInterval(function(){},1<<30);"
      + "try{require(process.env.QB_MAIN)}catch(e){console.error('main.js failed',e&&e.stack||e);"
      + "try{require('fs').writeFileSync(require('path').join(process.env.STATE_DIR,'server-status.json'),JSON.stringify({ok:false,error:String(e&&e.stack||e)}))}catch(z){}}";
  static final String TAG = "Fenbevia";
  /**
   * Passed to Node as PORT and shown in the notification text; isUp can probe it on 127.0.0.1.
   */
  static final int PORT = 8080;
  /**
   * Static and volatile, so it outlives a destroyed and re-created service within the same process
   * and is seen across threads; nothing resets it to false.
   */
  private static volatile boolean nodeStarted = false;
  /**
   * Written by updateLanIp from onCreate and the network callbacks, and read by the nodejs thread
   * and currentLanIp.
   */
  private static volatile String lanIp = null;
  private PowerManager.WakeLock wakeLock;
  private WifiManager.WifiLock wifiLock;
  private ConnectivityManager.NetworkCallback netCb;

  /**
   * If startService throws IllegalStateException, API 26+ retries as a foreground service, which
   * goForeground in onCreate then satisfies; below 26 the exception is dropped and the service is
   * not started.
   */
  static void start(Context ctx) {
    if (!nodeStarted) {
      // Only the first start removes the status file; once node runs in this
      // process the existing status stays on disk.
      new File(new File(ctx.getFilesDir(), "state"), "server-status.json").delete();
    }
    Intent i = new Intent(ctx, NodeService.class);
    try {
      ctx.startService(i);
    } catch (IllegalStateException e) {
      if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i);
    }
  }

  /** True if something accepts connections on the given local port. */
  static boolean isUp(int port) {
    try (Socket s = new Socket()) {
      // A refused connection or the 300 ms timeout both land in the catch and report the port as
      // down.
      s.connect(new InetSocketAddress("127.0.0.1", port), 300);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /** Current LAN IPv4 (null when none was found). */
  static String currentLanIp() { return lanIp; }

  @Override public void onCreate() {
    super.onCreate();
    try {
      // The locks below are taken whether or not the foreground start succeeded.
      goForeground();
    } catch (Exception e) {
      // If the foreground start is refused, keep running as a plain service.
      Log.e(TAG, "startForeground failed – server keeps running while the app is visible", e);
    }
    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "fenbevia:server");
    // Not reference-counted, so the single release in onDestroy frees it however many times
    // acquire ran; the acquire has no timeout.
    wakeLock.setReferenceCounted(false);
    wakeLock.acquire();
    WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    if (wm != null) {
      wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "fenbevia:wifi");
      wifiLock.setReferenceCounted(false);
      wifiLock.acquire();
    }
    // Runs before startNodeOnce so the nodejs thread can already pass LAN_IP at launch.
    updateLanIp();
    watchNetwork();
    startNodeOnce();
    Log.i(TAG, "service created");
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // After the process is killed the service is recreated in a fresh process where nodeStarted is
    // false again, so Node starts anew.
    return START_STICKY;
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  @Override public void onDestroy() {
    // Only the locks and the network callback are released; Node itself is not stopped.
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
    if (netCb != null) {
      try { ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
          .unregisterNetworkCallback(netCb); } catch (Exception ignored) {}
    }
    Log.i(TAG, "service destroyed (Node keeps running in this process until it ends)");
    super.onDestroy();
  }

  /**
   * Uses the fixed notification id 1 on the low-importance "server" channel and passes the
   * special-use foreground type on API 34+.
   */
  private void goForeground() {
    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= 26) {
      nm.createNotificationChannel(new NotificationChannel("server",
          getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
    }
    // Tapping the ongoing notification opens MainActivity.
    PendingIntent open = PendingIntent.getActivity(this, 0,
        new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder b = Build.VERSION.SDK_INT >= 26
        ? new Notification.Builder(this, "server") : new Notification.Builder(this);
    Notification n = b.setContentTitle(getString(R.string.app_name))
        .setContentText("Game server running on port " + PORT)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setOngoing(true).setContentIntent(open).build();
    if (Build.VERSION.SDK_INT >= 34) {
      startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    } else {
      startForeground(1, n);
    }
  }

  /** Re-publish the LAN IP whenever the default network changes. */
  private void watchNetwork() {
    // Below API 24 no callback is registered, so the IP stays as detected in onCreate.
    if (Build.VERSION.SDK_INT < 24) return;
    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    netCb = new ConnectivityManager.NetworkCallback() {
      @Override public void onAvailable(Network n) { updateLanIp(); }
      @Override public void onLost(Network n) { updateLanIp(); }
      @Override public void onLinkPropertiesChanged(Network n, LinkProperties lp) { updateLanIp(); }
    };
    try { cm.registerDefaultNetworkCallback(netCb); } catch (Exception e) {
      Log.w(TAG, "network callback", e);
    }
  }

  /**
   * No address is written as an empty file rather than a missing one; its path goes to Node as
   * LAN_IP_FILE, and each call overwrites it.
   */
  private void updateLanIp() {
    String ip = detectLanIp(this);
    lanIp = ip;
    try {
      File f = new File(stateDir(), "lan-ip.txt");
      try (OutputStream o = new FileOutputStream(f)) {
        o.write((ip == null ? "" : ip).getBytes(StandardCharsets.UTF_8));
      }
    } catch (Exception e) { Log.w(TAG, "write lan ip", e); }
    Log.i(TAG, "LAN IP: " + ip);
  }

  /** Best LAN IPv4. Prefers the connectivity API (wifi/ethernet networks)
   *  and falls back to interface names. */
  static String detectLanIp(Context ctx) {
    try {
      ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
      for (Network n : cm.getAllNetworks()) {
        NetworkCapabilities c = cm.getNetworkCapabilities(n);
        if (c != null && (c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            || c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
          LinkProperties lp = cm.getLinkProperties(n);
          if (lp == null) continue;
          for (LinkAddress la : lp.getLinkAddresses()) {
            InetAddress a = la.getAddress();
            if (a instanceof Inet4Address && !a.isLoopbackAddress())
              return a.getHostAddress();
          }
        }
      }
    } catch (Exception e) { Log.w(TAG, "connectivity ip", e); }
    try {
      for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (!ni.isUp() || ni.isLoopback()) continue;
        String nm = ni.getName();
        if (!nm.startsWith("wlan") && !nm.startsWith("eth") && !nm.startsWith("ap")
            && !nm.startsWith("swlan")) continue;
        for (InetAddress a : Collections.list(ni.getInetAddresses()))
          if (a instanceof Inet4Address) return a.getHostAddress();
      }
    } catch (Exception e) { Log.w(TAG, "iface ip", e); }
    return null;
  }

  /**
   * Creates the directory on every call, so callers can write into it directly.
   */
  private File stateDir() {
    File d = new File(getFilesDir(), "state"); d.mkdirs(); return d;
  }

  /** Node can only be started once per process; it runs on its own "nodejs"
   *  thread and keeps running after the service is destroyed. */
  private void startNodeOnce() {
    if (nodeStarted) return;
    // Set before the thread starts, so a second onCreate in this process skips launch even while
    // extraction is still running.
    nodeStarted = true;
    File projectDir = new File(getFilesDir(), "nodejs-project");
    File state = stateDir();
    // Clears a stale status so readStatus returns null until BOOT or this thread writes a new one.
    new File(state, "server-status.json").delete();
    new Thread(null, () -> {
      try {
        // Extraction runs here on the nodejs thread, keeping the zip work off the main thread.
        extractProjectIfNeeded(getAssets(), projectDir);
        NodeBridge.setEnv("PORT", String.valueOf(PORT));
        NodeBridge.setEnv("HOST", "0.0.0.0");
        NodeBridge.setEnv("NODE_ENV", "production");
        NodeBridge.setEnv("STATE_DIR", state.getAbsolutePath());
        NodeBridge.setEnv("LAN_IP_FILE", new File(state, "lan-ip.txt").getAbsolutePath());
        // Set only if known at launch; later IP changes reach Node only through the lan-ip.txt
        // file.
        if (lanIp != null) NodeBridge.setEnv("LAN_IP", lanIp);
        Log.i(TAG, "starting node " + projectDir);
        // The bootstrap runs via -e; the main script path is passed through env.
        NodeBridge.setEnv("QB_MAIN", new File(projectDir, "main.js").getAbsolutePath());
        // "-e" evaluates BOOT, which in turn requires the path stored in QB_MAIN.
        String[] args = { "node", "-e", BOOT };
        File override = new File(getFilesDir(), "node-args.txt");
        // Debug builds only: each line of node-args.txt becomes one argument and replaces the
        // whole list; read trims the text, so a trailing newline adds no empty argument.
        if (BuildConfig.DEBUG && override.exists())
          args = read(new FileInputStream(override)).split("\n");
        // The returned value is logged and recorded as the exit code in server-status.json.
        int code = NodeBridge.startNode(args);
        Log.e(TAG, "node exited with " + code);
        writeStatusError(state, "Node.js exited (code " + code + ")");
      } catch (Throwable e) {
        Log.e(TAG, "node failed", e);
        writeStatusError(state, "Server failed to start: " + e.toString());
      }
    }, "nodejs", 16L * 1024 * 1024).start();
  }

  /**
   * Overwrites the file with {"ok":false,"error":msg}, the same shape BOOT writes when main.js
   * fails to load.
   */
  static void writeStatusError(File state, String msg) {
    try (OutputStream o = new FileOutputStream(new File(state, "server-status.json"))) {
      JSONObject j = new JSONObject();
      j.put("ok", false); j.put("error", msg);
      o.write(j.toString().getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) { Log.w(TAG, "status", e); }
  }

  /**
   * Returns null when the file is missing, unreadable or not valid JSON, which includes the time
   * right after start deleted it.
   */
  static JSONObject readStatus(Context ctx) {
    try {
      return new JSONObject(read(new FileInputStream(
          new File(new File(ctx.getFilesDir(), "state"), "server-status.json"))));
    } catch (Exception e) { return null; }
  }

  static String logTail(Context ctx, int maxChars) {
    try {
      String s = read(new FileInputStream(
          new File(new File(ctx.getFilesDir(), "state"), "node.log")));
      // Keeps only the last maxChars characters: a 10000-character log with maxChars 2000 yields
      // characters 8000 to 9999. A missing log yields "".
      return s.length() > maxChars ? s.substring(s.length() - maxChars) : s;
    } catch (Exception e) { return ""; }
  }

  /** Extract assets/nodejs-project.zip into dir whenever the asset stamp changes. */
  static void extractProjectIfNeeded(AssetManager am, File dir)
      throws Exception {
    // Both stamps pass through read, so surrounding whitespace is ignored; any other difference
    // triggers a full wipe and re-extraction.
    String stamp = read(am.open("nodejs-project.stamp"));
    File stampFile = new File(dir, ".stamp");
    if (stampFile.exists() && stamp.equals(read(new FileInputStream(stampFile))))
      return;
    // Wiping first keeps files removed from the new zip from lingering in the project directory.
    deleteRec(dir);
    dir.mkdirs();
    byte[] buf = new byte[65536];
    try (ZipInputStream z = new ZipInputStream(am.open("nodejs-project.zip"))) {
      ZipEntry e;
      String root = dir.getCanonicalPath() + File.separator;
      while ((e = z.getNextEntry()) != null) {
        File out = new File(dir, e.getName());
        if (!out.getCanonicalPath().startsWith(root))   // zip-slip guard
          throw new SecurityException("bad zip entry " + e.getName());
        if (e.isDirectory()) { out.mkdirs(); continue; }
        // Creates parents for file entries whose directories are not listed in the zip.
        out.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(out)) {
          int n;
          while ((n = z.read(buf)) > 0) o.write(buf, 0, n);
        }
      }
    }
    // The stamp is written last, so an extraction interrupted midway leaves no matching stamp and
    // is redone on the next start.
    try (FileOutputStream o = new FileOutputStream(stampFile)) {
      o.write(stamp.getBytes(StandardCharsets.UTF_8));
    }
  }

  /**
   * Closes the given stream, decodes it as UTF-8 and trims it, so an empty or whitespace-only
   * stream yields "".
   */
  static String read(InputStream in) throws Exception {
    try (InputStream i = in) {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      byte[] buf = new byte[4096]; int n;
      while ((n = i.read(buf)) > 0) b.write(buf, 0, n);
      return b.toString("UTF-8").trim();
    }
  }

  /**
   * Deletes depth-first because a directory must be empty to delete; listFiles returns null for
   * plain files and missing paths, and failed deletes are ignored.
   */
  private static void deleteRec(File f) {
    File[] kids = f.listFiles();
    if (kids != null) for (File k : kids) deleteRec(k);
    f.delete();
  }
}
