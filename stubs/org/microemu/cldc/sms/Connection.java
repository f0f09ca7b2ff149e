/*
 * Stand-in for the phone's SMS sending (JSR-120), which MicroEmulator lacks. MicroEmulator's
 * Connector opens "sms://<number>" through this class; "sending" prints the address and the text
 * on the console, and the last message sent is kept in lastAddress and lastText. Like the phone, it
 * refuses a client address without a number.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
    public static String lastAddress;
    public static String lastText;

    private String address;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        if (name.length() <= "sms://".length()) {
            throw new IllegalArgumentException("no number in " + name);
        }
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    /**
     * The type is ignored and a TextMessage always comes back, while JSR-120 gives a BinaryMessage
     * for "binary" and rejects unknown types.
     */
    public Message newMessage(String type) {
        final String to = address;
        return new TextMessage() {
            private String text;

            public String getAddress() {
                return to;
            }

            public void setPayloadText(String text) {
                this.text = text;
            }

            public String getPayloadText() {
                return text;
            }
        };
    }

    public void send(Message message) throws IOException {
        String text = ((TextMessage) message).getPayloadText();
        System.out.println("SMS to " + message.getAddress() + ": " + text);
        lastAddress = message.getAddress();
        lastText = text;
    }

    public void close() {
    }
}
