/*
 * Stand-in for the phone's SMS (replaces microemu-jsr-120's Connection, which sends nothing):
 * the emulator opens "sms://number" through this class; each text message sent goes into the
 * outbox below and is printed. The billing number answers unpaid (the send fails) unless a test
 * sets paid.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
    /** The billing service's number (the one app.MainCanvas.payToken names). */
    public static final String BILLING_NUMBER = "1065800000000";
    /** Only tests set this. */
    public static boolean paid;
    /** Sent messages as {number, text}. */
    public static final List<String[]> outbox = Collections.synchronizedList(new ArrayList<String[]>());

    String address;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        Connection c = new Connection();
        c.address = name;
        return c;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String addr) {
        if (!TEXT_MESSAGE.equals(type))
            throw new IllegalArgumentException("only text messages: " + type);
        Text t = new Text();
        t.address = addr;
        return t;
    }

    public int numberOfSegments(Message msg) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("no incoming messages");
    }

    public void send(Message msg) throws IOException {
        String number = msg.getAddress().substring(msg.getAddress().indexOf("//") + 2);
        String text = ((TextMessage) msg).getPayloadText();
        if (number.equals(BILLING_NUMBER) && !paid) {
            System.out.println("SMS refused by billing (unpaid): " + number + " " + text);
            throw new IOException("billing: unpaid");
        }
        outbox.add(new String[] { number, text });
        System.out.println("SMS sent to " + number + ": " + text);
    }

    public void setMessageListener(MessageListener l) {
    }

    public void close() {
    }

    static class Text implements TextMessage {
        String address, text;

        public String getAddress() { return address; }
        public void setAddress(String a) { address = a; }
        public Date getTimestamp() { return null; }
        public String getPayloadText() { return text; }
        public void setPayloadText(String t) { text = t; }
    }
}
