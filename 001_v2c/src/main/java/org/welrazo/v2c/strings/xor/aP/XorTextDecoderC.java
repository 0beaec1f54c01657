/*
 * decode returns one character: the static key XORed with a constant.
 */
package org.welrazo.v2c.strings.xor.aP;

public class XorTextDecoderC {
	
	static int key = 80;
	
	public static String decode(){
		
		return new StringBuilder().append(
				(char)((char)(key) ^ 0x34)
		).toString();
		
	}
	
}
