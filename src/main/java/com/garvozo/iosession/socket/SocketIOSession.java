package com.garvozo.iosession.socket;

import com.garvozo.iosession.IOSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Streams are fetched from the socket lazily and cached. start() does nothing.
 */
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
        // Clearing the cache makes the next getter ask the socket again.
        inputStream.set(null);
        outputStream.set(null);
        try { socket.close(); } // this will also close input and output streams
        catch (IOException unused) {}
    }

    @Override
    public InputStream getInputStream() throws IOException {
        try {
            if (inputStream.get() == null) {
                // If two threads race, the stream cached first wins.
                inputStream.compareAndSet(null, socket.getInputStream());
            }
            return inputStream.get();
        } catch (IOException e) {
            // Any failure to get a stream closes the whole session before rethrowing.
            stop();
            throw e;
        }
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        try {
            if (outputStream.get() == null) {
                outputStream.compareAndSet(null, socket.getOutputStream());
            }
            return outputStream.get();
        } catch (IOException e) {
            stop();
            throw e;
        }
    }

    protected Socket getSocket() {
        return socket;
    }


}
