/*
 * Tests MessajsProcessor on its own: a fake page records each command the processor passes to
 * mjsExternal, and a fake listener records each message delivered to it. Incoming messages arrive
 * through mjsBegin, mjsWrite and mjsEnd; outgoing ones are announced with Messajs.send and then
 * read by the page in chunks of the chunk size.
 */
package com.obvotor.speechinterface.messajs_v2;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MessajsProcessorTest {

	/** Plays the page's side: records what the processor asks messajs.js to do. */
	private final List<String> externals = new ArrayList<String>();
	/**
	 * Only mjsExternal keeps anything; the other methods ignore their calls.
	 */
	private final IMessajsInterface page = new IMessajsInterface() {
		public void mjsBegin(String id, String uri, String mime, int chunkSize, String kind) {}
		public void mjsRead(String id, int offset) {}
		public void mjsWrite(String id, int offset, Object data) {}
		public void mjsEnd(String id, int code, String status) {}
		public void mjsExternal(String msg) {
			externals.add(msg);
		}
	};

	/** Records each message that reaches a listener as "message|mime|from". */
	private final List<String> received = new ArrayList<String>();
	private final IMessajsListener listener = new IMessajsListener() {
		public void messajsReceived(String message, String mime, String from) {
			received.add(message + "|" + mime + "|" + from);
		}
		public void setProcessor(MessajsProcessor processor) {}
	};

	@Test
	public void writtenMessageReachesListenerWhole() {
		MessajsProcessor processor = new MessajsProcessor(page, MessajsConstants.DEFAULT_URI, 1024);
		processor.registerListener(listener);

		processor.mjsBegin("w1", "urn:page", "text/plain", 1024, "write");
		// "urn:page," is nine characters, so the next chunk starts at offset 9; each chunk is
		// acknowledged with Messajs.written at its offset, while the listener hears the joined
		// message once.
		processor.mjsWrite("w1", 0, "urn:page,");
		processor.mjsWrite("w1", 9, "initialize en");
		processor.mjsEnd("w1", 0, "done");

		assertEquals(Arrays.asList("urn:page,initialize en|text/plain|urn:page"), received);
		assertEquals(Arrays.asList("Messajs.written(\"w1\",0);", "Messajs.written(\"w1\",9);"), externals);
	}

	@Test
	public void sentMessageIsAnnouncedThenReadInChunks() {
		// A chunk size of 4 splits the eight-character message say "hi" into chunks at offsets 0
		// and 4; the read at 8, its length, ends with Messajs.posted.
		MessajsProcessor processor = new MessajsProcessor(page, MessajsConstants.DEFAULT_URI, 4);

		processor.send("say \"hi\"", "urn:page", "text");
		processor.mjsBegin("r1", MessajsConstants.DEFAULT_URI, "text", 4, "read");
		for (int offset = 0; offset <= 8; offset += 4) {
			processor.mjsRead("r1", offset);
		}

		// Each chunk reaches the page as a string literal of its own.
		assertEquals(Arrays.asList(
				"Messajs.send(\"urn:ASRApplet:test\",\"urn:page\",\"text\",4);",
				"Messajs.post(\"r1\",0,\"say \");",
				"Messajs.post(\"r1\",4,\"\\\"hi\\\"\");",
				"Messajs.posted(\"r1\",8);"), externals);
	}

	@Test
	public void finishedMessajsMakeWayForNewOnes() {
		MessajsProcessor processor = new MessajsProcessor(page, MessajsConstants.DEFAULT_URI, 1024);
		processor.registerListener(listener);

		for (String message : Arrays.asList("first", "second")) {
			// The second round reuses the ids w1 and r1, so each finished transfer must leave room
			// for a new one with the same id.
			processor.mjsBegin("w1", "urn:page", "text", 1024, "write");
			processor.mjsWrite("w1", 0, message);
			processor.mjsEnd("w1", 0, "done");
			processor.send(message, "urn:page", "text");
			processor.mjsBegin("r1", MessajsConstants.DEFAULT_URI, "text", 1024, "read");
			processor.mjsRead("r1", 0);
			processor.mjsRead("r1", 1024);
		}

		assertEquals(Arrays.asList("first|text|urn:page", "second|text|urn:page"), received);
		// The second-to-last command is the second round's post, just before its closing
		// Messajs.posted.
		assertEquals("Messajs.post(\"r1\",0,\"second\");", externals.get(externals.size() - 2));
	}

	@Test
	public void quotesAndAngleBracketsInUrisAreEscaped() {
		MessajsProcessor processor = new MessajsProcessor(page, "urn:\"a\"<b>'c", 1024);

		processor.send("\"x\"", "urn:page", "text");

		assertEquals(Arrays.asList(
				"Messajs.send(\"urn:\\\"a\\\"\\u003cb\\u003e\\'c\",\"urn:page\",\"text\",1024);"), externals);
	}

	@Test
	public void recognitionResultIsSentWithItsPasses() {
		MessajsProcessor processor = new MessajsProcessor(page, MessajsConstants.DEFAULT_URI, 1024);
		// The second and third fields become pass1 and pass2 and the last field the result; the
		// fourth field, with its letter code, does not appear in the reply.
		MessajsListenerASR asr = new MessajsListenerASR(null);
		processor.registerListener(asr);

		// As Recognizer.post_returnMap sends it: duration, pass1, pass2, result, ..., decoded result.
		asr.callback("recognize_result", "\"1.5\",\"<s> OPEN THE </s>\",\"<s> OPEN THE DOOR </s>\","
				+ "\"<s> OPEN xXUXx </s>\",\"0\",\"\",\"0.0\",\"0.0\",\"OPEN THE DOOR\"");
		processor.mjsBegin("r1", MessajsConstants.DEFAULT_URI, "text", 1024, "read");
		processor.mjsRead("r1", 0);

		// Index 1 is the post that follows the Messajs.send announcement at index 0.
		assertEquals("Messajs.post(\"r1\",0,\"{ \\'namespace\\':\\'recognizer\\',  \\'command\\':\\'recognized\\', "
				+ "\\'pass1\\':\\'\\u003cs\\u003e OPEN THE \\u003c/s\\u003e\\', "
				+ "\\'pass2\\':\\'\\u003cs\\u003e OPEN THE DOOR \\u003c/s\\u003e\\', \\'result\\':\\'OPEN THE DOOR\\' }\");",
				externals.get(1));
	}
}
