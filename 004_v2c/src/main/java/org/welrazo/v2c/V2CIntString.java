/*
 * Holds one or two ints with a text. When the two-argument constructor is used, secondInt stays 0.
 */
package org.welrazo.v2c;

class V2CIntString
{

	private int firstInt;
	private int secondInt;
	private String text;

	V2CIntString(int firstInt, String text)
	{
		this.firstInt = firstInt;
		this.text = text;
	}

	V2CIntString(int firstInt, int secondInt, String text)
	{
		this(firstInt, text);
		this.secondInt = secondInt;
	}

	/**
	 * Offsets other than 0 and 1 also return 0.
	 */
	int getInt(int offset)
	{
		switch(offset)
		{
		case 0 : return firstInt;
		case 1 : return secondInt;
		}
		return 0;
	}

	String getString()
	{
		return text;
	}

}
