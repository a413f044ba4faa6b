package welvavex;

import avl.serial.Parity;
import avl.serial.SerialPortInterfaceRaw;

import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.UnsupportedCommOperationException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads framed packets from a serial port on a background poller and passes each parsed report to
 * the registered listeners.
 */
public class WelvavexAg252 {
    private final SerialPortInterfaceRaw port;
    ScheduledExecutorService executor;
    
    CopyOnWriteArrayList<WelvavexListener> listeners = new CopyOnWriteArrayList<WelvavexListener>();
    private FileOutputStream logFileOutputStream; 
    public void addListener(WelvavexListener listener) {
        listeners.add(listener);
    }
    public void removeListener(WelvavexListener listener) {
        listeners.remove(listener);
    }
    /**
     * Opens the port at 115200 baud, odd parity, and starts polling it every 50 ms after an
     * initial 50 ms delay.
     */
    public WelvavexAg252(String portName) throws UnsupportedCommOperationException, NoSuchPortException, IOException, PortInUseException {
        final int baud = 115200;
        final Parity parity = Parity.Odd;
        
        this.port = new SerialPortInterfaceRaw(portName, baud, parity);
        
        this.executor = Executors.newScheduledThreadPool(1);
        // Fixed delay means a slow run pushes the next one back instead of overlapping it.
        executor.scheduleWithFixedDelay(new Runnable() {
            // Receive buffer of 1024 bytes; rxDataIdx counts how many are filled and is where the
            // next read is copied to.
            byte[] rxData = new byte[1024];
            int rxDataIdx = 0;
            @Override public void run() {
                try{
                if(rxData == null) {
                    rxData = new byte[1024];
                    for(int i = 0; i < rxData.length; i++) {
                        rxData[i] = 0;
                    }
                }
                // A null read means nothing arrived this cycle.
                final byte[] received = port.read();//bytes in the receive buffer
                if(received == null) return;
                // Raw bytes are logged before any framing, so the log can be replayed through
                // WelvavexLogReader.readLog.
                synchronized(WelvavexAg252.this) {
                    if(logFileOutputStream != null) logFileOutputStream.write(received);
                }
                // Bytes beyond the free space are dropped; with rxDataIdx at 1000 and 50 bytes
                // received, only 24 are copied.
                final int bytesToCopy = Math.min(received.length, rxData.length - rxDataIdx);
                System.arraycopy(received, 0, rxData, rxDataIdx, bytesToCopy);
                rxDataIdx += bytesToCopy;
                //look for a start/end pair of bytes in the receive buffer (0x10 is DLE, 0x03 is ETX)
                //the start is [not(dle byte), dle byte, not(dle byte or end byte)]
                //the end pair is [not(dle byte), dle byte, end byte]
                int startIdx = -1;//-1 means not found
                boolean startFound = false;//becomes true when a start pair is found
                
                // Stopping before rxDataIdx-1 keeps i+1 inside the filled bytes; i-1 is read only
                // when i > 0.
                for(int i = 0; i < rxDataIdx - 1; i++) {
                    if(startFound) {
                        if(rxData[i] == 0x10 && rxData[i+1] == 0x03) {//first pair matches
                            if(i > 0) {
                                if(isStuffedDle(rxData, i)) {
                                    //escaped dle byte, not a frame marker
                                }
                                else {//complete match found
                                    final int endIdx = i;
                                    // The packet runs from the ID byte after the start DLE up to,
                                    // not including, the end DLE.
                                    final byte[] packet = new byte[endIdx - startIdx];
                                    System.arraycopy(rxData, startIdx, packet, 0, packet.length);
                                    //send the packet to all listening event handlers
                                    for(WelvavexListener listener : listeners) {
                                        // Parsing happens once per listener, so each gets its own
                                        // report object; with no listeners nothing is parsed.
                                        WelvavexReport report = parsePacket(packet);
                                        if(report != null) listener.event(report);
                                    }
                                    
                                    //remove the packeted bytes from the actively receiving buffer
                                    final byte[] temp = new byte[rxData.length];
                                    for(int j = 0; j < rxData.length; j++) {
                                        temp[j] = 0;
                                    }
                                    System.arraycopy(rxData, endIdx, temp, 0, rxData.length - endIdx);
                                    rxDataIdx -= endIdx;
                                    rxData = temp;
                                    // Scan what remains, which starts with the end DLE and ETX.
                                    startFound = false;
                                    i = 0;
                                }
                            }
                            else {//complete match found
                                final int endIdx = i;
                                final byte[] packet = new byte[endIdx - startIdx];
                                System.arraycopy(rxData, startIdx, packet, 0, packet.length);
                                //send the packet to all listening event handlers
                                for(WelvavexListener listener : listeners) {
                                    WelvavexReport report = parsePacket(packet);
                                    if(report != null) listener.event(report);
                                }
                                
                                //remove the packeted bytes from the actively receiving buffer
                                final byte[] temp = new byte[rxData.length];
                                for(int j = 0; j < rxData.length; j++) {
                                    temp[j] = 0;
                                }
                                System.arraycopy(rxData, endIdx, temp, 0, rxData.length - endIdx);
                                rxDataIdx -= endIdx;
                                rxData = temp;
                                startFound = false;
                                i = 0;
                            }
                        }
                    } else {
                        if(rxData[i] == 0x10) {//first pair matches
                            // A DLE followed by another DLE or by ETX cannot start a packet.
                            if(rxData[i+1] == 0x10 || rxData[i+1] == 0x03) {
                                //second pair does not match
                            } else {//both pairs match
                                if(i > 0) {
                                    if(rxData[i-1] == 0x10) {
                                        //escaped dle byte, not a frame marker
                                    }
                                    else {//complete match found
                                        //this is a valid start code
                                        startFound = true;
                                        // startIdx points at the packet ID, not at the DLE.
                                        startIdx = i+1;//this is the post-header data start point 
                                    }
                                } else {
                                    startFound = true;
                                    startIdx = i+1;//this is the post-header data start point
                                }
                            }
                        }
                    }
                }
                // With no packet found and the buffer nearly full, the fill index rewinds so
                // reception goes on; what was buffered is lost.
                if(rxDataIdx >= rxData.length - 1) {
                    rxDataIdx = 0;
                }
                }catch(Exception ex) {
                    // Catching everything keeps the scheduled task alive, since an exception
                    // escaping run would stop all later polls.
                    Logger.getLogger(WelvavexAg252.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }, 50, 50, TimeUnit.MILLISECONDS);//poll every 50ms
    }
    
    /**
     * Adds bytes as unsigned values from index 1 up to limit-1, skipping the ID byte at 0; the
     * short sum wraps modulo 65536. For bytes FF and 02 after the ID with limit 3, the sum is 257.
     */
    public static short calculateChecksum(byte[] packet, int limit) {
        short sum = 0;
        for(int i = 1; i < limit; i++) {
            sum += packet[i] & 0xff;
        }
        return sum;
    }
    
    /**
     * True when the DLE at i is the second of a stuffed pair, that is when an odd number of DLEs
     * stands right before it; so 10 10 10 03 ends a packet whose last data byte is a DLE.
     */
    static boolean isStuffedDle(byte[] data, int i) {
        int count = 0;
        while(i - count > 0 && data[i - count - 1] == 0x10) {
            count++;
        }
        return count % 2 == 1;
    }

    /**
     * Drops a DLE that is followed by another DLE, so 4A 10 10 05 becomes 4A 10 05, leaving field
     * offsets as the report classes expect; each pair gives one DLE, so 10 10 10 10 becomes 10 10.
     */
    private static byte[] strip10s(byte[] packetData) {
        int countToRemove = 0;
        int i;
        for(i = 0; i < packetData.length-1; i++) {
            if(packetData[i] == 0x10 && packetData[i+1] == 0x10) {
                countToRemove++;
                i++;
            }
        }
        byte[] out = new byte[packetData.length-countToRemove];
        int idx = 0;
        for(i = 0; i < packetData.length; i++) {
            if(packetData[i] == 0x10 && packetData[i+1] == 0x10) {
                //eat the code and keep the data DLE after it
                out[idx++] = packetData[++i];
            } else {
                out[idx++] = packetData[i];
            }
        }
        return out;
    }
    
    private void requestNMEA_Now() {
        final byte[] packet = new byte[]{0x7A, (byte) 0x84, 0x02};
        sendPacket(packet);
    }
    /**
     * Frames the payload as DLE, payload, DLE, ETX without changing the payload, so 3 payload
     * bytes are sent as 6. Synchronized so calls through this method do not interleave their
     * writes.
     */
    private synchronized void sendPacket(byte[] packet) {
        final byte[] packetFull = new byte[packet.length+3];
        System.arraycopy(packet, 0, packetFull, 1, packet.length);
        packetFull[0] = 0x10;//add leading DLE header code
        packetFull[packetFull.length-2] = 0x10;//trailing DLE
        packetFull[packetFull.length-1] = 0x03;//trailing ETX
        try {
            port.write(packetFull);
        } catch (IOException ex) {
            Logger.getLogger(WelvavexAg252.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Dispatches on byte 0, and for some IDs on byte 1 as the subcode; returns null for IDs that
     * are ignored or unknown, and when parsing throws.
     */
    public static WelvavexReport parsePacket(byte[] packet) {
        try{
        // Stuffed DLEs must be removed before dispatch so the report constructors read fields at
        // their real offsets.
        packet = strip10s(packet);
        switch(packet[0]) {
            case 0x10:
                System.out.println("OOPS!");
                return null;
            case (byte) 0x82:
                return new DifferentialPositionFixModeReport(packet);
            case 0x4A:
                return new SinglePrecision_LLA_PositionFixReport(packet);
            case 0x41:
                return new GPS_timeReport(packet);
            case 0x13:
                // The bytes after the ID are printed for this packet type.
                byte[] temp = new byte[packet.length-1];
                System.arraycopy(packet, 1, temp, 0, temp.length);
                System.out.println("TSIP Packet Parsing error: packet = " + packetToString(temp));
                return null;
            case 0x6D: 
                return null;//Single-Precision All-In-View Satellite Reporting
            case (byte) 0xB0:
                switch(packet[1]) {
                    case (byte) 0x82:
                        return new PPS_SignalAutoGeneratedReport(packet);
                    default:
                        System.out.println(packetToString(packet));
                        return null;
                }
            case (byte) 0x8F:
                switch(packet[1]) {
                    case 0x20:
                        return new SuperPacketOutputReport(packet);
                    case (byte) 0xA2:
                        return null;
                    default:
                        System.out.println(packetToString(packet));
                        return null;
                }
            case (byte) 0x8B:
                switch(packet[1]) {
                    case 0x02:
                        return new PositionSigmaInformationReport(packet);
                    default:
                        System.out.println(packetToString(packet));
                        return null;
                }
            case 0x7B:
                switch(packet[1]) {
                    case (byte) 0x84:
                        return null;
                    default:
                        System.out.println(packetToString(packet));
                        return null;
                }
            default:
                System.out.println(packetToString(packet));
                return null;
        }
    }catch(Exception ex) {System.out.println("Major parsing exception");}
        return null;
    }
    
    /**
     * Two uppercase hex digits and a space per byte, so 8F 20 prints as "8F 20 ".
     */
    public static String packetToString(byte[] packet) {
        final StringBuilder sb = new StringBuilder();
        for(int i = 0; i < packet.length; i++) {
            sb.append(String.format("%02X ", packet[i]));
        }
        return sb.toString();
    }
    /**
     * Opens the port named by the first argument and prints one line for each report; a second
     * argument names a file that the raw bytes are logged to. Runs until it is stopped.
     */
    public static void main(String[] args) {
        try {
            final WelvavexAg252 gps = new WelvavexAg252(args[0]);
            gps.addListener(new WelvavexListener() {
                @Override public void event(WelvavexReport report) {
                    System.out.println(report.getClass().getSimpleName());
                }
            });
            if(args.length > 1) gps.startLogging(new File(args[1]));
        } catch (Exception ex) {
            Logger.getLogger(WelvavexAg252.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Closes any open log first so only one stream is held; the new file is overwritten, not
     * appended.
     */
    public synchronized void startLogging(File gpsLog) throws IOException {
        stopLogging();
        logFileOutputStream = new FileOutputStream(gpsLog);
    }

    /**
     * Clearing the field makes the poller stop writing; a second call does nothing.
     */
    public synchronized void stopLogging() throws IOException {
        if(logFileOutputStream != null) {
            logFileOutputStream.flush();
            logFileOutputStream.close();
            logFileOutputStream = null;
        }
    }

    /**
     * Stops the poller, waiting up to a second for a poll in progress, closes any log and
     * releases the port.
     */
    public void close() throws IOException, InterruptedException {
        executor.shutdown();
        executor.awaitTermination(1, TimeUnit.SECONDS);
        stopLogging();
        port.close();
    }
}
