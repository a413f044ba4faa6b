package avl.serial;

import gnu.io.SerialPort;

/**
 * Parity settings, each standing for its gnu.io value.
 */
public enum Parity {
    Odd(SerialPort.PARITY_ODD);

    final int gnuIoParity;

    Parity(int gnuIoParity) {
        this.gnuIoParity = gnuIoParity;
    }
}
