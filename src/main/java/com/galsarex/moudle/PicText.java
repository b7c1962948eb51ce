/*
 * Turns text carrying bracketed tokens and slash codes into a styled Spanned. parsePicCode first
 * swaps each "[...]" token found in IpartDictionary.TextDB for its text. It then replaces each
 * four-character code starting with "/" that IpartDictionary.DB knows by an img tag. Html.fromHtml
 * hands each img source to imageGetter, which loads it as a resource id.
 */
package com.galsarex.moudle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;

import com.galsarex.function.RareFunction;

import galsarex.com.eddate.R;

import org.xml.sax.XMLReader;

/**
 *  class生成帶圖片文字
 * 
 */
public class PicText {
	Context m_context;
	Spanned text = null;

	Html.TagHandler tagHandler = new Html.TagHandler() {
		@Override
		public void handleTag(boolean opening, String tag, Editable output,
				XMLReader xmlReader) {
		}
	};

	Html.ImageGetter imageGetter2 = new Html.ImageGetter() {
		public Drawable getDrawable(String source) {
			// fetch drawable

			try {
				Bitmap bm = RareFunction.decodeToBmp(RareFunction
						.getByteArrayFromUrl(source));
				Drawable d = new BitmapDrawable(bm);
				return d;

			} catch (Exception e) {
				return m_context.getResources().getDrawable(
						R.drawable.gray_londing);

			}

		}
	};

	/**
	 * The source must be a numeric resource id; a non-numeric one throws and falls back to the
	 * gray placeholder. Bounds are scaled by 1.2, so a 40x40 drawable is drawn at 48x48.
	 */
	Html.ImageGetter imageGetter = new Html.ImageGetter() {
		public Drawable getDrawable(String source) {
			// fetch drawable

			Drawable d;
			try {
				d = m_context.getResources().getDrawable(
						Integer.parseInt(source));

			} catch (Exception e) {
				return m_context.getResources().getDrawable(
						R.drawable.gray_londing);

			}

			try {
				d.setBounds(
						0,
						0,
						(int) (d.getIntrinsicWidth() * 1.2),
						(int) (d.getIntrinsicHeight() * 1.2)
								);
				return d;
			} catch (Exception e) {
				return m_context.getResources().getDrawable(
						R.drawable.gray_londing);
			}
		}
	};

	public PicText(Context context, String str) {
		m_context = context;
		IpartDictionary.init(1);
		IpartDictionary.init(3);

		// The dictionaries are initialised with 1 and 3 before parsing, since parsePicCode reads
		// both tables; the tag handler ignores unknown tags, so they add no text.
		text = Html.fromHtml(parsePicCode(str), imageGetter, tagHandler);
	}

	public Spanned getText() {
		return text;
	}

	public void SetText(String str) {
		text = Html.fromHtml(parsePicCode(str), imageGetter, null);
	}

	public String parsePicCode(String text_) {
		String result = text_;

		try {
			while (result.indexOf("<)") > -1) {
				// Example: "a<)b" becomes "a< )b".
				result = result.replace("<)", "< )");
			}
			byte count = 0;
			int index = result.indexOf("[");
			while (index > -1) {
				try {
					// The token runs from this '[' to the first ']' after it,
					// inclusive. Any exception ends the bracket pass.
					String par = result.substring(index,
							result.indexOf("]", index) + 1 >= result.length()
									? result.length()
									: result.indexOf("]", index) + 1);

					if (IpartDictionary.TextDB.get(par)!= null) {
						try {
							result = result.replace(par,
									IpartDictionary.TextDB.get(par));
						} catch (Exception e) {

						}
					}

					index++;
					index = result.indexOf("[", index) > -1 ? result.indexOf(
							"[", index) : -1;
					count++;
					// The count cap limits each pass to 31 tokens, so a text with more bracket or
					// slash tokens keeps the rest unchanged.
					if (count > 30) {
						break;
					}

				} catch (Exception e) {
					break;
				}
			}
			count = 0;
			index = result.indexOf("/");
			while (index > -1) {
				// Example: for "/abc def" the key tried is "/abc"; a code near the end is cut to
				// what remains of the text.
				String par = result.substring(index,
						index + 4 >= result.length() ? result.length()
								: index + 4);
				if (IpartDictionary.DB.containsKey(par)) {

					result = result.replace(par, "<img src='"
							+ IpartDictionary.DB.get(par) + "'/>");

				}

				index++;
				index = result.indexOf("/", index) > -1 ? result.indexOf("/",
						index) : -1;
				count++;
				if (count > 30) {
					break;
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;

	}
}
