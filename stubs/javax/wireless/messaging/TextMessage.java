/*
 * Stand-in for JSR-120 (Wireless Messaging API): a message that carries text.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    public void setPayloadText(String text);

    public String getPayloadText();
}
