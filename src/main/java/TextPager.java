/*
 * Pages of purchase text with their bookkeeping in static fields. init loads three pages and
 * restores pageIndex from the first byte of record 1 in a record store, loadPage selects a page
 * and clears the timer and finished flag, and nextPage writes pageIndex back to that record. wrap
 * breaks a string into lines for a font width, and checkCode sends a text by SMS.
 */
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class TextPager {
	public static boolean active = false;
	public static boolean keyHeld = false;
	public static boolean finished = false;
	public static int pageTimer = 0;
	public static int pageIndex = 0;
	public static String[] pages = null;

	private TextPager() {
	}

	public static void init() {
		pages = new String[] {
				"试玩到此结束。后面还有第二关到第三关，以及更强的敌人头目石虎。按任意键发送购买短信，开启后面的关卡。",
				"第四关到第五关里，胡人骑兵越来越多，你还能得到新的装备。按任意键发送购买短信，开启这两关。",
				"第六关以后是冉闵的复仇之路，直到最后的决战。按任意键发送购买短信，开启余下的全部关卡。" };
		pageIndex = 0;
		try {
			RecordStore store = RecordStore.openRecordStore("ranminpay", true);
			if (store.getNumRecords() > 0) {
				// The stored index is the first byte of record 1, the one nextPage writes.
				pageIndex = store.getRecord(1)[0];
			}
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("pay record error!");
		}
	}

	public static void loadPage(int page) {
		pageIndex = page;
		pageTimer = 0;
		finished = false;
		active = true;
	}

	/**
	 * Adds characters one at a time and starts a new line before any that would pass the width; a
	 * character wider than the whole width still gets its own line, and empty text yields an empty
	 * array.
	 */
	public static String[] wrap(String text, Font font, int width) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if ((line.length() > 0)
					&& (font.stringWidth(line.toString() + ch) > width)) {
				lines.addElement(line.toString());
				line.delete(0, line.length());
			}
			line.append(ch);
		}
		if (line.length() > 0) {
			lines.addElement(line.toString());
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Sends code as one SMS to number, returning true once sent and false on any failure; the
	 * connection is closed either way.
	 */
	public static boolean checkCode(String number, String code) {
		MessageConnection connection = null;
		try {
			connection = (MessageConnection) Connector.open("sms://" + number);
			TextMessage message = (TextMessage) connection
					.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(code);
			connection.send(message);
			return true;
		} catch (Exception e) {
			System.out.println("send sms error!");
			return false;
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Saves pageIndex as a one-byte record, replacing record 1 or creating it on the first save.
	 */
	public static void nextPage() {
		try {
			RecordStore store = RecordStore.openRecordStore("ranminpay", true);
			byte[] record = { (byte) pageIndex };
			if (store.getNumRecords() > 0) {
				store.setRecord(1, record, 0, 1);
			} else {
				store.addRecord(record, 0, 1);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("pay record error!");
		}
	}
}
