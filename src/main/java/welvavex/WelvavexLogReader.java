package welvavex;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WelvavexLogReader {
    /**
     * Replays the capture named by the first argument and prints one line for each report.
     */
    public static void main(String[] args) {
        try {
            final String path = args.length > 0 ? args[0] : "C:\\Users\\user\\Desktop\\2016.6.13\\irrigation\\FM2322\\GPS LogMon Jun 13 21.52.48 CDT 2016.bin";
            FileInputStream fis = new FileInputStream(new File(path));
            for(WelvavexReport report : readLog(fis)) {
                System.out.println(report.getClass().getSimpleName());
            }
        } catch (Exception ex) {
            Logger.getLogger(WelvavexAg252.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Replays a raw capture, such as one written by startLogging, through the same DLE/ETX framing
     * used on the live port, and collects the parsed reports.
     */
    public static ArrayList<WelvavexReport> readLog(FileInputStream fis) throws IOException {
        ArrayList<WelvavexReport> welvavexReports = new ArrayList<>();
        // Allocated lazily on the first loop pass.
        byte[] rxData = null;
        int rxDataIdx = 0;
        while(fis.available() > 0) {
            if(rxData == null) {
                rxData = new byte[1024];
                for(int i = 0; i < rxData.length; i++) {
                    rxData[i] = 0;
                }
            }
            // Reads only into the free space after rxDataIdx, so a full buffer is never overrun.
            final int bytesRead = fis.read(rxData, rxDataIdx, rxData.length - rxDataIdx);//bytes in the receive buffer
            // Zero or end-of-stream means nothing new; the loop continues while available()
            // reports more bytes.
            if(bytesRead <= 0) continue;
            
            rxDataIdx += bytesRead;
            //look for a start/end pair of bytes in the receive buffer (0x10 is DLE, 0x03 is ETX)
            //the start is [not(dle byte), dle byte, not(dle byte or end byte)]
            //the end pair is [not(dle byte), dle byte, end byte]
            int startIdx = -1;//-1 means not found
            boolean startFound = false;//becomes true when a start pair is found

            // Same bounds as the live reader: i+1 must stay inside the filled bytes.
            for(int i = 0; i < rxDataIdx - 1; i++) {
                if(startFound) {
                    if(rxData[i] == 0x10 && rxData[i+1] == 0x03) {//first pair matches
                        if(i > 0) {
                            if(WelvavexAg252.isStuffedDle(rxData, i)) {
                                //escaped dle byte, not a frame marker
                            }
                            else {//complete match found
                                final int endIdx = i;
                                final byte[] packet = new byte[endIdx - startIdx];
                                System.arraycopy(rxData, startIdx, packet, 0, packet.length);
                                //parse the packet and collect the report
                                if(packet.length != 0) {
                                    WelvavexReport report = WelvavexAg252.parsePacket(packet);
                                    if(report != null) welvavexReports.add(report);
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
                        } else {//complete match found
                            final int endIdx = i;
                            final byte[] packet = new byte[endIdx - startIdx];
                            System.arraycopy(rxData, startIdx, packet, 0, packet.length);
                            //parse the packet and collect the report
                            if(packet.length != 0) {
                                WelvavexReport report = WelvavexAg252.parsePacket(packet);
                                if(report != null) welvavexReports.add(report);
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
            // With no packet found and the buffer nearly full, the fill index rewinds so the next
            // read overwrites from the front and what was buffered is lost.
            if(rxDataIdx >= rxData.length - 1) {
                //the receive buffer is full without a full packet
                
                //TODO: push partial receive buffer onto error stream
                
                rxDataIdx = 0;
            }
        }
        // Reports come back in the order parsed; an empty stream gives an empty list.
        return welvavexReports;
    }
}
