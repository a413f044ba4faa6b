/*
 * Returns fixed values, -1 and 1234.0, and reads no packet data.
 */
package welvavex;

public class TestClass {
    public int getInt() {
        return -1;
    }
    
    public double getDouble() {
        return 1234.0;
    }
}
