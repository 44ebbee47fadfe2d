/*
 * Runs a background read loop over a socket, started on a thread from the supplied factory. Each
 * read fills one shared buffer and passes it, with the byte count, to the event handler. End of
 * stream or a read failure ends the loop and reports connectionLost. A read timeout goes to the
 * timeout handler when the socket has a positive SO_TIMEOUT. Writes of byte arrays and ByteBuffers
 * share one lock over the cached output stream or a channel wrapping it.
 */
package com.garvozo.iosession.socket;

import com.garvozo.iosession.async.AsyncIOSession;
import com.garvozo.iosession.async.IOEventHandler;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicReference;

public class AsyncSocketIOSession extends SocketIOSession implements AsyncIOSession, Runnable {

    /**
     * Lazily wraps the output stream for ByteBuffer writes; stop() clears it so the next write
     * builds a new one.
     */
    private final AtomicReference<WritableByteChannel> byteChannel = new AtomicReference<>();

    private volatile boolean keepRunning = false;
    private volatile boolean soTimeoutSet = false;

    /**
     * Reused by every read, so a handler that keeps data past dataArrived must copy the first
     * bytesReceived bytes.
     */
    private volatile byte[] buffer;

    private IOEventHandler eventHandler;
    private IOTimeoutHandler timeoutHandler;

    private final ThreadFactory threadFactory;


    public AsyncSocketIOSession(Socket socket, ThreadFactory threadFactory) {
        super(socket);
        this.threadFactory = threadFactory;
    }

    @Override
    public void start() {
        try {
            // Set before the calls that can fail, so that a failed start is reported.
            keepRunning = true;
            super.start();
            // A timeout of 0 means reads block indefinitely, so a SocketTimeoutException then
            // counts as a failure, not a timeout.
            soTimeoutSet = getSocket().getSoTimeout() > 0;
            // Each read returns at most this many bytes, e.g. 65536 if the receive buffer is 64
            // KiB.
            buffer = new byte[getSocket().getReceiveBufferSize()];
            threadFactory.newThread(this).start();
        } catch (IOException e) {
            reportExceptionAndStopRunning(e);
        }
    }

    @Override
    public void stop() {
        // Handlers are swapped first so that the reader thread, possibly still blocked in read,
        // delivers nothing further after stop.
        setEventHandler(IOEventHandler.NO_OP_INSTANCE);
        setTimeoutHandler(IOTimeoutHandler.NO_OP_INSTANCE);
        keepRunning = false;

        try {
            // getAndSet lets only one caller close the channel.
            WritableByteChannel channel = byteChannel.getAndSet(null);
            if (channel != null) channel.close();
            super.stop();
        } catch (IOException unused) {
        }
    }

    @Override
    public void run() {
        while (keepRunning) {
            try {
                int bytesRead = getInputStream().read(buffer);

                if (bytesRead == -1) {
                    // assume we lost connection
                    getEventHandler().connectionLost(new IOException("End of stream reached."));
                    // connectionLost is already reported; stop() clears keepRunning, so the loop
                    // ends on its next check.
                    stop();
                } else if (bytesRead > 0) {
                    // empty reads are not passed on
                    getEventHandler().dataArrived(buffer, bytesRead);
                }
            }
            catch (SocketTimeoutException e) {
                // With a positive timeout the loop keeps reading after notifying the handler.
                if (soTimeoutSet) getTimeoutHandler().readTimeout(e);
                else reportExceptionAndStopRunning(e);
            }
            catch (IOException e) {
                reportExceptionAndStopRunning(e);
                // keepRunning is already false here; break leaves without rechecking it.
                break;
            }
        }
    }

    /**
     * Shared by both write methods, so bytes from concurrent array and ByteBuffer writes don't
     * interleave on the stream.
     */
    private final Object WRITE_LOCK = new Object();

    @Override
    public void write(byte[] buffer) {
        try {
            synchronized (WRITE_LOCK) {
                getOutputStream().write(buffer);
            }
        } catch (IOException e) {
            reportExceptionAndStopRunning(e);
        }
    }

    @Override
    public void write(ByteBuffer buffer) {
        try {
            // With each write, ensure the byteChannel is initialized.  It'll be reset to null whenever stop() is called
            // The channel is read once, so a stop() on another thread cannot null it before use.
            WritableByteChannel channel = byteChannel.get();
            if (channel == null) {
                WritableByteChannel created = Channels.newChannel(getOutputStream());
                // If another thread installed a channel first, that one is kept and the new
                // wrapper is dropped unused.
                channel = byteChannel.updateAndGet(installed -> installed == null ? created : installed);
            }
            synchronized (WRITE_LOCK) {
                channel.write(buffer);
            }
        } catch (IOException e) {
            reportExceptionAndStopRunning(e);
        }
    }

    @Override
    public synchronized void setEventHandler(final IOEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    /**
     * Falls back to the no-op handler, so callers never get null.
     */
    private synchronized IOEventHandler getEventHandler() {
        if (eventHandler == null) {
            eventHandler = IOEventHandler.NO_OP_INSTANCE;
        }
        return eventHandler;
    }

    public synchronized void setTimeoutHandler(IOTimeoutHandler timeoutHandler) {
        this.timeoutHandler = timeoutHandler;
    }

    public synchronized IOTimeoutHandler getTimeoutHandler() {
        if (timeoutHandler == null) {
            timeoutHandler = IOTimeoutHandler.NO_OP_INSTANCE;
        }
        return timeoutHandler;
    }

    /**
     * Only the first failure while running is reported; later ones are dropped because keepRunning
     * is then false.
     */
    private void reportExceptionAndStopRunning(IOException e) {
        if (keepRunning) getEventHandler().connectionLost(e);
        keepRunning = false;
    }

    /**
     * Widens the inherited protected accessor to public.
     */
    @Override
    public Socket getSocket() {
        return super.getSocket();
    }


}
