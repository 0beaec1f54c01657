package org.welrazo.v2c.e.xor.chars;

public class XorCharSource {
	
	/**
	 * Not final, so changing it changes every later r() result.
	 */
	static int xorKey = 63;
	
	public static String r() {
		// Always yields a one-character string: xorKey XORed with 78.
		return (""+(char)((char)xorKey^78));
	}
}
