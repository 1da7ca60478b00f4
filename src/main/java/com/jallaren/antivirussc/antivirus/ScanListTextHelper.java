/*
 * Keeps a rolling block of the 16 most recent lines, newest first, each ellipsized to fit one row.
 */
package com.jallaren.antivirussc.antivirus;

import android.text.TextPaint;
import android.text.TextUtils;

class ScanListTextHelper
{
	StringBuilder text;
	int num = 0;
	public int height;
	public void AddText(String txt, TextPaint cPaint, float indentWidth, TextUtils.TruncateAt marquee)
	{
		num++;
		if(text == null)
			text = new StringBuilder();
		
		// Each line is cut with the given ellipsis mode to fit indentWidth pixels in cPaint.
		CharSequence cs = TextUtils.ellipsize(txt, cPaint, indentWidth, marquee);

		// newest line first, keep at most 16 lines
		text.insert(0, cs + "\n");
		// On the 17th insert, searching back from length-2 skips the last character and finds the
		// newline before the oldest line; deleting from there drops that line.
		if(num > 16)
		{
			int index = text.lastIndexOf("\n", text.length() - 2);
			text.delete(index, text.length());
			num = 16;
		}
	}

	/**
	 * text is created by the first AddText, so call AddText before this.
	 */
	public String getTextForShow()
	{
		return text.toString();
	}
}
