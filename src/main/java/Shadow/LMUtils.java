/*
 * Wraps text into rows that fit width pixels in the given font, breaking only at spaces; empty
 * text gives an empty array.
 */
package Shadow;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public class LMUtils {

	public static String[] getTextRows(String text, Font font, int width) {
		int delimiter = (int) ' ';
		String subText = "";
		int prevPos = 0;
		int pos = text.indexOf(delimiter);
		Vector segments = new Vector();
		StringBuffer buff = new StringBuffer();
		String str = "";
		String[] temp = null;
		while (prevPos != -1) {
			// Skips the space found on the previous pass, except on the first pass.
			int st = (prevPos == 0 ? prevPos : prevPos + 1);
			if (pos != -1)
				subText = text.substring(st, pos);
			else
				subText = text.substring(st);
			prevPos = pos;
			pos = text.indexOf(delimiter, prevPos + 1);
			// Ignore consequtive space characters
			if (subText.length() == 0) {
				continue;
			}
			if (buff.length() > 0)
				buff.append((char) delimiter);
			buff.append(subText);
			// On overflow the finished row is stored and the word starts a new row; a word wider
			// than width stays whole on its own row.
			if (font.stringWidth(buff.toString()) > width) {
				if (str.length() > 0)
					segments.addElement(str);
				buff.setLength(0);
				buff.append(subText);
				str = buff.toString();
			} else {
				str = buff.toString();
			}
		}
		if (str.length() > 0)
			segments.addElement(str);
		temp = new String[segments.size()];
		segments.copyInto(temp);
		return temp;
	}
}
