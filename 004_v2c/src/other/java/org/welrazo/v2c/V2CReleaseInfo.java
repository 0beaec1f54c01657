/*
 * Holds this release's identity: sequence number, sub-sequence number derived from the release
 * name, and oldest compatible sequence. It also provides the version comparisons used by the
 * updater. main is a release-work command line tool that prints the name, checks the numbering,
 * writes a 4-byte-header id file, or writes a key=value release info file with the MD5 digest of a
 * given jar.
 */
package org.welrazo.v2c;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * class V2CReleaseInfo
 * <p> 本リリースの情報を定数として保存する.
 * <ul>
 *   <li> java V2CReleaseInfo # リリース名(sReleaseName)を出力
 *   <li> java V2CReleaseInfo c # 不適切なナンバリングを指摘
 *   <li> java V2CReleaseInfo i # id ファイル生成
 *   <li> java V2CReleaseInfo 該当jarファイル.jar # リリース情報ファイル生成
 * </ul>
 */
public class V2CReleaseInfo implements V2CUpdaterConstants {
	/** このクラスのリリースシーケンス番号。自動更新の処理で使用する。*/
	private static final int nReleaseSequenceNumber = 90;
	/** このクラスのリリースサブシーケンス番号。自動更新の処理で使用する。
	 *  <p>リリース名末尾の英小文字から求める（なしなら1、aなら2、bなら3、...）。
	 * */
	private static final int nReleaseSubSequenceNumber;
	/** 互換性のある最古のリリースシーケンス番号 */
	private static final int nOldestCompatibleRelSeqNum = 55;

	/**
	 * True only for exactly this release: sequence 90, the same sub-sequence, and test sequence 0.
	 */
	static boolean isEqual(int relseq, int relsseq, int testseq) {
		return relseq == 90
				&& relsseq == nReleaseSubSequenceNumber && testseq == 0;
	}
	
	/**
	 * True when the given version is later than this release, taken as (90, sub-sequence, 0).
	 */
	static boolean isNewer(int relseq, int relsseq, int testseq) {
		return isNewer(relseq, relsseq, testseq,
				90, nReleaseSubSequenceNumber, 0);
	}
	
	/**
	 * 外部バージョンと内バージョンを比較.
	 * 
	 * @param relseqout 外部のリリースシーケンス番号
	 * @param relsseqout 外部のリリースサブシーケンス番号
	 * @param testseqout 外部のテストシーケンス番号
	 * @param relseqin 内部のリリースシーケンス番号
	 * @param relsseqin 内部のリリースサブシーケンス番号
	 * @param testseqin 内部のテストシーケンス番号
	 * @return true if out > in, false otherwise.
	 */
	static boolean isNewer(
			int relseqout, int relsseqout, int testseqout,
			int relseqin, int relsseqin, int testseqin) {
		// Lexicographic order: sequence, then sub-sequence, then test sequence. Example: out
		// (90,2,0) against in (90,1,5) gives true because 2 > 1; swapped, it gives false.
		return relseqout > relseqin
				|| (relseqout == relseqin
						&& (relsseqout > relsseqin
								|| (relsseqout == relsseqin
										&& testseqout > testseqin)));
	}
	
	/** 互換性のある最古のリリースシーケンス番号を返す。*/
	static int getOldestCompatibleRelSeqNum() {
		return nOldestCompatibleRelSeqNum;
	}
	
	// getter 群
	static int getReleaseSequenceNumber() {
		return nReleaseSequenceNumber;
	}
	
	static int getReleaseSubSequenceNumber() {
		return nReleaseSubSequenceNumber;
	}

	/**
	 * 本リリースのバージョンを示す固有な名前。正規リリースの場合はT+8桁の数字
	 * が、テストリリースの場合にはH+8桁の数字が当てられる。
	 * この文字列にはV2C_接頭辞とjar拡張子が付与され、リリース・ファイル名となる。
	 */
	private static final String sReleaseName;

	static {
		// Sub-sequence from the tenth character: "T20071010a" has length 10 and ends in 'a',
		// giving 'a'-'a'+1+1 = 2; a 9-character name gives 1.
		sReleaseName = "T20071010a";
		nReleaseSubSequenceNumber =
				sReleaseName.length() == 10
					&& (sReleaseName.charAt(9) >= 'a' && sReleaseName.charAt(9) <= 'z')
					? sReleaseName.charAt(9) - 'a' + 1+1 : 1;
	}

	
	/** 正規リリース名。 */
	private static final String sNormalReleaseName = "T20071010a";
	/**
	 * テストリリースシーケンス番号。
	 */
	private static final int nTestReleaseSequenceNumber = 0;

	/**
	 * テストリリース名。
	 */
	private static final String sTestReleaseName = "H20071021";
	/**
	 * リリース情報ファイル名。
	 */
	private static final String sRelInfFileName = "relinf.txt";
	private static final String sTestRelInfFileName = "relinft.txt";
	/**
	 * IDファイル名。
	 */
	private static final String sIDFileName = "id";
	
	/** 使用ダイジェスト・アルゴリズム名。
	 */
	private static final String sDigestAlgorithm = "MD5";
	
	// class methods
	static String getReleaseName() {
		return sReleaseName;
	}
	
	/**
	 * The test file name is chosen only when test is true.
	 */
	static String getRelInfFileName(boolean test) {
		return test ? sTestRelInfFileName : sRelInfFileName;
	}
	
	// MD5ダイジェスト計算。取得できなかった場合はnull
	static String calcMD5Digest(File f) {
		return calcMessageDigest(f, sDigestAlgorithm);
	}

	// 汎用のダイジェスト計算。取得できなかった場合はnull
	static String calcMessageDigest(File jar, String algorithm) {
		MessageDigest fDigester;
		try {
			// An unavailable algorithm yields null rather than an exception.
			fDigester = MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException _e) {
			return null;
		}

		BufferedInputStream fis = null;
		try {
		    fis = new BufferedInputStream(new FileInputStream(jar));
			
		    int n;
			byte buf[] = new byte[1024];
		    // read returns -1 at end of file; zero-length reads are skipped.
		    while ((n = fis.read(buf)) >= 0) {
		        if (n > 0)
		            fDigester.update(buf, 0, n);
		    }
			
			// ダイジェスト値取得
			byte[] digest = fDigester.digest();
			StringBuffer digesthex = new StringBuffer();
			// バイト列を１バイト単位で表示します。
			for(int i=0;i<digest.length;i++){
				// バイトコードを数量とみなし２桁の１６進数に変換します。
				String hex = Integer.toHexString(digest[i]&0xff);
				// １桁の場合は頭に０をつけて２桁にします。
				if(hex.length()==1) {
					digesthex.append("0");
				}
				digesthex.append(hex);
			}
			return digesthex.toString();
		} catch (IOException _e) {
			// An I/O failure also yields null; finally closes the stream on every path.
			return null;
		} finally {
		    try {
				if (fis != null)
					fis.close();
		    } catch (IOException _e) { }
		}
	}
	
	// 最新リリースファイルの情報ファイルを出力する
	private static void createReleaseInfoFile(String sLatestReleaseFileName) {
		// Returns silently when the jar is missing or no digest could be computed.
		File fRelease = new File(sLatestReleaseFileName);
		if (!fRelease.exists())
			return;
		
		String sDigest = calcMD5Digest(fRelease);
		if (sDigest == null || sDigest.length() == 0)
			return;

		BufferedWriter out = null;
		try {
			// Writes relinf.txt in the working directory. Path is built from sReleaseName rather
			// than the argument, while Length and HashValue come from the argument file; Comment
			// is written with an empty value, and write errors are ignored.
			out = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(sRelInfFileName), "UTF-8"));
			out.write("Name");
			out.write("=");
			out.write(sReleaseName);
			out.newLine();
			out.write("Path");
			out.write("=");
			out.write("V2C_"+sReleaseName+".jar");
			out.newLine();
			out.write("SequenceNumber");
			out.write("=");
			out.write(String.valueOf(nReleaseSequenceNumber));
			out.newLine();
			out.write("SubSequenceNumber");
			out.write("=");
			out.write(String.valueOf(nReleaseSubSequenceNumber));
			out.newLine();
			out.write("TestSequenceNumber");
			out.write("=");
			out.write(String.valueOf(nTestReleaseSequenceNumber));
			out.newLine();
			out.write("Length");
			out.write("=");
			out.write(String.valueOf(fRelease.length()));
			out.newLine();
			out.write("DigestAlgorithm");
			out.write("=");
			out.write(sDigestAlgorithm);
			out.newLine();
			out.write("HashValue");
			out.write("=");
			out.write(sDigest);
			out.newLine();
			out.write("Comment");
			out.write("=");
		} catch (IOException _e) {
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException _e) { }
		}
	}

	/**
	 * Recomputes the expected sub-sequence from the name and exits with status 1 on mismatch;
	 * names starting with 'H', or of other first letters or lengths, always fail.
	 */
	private static void checkNumbers() {
		boolean bProper = false;
		if (sReleaseName.charAt(0) == 'T') {
			if (sReleaseName.length() == 10
					&& (sReleaseName.charAt(9) >= 'a'
							&& sReleaseName.charAt(9) <= 'z')) {
				bProper = nReleaseSubSequenceNumber == (sReleaseName.charAt(9) - 'a' + 1+1);
			} else if (sReleaseName.length() == 9) {
				bProper = nReleaseSubSequenceNumber == 1;
			}
		} else if(sReleaseName.charAt(0) == 'H') {
			bProper = false;
		}
		if (!bProper) {
			System.out.println("SequenceNumber error !");
			System.exit(1);
		}
	}
	
	private static void createIDFile() {
		File fidf = new File(sIDFileName);
		if (fidf.exists()) {
			if (!fidf.delete())
				System.exit(1);
		}

		// Header bytes are 0, sequence, sub-sequence and test sequence, each cut to its low 8
		// bits; for this release they are 0, 90, 2, 0, followed by the name in the platform
		// default charset.
		byte buf[] = new byte[4];
		buf[0] = 0;
		buf[1] = (byte)nReleaseSequenceNumber;
		buf[2] = (byte)nReleaseSubSequenceNumber;
		buf[3] = (byte)nTestReleaseSequenceNumber;
		
		BufferedOutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(fidf));
			out.write(buf);
			out.write(sReleaseName.getBytes());
		} catch (IOException e) {
			// The error is only printed, so a partly written id file may remain.
			e.printStackTrace();
	    } finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException _e) { }
		}
	}
	
	// リリース作業用のエントリ
	public static void main(String[] args) {
		// No arguments prints the name without a newline; a single argument that matches no case,
		// or two or more arguments, does nothing.
		if (args.length == 0) {
			System.out.print(sReleaseName);
		} else if (args.length == 1) {
			String sArg = args[0];
			if (sArg.endsWith(".jar")) {
				createReleaseInfoFile(sArg);
			} else if(sArg.equals("c")) {
				checkNumbers();
			} else if(sArg.equals("i")) {
				createIDFile();
			}
		}
	}
}
