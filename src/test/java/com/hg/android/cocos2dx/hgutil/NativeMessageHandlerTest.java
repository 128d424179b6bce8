/*
 * Unit tests for the two native-message dispatchers: the hgutil one routes calls by a registered
 * name, and the framework one calls whatever receiver it is handed. Both are expected to pass
 * string arrays as a List in arg1 and byte arrays as a List in arg2. Either argument stays null
 * when not supplied.
 */
package com.hg.android.cocos2dx.hgutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class NativeMessageHandlerTest {

	/** Keeps what the last message carried. */
	static class Receiver implements INativeMessageReceiver, com.hg.framework.INativeMessageReceiver {
		final List<Object[]> messages = new ArrayList<Object[]>();

		public void onNativeMessageReceived(int id, String name, Object arg1, Object arg2) {
			messages.add(new Object[] { id, name, arg1, arg2 });
		}
	}

	@Test
	public void hgutilHandlerDeliversToTheReceiverRegisteredUnderTheName() {
		Receiver receiver = new Receiver();
		NativeMessageHandler.registerReceiver("game", receiver);
		try {
			NativeMessageHandler.fireNativeCallback("game", 3, "module", new String[] { "a", "b" }, new byte[] { 7 });
			NativeMessageHandler.fireNativeCallback("game", 4, "module");
			// A name with no registered receiver is dropped silently.
			NativeMessageHandler.fireNativeCallback("unknown", 5, "module", new String[] { "c" });
		} finally {
			NativeMessageHandler.unregisterReceiver("game");
		}
		// Sent after unregistering, so it must not arrive; only the calls with ids 3 and 4 are
		// counted.
		NativeMessageHandler.fireNativeCallback("game", 6, "module");

		assertEquals(2, receiver.messages.size());
		Object[] first = receiver.messages.get(0);
		assertEquals(3, first[0]);
		assertEquals("module", first[1]);
		assertEquals(List.of("a", "b"), first[2]);
		assertEquals(1, ((List<?>) first[3]).size());
		assertArrayEquals(new byte[] { 7 }, (byte[]) ((List<?>) first[3]).get(0));
		assertNull(receiver.messages.get(1)[2]);
		assertNull(receiver.messages.get(1)[3]);
	}

	@Test
	public void frameworkHandlerDeliversToTheReceiverItIsGiven() {
		Receiver receiver = new Receiver();
		com.hg.framework.NativeMessageHandler.fireNativeCallback(receiver, 9, "module", new String[] { "x" });
		// A null receiver must be ignored without throwing, leaving the single earlier message.
		com.hg.framework.NativeMessageHandler.fireNativeCallback(null, 9, "module");

		assertEquals(1, receiver.messages.size());
		assertEquals(9, receiver.messages.get(0)[0]);
		assertEquals(List.of("x"), receiver.messages.get(0)[2]);
		assertNull(receiver.messages.get(0)[3]);
	}
}
