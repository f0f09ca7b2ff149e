/*
 * Stand-in for JSR-120 (Wireless Messaging API): the connection that Connector.open("sms://...")
 * gives.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    public Message newMessage(String type);

    public void send(Message message) throws IOException;
}
