/*
 * decode returns one character: the static key XORed with a constant.
 */
package org.welrazo.v2c.strings.xor.a2;

public class XorTextDecoderA {
	
	static int key = 126;
	
	public static String decode(){
		
		return new StringBuilder().append(
				(char)((char)(key) ^ 0x48)
		).toString();
		
	}
	
}
