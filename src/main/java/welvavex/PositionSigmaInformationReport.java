/*
 * Decodes a sub-coded position sigma packet field by field in big-endian order, then compares its
 * trailing 16-bit sum with WelvavexAg252.calculateChecksum over the bytes before it.
 */
package welvavex;

import java.nio.ByteBuffer;

public class PositionSigmaInformationReport extends WelvavexReport{
    
    public final int timeOfFix, reserved0;
    public final boolean dataValid;
    public final float rms, sigmaEase, sigmaNorth, covEN, sigmaUp, semiMajor, semiMinor, orientation, unitVariance;
    public final short dof, flags, numberOfEpochs;
    public final boolean checksumValid;
    public PositionSigmaInformationReport(byte[] packetData) {
        ByteBuffer bb = ByteBuffer.wrap(packetData);
        byte tsipPacketID = bb.get();
        byte subCode = bb.get();
        timeOfFix = bb.getInt();
        dataValid = bb.get() != 0;
        rms = bb.getFloat();
        sigmaEase = bb.getFloat();
        sigmaNorth = bb.getFloat();
        covEN = bb.getFloat();
        sigmaUp = bb.getFloat();
        // This flag is read only so that the ellipse fields after it line up; it is not kept.
        boolean axesValid = bb.get() != 0;
        semiMajor = bb.getFloat();
        semiMinor = bb.getFloat();
        orientation = bb.getFloat();
        unitVariance = bb.getFloat();
        numberOfEpochs = bb.getShort();
        dof = bb.getShort();
        flags = bb.getShort();
        reserved0 = bb.getInt();
        short tmpChecksum = bb.getShort();
        // bb.position()-2 is the checksum's own offset, so the sum covers byte 1 up to just before
        // the checksum and skips the ID byte.
        checksumValid = tmpChecksum == WelvavexAg252.calculateChecksum(packetData, bb.position()-2);
    }
}
