/*
 * Stand-in for JSR-75 PIM, which MicroEmulator lacks.
 */
package javax.microedition.pim;

public class PIMException extends Exception {
    public PIMException(String message) {
        super(message);
    }
}
