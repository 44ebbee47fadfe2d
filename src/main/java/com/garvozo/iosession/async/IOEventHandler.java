/*
 * Callback for asynchronous sessions, told when data arrives or the connection is lost, with a
 * shared handler that ignores both.
 */
package com.garvozo.iosession.async;

import java.io.IOException;

public interface IOEventHandler {

    /**
     * Shared stateless default, used in place of a null handler and installed on stop.
     */
    NoOpEventHandler NO_OP_INSTANCE = new NoOpEventHandler();

    void connectionLost(IOException e);

    void dataArrived(byte[] buffer, int bytesReceived);


    static class NoOpEventHandler implements IOEventHandler {

        @Override public void connectionLost(IOException e) {}

        @Override public void dataArrived(byte[] buffer, int bytesReceived) {}

    }

}
