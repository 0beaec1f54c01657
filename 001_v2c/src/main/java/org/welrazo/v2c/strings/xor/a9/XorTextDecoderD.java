/*
 * decode returns one character: the static key XORed with a constant.
 */
package org.welrazo.v2c.strings.xor.a9;

public class XorTextDecoderD {
	
	static int key = 122;
	
	public static String decode(){
		
		return new StringBuilder().append(
				(char)((char)(key) ^ 0x31)
		).toString();
		
	}
	
}
