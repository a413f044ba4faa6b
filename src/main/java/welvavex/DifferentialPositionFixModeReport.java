/*
 * Builds a report that reads none of its packet bytes and holds no fields.
 */
package welvavex;

public class DifferentialPositionFixModeReport extends WelvavexReport{
    public DifferentialPositionFixModeReport(byte[] packetData) {
    }
}
