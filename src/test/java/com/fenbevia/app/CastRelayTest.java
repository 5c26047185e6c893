/*
 * Runs CastRelay in relay mode against a node game server on port 8091. start reports a room code,
 * and then a mocked Cast receiver is attached. The test walks the channel protocol in order: hello
 * and room state on attach, hello and replayed state on ready, forwarding of host events with
 * acks, GETs limited to /api/ paths, and silence after detach. Every assertion takes the
 * receiver's inbox in arrival order, so the sends must keep this sequence.
 */
package com.fenbevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.verify;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Relay mode, as local play starts it, against the game-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CastRelayTest {
  @Test
  public void relayCarriesTheRoomBetweenServerAndReceiverUntilDetached() throws Exception {
    try (GameServer server = new GameServer(8091, Map.of())) {
      CompletableFuture<String> room = new CompletableFuture<>();
      CastRelay.start("http://127.0.0.1:8091", true, room::complete);
      // Waits up to 20 s for the callback; the code it delivers is checked in the hello and the
      // replayed state.
      String code = room.get(20, TimeUnit.SECONDS);
      Receiver tv = new Receiver();
      CastRelay.get().attach(tv.session);

      JSONObject hello = tv.next(10);
      assertEquals("{\"t\":\"hello\",\"room\":\"" + code + "\",\"mode\":\"relay\",\"server\":\"\"}", hello.toString());
      // the room's state follows, live or replayed, as the server's reply and the attach may cross
      assertTrue(tv.drain().stream().anyMatch(m -> "state".equals(m.optString("ev"))));

      tv.send("{\"t\":\"ready\"}");
      // ready draws a fresh hello and then the last state event, whose first argument carries the
      // room code.
      assertEquals("hello", tv.next(10).getString("t"));
      JSONObject replayed = tv.next(10);
      assertEquals("ev", replayed.getString("t"));
      assertEquals(code, replayed.getJSONArray("args").getJSONObject(0).getString("code"));

      // only host:* events pass; the server would answer any other one too
      tv.send("{\"t\":\"emit\",\"ev\":\"player:join\",\"args\":[{}],\"ack\":9}");
      // Ack 9 is never answered: the first ack seen is 10, which shows that player:join was
      // dropped and never forwarded.
      tv.send("{\"t\":\"emit\",\"ev\":\"host:start\",\"args\":[{}],\"ack\":10}");
      assertEquals("{\"t\":\"ack\",\"id\":10,\"args\":[{\"ok\":true}]}", tv.next(10).toString());
      JSONObject event = tv.next(10);
      assertEquals("state", event.getString("ev"));
      assertEquals("start", event.getJSONArray("args").getJSONObject(0).getString("phase"));

      // only /api/ paths are fetched, one at a time in order
      tv.send("{\"t\":\"get\",\"id\":6,\"path\":\"/play?room=" + code + "\"}");
      // The /play request gets no reply, so the first response is id 5, with status 200 and the
      // room JSON as a string body.
      tv.send("{\"t\":\"get\",\"id\":5,\"path\":\"/api/room/" + code + "\"}");
      JSONObject resp = tv.next(10);
      assertEquals(5, resp.getInt("id"));
      assertEquals(200, resp.getInt("status"));
      assertEquals("start", new JSONObject(resp.getString("body")).getString("phase"));

      CastRelay.get().detach();
      verify(tv.session).removeMessageReceivedCallbacks(BuildConfig.CAST_NAMESPACE);
      // The captured callback is still invoked directly after detach; the empty inbox after 2 s
      // shows that it no longer forwards.
      tv.send("{\"t\":\"emit\",\"ev\":\"host:next\",\"args\":[{}],\"ack\":11}");
      assertNull(tv.next(2));
    }
  }
}
