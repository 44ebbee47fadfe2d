/*
 * Runs a loopback echo server that serves one client at a time and sends back whatever each client
 * writes. Each accepted socket is wrapped in an AsyncSocketIOSession whose event handler writes
 * each received chunk back and prints it as UTF-8. A lost connection prints its message and stops
 * that session. An optional second argument sets SO_TIMEOUT on every accepted socket, and a
 * timeout handler then reports each timeout. Both handlers are set before start().
 */
import com.garvozo.iosession.async.IOEventHandler;
import com.garvozo.iosession.socket.AsyncSocketIOSession;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Echoes what each client on the loopback address sends.
 * Usage: java -cp target/classes examples/Echo.java PORT [TIMEOUT_MS]
 */
public class Echo {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        // With no second argument timeoutMs is 0, so no SO_TIMEOUT and no timeout handler are set.
        // For example, "PORT 100" gives 100 ms.
        int timeoutMs = args.length > 1 ? Integer.parseInt(args[1]) : 0;

        // The backlog is 50 and the socket binds only to the loopback address, so only local
        // clients can connect. The server socket is closed if accept or setup throws.
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("listening on " + server.getLocalSocketAddress());
            while (true) {
                // accept blocks until a client connects. The loop only ends by an exception, and
                // each earlier session keeps running on its own reader thread.
                Socket socket = server.accept();
                // SO_TIMEOUT must be set before start() for timeouts to be routine.
                if (timeoutMs > 0) socket.setSoTimeout(timeoutMs);
                AsyncSocketIOSession session = new AsyncSocketIOSession(socket, r -> new Thread(r, "echo-reader"));
                session.setEventHandler(new IOEventHandler() {
                    @Override public void connectionLost(IOException e) {
                        System.out.println("connection lost: " + e.getMessage());
                        // stop() closes the session's socket, as the session tests expect.
                        session.stop();
                    }

                    @Override public void dataArrived(byte[] buffer, int bytesReceived) {
                        // The buffer is reused, so only its first bytesReceived bytes are sent back.
                        session.write(ByteBuffer.wrap(buffer, 0, bytesReceived));
                        System.out.print(new String(buffer, 0, bytesReceived, StandardCharsets.UTF_8));
                    }
                });
                // This handler only prints, so under a routine timeout the session keeps reading.
                if (timeoutMs > 0) session.setTimeoutHandler(e -> System.out.println("read timeout: " + e.getMessage()));
                session.start();
            }
        }
    }
}
