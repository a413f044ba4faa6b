/*
 * Decodes a packet, after its one ID byte, into a time float, a week short and an offset float,
 * read big-endian.
 */
package welvavex;

import java.nio.ByteBuffer;

public class GPS_timeReport extends WelvavexReport{
    public final float time, offset;
    public final short week;
    public GPS_timeReport(byte[] packetData) {
        final ByteBuffer bb = ByteBuffer.wrap(packetData);
        // The ID byte is read only to move the buffer to the first field.
        final byte tsipPacketId = bb.get();
        this.time = bb.getFloat();
        this.week = bb.getShort();
        this.offset = bb.getFloat();
    }
}
