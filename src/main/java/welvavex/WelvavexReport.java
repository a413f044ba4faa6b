/*
 * Base type that the report classes extend; it holds no state.
 */
package welvavex;

public class WelvavexReport {
    
    public WelvavexReport() {}
}
