/*
 * Holds the fixed release numbers, version and release name of a build, and offers helpers to
 * compare release numbers, pack them into single ints and hash files. The static block sets
 * sVersion and sReleaseName once at class load, so every getter reads the same values. When run as
 * a program, main picks one action from a single argument. It can write relinf.txt describing a
 * jar (with or without its pack.gz companion), check the release name, write the binary id file,
 * or print the version. With no argument it prints the release name.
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

public class V2CReleaseInfo implements V2CUpdaterConstants {

    private final static String sDigestAlgorithm = "MD5";
    
    /**
     * The sequence, sub-sequence and test-sequence numbers together identify this build; the
     * comparison, packing, id-file and relinf writers all read these three.
     */
    private final static int nReleaseSequenceNumber = 104; 
    private final static int nReleaseSubSequenceNumber = 5;
    private final static String sNormalReleaseName = "A20180407"; 
    
    /**
     * Returned unchanged by getOldestCompatibleRelSeqNum.
     */
    private final static int nOldestCompatibleRelSeqNum = 55;
    private final static int nCompatRelSeqNum = 98;
    private final static int nCompatRelSubSeqNum = 1;
    private final static int nCompatTestRelSeqNum  = 0;
    
    private final static String sVersion;
    private final static String sReleaseName;
    private final static String sTestReleaseName = null;
    private final static int nTestReleaseSequenceNumber = 2;
    
    private final static boolean devMode = false;
    private final static String sRelInfFileName = "relinf.txt";
    private final static String sTestRelInfFileName = "relinft.txt";
    private final static String sIDFileName = "id";

    /*
     * Version string: major.minor.revision
     */
    static {
	// The three parts join into "3.4.2". sReleaseName is also assigned here, so both blank finals
	// are set before any method can read them.
	int nMajor = 3;

	int nMinor = 4;

	int nRevision = 2;

	StringBuffer sbTemp = new StringBuffer();
	sbTemp.append(nMajor);
	sbTemp.append('.');
	sbTemp.append(nMinor);
	sbTemp.append('.');
	sbTemp.append(nRevision);
	sVersion = sbTemp.toString();
	
	sReleaseName = sNormalReleaseName;
    }
    
    /**
     * Always returns null, whatever the build.
     */
    static String checkVersionExpiration() {
	return null;
    }
    
    static boolean isEqual(int seqnum, int subseqnum, int testseqnum) {
	return isEqual(seqnum, subseqnum, testseqnum, nReleaseSequenceNumber, nReleaseSubSequenceNumber, nTestReleaseSequenceNumber);
    }
    
    static boolean isNewer(int seqnum, int subseqnum, int testseqnum) {
	return isNewer(seqnum, subseqnum, testseqnum, nReleaseSequenceNumber, nReleaseSubSequenceNumber, nTestReleaseSequenceNumber);
    }
    
    static boolean isEqual(int seqnum, int subseqnum, int testseqnum, int relseqnum, int relsubseqnum, int reltestseqnum) {
	// All three numbers must match; equal sequence numbers with different test numbers are not
	// equal.
	if (seqnum == relseqnum && subseqnum == relsubseqnum && testseqnum == reltestseqnum) {
	    return true;
	}
	return false;
    }
    
    static boolean isNewer(int seqnum, int subseqnum, int testseqnum, int relseqnum, int relsubseqnum, int reltestseqnum) {
	// Compares lexicographically, with sequence first, then sub-sequence, then test number. For
	// example, (104, 6, 0) is newer than (104, 5, 2) because the sub-sequence decides before the
	// test number is looked at.
	if (seqnum > relseqnum || (seqnum == relseqnum && (subseqnum > relsubseqnum || (subseqnum == relsubseqnum && testseqnum > reltestseqnum)))) {
	    return true;
	}
	return false;
    }
    
    static int[] getRelSeqNums() {
	return new int[]{ nReleaseSequenceNumber, nTestReleaseSequenceNumber, nReleaseSubSequenceNumber, nCompatRelSubSeqNum, nTestReleaseSequenceNumber, nCompatTestRelSeqNum };
    }
    
    static int getOldestCompatibleRelSeqNum() {
	return nOldestCompatibleRelSeqNum;
    }
    
    // Packs (seqnum - 100) into the upper bits and the sub number into the low byte
    static int createRelSeqNum(int relseqnum, int relsubseqnum) {
	// With 104 and 5: (104 & 0xff) - 100 = 4, shifted left by 8 gives 1024, and OR 5 gives 1029.
	// Only the low byte of each input is used.
	return ( ( (relseqnum & 0xff) - 100 ) << 8 ) | (relsubseqnum & 0xff);
    }
    
    static int createUniqueRelSeqNum(int relseqnum, int relsubseqnum, int oldtestrelseqnum) {
	// Same scheme widened to three bytes. With 104, 5 and 2: 4 << 16 = 262144, 5 << 8 = 1280, plus
	// 2 gives 263426.
	return ( ( (relseqnum & 0xff) - 100 ) << 16 ) | ( (relsubseqnum & 0xff) << 8) | (oldtestrelseqnum & 0xff);
    }
    
    static int getReleaseSequenceNumber() {
	return createRelSeqNum(nReleaseSequenceNumber, nReleaseSubSequenceNumber);
    }
    
    static int getUniqueReleaseSequenceNumber() {
	return createUniqueRelSeqNum(nReleaseSequenceNumber, nReleaseSubSequenceNumber, nTestReleaseSequenceNumber);
    }

    static int getReleaseSubSequenceNumber() {
	return nReleaseSubSequenceNumber;
    }

    static String getDisplayName() {
	// Produces, for example, "3.4.2 [A20180407]".
	return new StringBuilder(sVersion).append(' ').append('[').append(sReleaseName).append(']').toString();
    }
    
    static String getVersionOrName() {
	return sVersion;
    }
    
    static String getVersion() {
	return sVersion;
    }

    static String getReleaseName() {
	return sReleaseName;
    }

    static String getRelInfFileName(boolean onlytest) {
	// true selects relinft.txt, false selects relinf.txt.
	return (onlytest ? sTestRelInfFileName : sRelInfFileName);
    }

    static String calcMD5Digest(File file) {
	return calcMessageDigest(file, sDigestAlgorithm);
    }

    static String calcMessageDigest(File file, String algorithm) {
	MessageDigest md = null;
	try {
	    // An unknown algorithm name yields null instead of an exception.
	    md = MessageDigest.getInstance(algorithm);
	} catch (NoSuchAlgorithmException e) {
	    return null;
	}
	BufferedInputStream bis = null;
	try {
	    bis = new BufferedInputStream(new FileInputStream(file));
	    byte[] ba = new byte[1024];
	    int cnt = 0;
	    // read returns -1 only at end of stream; zero-length reads are skipped so the digest only
	    // sees real data.
	    while ((cnt = bis.read(ba)) >= 0) {
		if (cnt > 0) {
		    md.update(ba, 0, cnt);
		}
	    }
	    byte[] dg = md.digest();
	    StringBuffer sb = new StringBuffer();
	    for (int i = 0; i < dg.length; i++) {
		// toHexString drops the leading zero, so a byte 0x0a becomes "a" and is padded to "0a".
		// MD5's 16 bytes therefore give 32 lowercase hex characters.
		String s = Integer.toHexString(dg[i] & 0xff);
		if (s.length() == 1) {
		    sb.append("0");
		}
		sb.append(s);
	    }
	    return sb.toString();
	} catch (IOException ioe) {
	} finally {
	    try {
		if (bis != null) {
		    bis.close();
		}
	    } catch (IOException ioe) {
	    }
	}
	// Reached only after a read failure; the finally block has already closed the stream.
	return null;
    }

    private static void createReleaseInfoFileWithoutPack(String jarfilename) {
	File jarfile = new File(jarfilename);
	String s = null;
	// Nothing is written if the jar is absent or its hash could not be computed.
	if (!jarfile.exists()) {
	    return;
	}
	s = calcMD5Digest(jarfile);
	if (s == null || s.length() == 0) {
	    return;
	}
	BufferedWriter bw = null;
	try {
	    // Writes relinf.txt in the working directory as UTF-8, replacing any earlier file.
	    bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(sRelInfFileName), "UTF-8"));
	    bw.write("Version");
	    bw.write("=");
	    bw.write(sVersion);
	    bw.newLine();
	    bw.write("Name");
	    bw.write("=");
	    bw.write(sReleaseName);
	    bw.newLine();
	    bw.write("PackPath");
	    bw.write("=");
	    // PackPath and Path are built from the release name, not from the jar name passed in.
	    bw.write("V2C_");
	    bw.write(sReleaseName);
	    bw.write(".pack.gz");
	    bw.newLine();
	    bw.write("Path");
	    bw.write("=");
	    bw.write("V2C_");
	    bw.write(sReleaseName);
	    bw.write(".jar");
	    bw.newLine();
	    bw.write("SequenceNumber");
	    bw.write("=");
	    bw.write(String.valueOf(nReleaseSequenceNumber));
	    bw.newLine();
	    bw.write("SubSequenceNumber");
	    bw.write("=");
	    bw.write(String.valueOf(nReleaseSubSequenceNumber));
	    bw.newLine();
	    bw.write("TestSequenceNumber");
	    bw.write("=");
	    bw.write(String.valueOf(nTestReleaseSequenceNumber));
	    bw.newLine();
	    bw.write("Length");
	    bw.write("=");
	    // Length is the jar size in bytes.
	    bw.write(String.valueOf(jarfile.length()));
	    bw.newLine();
	    bw.write("DigestAlgorithm");
	    bw.write("=");
	    bw.write(sDigestAlgorithm);
	    bw.newLine();
	    bw.write("HashValue");
	    bw.write("=");
	    bw.write(s);
	    bw.newLine();
	    // The Comment key is written with an empty value and no trailing newline.
	    bw.write("Comment");
	    bw.write("=");
	} catch (IOException ioe) {
	} finally {
	    try {
		if (bw != null) {
		    bw.close();
		}
	    } catch (IOException ioe) {
	    }
	}
    }
    
    private static void createReleaseInfoFile(String jarfilename) {
	File jarfile = new File(jarfilename);
	// Cuts the last three characters ("jar") and appends "pack.gz", so "V2C_X.jar" becomes
	// "V2C_X.pack.gz".
	File packfile = new File(jarfilename.substring(0, jarfilename.length()-3)+"pack.gz");
	String s = null;
	// Both the jar and the pack file must exist, and both hashes must be computed, before anything
	// is written.
	if (!jarfile.exists() || !packfile.exists()) {
	    return;
	}
	s = calcMD5Digest(jarfile);
	if (s == null || s.length() == 0) {
	    return;
	}
	String s2 = calcMD5Digest(packfile);
	if (s2 == null || s2.length() == 0) {
	    return;
	}
	BufferedWriter bw = null;
	try {
	    bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(sRelInfFileName), "UTF-8"));
	    bw.write("Version");
	    bw.write("=");
	    bw.write(sVersion);
	    bw.newLine();
	    bw.write("Name");
	    bw.write("=");
	    bw.write(sReleaseName);
	    bw.newLine();
	    bw.write("PackPath");
	    bw.write("=");
	    bw.write("V2C_");
	    bw.write(sReleaseName);
	    bw.write(".pack.gz");
	    bw.newLine();
	    bw.write("Path");
	    bw.write("=");
	    bw.write("V2C_");
	    bw.write(sReleaseName);
	    bw.write(".jar");
	    bw.newLine();
	    bw.write("SequenceNumber");
	    bw.write("=");
	    bw.write(String.valueOf(nReleaseSequenceNumber));
	    bw.newLine();
	    bw.write("SubSequenceNumber");
	    bw.write("=");
	    bw.write(String.valueOf(nReleaseSubSequenceNumber));
	    bw.newLine();
	    bw.write("TestSequenceNumber");
	    bw.write("=");
	    bw.write(String.valueOf(nTestReleaseSequenceNumber));
	    bw.newLine();
	    // Unlike the pack-less variant, this one also records PackLength and PackHashValue for the
	    // pack file.
	    bw.write("PackLength");
	    bw.write("=");
	    bw.write(String.valueOf(packfile.length()));
	    bw.newLine();
	    bw.write("Length");
	    bw.write("=");
	    bw.write(String.valueOf(jarfile.length()));
	    bw.newLine();
	    bw.write("DigestAlgorithm");
	    bw.write("=");
	    bw.write(sDigestAlgorithm);
	    bw.newLine();
	    bw.write("PackHashValue");
	    bw.write("=");
	    bw.write(s2);
	    bw.newLine();
	    bw.write("HashValue");
	    bw.write("=");
	    bw.write(s);
	    bw.newLine();
	    bw.write("Comment");
	    bw.write("=");
	} catch (IOException ioe) {
	} finally {
	    try {
		if (bw != null) {
		    bw.close();
		}
	    } catch (IOException ioe) {
	    }
	}
    }

    private static void checkNumbers() {
	boolean normalChecked = false;
	// The check passes only when the release name begins with 'R'; otherwise it prints an error
	// and ends the process with status 1.
	if(sReleaseName.charAt(0) == 'R') {
	    normalChecked = true;
	}
	boolean ok = normalChecked;
	if (!ok) {
	    System.out.println("SequenceNumber error !");
	    System.exit(1);
	}
    }
    
    private static void createIDFile() {
	File idFile = new File(sIDFileName);
	// An existing id file is removed first; if deletion fails the process exits with status 1.
	if(idFile.exists()) {
	    if(!idFile.delete()) {
		System.exit(1);
	    }
	}
	// The id file layout is four bytes (0, sequence, sub-sequence, test number) followed by the
	// release name bytes. Each number keeps only its low byte.
	byte[] bAS = new byte[4];
	bAS[0] = (byte)0;
	bAS[1] = (byte)nReleaseSequenceNumber;
	bAS[2] = (byte)nReleaseSubSequenceNumber;
	bAS[3] = (byte)nTestReleaseSequenceNumber;
	BufferedOutputStream bos = null;
	try {
	    bos = new BufferedOutputStream(new FileOutputStream(idFile));
	    bos.write(bAS);
	    // getBytes without a charset uses the platform default encoding.
	    bos.write(sReleaseName.getBytes());
	} catch (IOException e) {
	    e.printStackTrace();
	} finally {
	    try {
		if(bos != null) {
		    bos.close();
		}
	    } catch (IOException e) {
	    }
	}
    }

    public static void main(String[] args) {
	// With no arguments, only the release name is printed, with no newline.
	if (args.length == 0) {
	    System.out.print(sReleaseName);
	    return;
	}
	if (args.length == 1) {
	    String s = args[0];
	    // "withoupack" is 10 characters, so "x.jarwithoupack" becomes "x.jar" before the pack-less
	    // writer is called.
	    if (s.endsWith(".jarwithoupack")) {
		createReleaseInfoFileWithoutPack(s.substring(0, s.length()-10));
	    } else if (s.endsWith(".jar")) {
		createReleaseInfoFile(s);
	    } else if (s.equals("c")) {
		checkNumbers();
	    } else if (s.equals("i")) {
		createIDFile();
	    } else if (s.equals("v")) {
		System.out.print(sVersion);
	    }
	}
    }
}
