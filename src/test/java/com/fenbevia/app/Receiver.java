/*
 * Mocks a CastSession that reports itself connected and turns each message sent on the Cast
 * namespace into a JSONObject queued in an inbox. send() plays the TV side: it captures the
 * callback that the code under test registered for the namespace and invokes it, so a relay must
 * be attached before the first send. next() and drain() read the inbox in arrival order.
 */
package com.fenbevia.app;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.framework.CastSession;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.mockito.ArgumentCaptor;

/** A TV's receiver behind a test double of a connected CastSession. */
final class Receiver {
  final CastSession session = mock(CastSession.class);
  private final BlockingQueue<JSONObject> inbox = new LinkedBlockingQueue<>();

  Receiver() throws Exception {
    when(session.isConnected()).thenReturn(true);
    when(session.sendMessage(eq(BuildConfig.CAST_NAMESPACE), anyString())).thenAnswer(call -> {
      // A message that isn't JSON makes the JSONObject constructor throw inside sendMessage.
      inbox.add(new JSONObject((String) call.getArgument(1)));
      return null;
    });
  }

  /** Sends a message from the receiver over the channel that the relay registered. */
  void send(String json) throws Exception {
    ArgumentCaptor<Cast.MessageReceivedCallback> channel =
        ArgumentCaptor.forClass(Cast.MessageReceivedCallback.class);
    // verify fails if no callback was ever registered; if several were registered, getValue gives
    // the last one.
    verify(session).setMessageReceivedCallbacks(eq(BuildConfig.CAST_NAMESPACE), channel.capture());
    // The CastDevice argument is passed as null.
    channel.getValue().onMessageReceived(null, BuildConfig.CAST_NAMESPACE, json);
  }

  /** The next message that reached the receiver, or null after the given seconds. */
  JSONObject next(int seconds) throws InterruptedException {
    return inbox.poll(seconds, TimeUnit.SECONDS);
  }

  /** What reaches the receiver until a second passes with nothing more. */
  List<JSONObject> drain() throws InterruptedException {
    List<JSONObject> all = new ArrayList<>();
    // Stops at the first gap of 1 s, so a message arriving later stays queued for next().
    for (JSONObject m; (m = next(1)) != null; ) all.add(m);
    return all;
  }
}
