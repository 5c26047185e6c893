/*
 * Starts node main.js from stubs/nodejs-project with PORT, HOST and the given variables. It then
 * polls NodeService.isUp every 100 ms for up to 20 s. If node exits or the port never answers, the
 * process is killed and the constructor throws. close() kills node and waits for it to exit, so
 * the port is free for the next test.
 */
package com.fenbevia.app;

import java.io.File;
import java.util.Map;

/** The game-server stand-in (stubs/nodejs-project) run by this machine's node for a test. */
final class GameServer implements AutoCloseable {
  private final Process node;

  GameServer(int port, Map<String, String> env) throws Exception {
    ProcessBuilder pb = new ProcessBuilder("node", "main.js")
        .directory(new File("stubs/nodejs-project")).inheritIO();
    pb.environment().putAll(env);
    // PORT and HOST are put after env, so they always override a same-named entry in it.
    pb.environment().put("PORT", String.valueOf(port));
    pb.environment().put("HOST", "127.0.0.1");
    node = pb.start();
    for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end && node.isAlive();
        Thread.sleep(100)) {
      if (NodeService.isUp(port)) return;
    }
    close();
    throw new IllegalStateException("the game server did not start on port " + port);
  }

  @Override
  public void close() throws Exception {
    node.destroyForcibly().waitFor();
  }
}
