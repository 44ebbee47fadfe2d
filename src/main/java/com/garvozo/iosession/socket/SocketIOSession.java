/*
 * Wraps a socket as a session whose input and output streams are fetched lazily and cached in
 * atomic references. start does nothing; stop clears both caches and closes the socket. A failure
 * fetching either stream stops the session before the exception is rethrown, so a broken socket is
 * closed rather than retried.
 */
package com.garvozo.iosession.socket;

import com.garvozo.iosession.IOSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;

public class SocketIOSession implements IOSession {

    private final AtomicReference<InputStream> inputStream = new AtomicReference<>();
    private final AtomicReference<OutputStream> outputStream = new AtomicReference<>();

    private final Socket socket;

    public SocketIOSession(Socket socket) {
        this.socket = socket;
    }

    @Override
    public void start() throws IOException {
        // no-op
    }

    @Override
    public void stop() throws IOException {
        // Clearing the caches makes later getters ask the socket again, which fails once it is
        // closed and so rethrows.
        inputStream.set(null);
        outputStream.set(null);
        try { socket.close(); } // this will also close input and output streams
        catch (IOException unused) {}
    }

    @Override
    public InputStream getInputStream() throws IOException {
        try {
            // The cache is read once, so a stop() on another thread cannot make this return null.
            InputStream stream = inputStream.get();
            if (stream == null) {
                InputStream fetched = socket.getInputStream();
                // updateAndGet keeps a stream another thread cached first, so all callers share
                // one instance.
                stream = inputStream.updateAndGet(cached -> cached == null ? fetched : cached);
            }
            return stream;
        } catch (IOException e) {
            // Closes the socket before propagating, so a failed fetch leaves no half-open session.
            stop();
            throw e;
        }
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        try {
            OutputStream stream = outputStream.get();
            if (stream == null) {
                OutputStream fetched = socket.getOutputStream();
                // Same first-cached-wins rule as for the input stream.
                stream = outputStream.updateAndGet(cached -> cached == null ? fetched : cached);
            }
            return stream;
        } catch (IOException e) {
            stop();
            throw e;
        }
    }

    protected Socket getSocket() {
        return socket;
    }


}
