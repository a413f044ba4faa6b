package avl.serial;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * A serial port opened through gnu.io, read and written as raw bytes.
 */
public class SerialPortInterfaceRaw {
    private final SerialPort serialPort;
    private final InputStream in;
    private final OutputStream out;

    /**
     * Opens the named port with the given baud and parity, 8 data bits and 1 stop bit.
     */
    public SerialPortInterfaceRaw(String portName, int baud, Parity parity) throws UnsupportedCommOperationException, NoSuchPortException, IOException, PortInUseException {
        final CommPortIdentifier identifier = CommPortIdentifier.getPortIdentifier(portName);
        serialPort = (SerialPort) identifier.open(SerialPortInterfaceRaw.class.getName(), 2000);
        serialPort.setSerialPortParams(baud, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, parity.gnuIoParity);
        in = serialPort.getInputStream();
        out = serialPort.getOutputStream();
    }

    /**
     * Returns the bytes waiting on the port now without blocking, or null when none have arrived.
     */
    public byte[] read() throws IOException {
        final int available = in.available();
        if(available <= 0) return null;
        final byte[] data = new byte[available];
        final int count = in.read(data);
        if(count <= 0) return null;
        return count < data.length ? Arrays.copyOf(data, count) : data;
    }

    public void write(byte[] data) throws IOException {
        out.write(data);
        out.flush();
    }

    public void close() {
        serialPort.close();
    }
}
