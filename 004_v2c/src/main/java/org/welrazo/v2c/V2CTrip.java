/*
 * Computes a tripcode from the key typed after # in a name field. Keys shorter than 12 bytes go
 * through the traditional DES crypt(3) built in here and keep its last 10 characters, while longer
 * keys are hashed with SHA-1 and Base64-encoded to 12 characters. The string form of calc encodes
 * the key in the board's charset and passes the bytes to the byte form, which picks the scheme and
 * derives the salt. crypt keeps no state beyond its constant tables and clones the expansion table
 * before changing it.
 */
package org.welrazo.v2c;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

// 名前欄の「#キー」からトリップを計算する(12バイト未満はcrypt(3)の下位10文字、12バイト以上はSHA-1による12文字)
final class V2CTrip
{
	/**
	 * Only static methods are used, so no instance is ever made.
	 */
	private V2CTrip()
	{
	}

	//
	// 板の文字セットでキーをバイト列にしてトリップを計算する(計算できなければnull)
	//
	static String calc(String sKey, V2CBoardItem bi)
	{
		// A null or empty key gives null instead of a trip, as does a key for which the charset
		// conversion returns no bytes.
		if (sKey == null || sKey.length() == 0) {
			return null;
		}
		byte[] bl = V2CJPConverter.getBytes(sKey, bi.getCharsetString());
		if (bl == null) {
			return null;
		}
		return calc(bl);
	}

	//
	// キーのバイト列からトリップを計算する
	//
	static String calc(byte[] blKey)
	{
		int n = blKey.length;
		if (n == 0) {
			return null;
		}
		// Keys of 12 bytes or more take the long path: a leading # or $ selects the raw-key form
		// or the "???" marker, and anything else is hashed.
		if (n >= 12) {
			byte c = blKey[0];
			if (c == '#' || c == '$') {
				// 「#」+16桁の16進+salt(0〜2文字)は生キー
				if (c == '#' && (n == 17 || n == 18 || n == 19)) {
					// Raw-key form: bytes 1 to 16 are eight hex pairs that become the DES key
					// bytes directly, so "#41…" gives 0x41 as the first key byte. Any non-hex
					// digit drops the raw form and falls through to "???".
					byte[] blRaw = new byte[8];
					boolean bValid = true;
					for (int i = 0; i < 8 && bValid; i++) {
						int h = Character.digit(blKey[1 + i * 2], 16);
						int l = Character.digit(blKey[2 + i * 2], 16);
						if (h < 0 || l < 0) {
							bValid = false;
						} else {
							blRaw[i] = (byte)(h << 4 | l);
						}
					}
					// Missing salt characters stay '.', so a 17-byte key uses salt ".." and an
					// 18-byte key pads only the second character. A salt byte outside the crypt
					// alphabet also leads to "???".
					byte[] blSalt = new byte[]{'.', '.'};
					for (int i = 17; i < n && bValid; i++) {
						byte s = blKey[i];
						if (toSaltBits(s) < 0) {
							bValid = false;
						} else {
							blSalt[i - 17] = s;
						}
					}
					if (bValid) {
						// crypt returns 2 salt characters plus 11 more, and dropping the first
						// three leaves the 10-character trip.
						return crypt(blRaw, blSalt).substring(3);
					}
				}
				// それ以外の「#」「$」で始まるキーは将来の拡張用
				return "???";
			}
			MessageDigest md;
			try {
				md = MessageDigest.getInstance("SHA-1");
			} catch (NoSuchAlgorithmException e) {
				return null;
			}
			// SHA-1 gives 20 bytes, which is 28 Base64 characters. The first 12 are kept with '+'
			// turned into '.', while '/' is left as it is.
			String s = Base64.getEncoder().encodeToString(md.digest(blKey));
			return s.substring(0, 12).replace('+', '.');
		}
		// saltはキーの2・3バイト目(足りなければ"H."で補う)
		byte[] blSalt = new byte[2];
		// Example: key "ab" gives salt "bH" (the second byte, then 'H' for the first missing one),
		// and a one-byte key gives "H.". Bytes outside '.'..'z' become '.', and the punctuation
		// after '9' and 'Z' shifts into letters, so ':' becomes 'A' and '[' becomes 'a'.
		for (int i = 0; i < 2; i++) {
			int j = i + 1;
			byte s = j < n ? blKey[j] : (byte)(j - n == 0 ? 'H' : '.');
			if (s < '.' || s > 'z') {
				s = '.';
			} else if (s >= ':' && s <= '@') {
				s = (byte)(s - ':' + 'A');
			} else if (s >= '[' && s <= '`') {
				s = (byte)(s - '[' + 'a');
			}
			blSalt[i] = s;
		}
		// crypt reads at most 8 key bytes, so for keys of 9 to 11 bytes the trailing bytes do not
		// change the result.
		return crypt(blKey, blSalt).substring(3);
	}

	//
	// crypt(3)のsalt文字を6bitにする(使えない文字は-1)
	//
	private static int toSaltBits(int c)
	{
		// Maps the 64 crypt characters, in the order '.', '/', 0-9, A-Z, a-z, to 0..63; for
		// example '/' is 1, 'A' is 12 and 'a' is 38.
		if (c >= '.' && c <= '9') {
			return c - '.';
		}
		if (c >= 'A' && c <= 'Z') {
			return c - 'A' + 12;
		}
		if (c >= 'a' && c <= 'z') {
			return c - 'a' + 38;
		}
		return -1;
	}

	/**
	 * Inverse of toSaltBits, so 12 gives 'A' and 38 gives 'a'.
	 */
	private static char toCryptChar(int v)
	{
		if (v < 12) {
			return (char)('.' + v);
		}
		if (v < 38) {
			return (char)('A' + v - 12);
		}
		return (char)('a' + v - 38);
	}

	//////////////////////////////////////////////////////////////////////
	// 伝統的なcrypt(3): キー先頭8バイト(NULまで)の下位7bitをDESの鍵にし、
	// saltでE表の入れ替えをしたDESで0を25回暗号化して13文字にする
	//

	private static final byte[] IP = {
		58, 50, 42, 34, 26, 18, 10, 2, 60, 52, 44, 36, 28, 20, 12, 4,
		62, 54, 46, 38, 30, 22, 14, 6, 64, 56, 48, 40, 32, 24, 16, 8,
		57, 49, 41, 33, 25, 17, 9, 1, 59, 51, 43, 35, 27, 19, 11, 3,
		61, 53, 45, 37, 29, 21, 13, 5, 63, 55, 47, 39, 31, 23, 15, 7,
	};
	private static final byte[] FP = {
		40, 8, 48, 16, 56, 24, 64, 32, 39, 7, 47, 15, 55, 23, 63, 31,
		38, 6, 46, 14, 54, 22, 62, 30, 37, 5, 45, 13, 53, 21, 61, 29,
		36, 4, 44, 12, 52, 20, 60, 28, 35, 3, 43, 11, 51, 19, 59, 27,
		34, 2, 42, 10, 50, 18, 58, 26, 33, 1, 41, 9, 49, 17, 57, 25,
	};
	/**
	 * The permuted choice for each 28-bit key half; table entries are 1-based bit positions, which
	 * is why every lookup subtracts 1.
	 */
	private static final byte[] PC1_C = {
		57, 49, 41, 33, 25, 17, 9, 1, 58, 50, 42, 34, 26, 18,
		10, 2, 59, 51, 43, 35, 27, 19, 11, 3, 60, 52, 44, 36,
	};
	private static final byte[] PC1_D = {
		63, 55, 47, 39, 31, 23, 15, 7, 62, 54, 46, 38, 30, 22,
		14, 6, 61, 53, 45, 37, 29, 21, 13, 5, 28, 20, 12, 4,
	};
	private static final byte[] SHIFTS = {1, 1, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 1};
	private static final byte[] PC2_C = {
		14, 17, 11, 24, 1, 5, 3, 28, 15, 6, 21, 10,
		23, 19, 12, 4, 26, 8, 16, 7, 27, 20, 13, 2,
	};
	/**
	 * These entries run from 29 to 56, so the lookup subtracts 28 as well as 1 to index the D
	 * half.
	 */
	private static final byte[] PC2_D = {
		41, 52, 31, 37, 47, 55, 30, 40, 51, 45, 33, 48,
		44, 49, 39, 56, 34, 53, 46, 42, 50, 36, 29, 32,
	};
	private static final byte[] E = {
		32, 1, 2, 3, 4, 5, 4, 5, 6, 7, 8, 9,
		8, 9, 10, 11, 12, 13, 12, 13, 14, 15, 16, 17,
		16, 17, 18, 19, 20, 21, 20, 21, 22, 23, 24, 25,
		24, 25, 26, 27, 28, 29, 28, 29, 30, 31, 32, 1,
	};
	private static final byte[][] S = {
		{14, 4, 13, 1, 2, 15, 11, 8, 3, 10, 6, 12, 5, 9, 0, 7,
		 0, 15, 7, 4, 14, 2, 13, 1, 10, 6, 12, 11, 9, 5, 3, 8,
		 4, 1, 14, 8, 13, 6, 2, 11, 15, 12, 9, 7, 3, 10, 5, 0,
		 15, 12, 8, 2, 4, 9, 1, 7, 5, 11, 3, 14, 10, 0, 6, 13},
		{15, 1, 8, 14, 6, 11, 3, 4, 9, 7, 2, 13, 12, 0, 5, 10,
		 3, 13, 4, 7, 15, 2, 8, 14, 12, 0, 1, 10, 6, 9, 11, 5,
		 0, 14, 7, 11, 10, 4, 13, 1, 5, 8, 12, 6, 9, 3, 2, 15,
		 13, 8, 10, 1, 3, 15, 4, 2, 11, 6, 7, 12, 0, 5, 14, 9},
		{10, 0, 9, 14, 6, 3, 15, 5, 1, 13, 12, 7, 11, 4, 2, 8,
		 13, 7, 0, 9, 3, 4, 6, 10, 2, 8, 5, 14, 12, 11, 15, 1,
		 13, 6, 4, 9, 8, 15, 3, 0, 11, 1, 2, 12, 5, 10, 14, 7,
		 1, 10, 13, 0, 6, 9, 8, 7, 4, 15, 14, 3, 11, 5, 2, 12},
		{7, 13, 14, 3, 0, 6, 9, 10, 1, 2, 8, 5, 11, 12, 4, 15,
		 13, 8, 11, 5, 6, 15, 0, 3, 4, 7, 2, 12, 1, 10, 14, 9,
		 10, 6, 9, 0, 12, 11, 7, 13, 15, 1, 3, 14, 5, 2, 8, 4,
		 3, 15, 0, 6, 10, 1, 13, 8, 9, 4, 5, 11, 12, 7, 2, 14},
		{2, 12, 4, 1, 7, 10, 11, 6, 8, 5, 3, 15, 13, 0, 14, 9,
		 14, 11, 2, 12, 4, 7, 13, 1, 5, 0, 15, 10, 3, 9, 8, 6,
		 4, 2, 1, 11, 10, 13, 7, 8, 15, 9, 12, 5, 6, 3, 0, 14,
		 11, 8, 12, 7, 1, 14, 2, 13, 6, 15, 0, 9, 10, 4, 5, 3},
		{12, 1, 10, 15, 9, 2, 6, 8, 0, 13, 3, 4, 14, 7, 5, 11,
		 10, 15, 4, 2, 7, 12, 9, 5, 6, 1, 13, 14, 0, 11, 3, 8,
		 9, 14, 15, 5, 2, 8, 12, 3, 7, 0, 4, 10, 1, 13, 11, 6,
		 4, 3, 2, 12, 9, 5, 15, 10, 11, 14, 1, 7, 6, 0, 8, 13},
		{4, 11, 2, 14, 15, 0, 8, 13, 3, 12, 9, 7, 5, 10, 6, 1,
		 13, 0, 11, 7, 4, 9, 1, 10, 14, 3, 5, 12, 2, 15, 8, 6,
		 1, 4, 11, 13, 12, 3, 7, 14, 10, 15, 6, 8, 0, 5, 9, 2,
		 6, 11, 13, 8, 1, 4, 10, 7, 9, 5, 0, 15, 14, 2, 3, 12},
		{13, 2, 8, 4, 6, 15, 11, 1, 10, 9, 3, 14, 5, 0, 12, 7,
		 1, 15, 13, 8, 10, 3, 7, 4, 12, 5, 6, 11, 0, 14, 9, 2,
		 7, 11, 4, 1, 9, 12, 14, 2, 0, 6, 10, 13, 15, 3, 5, 8,
		 2, 1, 14, 7, 4, 10, 8, 13, 15, 12, 9, 0, 3, 5, 6, 11},
	};
	private static final byte[] P = {
		16, 7, 20, 21, 29, 12, 28, 17, 1, 15, 23, 26, 5, 18, 31, 10,
		2, 8, 24, 14, 32, 27, 3, 9, 19, 13, 30, 6, 22, 11, 4, 25,
	};

	//
	// crypt(3)の結果(salt2文字+11文字)を返す
	//
	static String crypt(byte[] blKey, byte[] blSalt)
	{
		// 鍵: 各バイトの下位7bitを上位から並べ、8bit目(パリティ)は0
		byte[] key = new byte[64];
		// Each key byte fills bits k*8..k*8+6 with its low 7 bits, most significant first, and the
		// parity bit k*8+7 stays 0. A NUL or the eighth byte ends the key and leaves the later
		// bits zero.
		for (int i = 0, k = 0; i < blKey.length && i < 8 && blKey[i] != 0; i++, k++) {
			int c = blKey[i];
			for (int j = 0; j < 7; j++) {
				key[k * 8 + j] = (byte)((c >> (6 - j)) & 1);
			}
		}
		// 鍵スケジュール
		byte[] c = new byte[28], d = new byte[28];
		for (int i = 0; i < 28; i++) {
			c[i] = key[PC1_C[i] - 1];
			d[i] = key[PC1_D[i] - 1];
		}
		byte[][] ks = new byte[16][48];
		// Both halves rotate left by the cumulative SHIFTS amount before each round's 48 bits are
		// picked, so the rotations carry over from one round to the next.
		for (int i = 0; i < 16; i++) {
			for (int k = 0; k < SHIFTS[i]; k++) {
				byte t = c[0];
				System.arraycopy(c, 1, c, 0, 27);
				c[27] = t;
				t = d[0];
				System.arraycopy(d, 1, d, 0, 27);
				d[27] = t;
			}
			for (int j = 0; j < 24; j++) {
				ks[i][j] = c[PC2_C[j] - 1];
				ks[i][j + 24] = d[PC2_D[j] - 28 - 1];
			}
		}
		// saltの各bitでE表のi番目とi+24番目を入れ替える
		byte[] e = E.clone();
		// Bit j of salt character i swaps expansion entries 6i+j and 6i+j+24, so salt ".." (both
		// values 0) leaves plain DES. A salt character outside the alphabet counts as 0.
		for (int i = 0; i < 2; i++) {
			int v = toSaltBits(blSalt[i]);
			if (v < 0) {
				v = 0;
			}
			for (int j = 0; j < 6; j++) {
				if (((v >> j) & 1) != 0) {
					byte t = e[6 * i + j];
					e[6 * i + j] = e[6 * i + j + 24];
					e[6 * i + j + 24] = t;
				}
			}
		}
		// 0のブロックを25回暗号化
		byte[] block = new byte[66];
		byte[] lr = new byte[64], pre = new byte[48], f = new byte[32], tmp = new byte[32];
		// Each of the 25 passes encrypts the previous pass's output, and the first pass starts
		// from an all-zero block.
		for (int n = 0; n < 25; n++) {
			for (int i = 0; i < 64; i++) {
				lr[i] = block[IP[i] - 1];
			}
			for (int i = 0; i < 16; i++) {
				// R(32..63)を拡張して鍵と排他的論理和
				for (int j = 0; j < 48; j++) {
					pre[j] = (byte)(lr[32 + e[j] - 1] ^ ks[i][j]);
				}
				for (int j = 0; j < 8; j++) {
					int t = 6 * j;
					// The S-box row comes from the first and sixth of the six bits and the column
					// from the middle four; row r, column c is entry 16r+c.
					int v = S[j][(pre[t] << 5) + (pre[t + 1] << 3) + (pre[t + 2] << 2)
						+ (pre[t + 3] << 1) + pre[t + 4] + (pre[t + 5] << 4)];
					t = 4 * j;
					f[t] = (byte)((v >> 3) & 1);
					f[t + 1] = (byte)((v >> 2) & 1);
					f[t + 2] = (byte)((v >> 1) & 1);
					f[t + 3] = (byte)(v & 1);
				}
				// L' = R, R' = L ^ P(f)
				System.arraycopy(lr, 32, tmp, 0, 32);
				for (int j = 0; j < 32; j++) {
					lr[32 + j] = (byte)(lr[j] ^ f[P[j] - 1]);
				}
				System.arraycopy(tmp, 0, lr, 0, 32);
			}
			// 最後にLとRを入れ替える
			for (int j = 0; j < 32; j++) {
				byte t = lr[j];
				lr[j] = lr[32 + j];
				lr[32 + j] = t;
			}
			for (int i = 0; i < 64; i++) {
				block[i] = lr[FP[i] - 1];
			}
		}
		// The result is the two salt characters followed by 11 characters of 6 bits each, 66 bits
		// in all. The last character reads bits 60..65, and bits 64 and 65 of the 66-byte block
		// are always 0.
		char[] cl = new char[13];
		cl[0] = (char)blSalt[0];
		cl[1] = (char)blSalt[1];
		for (int i = 0; i < 11; i++) {
			int v = 0;
			for (int j = 0; j < 6; j++) {
				v = (v << 1) | block[6 * i + j];
			}
			cl[i + 2] = toCryptChar(v);
		}
		return new String(cl);
	}
}
