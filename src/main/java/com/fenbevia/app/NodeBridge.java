package com.fenbevia.app;

/**
 * Loading this class loads both native libraries; a missing library fails class initialization.
 */
final class NodeBridge {
    static {
        // node is loaded before native-lib
        System.loadLibrary("node");
        System.loadLibrary("native-lib");
    }

    private NodeBridge() {}

    /**
     * Starts Node with the given command-line arguments.
     */
    static native int startNode(String[] args);

    /**
     * Sets an environment variable for the Node process.
     */
    static native void setEnv(String key, String value);
}
