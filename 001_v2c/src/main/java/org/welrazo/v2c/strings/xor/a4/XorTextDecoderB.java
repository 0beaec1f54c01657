/*
 * decode returns one character: the static key XORed with a constant.
 */
package org.welrazo.v2c.strings.xor.a4;

public class XorTextDecoderB {
	
	static int key = 37;
	
	public static String decode(){
		
		return new StringBuilder().append(
				(char)((char)(key) ^ 0x50)
		).toString();
		
	}
	
}
