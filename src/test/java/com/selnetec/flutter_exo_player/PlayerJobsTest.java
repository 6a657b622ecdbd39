/*
 * Drives the exo player plugin of the example host as Dart would, for one player "a", and checks
 * the replies and the "dart <-" events it prints. Each test starts the host and writes a WAV into
 * a temporary folder. The WAV is then played from that path or over a local HTTP server, which
 * serveWav opens and stopServer shuts after each test. The asserted positions follow the host's
 * "wait" steps, so play, pause, seek, release mode and rate can be checked as exact numbers.
 */
package com.selnetec.flutter_exo_player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import example.Host;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final Host host = new Host();
    private String wav;
    private HttpServer server;

    @Before
    public void start() {
        // JUnit builds a new instance for each test method, so each test gets its own host,
        // started here with the flag every test in this class uses.
        host.start(false);
        wav = folder.getRoot() + "/a.wav";
        // The file exists before any test calls setUrl, and the player later reports its duration
        // as 1000 through onDuration.
        host.step("wav " + wav + " 1000");
    }

    /** Calls a member of player "a" and returns the last line printed. */
    private String call(String method, String arguments) {
        // The arguments are spliced into a JSON map after playerId, and the comma is left out when
        // they are empty, so call("seek", "\"position\":800") sends
        // {"playerId":"a","position":800}. The last printed line is taken as the reply.
        host.step("call flutter_exo_player " + method + " {\"playerId\":\"a\"" + (arguments.isEmpty() ? "" : "," + arguments) + "}");
        return host.out.get(host.out.size() - 1);
    }

    @Test
    public void playPauseSeekAndComplete() {
        call("setUrl", "\"url\":\"" + wav + "\",\"isLocal\":true");
        assertTrue(host.printed("dart <- onDuration: {\"value\":1000,\"playerId\":\"a\"}"));
        call("play", "");
        // After 450 of playing, an onPosition of 400 is expected, while getCurrentPosition reads
        // the exact 450.
        host.step("wait 450");
        assertTrue(host.printed("dart <- onPosition: {\"value\":400,\"playerId\":\"a\"}"));
        assertEquals("reply getCurrentPosition: 450", call("getCurrentPosition", ""));
        call("pause", "");
        // While paused, the position must not move during the 300 wait.
        host.step("wait 300");
        assertEquals("reply getCurrentPosition: 450", call("getCurrentPosition", ""));
        call("seek", "\"position\":800");
        assertEquals("reply getCurrentPosition: 800", call("getCurrentPosition", ""));
        call("play", "");
        // From 800, another 200 reaches the 1000 end, which gives onComplete.
        host.step("wait 200");
        assertTrue(host.printed("dart <- onComplete: {\"playerId\":\"a\"}"));
        // released at the end: play builds a new player from the start
        assertEquals("reply isActuallyPlaying: false", call("isActuallyPlaying", ""));
        call("play", "");
        host.step("wait 100");
        // The rebuilt player starts at 0, so 100 of waiting reads 100.
        assertEquals("reply getCurrentPosition: 100", call("getCurrentPosition", ""));
    }

    @Test
    public void stopRewindsAndLoopStays() {
        // STOP is set before setUrl, so the first play ends rewound to 0 and not playing.
        call("setReleaseMode", "\"releaseMode\":\"STOP\"");
        call("setUrl", "\"url\":\"" + wav + "\",\"isLocal\":true");
        call("play", "");
        host.step("wait 1000");
        assertTrue(host.printed("dart <- onComplete"));
        assertEquals("reply getCurrentPosition: 0", call("getCurrentPosition", ""));
        assertEquals("reply isActuallyPlaying: false", call("isActuallyPlaying", ""));

        call("setReleaseMode", "\"releaseMode\":\"LOOP\"");
        call("play", "");
        host.step("wait 1000");
        // The count includes the onComplete from the STOP run, so 2 means LOOP finished one lap.
        // Playback then keeps going, and the position reads 1000 rather than 0.
        assertEquals(2, host.out.stream().filter(line -> line.startsWith("dart <- onComplete")).count());
        assertEquals("reply isActuallyPlaying: true", call("isActuallyPlaying", ""));
        assertEquals("reply getCurrentPosition: 1000", call("getCurrentPosition", ""));
    }

    @Test
    public void rateRouteAndSettings() {
        call("setUrl", "\"url\":\"" + wav + "\",\"isLocal\":true");
        // The rate call replies 1, yet playback then runs twice as fast: 200 of waiting moves the
        // position to 400.
        assertEquals("reply setRate: 1", call("setRate", "\"rate\":2.0"));
        assertEquals("reply setVolume: null", call("setVolume", "\"volume\":0.5"));
        assertEquals("reply configAttributes: null", call("configAttributes", "\"respectSilence\":true,\"stayAwake\":true"));
        call("play", "");
        host.step("wait 200");
        assertEquals("reply getCurrentPosition: 400", call("getCurrentPosition", ""));
        // Switching the route to the earpiece must keep both the position and the playing state.
        call("setPlayingRoute", "\"playingRoute\":\"earpiece\"");
        assertEquals("reply getCurrentPosition: 400", call("getCurrentPosition", ""));
        assertEquals("reply isActuallyPlaying: true", call("isActuallyPlaying", ""));
        assertEquals("reply getDuration: 1000", call("getDuration", ""));
        call("stop", "");
        assertEquals("reply isActuallyPlaying: false", call("isActuallyPlaying", ""));
        assertEquals("reply release: null", call("release", ""));
    }

    /** Serves the WAV at /a.wav for the first requests, then answers 404; returns its URL. */
    private String serveWav(int requests) throws IOException {
        // Port 0 lets the system pick a free port, which is read back from getAddress to build the
        // URL. The counter sits in an array so the handler lambda can increment it on each
        // request.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        int[] served = {0};
        server.createContext("/a.wav", exchange -> {
            if (served[0]++ < requests) {
                byte[] body = Files.readAllBytes(Path.of(wav));
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/a.wav";
    }

    @After
    public void stopServer() {
        // Only tests that called serveWav set server, so the others skip the stop.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void playsHttpUrl() throws Exception {
        // Integer.MAX_VALUE keeps the file served for every request.
        call("setUrl", "\"url\":\"" + serveWav(Integer.MAX_VALUE) + "\",\"isLocal\":false");
        assertTrue(host.printed("dart <- onDuration: {\"value\":1000,\"playerId\":\"a\"}"));
        call("play", "");
        host.step("wait 1000");
        assertTrue(host.printed("dart <- onPosition"));
        assertTrue(host.printed("dart <- onComplete: {\"playerId\":\"a\"}"));
    }

    @Test
    public void streamLostWhilePlayingStopsAndTellsDart() throws Exception {
        // served for setUrl's duration and player, and for play's duration; then it is gone
        call("setUrl", "\"url\":\"" + serveWav(3) + "\",\"isLocal\":false");
        // Release drops the player, so play has to open the URL again, and that fourth request is
        // answered with 404.
        call("release", "");
        call("play", "");
        assertTrue(host.printed("dart <- onError: {\"value\":\"Source error\",\"playerId\":\"a\"}"));
        assertEquals("reply isActuallyPlaying: false", call("isActuallyPlaying", ""));
    }

    @Test
    public void unreadableUrlAnswersError() {
        // A missing local file makes setUrl reply with an error and send no onDuration, yet player
        // "a" still answers getPlayerId.
        assertTrue(call("setUrl", "\"url\":\"" + folder.getRoot() + "/missing.wav\",\"isLocal\":true").startsWith("error setUrl:"));
        assertFalse(host.printed("dart <- onDuration"));
        assertEquals("reply getPlayerId: a", call("getPlayerId", ""));
    }
}
