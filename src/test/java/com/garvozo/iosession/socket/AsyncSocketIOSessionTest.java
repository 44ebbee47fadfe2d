/*
 * Tests AsyncSocketIOSession over a real loopback socket pair. Each test wraps the local end and
 * drives or closes the peer end. A recording handler puts copies of the data and lost-connection
 * exceptions into one queue, so tests can check their order. RecordingThreadFactory supplies the
 * reader threads, so tests can check how many ran, which one delivered data and that all ended.
 * close() checks that none of them threw. WAIT_MS bounds waits for events that must come, and
 * QUIET_MS bounds waits for events that must not.
 */
package com.garvozo.iosession.socket;

import com.garvozo.iosession.async.IOEventHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;

import static com.garvozo.iosession.socket.Loopback.WAIT_MS;
import static com.garvozo.iosession.socket.Loopback.bytes;
import static com.garvozo.iosession.socket.Loopback.read;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AsyncSocketIOSessionTest {

    // How long to wait for an event that must not come.
    private static final int QUIET_MS = 200;

    /**
     * A new test instance, and so a new factory, is made for each test under JUnit's default
     * lifecycle, so made only holds this test's threads.
     */
    private final RecordingThreadFactory threads = new RecordingThreadFactory();
    // Copies of received data as Strings, and lost-connection exceptions, in the order reported.
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    /**
     * It is written on the reader thread and read on the test thread, so it must be volatile.
     */
    private volatile Thread dataThread;

    private final IOEventHandler recorder = new IOEventHandler() {
        @Override public void connectionLost(IOException e) { events.add(e); }

        @Override public void dataArrived(byte[] buffer, int bytesReceived) {
            dataThread = Thread.currentThread();
            // The String is built inside the callback, so later reuse of buffer cannot change what
            // was recorded.
            events.add(new String(buffer, 0, bytesReceived, UTF_8));
        }
    };

    private Socket local;
    private Socket peer;

    @BeforeEach
    void connect() throws IOException {
        Socket[] pair = Loopback.connectedPair();
        local = pair[0];
        peer = pair[1];
    }

    @AfterEach
    void close() throws IOException {
        local.close();
        peer.close();
        // This check runs after every test, so any test fails if a reader thread died with an
        // uncaught exception.
        assertTrue(threads.failures.isEmpty(), "reader thread threw: " + threads.failures);
    }

    @Test
    void chunksArriveInOrderOnTheFactoryThread() throws Exception {
        start();
        // start() creates exactly one reader thread through the factory.
        assertEquals(1, threads.made.size());
        OutputStream out = peer.getOutputStream();
        out.write(bytes("first"));
        // receive joins chunks, so the test passes if TCP splits "first" into several reads.
        assertEquals("first", receive(5));
        out.write(bytes("second"));
        assertEquals("second", receive(6));
        // Every chunk was delivered on the one thread that the factory made.
        assertSame(threads.made.get(0), dataThread);
    }

    @Test
    void dataWithNoHandlerIsDropped() throws Exception {
        // No event handler is set, so the data is read but reported nowhere.
        new AsyncSocketIOSession(local, threads).start();
        peer.getOutputStream().write(bytes("dropped"));
        peer.shutdownOutput();
        // The reader got past the data to the end of stream, which stops the session.
        assertTrue(threads.allEnded());
        assertTrue(local.isClosed());
    }

    @Test
    void byteArrayAndByteBufferWritesReachPeerInOrder() throws Exception {
        AsyncSocketIOSession session = start();
        session.write(bytes("abc"));
        session.write(ByteBuffer.wrap(bytes("def")));
        session.write(bytes("ghi"));
        assertEquals("abcdefghi", read(peer.getInputStream(), 9));
    }

    @Test
    void peerCloseIsReportedOnceAndClosesSocket() throws Exception {
        start();
        peer.close();
        // The end of stream reaches connectionLost as an IOException with this message.
        IOException lost = assertInstanceOf(IOException.class, events.poll(WAIT_MS, MILLISECONDS));
        assertEquals("End of stream reached.", lost.getMessage());
        assertTrue(threads.allEnded());
        assertTrue(local.isClosed());
        // Nothing else arrives within QUIET_MS, so the loss was reported only once.
        assertNull(events.poll(QUIET_MS, MILLISECONDS));
    }

    @Test
    void startOnClosedSocketIsReportedOnceWithoutThread() throws Exception {
        local.close();
        start();
        assertInstanceOf(IOException.class, events.poll(WAIT_MS, MILLISECONDS));
        assertNull(events.poll(QUIET_MS, MILLISECONDS));
        // The failure on a closed socket is reported without creating a reader thread.
        assertTrue(threads.made.isEmpty());
    }

    @Test
    void readTimeoutIsReportedAndReadingGoesOn() throws Exception {
        // SO_TIMEOUT is set before start(), so a timeout goes to the timeout handler instead of
        // ending the session.
        local.setSoTimeout(50);
        BlockingQueue<SocketTimeoutException> timeouts = new LinkedBlockingQueue<>();
        AsyncSocketIOSession session = start();
        // The handler is set after start(). Timeouts repeat every 50 ms, so a later one still
        // reaches it.
        session.setTimeoutHandler(timeouts::add);
        assertNotNull(timeouts.poll(WAIT_MS, MILLISECONDS));
        peer.getOutputStream().write(bytes("late"));
        assertEquals("late", receive(4));
        // The reader would otherwise keep timing out until the socket is closed in close().
        session.stop();
    }

    @Test
    void timeoutSetAfterStartEndsTheSession() throws Exception {
        start();
        local.setSoTimeout(50);
        // The read under way keeps the old setting; the next one times out.
        peer.getOutputStream().write(bytes("x"));
        assertEquals("x", receive(1));
        // A timeout under a setting made after start() reaches connectionLost, and the reader
        // thread then ends.
        assertInstanceOf(SocketTimeoutException.class, events.poll(WAIT_MS, MILLISECONDS));
        assertTrue(threads.allEnded());
    }

    @Test
    void stopSilencesHandlersEndsReaderAndDropsLaterWrites() throws Exception {
        AsyncSocketIOSession session = start();
        session.stop();
        assertTrue(threads.allEnded());
        assertTrue(local.isClosed());
        // A handler set after stop() hears nothing of a failed write either.
        session.setEventHandler(recorder);
        session.write(bytes("late"));
        assertNull(events.poll(QUIET_MS, MILLISECONDS));
    }

    /**
     * Wraps the local socket with the recording factory and handler, and starts it with the
     * handler already in place.
     */
    private AsyncSocketIOSession start() {
        AsyncSocketIOSession session = new AsyncSocketIOSession(local, threads);
        session.setEventHandler(recorder);
        session.start();
        return session;
    }

    /** Joins the data reported until it is length chars long; fails on anything else. */
    private String receive(int length) throws InterruptedException {
        StringBuilder text = new StringBuilder();
        while (text.length() < length) {
            // Each poll waits up to WAIT_MS. assertInstanceOf fails on a lost-connection exception
            // or on null from a timeout. Lengths count chars, which match bytes for the ASCII test
            // strings.
            text.append(assertInstanceOf(String.class, events.poll(WAIT_MS, MILLISECONDS)));
        }
        return text.toString();
    }

    /** Makes daemon threads, keeps them, and records what they throw. */
    static class RecordingThreadFactory implements ThreadFactory {
        final List<Thread> made = new CopyOnWriteArrayList<>();
        final List<Throwable> failures = new CopyOnWriteArrayList<>();

        @Override public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable);
            // Daemon threads cannot keep the test JVM alive if a reader never ends.
            thread.setDaemon(true);
            thread.setUncaughtExceptionHandler((t, e) -> failures.add(e));
            made.add(thread);
            return thread;
        }

        boolean allEnded() throws InterruptedException {
            // Each thread gets up to WAIT_MS to finish, so the worst case is WAIT_MS times the
            // number of threads.
            for (Thread thread : made) thread.join(WAIT_MS);
            return made.stream().noneMatch(Thread::isAlive);
        }
    }
}
