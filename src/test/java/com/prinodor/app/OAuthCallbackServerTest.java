/*
 * Talks raw HTTP over sockets to the callback listener on port 4000: a second start on the busy
 * port gives null, only GET is allowed, a bad escape is rejected, an unknown provider is not
 * found, and a known one redirects to the app link with its query left encoded. The listener stops
 * after its first redirect.
 */
package com.prinodor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class OAuthCallbackServerTest {
    private static final int PORT = 4000;

    @Test
    public void onlyAGetToAKnownProviderRedirectsAndThenItStops() throws Exception {
        OAuthCallbackServer server = OAuthCallbackServer.start(PORT);
        assertNotNull(server);
        try {
            // While the first listener holds the port, start returns null instead of throwing.
            assertNull(OAuthCallbackServer.start(PORT));
            assertEquals("HTTP/1.1 405 Method Not Allowed", request("POST /auth/anilist HTTP/1.1")[0]);
            assertEquals("HTTP/1.1 400 Bad Request", request("GET /auth/%zz HTTP/1.1")[0]);
            assertEquals("HTTP/1.1 404 Not Found", request("GET /auth/google?code=1 HTTP/1.1")[0]);
            String[] found = request("GET /auth/myanimelist?code=a%20b&state=s HTTP/1.1");
            assertEquals("HTTP/1.1 302 Found", found[0]);
            assertEquals("Location: app.koma.stream://auth/myanimelist?code=a%20b&state=s", found[1]);
            // After one callback the listener is closed: the next request is refused or reset.
            String after;
            // A stopped listener can show as a refused connection, a reset, or a null status line
            // when the socket opens and closes at once, and the test accepts each of these.
            try {
                after = request("GET /auth/anilist HTTP/1.1")[0];
            } catch (SocketException closed) {
                after = null;
            }
            assertNull(after);
        } finally {
            server.stop();
        }
    }

    private static String[] request(String line) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", PORT)) {
            // Sends only the request line and a Host header, then reads the status line and the
            // first header, which for the redirect is Location.
            socket.getOutputStream().write((line + "\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            return new String[] {reader.readLine(), reader.readLine()};
        }
    }
}
