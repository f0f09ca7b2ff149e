/*
 * Stand-in for JSR-120 (Wireless Messaging API), which MicroEmulator lacks: only the members that
 * RecommendForm calls.
 */
package javax.wireless.messaging;

public interface Message {
    public String getAddress();
}
