/*
 * Callback for read timeouts on a socket session, with a shared default that ignores them.
 */
package com.garvozo.iosession.socket;

import java.net.SocketTimeoutException;

public interface IOTimeoutHandler {

    NoOpTimeoutHandler NO_OP_INSTANCE = new NoOpTimeoutHandler();

    void readTimeout(SocketTimeoutException e);


    static class NoOpTimeoutHandler implements IOTimeoutHandler {
        @Override public void readTimeout(SocketTimeoutException e) {}
    }
}
