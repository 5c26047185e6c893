package com.fenbevia.app;

import android.util.Log;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastSession;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridges the host's socket.io connection to a Cast receiver over the Cast message channel.
 *
 * Wire format:
 *   host->receiver: {t:'hello',room,mode,server} | {t:'ev',ev,args} | {t:'resp',id,status,body}
 *                  | {t:'ack',id,args}
 *   receiver->host: {t:'ready'} | {t:'emit',ev,args,ack} | {t:'get',id,path}
 *
 * 'ev', 'ack' and 'resp' are only sent in relay mode; 'emit' and 'get' are only handled there.
 */
final class CastRelay {
  static final String TAG = "FenbeviaCast";

  interface RoomCallback { void onRoom(String code); }

  private final String base;                 // host base URL, no trailing slash
  private final boolean relay;
  private final Socket socket;               // socket.io to the server
  /**
   * One thread, so proxied GETs run one at a time in submission order; a slow request delays the
   * next.
   */
  private final ExecutorService http = Executors.newSingleThreadExecutor();

  // mutated from the socket-io thread (callbacks)
  private volatile String room;
  private volatile String lastStateJson;     // cache so a late TV gets the board at once
  private volatile CastSession session;      // nullable
  private final ConcurrentHashMap<String, Boolean> seen = new ConcurrentHashMap<>();

  /** relay=false: the receiver connects to base itself.
    * relay=true: server events and receiver requests pass through this relay. */
  private CastRelay(String base, boolean relay, RoomCallback cb) {
    this.base = base;
    this.relay = relay;

    // Reconnection keeps the relay alive; each reconnect fires EVENT_CONNECT again and re-creates
    // or resumes the room.
    IO.Options o = IO.Options.builder()
        .setTransports(new String[] { "websocket" }) // websocket only, no polling
        .setReconnection(true)
        .build();
    socket = IO.socket(URI.create(base), o);

    socket.on(Socket.EVENT_CONNECT, d -> {
      // create/resume the room on the server; remember the code
      JSONObject p = new JSONObject();
      // On reconnect, ask the server to resume the same room so clients and the TV keep their
      // code.
      try { if (room != null) p.put("resume", room); } catch (Exception ignore) {}
      socket.emit("host:create", new Object[] { p }, args -> {
        JSONObject r = args.length > 0 && args[0] instanceof JSONObject ? (JSONObject) args[0] : null;
        // A missing, non-object or not-ok reply leaves the room unchanged and sends no hello.
        if (r == null || !r.optBoolean("ok")) return;
        // The callback fires only for the first code; later reconnects just re-send hello with the
        // possibly new code.
        boolean first = room == null;
        room = r.optString("code");
        Log.i(TAG, "host room " + room);
        if (first) cb.onRoom(room);
        sendHello();
      });
    });

    // The last "state" event is cached in both modes, but only relay mode forwards events to the
    // TV.
    socket.onAnyIncoming(args -> {
      if (args.length == 0) return;
      String ev = String.valueOf(args[0]);
      JSONArray rest = new JSONArray();
      for (int i = 1; i < args.length; i++) rest.put(args[i]);
      JSONObject m = new JSONObject();
      try { m.put("t", "ev").put("ev", ev).put("args", rest); } catch (Exception ignore) {}
      String json = m.toString();
      if ("state".equals(ev)) lastStateJson = json;
      if (relay) send(json);                  // relay mode: socket -> TV
    });

    socket.connect();
  }

  // ---------- lifecycle (one relay per process) ----------

  private static CastRelay instance;

  /**
   * A second start ignores its base and relay arguments; its callback runs only if the existing
   * relay already has a room.
   */
  static synchronized CastRelay start(String base, boolean relay, RoomCallback cb) {
    if (instance != null) {
      if (instance.room != null) cb.onRoom(instance.room);
      return instance;
    }
    instance = new CastRelay(base, relay, cb);
    return instance;
  }
  static CastRelay get() { return instance; }

  /** Wire a new/resumed Cast session to the relay. */
  void attach(CastSession s) {
    session = s;
    try {
      s.setMessageReceivedCallbacks(BuildConfig.CAST_NAMESPACE, (CastDevice d, String ns, String msg) -> onReceiverMessage(msg));
    } catch (Exception e) {
      Log.e(TAG, "setMessageReceivedCallbacks", e);
    }
    sendHello();
  }

  void detach() {
    CastSession s = session;
    session = null;
    if (s != null) {
      try { s.removeMessageReceivedCallbacks(BuildConfig.CAST_NAMESPACE); } catch (Exception ignore) {}
    }
  }

  // ---------- host -> receiver ----------

  private void sendHello() {
    // Hello needs both a room and a session, so whichever arrives last (create reply, attach or
    // "ready") triggers it.
    if (room == null || session == null) return;
    JSONObject m = new JSONObject();
    try {
      m.put("t", "hello").put("room", room)
       .put("mode", relay ? "relay" : "direct")
       .put("server", relay ? "" : base);
    } catch (Exception ignore) {}
    send(m.toString());
    // Replay the cached board so a TV attaching mid-game doesn't wait for the next state event.
    if (relay && lastStateJson != null) send(lastStateJson);
  }

  private void send(String json) {
    // Copy the field once: detach may clear it from another thread between the check and the send.
    CastSession s = session;
    if (s == null || !s.isConnected()) return;
    // Only warns; the message is still sent and may be rejected by the Cast SDK.
    if (json.length() > 60000) Log.w(TAG, "cast message close to 64 KB limit: " + json.length());
    try { s.sendMessage(BuildConfig.CAST_NAMESPACE, json); }
    catch (Exception e) { Log.w(TAG, "sendMessage", e); }
  }

  // ---------- receiver -> host ----------

  private void onReceiverMessage(String message) {
    try {
      JSONObject m = new JSONObject(message);
      switch (m.optString("t")) {
        case "ready":
          sendHello();
          break;
        case "emit": {
          if (!relay) break;                 // direct mode: the receiver talks to the server itself
          String ev = m.getString("ev");
          // Only host:* events are forwarded from the receiver to the server.
          if (!ev.startsWith("host:")) break;                    // receiver may only send host:* over the wire
          JSONArray a = m.optJSONArray("args");
          Object[] args = new Object[a == null ? 0 : a.length()];
          for (int i = 0; i < args.length; i++) args[i] = a.get(i);
          // A missing or JSON-null ack means fire-and-forget; otherwise the ack id is echoed back
          // unchanged so the receiver can match the reply.
          if (m.isNull("ack")) {
            socket.emit(ev, args);
          } else {
            Object id = m.get("ack");
            socket.emit(ev, args, res -> {
              JSONArray r = new JSONArray();
              for (Object x : res) r.put(x);
              JSONObject out = new JSONObject();
              try { out.put("t", "ack").put("id", id).put("args", r); } catch (Exception ignore) {}
              send(out.toString());
            });
          }
          break;
        }
        case "get": {
          if (!relay) break;                 // direct mode: the receiver fetches from the server itself
          Object id = m.get("id");
          String path = m.optString("path");
          // The path is appended to the base URL, so only paths under /api/ are fetched.
          if (!path.startsWith("/api/")) break;                  // only API paths are proxied
          http.execute(() -> {
            JSONObject out = new JSONObject();
            try {
              HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
              c.setConnectTimeout(3000);
              c.setReadTimeout(5000);
              int code = c.getResponseCode();
              // Error statuses read the error stream, which may be null; the body is then empty. The
              // stream is closed after reading so the connection is released.
              InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
              ByteArrayOutputStream b = new ByteArrayOutputStream();
              byte[] buf = new byte[8192];
              if (in != null) { try { for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n); } finally { in.close(); } }
              out.put("t", "resp").put("id", id).put("status", code).put("body", b.toString("UTF-8"));
            } catch (Exception e) {
              // Any failure (timeout, refused connection, bad URL) still answers the request id,
              // with status 502 and an empty body.
              try { out.put("t", "resp").put("id", id).put("status", 502).put("body", ""); } catch (Exception ignore) {}
            }
            send(out.toString());
          });
          break;
        }
      }
    } catch (Exception e) {
      // Malformed JSON or a missing ev or id drops the message with only a log, so no resp or ack
      // is sent.
      Log.w(TAG, "bad receiver message", e);
    }
  }
}
