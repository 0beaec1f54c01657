package org.welrazo.v2c.xor.chars;

public class XorCharSource {
	
	static int key = 22;
	
	/**
	 * Returns one character: the current key XOR-ed with a fixed code.
	 */
	public static String xorChar(){
		int x = (char)0x52;
		x = key ^ x;
		char ch = (char)x;
        
		return ""+ch;
	}
	

}
