package org.welrazo.v2c.xor.provider;

public class XorCharProvider {

	static int key = 38;
	
	/**
	 * Returns one character: the key, read at call time, XOR-ed with a fixed code.
	 */
	public static String xorChar(){
		
		int xor = key;
		
		int x = (char)0x56;
		x = xor ^ x;
		char ch = (char)x;
        
		return ""+ch;
	}
}
