/*
 * Decodes a packet of five big-endian floats after its ID byte into position, clock bias and fix
 * time.
 */
package welvavex;

import java.nio.ByteBuffer;

public class SinglePrecision_LLA_PositionFixReport extends WelvavexReport{
    public final double latitude, longitude;
    public final float altitudeMeters, clockBias, timeOfFix;
    
    public SinglePrecision_LLA_PositionFixReport(byte[] packetData) {
        final ByteBuffer bb = ByteBuffer.wrap(packetData);
        final byte tsipPacketId = bb.get();
        // Latitude and longitude arrive in radians and are turned into degrees; pi/2 gives 90.0.
        this.latitude = bb.getFloat()/Math.PI*180.0;
        this.longitude = bb.getFloat()/Math.PI*180.0;
        this.altitudeMeters = bb.getFloat();
        this.clockBias = bb.getFloat();
        this.timeOfFix = bb.getFloat();
    }
}
