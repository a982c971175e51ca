/*
 * Checks that emoticon codes in a message get image spans while the message text stays as it was,
 * and that formatting null gives empty text.
 */
package com.elvalio.itelmobiledialer.util;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.ImageSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmoticonUtilsTest {

	@Test
	public void codesShowAsIconsAndStayInTheText() {
		String note = "hi :) >:( <3 x";
		Spanned text = (Spanned) EmoticonUtils.getEmoticonText(RuntimeEnvironment.getApplication(), note);
		assertEquals(note, text.toString());
		ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
		assertEquals(3, spans.length);
		assertEquals(3, text.getSpanStart(spans[0]));
		// The span at 6 runs to 9, so ">:(" is taken whole rather than as ":(" from 7, and no
		// fourth span appears.
		assertEquals(6, text.getSpanStart(spans[1]));
		assertEquals(9, text.getSpanEnd(spans[1]));
		assertEquals(10, text.getSpanStart(spans[2]));
		assertEquals("", EmoticonUtils.formatEmoticons(RuntimeEnvironment.getApplication(), null).toString());
	}
}
