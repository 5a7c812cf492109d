/*
 * Checks StringDecoder.decode: letter codes become characters, <s> and </s> tags are dropped, and
 * outer spaces are trimmed.
 */
package com.obvotor.speechinterface;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringDecoderTest {

	@Test
	public void decodesLetterCodesAndDropsSentenceTags() {
		assertEquals("I DON'T KNOW", StringDecoder.decode("<s> I DONxXUXxT KNOW </s>"));
		assertEquals("ÀLA-CARTE été ROCK&ROLL",
				StringDecoder.decode("xXcXxLAxXWXxCARTE xXfXxtxXfXx ROCKxXmXxROLL"));
	}

	@Test
	public void textWithoutCodesOrTagsIsOnlyTrimmed() {
		assertEquals("OPEN THE DOOR", StringDecoder.decode("  OPEN THE DOOR "));
		// Tags alone decode to the empty string.
		assertEquals("", StringDecoder.decode("<s> </s>"));
	}
}
