/*
 * Connects the app to native Windows code through processRequest and getMainWindowHandle, to read
 * CPU, memory and OS data, find or raise windows, unhook the window procedure and request a
 * restart. The CPU, memory, OS, window, unhook and restart helpers each call checkRegisterNative
 * first, which fails while iV2CExeVersion is 0, so setVersionAndCapability must run before any of
 * them can reach native code. Commands come in through the public notifyCommand and
 * notifyEndSession methods. They pass the command to a background thread through the shared
 * iCommand field under that thread's monitor, and that thread forwards it to the Swing event
 * thread.
 */
package org.welrazo.v2c;

import java.awt.EventQueue;
import java.awt.Rectangle;

public class V2CWinJNIUtil {

	/**
	 * Constant switch: if it were false, checkRegisterNative would report no native support for
	 * any version.
	 */
	private static final boolean bUseJNI = true;

	private static final int WM_QUERYENDSESSION = 0x0011;
	private static final int WM_ENDSESSION = 0x0016;

	/**
	 * Request codes passed as iRequest to processRequest.
	 */
	private static final int REQUEST_NOOP = 0x0000;
	private static final int REQUEST_UNHOOK = 0x0001;
	private static final int REQUEST_CPUINFO = 0x0002;
	private static final int REQUEST_MEMINFO = 0x0003;
	private static final int REQUEST_BRINGWINDOWTOTOP = 0x0004;
	private static final int REQUEST_OSINFO = 0x0005;
	private static final int REQUEST_RESTART = 0x0006;

	/**
	 * Command ids the command loop dispatches; notifyCommand accepts only ID_TOGGLEMENU, while
	 * ID_QUITAPP is set only by notifyEndSession.
	 */
	private static final int ID_TOGGLEMENU = 10;
	
	private static final int ID_QUITAPP = 1000;

	/**
	 * Compared against the product-type byte and the suite mask that getOSInfo reads from the
	 * native buffer.
	 */
	private static final int VER_NT_WORKSTATION = 1;
	private static final int VER_SUITE_WH_SERVER = 0x8000;

	/**
	 * Result of the last search, returned unchanged by getMainWindowHandle(false); it stays 0
	 * until a search runs.
	 */
	private static long vMainWindowHandle = 0;
	private static int iV2CExeVersion = 0;
	private static int iCapability = 0;
	private static boolean bRegisterNativeChecked = false;
	private static boolean bRegisterNativeOK = false;
	/**
	 * vCommandLoop, iCommand and lCommandValue are shared with the notify methods; iCommand is
	 * written and read under the loop object's monitor.
	 */
	static Runnable vCommandLoop = null;
	static int iCommand = 0;
	static long lCommandValue = 0;
	static volatile int nWindowCreated = 0; 
	static boolean bImageViewerWindowCreated = false; 
	static boolean bEndSessionNotified = false; 
	private static volatile boolean bExited = false; 
	
	/**
	 * Stores the version and capability, and asks V2CApp to exit with status 0 after raising any
	 * window handle it reports as active. Otherwise it starts the command thread and queues the
	 * restart-menu check on the event thread. It always returns 1 when it returns.
	 */
	public static int setVersionAndCapability(int iV2CExeVersion, int iCapability) {
		V2CWinJNIUtil.iV2CExeVersion = iV2CExeVersion;
		V2CWinJNIUtil.iCapability = iCapability;
		V2CApp.setV2CExeVersion(iV2CExeVersion);
		long hTargetWnd = V2CApp.getActiveV2CWindowHandle();
		if (hTargetWnd > 0) {
			bringWindowToTop(hTargetWnd);
			V2CApp.immediateExit(0);
		}
		
		final Runnable loop = new Runnable(){
			// The synchronized run holds the loop's monitor except while it waits, so writers
			// block until the thread is waiting. A wake-up with iCommand at 0 or below is skipped,
			// and an interrupt ends the thread.
			public synchronized void run() {
				while (true) {
					try {
						wait();
					} catch (InterruptedException iex) {
						break;
					}
					final int ic = iCommand;
					if (ic <= 0) continue;
					// Clearing the field before dispatch keeps one command from being run twice on
					// a later wake-up.
					iCommand = 0;
					EventQueue.invokeLater(new Runnable(){
						public void run() {
							switch (ic) {
							case ID_TOGGLEMENU:
								V2CMain.toggleMenuBar();
								break;
							case ID_QUITAPP:
								V2CApp.quitApp(true);
								break;
							}
						}
					});
				}
			}
		}; 
		(new Thread(loop)).start();
		// Until this assignment the notify methods see null: notifyCommand then drops the command,
		// and notifyEndSession quits directly.
		vCommandLoop = loop;

		EventQueue.invokeLater(new Runnable(){
			public void run() {
				if (checkRestartV2C()) {
					V2CMain.addRestartV2C();
				}
			}
		});

		return 1;
	}

	/**
	 * The overloads below pass 0 or null for the arguments a request does not use.
	 */
	static native long processRequest(int iRequest, long lValue, byte[] bData);

	static long processRequest(int iRequest) {
		return processRequest(iRequest, 0, null);
	}
	static long processRequest(int iRequest, long lValue) {
		return processRequest(iRequest, lValue, null);
	}
	static long processRequest(int iRequest, byte[] bData) {
		return processRequest(iRequest, 0, bData);
	}

	/**
	 * Caches the outcome of a single no-op native call; a call that throws an Exception is
	 * recorded as false and is never retried. A zero exe version returns false without calling
	 * native code.
	 */
	static boolean checkRegisterNative() {
		if (iV2CExeVersion == 0 || !bUseJNI) {
			return false;
		} else if (bRegisterNativeChecked) {
			return bRegisterNativeOK;
		} else {
			bRegisterNativeChecked = true;
			// This local hides the field of the same name; the return statement writes its value
			// back to the field.
			boolean bRegisterNativeOK = false;
			try {
				processRequest(REQUEST_NOOP);
				bRegisterNativeOK = true;
			} catch (Exception ex) {
			}
			return V2CWinJNIUtil.bRegisterNativeOK = bRegisterNativeOK;
		}
	}

	static native long getMainWindowHandle(byte[] bTitle, int x, int y, int w, int h);

	/**
	 * Returns the cached handle without searching. When searching, it sends the frame's title and
	 * bounds to native code, tries up to twice, and caches the result, 0 included.
	 */
	static long getMainWindowHandle(boolean bSearch) {
		if (!bSearch) {
			return vMainWindowHandle;
		} else if (!checkRegisterNative()) {
			return 0;
		} else {
			long hWnd = 0;
			for (int i = 0; i < 2; i++) {
				V2CMain v2cMain = V2CMain.v2cMain;
				byte[] bTitle = V2CJPConverter.getBytes(v2cMain.getTitle(), "UTF-16LE");
				int iTitle = bTitle.length;
				// A new array is zero-filled, so the two spare bytes end the UTF-16LE title with a
				// NUL character.
				byte[] bWork = new byte[iTitle + 2];
				System.arraycopy(bTitle, 0, bWork, 0, iTitle);
				Rectangle r = v2cMain.getBounds();
				hWnd = getMainWindowHandle(bWork, r.x, r.y, r.width, r.height);
				if (hWnd != 0) break;
			}
			return vMainWindowHandle = hWnd;
		}
	}

	static void unhookWindProc(boolean bUnhook) {
		if (checkRegisterNative()) {
			processRequest(REQUEST_UNHOOK, bUnhook ? 1 : 0);
		}
	}
	
	/**
	 * Little-endian: the int at nOffset is the low half and the int at nOffset+4 the high half.
	 * For example, 01 00 00 00 02 00 00 00 gives 0x0000000200000001. It returns -1 when the array
	 * is null, the offset is negative, or length <= nOffset+8.
	 */
	static long longFromBytes(byte[] bytes, int nOffset) {
		if (bytes == null || nOffset < 0 || nOffset + 8 >= bytes.length) return (long)-1;
		return (intFromBytes(bytes, nOffset + 4) & 0xFFFFFFFFl) << 32
				| (intFromBytes(bytes, nOffset) & 0xFFFFFFFFl);
	}

	/**
	 * Little-endian: bytes 78 56 34 12 give 0x12345678. The -1 sentinel looks the same as the data
	 * FF FF FF FF.
	 */
	static int intFromBytes(byte[] bytes, int nOffset) {
		if (bytes == null || nOffset < 0 || nOffset + 4 >= bytes.length) return -1;
		return (bytes[nOffset + 3] & 0xFF) << 24
				| (bytes[nOffset + 2] & 0xFF) << 16
				| (bytes[nOffset + 1] & 0xFF) << 8
				| (bytes[nOffset] & 0xFF);
	}
	
	static char charFromBytes(byte[] bytes, int nOffset) {
		if (bytes == null || nOffset < 0 || nOffset + 2 >= bytes.length) return (char)-1;
		return (char)((bytes[nOffset + 1] & 0xFF) << 8 | (bytes[nOffset] & 0xFF));
	}

	static String getCPUInfo() {
		if (!checkRegisterNative()) return null;
		byte[] bBuf = new byte[544];
		// The native result is divided by 16 to give a count. For example, 112 gives 7, which
		// takes the branch that reads a NUL-terminated string of up to 48 bytes from offset 64.
		// Smaller positive counts return 12 bytes from offset 4 after swapping bytes 8-11 with
		// 12-15.
		int iCount = (int) processRequest(REQUEST_CPUINFO, bBuf) / 16;
		if (iCount <= 0) {
			return null;
		} else if (iCount < 1) {
			return null;
		} else if (iCount >= 7) {
			int iLen = 0;
			int iStart = 64;
			for (iLen = 0; iLen < 48 && bBuf[iStart + iLen] != 0; iLen++);
			return new String(bBuf, iStart, iLen);
		} else for (int i = 8; i < 12; i++) {  // take first 12 letters in 'ctCPUName'
			byte b = bBuf[i];
			bBuf[i] = bBuf[i + 4];
			bBuf[i + 4] = b;
		}
		return new String(bBuf, 4, 12);
	}

	/**
	 * Returns null when native code is unavailable or the request returns 0. Otherwise it reads
	 * four 64-bit values at offsets 8, 16, 40 and 48, each divided by 1,048,576 through >>> 20;
	 * for example, 2^31 becomes 2048.
	 */
	static int[] getMemInfo() {
		if (!checkRegisterNative()) return null;
		byte[] bBuf = new byte[100];
		if (processRequest(REQUEST_MEMINFO, bBuf) == 0) {
			return null;
		} else {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < 16; i++) {
				sb.append(Integer.toHexString(bBuf[40 + i] & 0xFF));
				sb.append(' ');
			}
			int[] info = new int[4];
			info[0] = (int) (longFromBytes(bBuf, 8) >>> 20);
			info[1] = (int) (longFromBytes(bBuf, 16) >>> 20);
			info[2] = (int) (longFromBytes(bBuf, 40) >>> 20);
			info[3] = (int) (longFromBytes(bBuf, 48) >>> 20);
			return info;
		}
	}

	/**
	 * Rejects reported sizes below 276, and reads the product type at byte 282 only when the size
	 * is at least 284. It maps major and minor versions to a name. For example, major 6, minor 1
	 * with product type 1 gives "Windows 7", followed by a space and the string read from byte 20.
	 * Unmapped versions return null.
	 */
	static String getOSInfo() {
		if (!checkRegisterNative()) return null;
		byte[] bBuf = new byte[512];
		if (processRequest(REQUEST_OSINFO, bBuf) == 0) {
			return null;
		}
		int iOsVerInfoSize = intFromBytes(bBuf, 0);
		int iMinimumSize = 276;
		if (iOsVerInfoSize < iMinimumSize) {
			return null;
		}
		boolean bExEx = iOsVerInfoSize >= 284 ? true : false;

		StringBuffer vBuf = new StringBuffer();
		int iMajor = intFromBytes(bBuf, 4);
		int iMinor = intFromBytes(bBuf, 8);
		int iProductType = bExEx ? (bBuf[282] & 0xFF) : 0;
		if (iMajor < 5) {
			return null;
		} else if (iMajor == 5) {
			if (iMinor == 0) {
				vBuf.append("2000");
			} else if (iMinor == 1) {
				vBuf.append("XP");
			} else if (iMinor == 2) {
				String sArch = System.getProperty("os.arch", null);
				if (sArch != null && sArch.equals("amd64") && iProductType == VER_NT_WORKSTATION) {
					vBuf.append("XP Professional");
				} else {
					char cSuiteMask = charFromBytes(bBuf, 280);
					if (cSuiteMask == VER_SUITE_WH_SERVER) {
						vBuf.append("Home Server");
					} else {
						vBuf.append("Server 2003");
					}
				}
			} else {
				return null;
			}
		} else if (iMajor == 6) {
			if (iMinor == 0) {
				if (iProductType == VER_NT_WORKSTATION) {
					vBuf.append("Vista");
				} else {
					vBuf.append("Server 2008");
				}
			} else if (iMinor == 1) {
				if (iProductType == VER_NT_WORKSTATION) {
					vBuf.append("7");
				} else {
					vBuf.append("Server 2008 R2");
				}
			} else if (iMinor == 2) {
				if (iProductType == VER_NT_WORKSTATION) {
					vBuf.append("8");
				} else {
					return null;
				}
			} else {
				return null;
			}
		} else {
			return null;
		}

		vBuf.insert(0, "Windows ");
		char[] cBuf = new char[128]; // OSVERSIONINFO.szCSDVersion
		// The string is read as UTF-16LE code units from byte 20. It is appended only if a NUL
		// appears within 128 characters, and an empty string still adds a trailing space.
		int iReadOffset = 20;
		for (int i = 0; i < cBuf.length; i++) {
			char c = charFromBytes(bBuf, iReadOffset + 2 * i);
			if (c == 0) {
				vBuf.append(' ');
				vBuf.append(new String(cBuf, 0, i));
				break;
			}
			cBuf[i] = c;
		}

		return vBuf.toString();
	}

	static boolean bringWindowToTop(long hWnd) {
		if (!checkRegisterNative()) return false;
		return processRequest(REQUEST_BRINGWINDOWTOTOP, hWnd) != 0;
	}

	/**
	 * With bAtLeast, 0x00070002 passes for any iVersion up to 0x00070002. Without it, the result
	 * is true only for a known version (above 0) that is below iVersion, so version 0 never
	 * qualifies.
	 */
	static boolean checkV2CExeVersion(int iVersion, boolean bAtLeast) {
		if (bAtLeast) {
			return iV2CExeVersion >= iVersion;
		} else {
			return iV2CExeVersion > 0 && iV2CExeVersion < iVersion;
		}
	}

	/**
	 * True only when the exe version is at least 0x00070002, the launcher Java command is null or
	 * empty, and native code is available.
	 */
	static boolean checkRestartV2C() {
		String sLauncherJavaCmd;
		if (iV2CExeVersion >= 0x00070002
				&& ((sLauncherJavaCmd = V2CLauncher.getLauncherJavaCmd()) == null
						|| sLauncherJavaCmd.length() == 0)) {
			if (checkRegisterNative()) {
				return true;
			}
		}
		return false;
	}

	static boolean restartV2C() {
		if (!checkRegisterNative()) return false;
		return processRequest(REQUEST_RESTART, null) != 0;
	}

	/**
	 * Only ID_TOGGLEMENU is accepted, returning 0, even if no loop exists yet and the command is
	 * dropped. Any other id returns -1, and lValue is ignored.
	 */
	public static long notifyCommand(int iCommand, long lValue) {
		switch (iCommand) {
		case ID_TOGGLEMENU:
			Runnable loop = vCommandLoop;
			if (loop != null) {
				synchronized (loop) {
					V2CWinJNIUtil.iCommand = iCommand;
					loop.notifyAll();
				}
			}
			break;
		default:
			return -1;
		}
		return 0;
	}

	/**
	 * Acts only on the first WM_QUERYENDSESSION. Later calls and other messages return 0, while
	 * the first one queues or performs the quit and returns 100. Being synchronized keeps two
	 * concurrent calls from both quitting.
	 */
	public static synchronized long notifyEndSession(int iMessage, long wParam, long lParam) {
		if (iMessage != WM_QUERYENDSESSION) {
			return 0;
		} else if (bEndSessionNotified) {
			return 0;
		} else {
			bEndSessionNotified = true;
			Runnable loop = vCommandLoop;
			if (loop != null) {
				synchronized (loop) {
					iCommand = ID_QUITAPP;
					loop.notifyAll();
				}
			} else {
				V2CApp.quitApp(true);
			}
			return 100;
		}
	}
}
