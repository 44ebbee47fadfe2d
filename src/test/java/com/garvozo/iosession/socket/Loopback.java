/*
 * Builds a connected socket pair on the loopback address through a short-lived ServerSocket. It
 * also gives UTF-8 helpers for turning test strings into bytes and for reading an exact number of
 * bytes back.
 */
package com.garvozo.iosession.socket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Connected socket pairs on the loopback address, for the tests.
 */
final class Loopback {

    /**
     * The upper bound, in milliseconds, for the test waits.
     */
    static final int WAIT_MS = 5000;

    private Loopback() {}

    /** Returns {local, peer}. The peer's reads time out, so no test waits forever on it. */
    static Socket[] connectedPair() throws IOException {
        // Port 0 picks a free port, and the backlog of 1 is enough for the single connection.
        // Closing the server does not close the accepted socket.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(WAIT_MS);
            // The connect completes into the backlog before accept runs, so one thread can build
            // both ends.
            Socket local = new Socket(server.getInetAddress(), server.getLocalPort());
            Socket peer = server.accept();
            peer.setSoTimeout(WAIT_MS);
            return new Socket[] {local, peer};
        }
    }

    static byte[] bytes(String text) {
        return text.getBytes(UTF_8);
    }

    static String read(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        // readFully blocks until all length bytes have arrived, or throws EOFException if the
        // stream ends first. The peer's SO_TIMEOUT bounds the wait.
        new DataInputStream(in).readFully(data);
        return new String(data, UTF_8);
    }
}
