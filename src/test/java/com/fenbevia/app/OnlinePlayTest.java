/*
 * Runs the online path against a node game server on port 443 with a freshly made certificate for
 * the host name. Both the JVM's default HTTPS factory and socket.io's OkHttp client are set to
 * trust it. The picker's online choice must open the host's play URL for a room. A mocked receiver
 * attached afterwards must get a direct-mode hello that names the room and the host URL. A second
 * socket then hosts the same room to produce a state event. The receiver's emit, get and ready
 * requests must bring back nothing but hello messages.
 */
package com.fenbevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.OkHttpClient;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The online host stand-in serves https://quiz-host.example: the hosts file in the surefire
 *  settings points the name at this machine, and the device trusts the stand-in's certificate. */
@RunWith(RobolectricTestRunner.class)
public class OnlinePlayTest {
  @Test
  public void onlineChoiceOpensTheHostsRoomAndCastsItDirect() throws Exception {
    HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("quiz-host.example").build();
    File certFile = File.createTempFile("host", ".crt");
    File keyFile = File.createTempFile("host", ".key");
    Files.writeString(certFile.toPath(), cert.certificatePem());
    Files.writeString(keyFile.toPath(), cert.privateKeyPkcs8Pem());
    HandshakeCertificates trust = new HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate()).build();
    // This factory is process-wide, so later HttpsURLConnection use in this JVM trusts the
    // certificate too.
    HttpsURLConnection.setDefaultSSLSocketFactory(trust.sslSocketFactory());
    OkHttpClient client = new OkHttpClient.Builder()
        .sslSocketFactory(trust.sslSocketFactory(), trust.trustManager()).build();
    IO.setDefaultOkHttpWebSocketFactory(client);
    IO.setDefaultOkHttpCallFactory(client);

    try (GameServer host = new GameServer(443,
        Map.of("TLS_CERT", certFile.getPath(), "TLS_KEY", keyFile.getPath()))) {
      App app = App.start();
      // cloudReachable must find the host up once the server listens.
      assertEquals(true, app.page("cloudReachable"));
      app.page("choose", "online");
      String url = app.await("https://quiz-host.example/play?room=");
      assertTrue(url, url.matches("https://quiz-host\\.example/play\\?room=[A-Z]{4}&host=1"));

      Receiver tv = new Receiver();
      CastRelay.get().attach(tv.session);
      String code = url.substring(url.indexOf('=') + 1, url.indexOf('&'));
      JSONObject hello = tv.next(10);
      assertEquals("hello " + code + " direct https://quiz-host.example", hello.getString("t") + " "
          + hello.getString("room") + " " + hello.getString("mode") + " " + hello.getString("server"));
      // direct mode: the receiver talks to the host itself, and the relay passes nothing on,
      // neither the receiver's requests nor a state that another host socket of the room brings
      Socket other = IO.socket(URI.create(BuildConfig.HOST_URL), IO.Options.builder().setTransports(new String[] {"websocket"}).build());
      CompletableFuture<Object> state = new CompletableFuture<>();
      other.on("state", args -> state.complete(args[0]));
      other.connect();
      // resume with the room code makes this socket a host of the existing room, and the test
      // waits for its first state event.
      other.emit("host:create", new JSONObject().put("resume", code));
      state.get(10, TimeUnit.SECONDS);
      tv.send("{\"t\":\"emit\",\"ev\":\"host:start\",\"args\":[{}],\"ack\":1}");
      tv.send("{\"t\":\"get\",\"id\":2,\"path\":\"/api/room/" + code + "\"}");
      tv.send("{\"t\":\"ready\"}");
      List<JSONObject> rest = tv.drain();
      other.close();
      assertFalse(rest.isEmpty());
      // ready still brings a hello, but no ack, response or state may follow in direct mode.
      assertTrue(rest.toString(), rest.stream().allMatch(m -> "hello".equals(m.optString("t"))));
    }
  }

  @Test
  public void withNoHostTheCloudIsUnreachable() throws Exception {
    // No server runs here, so nothing answers at the host name, and cloudUp must return false
    // rather than throw.
    assertFalse(Flavor.cloudUp());
  }
}
