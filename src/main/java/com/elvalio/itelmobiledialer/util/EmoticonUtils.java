/*
 * Keeps a fixed emoticon table, filled once in the static block, and scans text left to right,
 * covering each code found with an image span. The pad and the renderer share one list, so its
 * order is both the pad order and the match priority. The three other text methods are aliases.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

import java.util.ArrayList;

/** The emoticon list (the pad's order) and the text function that shows codes as icons. */
public final class EmoticonUtils {

	public static final ArrayList<Emoticon> emoticonList = new ArrayList<Emoticon>();
	/** The same list; the pad's position indexes it. */
	public static final ArrayList<Emoticon> emoticons = emoticonList;

	static {
		emoticonList.add(new Emoticon(":)", R.drawable.emo_smile));
		emoticonList.add(new Emoticon(":(", R.drawable.emo_sad));
		emoticonList.add(new Emoticon(";)", R.drawable.emo_wink));
		emoticonList.add(new Emoticon(":D", R.drawable.emo_laugh));
		emoticonList.add(new Emoticon(":P", R.drawable.emo_tongue));
		emoticonList.add(new Emoticon(":O", R.drawable.emo_surprise));
		emoticonList.add(new Emoticon(":*", R.drawable.emo_kiss));
		emoticonList.add(new Emoticon(":'(", R.drawable.emo_cry));
		emoticonList.add(new Emoticon("B)", R.drawable.emo_cool));
		emoticonList.add(new Emoticon(":|", R.drawable.emo_neutral));
		emoticonList.add(new Emoticon(">:(", R.drawable.emo_angry));
		emoticonList.add(new Emoticon("<3", R.drawable.emo_heart));
	}

	private EmoticonUtils() {
	}

	/** The text with each emoticon code shown as its icon; the characters stay the codes. */
	public static CharSequence getEmoticonText(Context context, String text) {
		// Null text gives an empty result.
		String s = text == null ? "" : text;
		SpannableString result = new SpannableString(s);
		for (int i = 0; i < s.length(); ) {
			Emoticon found = null;
			// The first entry in list order that matches at i wins, so an earlier code that is a
			// prefix of a later one would hide it.
			for (Emoticon e : emoticonList)
				if (s.startsWith(e.code, i)) {
					found = e;
					break;
				}
			if (found == null) {
				i++;
				continue;
			}
			// The span covers exactly the code, so the characters remain the code; matched
			// characters are skipped, so spans never overlap.
			result.setSpan(new ImageSpan(context, found.iconResId), i, i + found.code.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			i += found.code.length();
		}
		return result;
	}

	public static CharSequence parseEmoticons(Context context, String text) {
		return getEmoticonText(context, text);
	}

	public static CharSequence addEmoticons(Context context, String text) {
		return getEmoticonText(context, text);
	}

	public static CharSequence formatEmoticons(Context context, String text) {
		return getEmoticonText(context, text);
	}
}
