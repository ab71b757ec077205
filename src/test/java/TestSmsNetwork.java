/*
 * Serves the emulator's "sms" connections through ImplFactory.registerGCF and records outgoing
 * text messages instead of sending them. Each open gives a MessageConnection whose new messages
 * use the opened name as their address unless one is passed in. send appends "address text" to the
 * sent list, which every connection from the same network shares. Receiving and the stream opens
 * throw UnsupportedOperationException.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

/** A test's own SMS network for the emulator: it takes every text message and records where it went. */
final class TestSmsNetwork implements ConnectorDelegate {
	/**
	 * Entries are strings in send order, so index 0 is the first message sent.
	 */
	final Vector sent = new Vector();

	/**
	 * Each call builds a new network. Tests that inspect messages must keep the returned instance.
	 */
	static TestSmsNetwork register() {
		TestSmsNetwork network = new TestSmsNetwork();
		ImplFactory.registerGCF("sms", network);
		return network;
	}

	/**
	 * The opened name becomes the default address for messages made with no address.
	 */
	public Connection open(final String name) {
		return new MessageConnection() {
			public Message newMessage(String type) {
				return newMessage(type, name);
			}

			public Message newMessage(String type, final String address) {
				// The message keeps its payload text and address in fields and has no timestamp.
				return new TextMessage() {
					private String text;
					private String to = address;

					public String getPayloadText() {
						return text;
					}

					public void setPayloadText(String text) {
						this.text = text;
					}

					public String getAddress() {
						return to;
					}

					public void setAddress(String address) {
						to = address;
					}

					public Date getTimestamp() {
						return null;
					}
				};
			}

			public void send(Message message) {
				// The address and payload text are joined by one space, and the cast assumes a
				// text message.
				sent.addElement(message.getAddress() + " " + ((TextMessage) message).getPayloadText());
			}

			// Every message counts as one segment, whatever its length.
			public int numberOfSegments(Message message) {
				return 1;
			}

			public Message receive() {
				throw new UnsupportedOperationException();
			}

			// The listener is ignored, and close does nothing, so a connection can still record
			// sends after close.
			public void setMessageListener(MessageListener listener) {
			}

			public void close() {
			}
		};
	}

	/**
	 * Mode and timeout flags are ignored, and both overloads give the same recording connection.
	 */
	public Connection open(String name, int mode) {
		return open(name);
	}

	public Connection open(String name, int mode, boolean timeouts) {
		return open(name);
	}

	/**
	 * Only connection opens are served; every stream open throws.
	 */
	public DataInputStream openDataInputStream(String name) {
		throw new UnsupportedOperationException();
	}

	public DataOutputStream openDataOutputStream(String name) {
		throw new UnsupportedOperationException();
	}

	public InputStream openInputStream(String name) {
		throw new UnsupportedOperationException();
	}

	public OutputStream openOutputStream(String name) {
		throw new UnsupportedOperationException();
	}
}
