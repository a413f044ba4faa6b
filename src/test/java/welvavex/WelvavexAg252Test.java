/*
 * Runs the receiver on one end of a socat pseudo-terminal pair and feeds recorded packet bytes
 * into the other end, so reports arrive as they would from a real serial port. Setup starts socat,
 * waits for both links, points gnu.io at the pty path, then opens the receiver and the feed
 * stream; all tests share these static fields. Each test registers a Collector, writes bytes,
 * waits until enough report names arrive and compares them with Packets.reportNames, removing its
 * listener first so later tests see only their own reports.
 */
package welvavex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs WelvavexAg252 on one end of a pseudo-terminal pair made by socat and writes to the other.
 */
public class WelvavexAg252Test {
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    /**
     * Shared by every test and stopped only in closePort; each test relies on the same pty pair
     * staying up.
     */
    static Process socat;
    static File port;
    static WelvavexAg252 gps;
    static FileOutputStream feed;

    static class Collector implements WelvavexListener {
        final List<String> names = Collections.synchronizedList(new ArrayList<String>());
        @Override public void event(WelvavexReport report) {
            names.add(report.getClass().getSimpleName());
        }
    }

    @BeforeClass
    public static void openPort() throws Exception {
        port = new File(folder.getRoot(), "gps");
        final File other = new File(folder.getRoot(), "feed");
        socat = new ProcessBuilder("socat", "pty,rawer,link=" + port, "pty,rawer,link=" + other).inheritIO().start();
        // Polls for up to 100 × 50 ms = 5 s, until socat has created both symlinks; opening the
        // port earlier would fail.
        for(int i = 0; i < 100 && !(port.exists() && other.exists()); i++) {
            Thread.sleep(50);
        }
        // Adds the pty path to the ports gnu.io will look up, since it is not a standard serial
        // device name.
        System.setProperty("gnu.io.rxtx.SerialPorts", port.getPath());
        gps = new WelvavexAg252(port.getPath());
        feed = new FileOutputStream(other);
    }

    @AfterClass
    public static void closePort() throws Exception {
        gps.close();
        feed.close();
        socat.destroy();
    }

    /**
     * Waits at most 5 s and returns without failing; a shortfall shows up in the assertEquals that
     * follows.
     */
    static void awaitSize(List<String> names, int size) throws InterruptedException {
        for(int i = 0; i < 100 && names.size() < size; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void listenersGetReportsInOrder() throws Exception {
        final Collector kept = new Collector();
        final Collector removed = new Collector();
        gps.addListener(kept);
        gps.addListener(removed);
        // A listener removed before any data arrives must end with an empty list.
        gps.removeListener(removed);
        final byte[] capture = Packets.capture();
        feed.write(capture);
        awaitSize(kept.names, 6);
        // split inside a packet, so it straddles polls
        feed.write(capture, 0, 40);
        // The pause lets the first 40 bytes be read on their own before the rest is written.
        Thread.sleep(200);
        feed.write(capture, 40, capture.length - 40);
        awaitSize(kept.names, 12);
        // Extra wait so that any surplus or duplicate reports would reach the list before the
        // comparison.
        Thread.sleep(200);
        gps.removeListener(kept);
        assertEquals(Packets.reportNames(2), kept.names);
        assertTrue(removed.names.isEmpty());
    }

    @Test
    public void logsTheBytesReceived() throws Exception {
        final Collector collector = new Collector();
        gps.addListener(collector);
        final File log = new File(folder.getRoot(), "gps.bin");
        gps.startLogging(log);
        final byte[] capture = Packets.capture();
        feed.write(capture);
        awaitSize(collector.names, 6);
        // The second capture is written after logging stops, so the log file must hold exactly one
        // capture.
        gps.stopLogging();
        feed.write(capture);
        awaitSize(collector.names, 12);
        gps.removeListener(collector);
        assertEquals(Packets.reportNames(2), collector.names);
        assertArrayEquals(capture, Files.readAllBytes(log.toPath()));
    }

    @Test
    public void receivesAgainAfterAFullBufferOfNoise() throws Exception {
        final Collector collector = new Collector();
        gps.addListener(collector);
        // 1024 zero bytes of noise; the packet written after them must still be decoded.
        feed.write(new byte[1024]);
        Thread.sleep(200);
        feed.write(Packets.frame(Packets.gpsTimeWithDles()));
        feed.write(Packets.capture());
        awaitSize(collector.names, 7);
        gps.removeListener(collector);
        // Expected names: the single time report first, then one capture's worth.
        final List<String> expected = new ArrayList<>(Collections.singletonList("GPS_timeReport"));
        expected.addAll(Packets.reportNames(1));
        assertEquals(expected, collector.names);
    }

    @Test
    public void closeReleasesThePort() throws Exception {
        // Reopening the same path succeeds only if close released the port; reassigning gps lets
        // closePort close the new instance.
        gps.close();
        gps = new WelvavexAg252(port.getPath());
        final Collector collector = new Collector();
        gps.addListener(collector);
        feed.write(Packets.capture());
        awaitSize(collector.names, 6);
        gps.removeListener(collector);
        assertEquals(Packets.reportNames(1), collector.names);
    }
}
