package org.welrazo.v2c.e.xorchar.one;

/**
 * Returns the single character obtained by XOR-ing the key with a fixed mask.
 */
public class XorCharA {

		static int key = 15;
		public static String r() {
				// Always yields a one-character string, recomputed from the current key on each
				// call.
				String result = ""+(char)((char) XorCharA.key ^ (0x4d));
				return  result;

		}
}
