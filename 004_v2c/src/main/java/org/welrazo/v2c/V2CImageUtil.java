/*
 * Maps between the one-letter size codes R, S, O, Z and A and size modes 0 to 4, and gives each
 * mode a display label.
 */
package org.welrazo.v2c;

public class V2CImageUtil
		implements V2CImageConstants
{
	static int charToSize(String s, int iDefault)
	{
		// Null, or any string that is not exactly one character long, gives the default, because
		// char 0 matches no code.
		return charToSize( (s != null && s.length() == 1) ? s.charAt(0) : 0,
			iDefault);
	}

	private static int charToSize(char c, int iDefault)
	{
		if(c == 'O') return 2;
		if(c == 'R') return 0;
		if(c == 'S') return 1;
		if(c == 'Z') return 3;
		if(c == 'A') return 4;
		return iDefault;
	}

	static String[] createSizeLabelArray(int[] ia)
	{
		if(ia == null) return null;
		int count = ia.length;
		String[] sa = new String[count];

		for(int i = 0; i < count; i++)
		{
			sa[i] = getSizeLabel(ia[i]);
		}

		return sa;
	}

	private static String getSizeLabel(int size)
	{
		String strLabel;

		switch(size)
		{
		case 0:
			strLabel = "縮小表示";
			break;
		case 1:
			strLabel = "スケール表示";
			break;
		case 2:
			strLabel = "原寸";
			break;
		case 3:
			strLabel = "最大表示";
			break;
		case 4:
			strLabel = "枠に合わせる";
			break;
		default:
			// Unknown modes get a placeholder label rather than null.
			strLabel = "？？？？";
		}

		return strLabel;
	}

	static String sizeToString(int idx)
	{
		String strVal;
		switch(idx)
		{
		case 0:
			strVal = "R";
			break;
		case 1:
			strVal = "S";
			break;
		case 2:
			strVal = "O";
			break;
		case 3:
			strVal = "Z";
			break;
		case 4:
			strVal = "A";
			break;
		default:
			// Modes outside 0 to 4 give null, so this is the inverse of charToSize only over the
			// five known codes.
			strVal = null;
		}

		return strVal;
	}
}
