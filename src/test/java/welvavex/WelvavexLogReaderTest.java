/*
 * Writes packet bytes to a temporary file and checks that WelvavexLogReader.readLog returns the
 * reports in order, compared by class name. One test replays eight copies of a capture; the other
 * checks framing when a packet ends in a stuffed DLE.
 */
package welvavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WelvavexLogReaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static List<String> names(List<WelvavexReport> reports) {
        final List<String> names = new ArrayList<>();
        for(WelvavexReport report : reports) {
            names.add(report.getClass().getSimpleName());
        }
        return names;
    }

    @Test
    public void replaysEveryReportInOrder() throws IOException {
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        for(int round = 0; round < 8; round++) {
            log.write(Packets.capture());
        }
        assertTrue(log.size() > 1024);
        final File file = folder.newFile("gps.bin");
        Files.write(file.toPath(), log.toByteArray());
        try(FileInputStream fis = new FileInputStream(file)) {
            assertEquals(Packets.reportNames(8), names(WelvavexLogReader.readLog(fis)));
        }
    }

    @Test
    public void packetEndingInStuffedDleIsClosed() throws IOException {
        final File file = folder.newFile("gps.bin");
        // Two time packets framed back to back; the first carries stuffed DLE bytes, so its end
        // must still be detected before the second begins.
        Files.write(file.toPath(), Packets.frame(Packets.gpsTimeWithDles(), Packets.gpsTime()));
        try(FileInputStream fis = new FileInputStream(file)) {
            final List<WelvavexReport> reports = WelvavexLogReader.readLog(fis);
            assertEquals(Arrays.asList("GPS_timeReport", "GPS_timeReport"), names(reports));
            // Delta 0 requires the decoded offset to equal the float with exactly these bits,
            // confirming the unstuffing left the payload intact.
            assertEquals(Float.intBitsToFloat(0x41900010), ((GPS_timeReport) reports.get(0)).offset, 0);
        }
    }
}
