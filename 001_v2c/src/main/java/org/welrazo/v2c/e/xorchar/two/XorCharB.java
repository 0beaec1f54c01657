package org.welrazo.v2c.e.xorchar.two;

/**
 * Returns the single character obtained by XOR-ing the key with a fixed mask.
 */
public class XorCharB {

		static int key = 61;
		public static String r() {
				// Always yields a one-character string, recomputed from the current key on each
				// call.
				String result = ""+(char)((char) XorCharB.key ^ (0x49));
				return  result;

		}
}
