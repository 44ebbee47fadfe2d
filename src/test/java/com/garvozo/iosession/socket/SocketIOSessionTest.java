/*
 * Checks the plain SocketIOSession. After start(), its output stream reaches the peer and its
 * input stream receives what the peer sends. stop() closes the local socket, and getInputStream
 * then throws IOException.
 */
package com.garvozo.iosession.socket;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.Socket;

import static com.garvozo.iosession.socket.Loopback.bytes;
import static com.garvozo.iosession.socket.Loopback.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SocketIOSessionTest {

    @Test
    void streamsCarryBytesBothWaysUntilStopClosesSocket() throws Exception {
        Socket[] pair = Loopback.connectedPair();
        Socket local = pair[0];
        Socket peer = pair[1];
        // A timeout on the local end makes the read through the session fail instead of hanging if
        // "pong" never arrives.
        local.setSoTimeout(Loopback.WAIT_MS);
        SocketIOSession session = new SocketIOSession(local);
        session.start();

        session.getOutputStream().write(bytes("ping"));
        assertEquals("ping", read(peer.getInputStream(), 4));
        peer.getOutputStream().write(bytes("pong"));
        assertEquals("pong", read(session.getInputStream(), 4));

        session.stop();
        assertTrue(local.isClosed());
        // The socket was closed by stop(), so asking for its stream throws.
        assertThrows(IOException.class, session::getInputStream);
        // There is no @AfterEach here, so the peer is closed by hand.
        peer.close();
    }
}
