// Trip of a name's "#key" as a 2ch-style board computes it (crypt(3) under 12 bytes, SHA-1 from 12), for BoardServer.
package org.welrazo.stubs;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

final class BoardTrip
{
	private BoardTrip()
	{
	}

	//
	// キーのバイト列からトリップ(10文字または12文字)を計算する(計算できなければnull)
	//
	static String calc(byte[] key)
	{
		int n = key.length;
		if (n == 0)
			return null;
		if (n >= 12) {
			byte c = key[0];
			if (c == '#' || c == '$') {
				// 「#」+16桁の16進+salt(0〜2文字)は生キー、ほかの「#」「$」は将来の拡張用
				if (c == '#' && n >= 17 && n <= 19) {
					byte[] raw = new byte[8];
					byte[] salt = { '.', '.' };
					boolean ok = true;
					for (int i = 0; i < 8 && ok; i++) {
						int h = Character.digit(key[1 + i * 2], 16);
						int l = Character.digit(key[2 + i * 2], 16);
						ok = h >= 0 && l >= 0;
						raw[i] = (byte)(h << 4 | l);
					}
					for (int i = 17; i < n && ok; i++) {
						ok = isSaltChar(key[i]);
						salt[i - 17] = key[i];
					}
					if (ok)
						return crypt(raw, salt).substring(3);
				}
				return "???";
			}
			try {
				byte[] d = MessageDigest.getInstance("SHA-1").digest(key);
				return Base64.getEncoder().encodeToString(d).substring(0, 12).replace('+', '.');
			} catch (NoSuchAlgorithmException e) {
				return null;
			}
		}
		// saltはキーの2・3バイト目(足りなければ"H."で補う)
		byte[] salt = new byte[2];
		for (int i = 0; i < 2; i++) {
			int j = i + 1;
			int s = j < n ? key[j] & 0xff : (j == n ? 'H' : '.');
			if (s < '.' || s > 'z')
				s = '.';
			else if (s >= ':' && s <= '@')
				s = s - ':' + 'A';
			else if (s >= '[' && s <= '`')
				s = s - '[' + 'a';
			salt[i] = (byte)s;
		}
		return crypt(key, salt).substring(3);
	}

	private static boolean isSaltChar(int c)
	{
		return (c >= '.' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
	}

	//
	// crypt(3): saltで拡大転置を入れ替えたDESで0のブロックを25回暗号化し、salt2文字+11文字にする
	//
	static String crypt(byte[] pw, byte[] salt)
	{
		int[] e = E.clone();
		StringBuilder sb = new StringBuilder(13);
		for (int i = 0; i < 2; i++) {
			int c = salt[i];
			sb.append((char)c);
			if (c > 'Z') c -= 6;
			if (c > '9') c -= 7;
			c -= '.';
			for (int j = 0; j < 6; j++) {
				if (((c >> j) & 1) != 0) {
					int t = e[6 * i + j];
					e[6 * i + j] = e[6 * i + j + 24];
					e[6 * i + j + 24] = t;
				}
			}
		}
		// 各バイトの下位7ビットが鍵(8バイトまで、0のバイトで終わり)
		int[] keyBits = new int[64];
		for (int k = 0, i = 0; k < pw.length && k < 8 && pw[k] != 0; k++, i++) {
			for (int j = 0; j < 7; j++, i++)
				keyBits[i] = (pw[k] >> (6 - j)) & 1;
		}
		int[] cd = new int[56];
		for (int i = 0; i < 56; i++)
			cd[i] = keyBits[PC1[i] - 1];
		int[][] ks = new int[16][48];
		for (int r = 0; r < 16; r++) {
			for (int s = 0; s < SHIFTS[r]; s++) {
				int c0 = cd[0], d0 = cd[28];
				System.arraycopy(cd, 1, cd, 0, 27);
				cd[27] = c0;
				System.arraycopy(cd, 29, cd, 28, 27);
				cd[55] = d0;
			}
			for (int j = 0; j < 48; j++)
				ks[r][j] = cd[PC2[j] - 1];
		}
		int[] block = new int[66];
		for (int i = 0; i < 25; i++)
			encrypt(block, ks, e);
		for (int i = 0; i < 11; i++) {
			int c = 0;
			for (int j = 0; j < 6; j++)
				c = (c << 1) | block[6 * i + j];
			c += '.';
			if (c > '9') c += 7;
			if (c > 'Z') c += 6;
			sb.append((char)c);
		}
		return sb.toString();
	}

	// blockの先頭64ビットをその場で暗号化する
	private static void encrypt(int[] block, int[][] ks, int[] e)
	{
		int[] l = new int[32], r = new int[32];
		for (int i = 0; i < 32; i++) {
			l[i] = block[IP[i] - 1];
			r[i] = block[IP[i + 32] - 1];
		}
		int[] x = new int[48], f = new int[32];
		for (int round = 0; round < 16; round++) {
			for (int j = 0; j < 48; j++)
				x[j] = r[e[j] - 1] ^ ks[round][j];
			for (int s = 0; s < 8; s++) {
				int b = 6 * s;
				int row = (x[b] << 1) | x[b + 5];
				int col = (x[b + 1] << 3) | (x[b + 2] << 2) | (x[b + 3] << 1) | x[b + 4];
				int v = S[s][row * 16 + col];
				for (int k = 0; k < 4; k++)
					f[4 * s + k] = (v >> (3 - k)) & 1;
			}
			int[] nr = new int[32];
			for (int j = 0; j < 32; j++)
				nr[j] = l[j] ^ f[P[j] - 1];
			l = r;
			r = nr;
		}
		// 最後は左右を入れ替えて逆初期転置
		int[] pre = new int[64];
		System.arraycopy(r, 0, pre, 0, 32);
		System.arraycopy(l, 0, pre, 32, 32);
		for (int i = 0; i < 64; i++)
			block[i] = pre[FP[i] - 1];
	}

	private static final int[] IP = {
		58, 50, 42, 34, 26, 18, 10, 2, 60, 52, 44, 36, 28, 20, 12, 4,
		62, 54, 46, 38, 30, 22, 14, 6, 64, 56, 48, 40, 32, 24, 16, 8,
		57, 49, 41, 33, 25, 17, 9, 1, 59, 51, 43, 35, 27, 19, 11, 3,
		61, 53, 45, 37, 29, 21, 13, 5, 63, 55, 47, 39, 31, 23, 15, 7 };
	private static final int[] FP = {
		40, 8, 48, 16, 56, 24, 64, 32, 39, 7, 47, 15, 55, 23, 63, 31,
		38, 6, 46, 14, 54, 22, 62, 30, 37, 5, 45, 13, 53, 21, 61, 29,
		36, 4, 44, 12, 52, 20, 60, 28, 35, 3, 43, 11, 51, 19, 59, 27,
		34, 2, 42, 10, 50, 18, 58, 26, 33, 1, 41, 9, 49, 17, 57, 25 };
	private static final int[] PC1 = {
		57, 49, 41, 33, 25, 17, 9, 1, 58, 50, 42, 34, 26, 18,
		10, 2, 59, 51, 43, 35, 27, 19, 11, 3, 60, 52, 44, 36,
		63, 55, 47, 39, 31, 23, 15, 7, 62, 54, 46, 38, 30, 22,
		14, 6, 61, 53, 45, 37, 29, 21, 13, 5, 28, 20, 12, 4 };
	private static final int[] PC2 = {
		14, 17, 11, 24, 1, 5, 3, 28, 15, 6, 21, 10,
		23, 19, 12, 4, 26, 8, 16, 7, 27, 20, 13, 2,
		41, 52, 31, 37, 47, 55, 30, 40, 51, 45, 33, 48,
		44, 49, 39, 56, 34, 53, 46, 42, 50, 36, 29, 32 };
	private static final int[] SHIFTS = { 1, 1, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 1 };
	private static final int[] E = {
		32, 1, 2, 3, 4, 5, 4, 5, 6, 7, 8, 9,
		8, 9, 10, 11, 12, 13, 12, 13, 14, 15, 16, 17,
		16, 17, 18, 19, 20, 21, 20, 21, 22, 23, 24, 25,
		24, 25, 26, 27, 28, 29, 28, 29, 30, 31, 32, 1 };
	private static final int[] P = {
		16, 7, 20, 21, 29, 12, 28, 17, 1, 15, 23, 26, 5, 18, 31, 10,
		2, 8, 24, 14, 32, 27, 3, 9, 19, 13, 30, 6, 22, 11, 4, 25 };
	private static final int[][] S = {
		{ 14, 4, 13, 1, 2, 15, 11, 8, 3, 10, 6, 12, 5, 9, 0, 7,
		  0, 15, 7, 4, 14, 2, 13, 1, 10, 6, 12, 11, 9, 5, 3, 8,
		  4, 1, 14, 8, 13, 6, 2, 11, 15, 12, 9, 7, 3, 10, 5, 0,
		  15, 12, 8, 2, 4, 9, 1, 7, 5, 11, 3, 14, 10, 0, 6, 13 },
		{ 15, 1, 8, 14, 6, 11, 3, 4, 9, 7, 2, 13, 12, 0, 5, 10,
		  3, 13, 4, 7, 15, 2, 8, 14, 12, 0, 1, 10, 6, 9, 11, 5,
		  0, 14, 7, 11, 10, 4, 13, 1, 5, 8, 12, 6, 9, 3, 2, 15,
		  13, 8, 10, 1, 3, 15, 4, 2, 11, 6, 7, 12, 0, 5, 14, 9 },
		{ 10, 0, 9, 14, 6, 3, 15, 5, 1, 13, 12, 7, 11, 4, 2, 8,
		  13, 7, 0, 9, 3, 4, 6, 10, 2, 8, 5, 14, 12, 11, 15, 1,
		  13, 6, 4, 9, 8, 15, 3, 0, 11, 1, 2, 12, 5, 10, 14, 7,
		  1, 10, 13, 0, 6, 9, 8, 7, 4, 15, 14, 3, 11, 5, 2, 12 },
		{ 7, 13, 14, 3, 0, 6, 9, 10, 1, 2, 8, 5, 11, 12, 4, 15,
		  13, 8, 11, 5, 6, 15, 0, 3, 4, 7, 2, 12, 1, 10, 14, 9,
		  10, 6, 9, 0, 12, 11, 7, 13, 15, 1, 3, 14, 5, 2, 8, 4,
		  3, 15, 0, 6, 10, 1, 13, 8, 9, 4, 5, 11, 12, 7, 2, 14 },
		{ 2, 12, 4, 1, 7, 10, 11, 6, 8, 5, 3, 15, 13, 0, 14, 9,
		  14, 11, 2, 12, 4, 7, 13, 1, 5, 0, 15, 10, 3, 9, 8, 6,
		  4, 2, 1, 11, 10, 13, 7, 8, 15, 9, 12, 5, 6, 3, 0, 14,
		  11, 8, 12, 7, 1, 14, 2, 13, 6, 15, 0, 9, 10, 4, 5, 3 },
		{ 12, 1, 10, 15, 9, 2, 6, 8, 0, 13, 3, 4, 14, 7, 5, 11,
		  10, 15, 4, 2, 7, 12, 9, 5, 6, 1, 13, 14, 0, 11, 3, 8,
		  9, 14, 15, 5, 2, 8, 12, 3, 7, 0, 4, 10, 1, 13, 11, 6,
		  4, 3, 2, 12, 9, 5, 15, 10, 11, 14, 1, 7, 6, 0, 8, 13 },
		{ 4, 11, 2, 14, 15, 0, 8, 13, 3, 12, 9, 7, 5, 10, 6, 1,
		  13, 0, 11, 7, 4, 9, 1, 10, 14, 3, 5, 12, 2, 15, 8, 6,
		  1, 4, 11, 13, 12, 3, 7, 14, 10, 15, 6, 8, 0, 5, 9, 2,
		  6, 11, 13, 8, 1, 4, 10, 7, 9, 5, 0, 15, 14, 2, 3, 12 },
		{ 13, 2, 8, 4, 6, 15, 11, 1, 10, 9, 3, 14, 5, 0, 12, 7,
		  1, 15, 13, 8, 10, 3, 7, 4, 12, 5, 6, 11, 0, 14, 9, 2,
		  7, 11, 4, 1, 9, 12, 14, 2, 0, 6, 10, 13, 15, 3, 5, 8,
		  2, 1, 14, 7, 4, 10, 8, 13, 15, 12, 9, 0, 3, 5, 6, 11 } };
}
