/*
 * Runs a one-shot HTTP listener on the loopback interface that receives an OAuth browser redirect
 * and forwards it into the app. start binds the socket and launches a daemon thread running
 * acceptLoop, which passes each connection to handle. A GET to /auth/anilist or /auth/myanimelist
 * gets a 302 to the app's own URL scheme carrying the original query, after which the listener
 * stops itself. The server field is shared between the caller's thread and the worker. Setting it
 * to null through stop ends the loop.
 */
package com.prinodor.app;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

final class OAuthCallbackServer {
    private ServerSocket server;
    private Thread worker;

    /**
     * Returns null when the socket cannot be set up, for example when the port is already bound,
     * so callers must check the result.
     */
    static OAuthCallbackServer start(int port) {
        OAuthCallbackServer listener = new OAuthCallbackServer();
        try {
            listener.server = new ServerSocket();
            listener.server.setReuseAddress(true);
            listener.server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
            // Each accept waits at most 15 minutes. A timeout lands in acceptLoop's catch and,
            // while server is still set, the loop waits again.
            listener.server.setSoTimeout(15 * 60 * 1000);
        } catch (Exception ignored) {
            listener.stop();
            return null;
        }
        listener.worker = new Thread(listener::acceptLoop, "Koma OAuth callback");
        listener.worker.setDaemon(true);
        listener.worker.start();
        return listener;
    }

    /**
     * The field is cleared before closing, so the exception that the close raises inside accept
     * finds server null and the loop returns.
     */
    void stop() {
        ServerSocket current = server;
        server = null;
        if (current != null) {
            try { current.close(); } catch (Exception ignored) {}
        }
    }

    private void acceptLoop() {
        while (server != null) {
            try (Socket socket = server.accept()) {
                handle(socket);
            } catch (Exception ignored) {
                // Errors from a single connection are swallowed so the listener keeps serving
                // until stop is called.
                if (server == null) return;
            }
        }
    }

    private void handle(Socket socket) throws Exception {
        // Stops a client that connects but never sends a request line from holding the single
        // worker for more than five seconds.
        socket.setSoTimeout(5000);
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
        String requestLine = reader.readLine();
        if (requestLine == null) return;
        String[] parts = requestLine.split(" ");
        // Only the method and target are used. For example, "GET /auth/anilist?code=abc HTTP/1.1"
        // splits into three parts.
        if (parts.length < 2 || !"GET".equalsIgnoreCase(parts[0])) {
            respond(socket, 405, null);
            return;
        }
        URI requestUri;
        try {
            requestUri = URI.create(parts[1]);
        } catch (Exception ignored) {
            respond(socket, 400, null);
            return;
        }
        String path = requestUri.getRawPath();
        String provider = "/auth/anilist".equals(path) ? "anilist"
                : "/auth/myanimelist".equals(path) ? "myanimelist" : "";
        if (provider.isEmpty()) {
            respond(socket, 404, null);
            return;
        }

        // Hand the browser's callback query back to the app through its own scheme.
        String query = requestUri.getRawQuery();
        String appUrl = "app.koma.stream://auth/" + provider
                + ((query == null || query.isEmpty()) ? "" : "?" + query);
        respond(socket, 302, appUrl);
        // Shuts the listener down after the first successful callback. Later requests to the port
        // are refused.
        stop();
    }

    private static void respond(Socket socket, int status, String location) throws Exception {
        // Any status other than 302, 404 or 400 gets "Method Not Allowed", which matches the 405
        // that handle sends.
        String reason = status == 302 ? "Found"
                : status == 404 ? "Not Found"
                : status == 400 ? "Bad Request" : "Method Not Allowed";
        StringBuilder response = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n");
        if (location != null) {
            response.append("Location: ").append(location).append("\r\n");
        }
        response.append("Content-Length: 0\r\nConnection: close\r\nCache-Control: no-store\r\n\r\n");
        OutputStream output = socket.getOutputStream();
        output.write(response.toString().getBytes(StandardCharsets.US_ASCII));
        output.flush();
    }
}
