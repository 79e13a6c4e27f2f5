/*
 * Tests a line-based TCP server run inside the test JVM. A single setup writes a three-line config
 * file (login map, commander map, map address), picks a free port, sends standard output into a
 * buffer and runs App.main on a background thread. It then waits until a "ping" connection
 * succeeds. Each request in the tests opens a fresh socket through send, writes one line and reads
 * one reply line. All tests share one server, so positions stored by one test stay visible to the
 * others.
 */
package org.example;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AppTest {

    /**
     * Receives everything App prints from startup on; it is never reset, so the startup lines are
     * still there when a test reads it.
     */
    static ByteArrayOutputStream printed = new ByteArrayOutputStream();

    // one server for all tests, started as the program starts, with a config file of its own
    @BeforeAll
    static void start() throws Exception {
        Path config = Files.createTempFile("config", "");
        Files.writeString(config, "{\"7\":\"Ivanov\",\"8\":\"Petrov\",\"9\":\"Sidorov\"}\n{\"7\":\"Ivanov\"}\nhttps://maps.example/map\n");
        try (ServerSocket free = new ServerSocket(0)) {
            // Set before main runs, so App and send use the same port.
            App.port = free.getLocalPort();
        }
        // Redirected before the server starts so its startup printing lands in the buffer.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        Thread server = new Thread(() -> App.main(new String[]{config.toUri().toString()}));
        // A daemon thread lets the JVM exit once the tests finish while the server keeps looping.
        server.setDaemon(true);
        server.start();
        // wait until the server answers a line
        for (int tries = 0; ; tries++) {
            try {
                send("ping");
                return;
            } catch (ConnectException e) {
                // Only ConnectException means the server is not listening yet; giving up after
                // about 100 tries of 100 ms is roughly 10 seconds.
                if (tries > 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    static String send(String line) throws IOException {
        try (Socket socket = new Socket("localhost", App.port)) {
            // A server that never answers fails the test after 30 seconds instead of blocking it.
            socket.setSoTimeout(30 * 1000);
            new PrintWriter(socket.getOutputStream(), true).println(line);
            return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
        }
    }

    @Test
    void startPrintsConfigAndEmptyList() {
        String output = printed.toString(StandardCharsets.UTF_8);
        assertTrue(output.contains("список логинов: {\"7\":\"Ivanov\",\"8\":\"Petrov\",\"9\":\"Sidorov\"}"));
        assertTrue(output.contains("список командиров: {\"7\":\"Ivanov\"}"));
        assertTrue(output.contains("адрес карты: https://maps.example/map"));
        assertTrue(output.contains("Текущий список координат пуст"));
    }

    @Test
    void loginAnswersNameOr404() throws IOException {
        assertEquals("Petrov", send("8"));
        assertEquals("404", send("5"));
        // A login too large for a long must still get 404 rather than a dropped reply.
        assertEquals("404", send("99999999999999999999"));
    }

    @Test
    void positionReportAnswersAllPositionsWithCommanderFlagAndFade() throws IOException {
        send("8/Petrov/55.75/37.61");
        JsonObject positions = JsonParser.parseString(send("7/Ivanov/55.70/37.50")).getAsJsonObject();
        // Expected reply shape is name/lat/lon/timestamp/commander flag/fade; 7 is listed as a
        // commander, so its flag is 1, while 8 gets 0.
        assertTrue(positions.get("7").getAsString().matches("Ivanov/55\\.70/37\\.50/[-T:.0-9]+/1/1\\.0F"));
        assertTrue(positions.get("8").getAsString().matches("Petrov/55\\.75/37\\.61/[-T:.0-9]+/0/1\\.0F"));
    }

    @Test
    void zeroLongitudeAndUnknownLoginAreNotStored() throws IOException {
        assertEquals("404", send("5/Nobody/55.70/37.50"));
        // A zero-longitude report still gets a JSON object back but is not stored.
        JsonObject positions = JsonParser.parseString(send("9/Sidorov/55.70/0.0")).getAsJsonObject();
        assertFalse(positions.has("9"));
        assertFalse(positions.has("5"));
    }

    @Test
    void clientWithoutLineDoesNotStopServer() throws IOException {
        new Socket("localhost", App.port).close();
        // Holding an idle connection open checks that a later client is still served.
        try (Socket silent = new Socket("localhost", App.port)) {
            assertEquals("Petrov", send("8"));
        }
    }

    @Test
    void mapurlAnswersMapAddress() throws IOException {
        assertEquals("https://maps.example/map", send("mapurl"));
    }

    @Test
    void otherLineAnswers404() throws IOException {
        assertEquals("404", send("hello"));
    }
}
