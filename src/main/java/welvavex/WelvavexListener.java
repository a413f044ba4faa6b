/*
 * Callback for each parsed report; WelvavexAg252 calls it from its polling thread.
 */
package welvavex;

public interface WelvavexListener {
    public abstract void event(WelvavexReport report);
}
