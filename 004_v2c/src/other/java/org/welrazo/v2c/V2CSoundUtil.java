/*
 * Holds the sound-effect settings as one packed property value keyed by event characters, and
 * plays sound files. The static initializer loads and migrates the stored settings. setSound edits
 * them through a dialog and saves them, and getSoundName maps an event character to a file name.
 * playSoundFile resolves the name in the sound directory and streams it to an audio line on a new
 * thread, beeping if no file is found. createSoundFileList supplies the extension-less names shown
 * in the settings dialog.
 */
package org.welrazo.v2c;

import java.awt.Toolkit;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

/**
 * 効果音関連クラス
 */
public class V2CSoundUtil {
	/**
	 * Number of bytes read from the audio stream per pass before they are written to the line.
	 */
	private static final int EXTERNAL_BUFFER_SIZE = 128000;

	/* ---------- 効果音設定関連 -------------------------------- */

	private static final String sConfKey = "Sound.Conf";
	/**
	 * Shared by every method here; setSound changes it in place and then saves it.
	 */
	private static V2CPackedPropValue ppvSoundConf; // 効果音設定値
	/* setting for used sound */
	static final char USE_SOUND = 'a'; // 音を鳴らすかどうか
	static final char MUTE_SOUND = 'm'; // 音を鳴らさないフラグ
	/* assigned sound identity in user property */
	static final char THREAD_NEWRES = 'r';
	static final char THREAD_NONEWRES = 'n';
	static final char THREAD_ERROR = 'e';
	static final char TWITTER_NEWTWEET = 'w';
	static final char TWITTER_NONEWTWEET = 'o';
	static final char TWITTER_ERROR = 'x';
	static final char BOARD_NEWRES = 'R';
	static final char BOARD_NONEWRES = 'N';
	static final char BOARD_NEWTHREAD = 'T';
	static final char BOARD_ERROR = 'E';
	static final char CHECK_NEWRES = 'C';
	static final char CHECK_NONEWRES = '0';
	static final char WEBSEARCH_NEWTHREAD = 't';
	/* 旧設定の移行 */
	static {
		V2CProperty vp = V2CApp.getUserProperty();
		V2CPackedPropValue ppv = vp.getPackedValue(sConfKey);
		if (ppv != null) {
			boolean bUseSound = ppv.getBoolean(USE_SOUND);
			int nLastRelSeqNum = V2CApp.getLastRelSeqNum();
			// If the last release number is between 1 and 527, a set USE_SOUND is cleared or, when
			// it is not set, MUTE_SOUND is set. For any other number, only a set USE_SOUND is
			// cleared. Each change is written back.
			if (nLastRelSeqNum > 0 && nLastRelSeqNum < 528) {
				if (bUseSound) {
					ppv.setBoolean(USE_SOUND, false);
				} else {
					/* 音なしに設定 */
					ppv.setBoolean(MUTE_SOUND, true);
				}
				vp.putPackedValue(sConfKey, ppv);
			} else if (bUseSound) {
				/* 音を鳴らさない設定に変更 */
				ppv.setBoolean(USE_SOUND, false);
				vp.putPackedValue(sConfKey, ppv);
			}
		} else {
			// With every flag false, MUTE_SOUND is false, so isCompSoundEnabled returns true for a
			// fresh setup.
			ppv = new V2CPackedPropValue(); // 全属性ともFALSE
		}
		ppvSoundConf = ppv;
	}

	static boolean isCompSoundEnabled() {
		return !ppvSoundConf.getBoolean(MUTE_SOUND);
	}

	/*
	 * 効果音の設定変更
	 */
	static void setSound() {
		V2CSoundSP vpInit = new V2CSoundSP(createSoundFileListForSetting());
		// A cancelled dialog leaves both the settings and the property unchanged.
		if (!vpInit.showDialog()) {
			return;
		}
		/* 設定に従い音を設定 */
		vpInit.setSoundName(ppvSoundConf);
		V2CApp.getUserProperty().putPackedValue(sConfKey, ppvSoundConf);
	}

	/*
	 * 特定の処理での効果音の指定があるかどうかをチェックする
	 */
	static boolean isSoundDefined(char chFlag) {
		return getSoundName(chFlag) != null;
	}

	/*
	 * 特定の処理に対する効果音ファイル名を取得する
	 */
	static String getSoundName(char chFlag) {
		return ppvSoundConf.getString(chFlag);
	}

	/*
	 * 効果音再生
	 */
	static Class sourceDataLineClass;

	static void playSoundFile0(File soundFile) throws Exception {
		AudioInputStream ais = null;
		SourceDataLine line = null;
		try {
			ais = AudioSystem.getAudioInputStream(soundFile);
			AudioFormat audioFormat = ais.getFormat();
			// The SourceDataLine class is loaded once by name and cached for later calls.
			DataLine.Info info = new DataLine.Info(sourceDataLineClass == null
					? (sourceDataLineClass = loadClass("javax.sound.sampled.SourceDataLine")) : sourceDataLineClass,
					audioFormat);
			line = (SourceDataLine) AudioSystem.getLine(info);
			line.open(audioFormat);
			line.start();
			int nBytesRead = 0;
			byte[] abData = new byte[EXTERNAL_BUFFER_SIZE];
			// The loop ends when read returns -1; a read of 0 bytes writes nothing and repeats.
			while (nBytesRead >= 0) {
				nBytesRead = ais.read(abData, 0, abData.length);
				if (nBytesRead > 0) {
					line.write(abData, 0, nBytesRead);
				}
			}
			// drain waits until the buffered audio has played, before the finally block closes the
			// line.
			line.drain();
		} finally {
			if (ais != null) {
				ais.close();
			}
			if (line != null) {
				line.close();
			}
		}
	}

	/* ------------------------------------------------ */
	static void playSound(char chFlag) {
		playSoundFile(getSoundName(chFlag));
	}

	static void playSoundFile(String sFile) {
		if (sFile == null) {
			return;
		}
		// A name that resolves to no file gives a system beep instead.
		File soundFile = V2CLocalFileHandler.getSoundFile(sFile);
		if (soundFile != null) {
			playSoundFile(soundFile);
		} else {
			Toolkit.getDefaultToolkit().beep();
		}
	}

	static void playSoundFile(final File soundFile) {
		// Playback runs on a new thread so the caller does not wait; any failure is printed and
		// shown as an error message.
		new Thread() {
			public void run() {
				try {
					playSoundFile0(soundFile);
				} catch (Exception ex) {
					ex.printStackTrace();
					V2CMain.setErrorMessage(V2CMiscUtil.getMessage(ex));
				}
			}
		}.start();
	}

	/* == effect sound related ======================= */
	/*
	 * 効果音ファイル一覧をリストとして返す
	 */
	static String[] createSoundFileListForSetting() {
		return createSoundFileListForSetting("（なし）");
	}

	static String[] createSoundFileListForSetting(String sNone) {
		String[] saSound = createSoundFileList();
		if (sNone != null) {
			if (saSound != null) {
				// Places the "none" entry first, so ["a","b"] becomes [none,"a","b"]; with no
				// files the result is just [none], and with sNone null and no files it is an empty
				// array.
				String[] saSound0 = new String[saSound.length + 1];
				saSound0[0] = sNone;
				System.arraycopy(saSound, 0, saSound0, 1, saSound.length);
				saSound = saSound0;
			} else {
				saSound = new String[] { sNone };
			}
		}
		return saSound != null ? saSound : new String[0];
	}

	static String[] createSoundFileList() {
		final String[] saExtForMediaLoad = {
			".wav", ".WAV",
			".au", ".AU",
			".af", ".AF",
			".aiff", ".AIFF",
		};
		final File soundDir = V2CLocalFileHandler.getSoundDir();
		if (soundDir == null) {
			return null;
		}
		final File[] afDatFile = soundDir.listFiles();
		if (afDatFile == null || afDatFile.length == 0) {
			return null;
		}
		/* 拡張子の付いたファイルからメディアとして再生可能な拡張子のものだけ拾う */
		HashSet set = new HashSet();
		for (int i = 0; i < afDatFile.length; i++) {
			final String sName = afDatFile[i].getName();
			// File names containing a tab are skipped.
			if (sName.indexOf('\t') >= 0) {
				continue;
			}
			for (int j = 0; j < saExtForMediaLoad.length; j++) {
				// The first matching extension is stripped, so "ding.wav" gives "ding"; the set
				// merges "ding.wav" and "ding.au" into one "ding".
				if (sName.endsWith(saExtForMediaLoad[j])) {
					set.add(sName.substring(0, sName.length() - saExtForMediaLoad[j].length()));
					break;
				}
			}
		}
		final int nSetSize = set.size();
		if (nSetSize == 0) {
			return null;
		}
		final String[] saName = (String[]) set.toArray(new String[nSetSize]);
		Arrays.sort(saName);
		return saName;
	}

	/*
	 * Class loader
	 */
	static Class loadClass(String sClassName) {
		try {
			return Class.forName(sClassName);
		} catch (ClassNotFoundException ex) {
			// The checked exception is rethrown as an error, with the original kept as its cause.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
		}
	}
}
