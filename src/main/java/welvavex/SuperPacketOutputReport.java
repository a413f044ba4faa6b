/*
 * Decodes a sub-coded packet of big-endian, scaled fixed-point fields into velocities, time of
 * week, position, altitude, fix flags, satellite count, UTC offset and week.
 */
package welvavex;

import java.nio.ByteBuffer;

public class SuperPacketOutputReport extends WelvavexReport{
    //first byte is identifyKey:
    public final byte keyByte;
    public final double eastVelocity, northVelocity, upVelocity;
    public final double timeOfWeekSeconds;
    public final double latitude, longitude;
    public final int altitudeMillimeters;
    public final byte positionFixFlags, numberOfSV, utcOffset;
    public final short week;
    
    public SuperPacketOutputReport(byte[] packetData) {
        ByteBuffer bb = ByteBuffer.wrap(packetData);
        byte tsipPacketId = bb.get();
        byte subCode = bb.get();
        keyByte = bb.get();
        // Each velocity is a signed short in 0.005 steps, so a raw 200 gives 1.0.
        eastVelocity = bb.getShort()*0.005;
        northVelocity = bb.getShort()*0.005;
        upVelocity = bb.getShort()*0.005;
        // Milliseconds to seconds: 1500 becomes 1.5.
        timeOfWeekSeconds = bb.getInt()/1000.0;
        // Raw int times 2^-31 times 180 gives degrees, so 2^30 gives 90.0.
        latitude = bb.getInt()*Math.pow(2.0, -31.0)*180.0;
        longitude = bb.getInt()*Math.pow(2.0, -31.0)*180.0;
        altitudeMillimeters = bb.getInt();
        // These three bytes are skipped so the flags are read at their offset.
        bb.get();
        bb.get();
        bb.get();
        positionFixFlags = bb.get();
        numberOfSV = bb.get();
        utcOffset = bb.get();
        week = bb.getShort();
    }
}
