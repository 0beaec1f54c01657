/*
 * Holds the sound configuration as one packed property value, loaded once in a static initializer
 * and keyed by single event characters. It also lists the available sound files for the settings
 * panel and plays a chosen file on a background thread. The settings path builds a V2CSoundSP from
 * the file list, copies its choices into soundConf and writes soundConf back under confKey. On
 * playback, playSound looks up the event's name and resolves it to a file. It falls back to a
 * system beep when no file is found.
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
import javax.swing.JPanel;

public class V2CSoundUtil {
	/**
	 * Size in bytes of each chunk read from the audio stream and written to the output line.
	 */
	private static final int EXTERNAL_BUFFER_SIZE = 128000; //128Kbyte

	private static final String confKey = "Sound.Conf";

	/**
	 * Shared by every method and changed in place by V2CSoundSP.setSoundName; when nothing was
	 * saved it starts as an empty value.
	 */
	private static V2CPackedPropValue soundConf;

	/**
	 * All key characters share one packed value, so each must be distinct; the ones below are.
	 */
	static final char USE_SOUND           = 'a';
	static final char MUTE_SOUND          = 'm';

	static final char THREAD_NEWRES       = 'r';
	static final char THREAD_NONEWRES     = 'n';
	static final char THREAD_ERROR        = 'e';

	static final char TWITTER_NEWTWEET    = 'w';
	static final char TWITTER_NONEWTWEET  = 'o';
	static final char TWITTER_ERROR       = 'x';

	static final char BOARD_NEWRES        = 'R';
	static final char BOARD_NONEWRES      = 'N';
	static final char BOARD_NEWTHREAD     = 'T';
	static final char BOARD_ERROR         = 'E';

	static final char CHECK_NEWRES        = 'C';
	static final char CHECK_NONEWRES      = '0';

	static final char WEBSEARCH_NEWTHREAD = 't';

	static {
		V2CProperty p = V2CApp.getUserProperty();

		// Clear the legacy USE_SOUND flag; settings from releases before 528 without it become muted
		V2CPackedPropValue v = p.getPackedValue(confKey);
		if (v != null) {
			boolean bUseSound = v.getBoolean(USE_SOUND);

			int seqv = V2CApp.getLastRelSeqNum();

			// Example: with a last release number of 500 and USE_SOUND unset, MUTE_SOUND becomes
			// true, so isCompSoundEnabled returns false. With a number of 0 or 528 and above, only
			// a leftover USE_SOUND is cleared and saved.
			if (seqv > 0 && seqv < 528) {
				if (bUseSound) {
					v.setBoolean(USE_SOUND, false);
				}
				else {
					v.setBoolean(MUTE_SOUND, true);
				}
				p.putPackedValue(confKey, v);
			}
			else if (bUseSound) {
				v.setBoolean(USE_SOUND, false);
				p.putPackedValue(confKey, v);
			}
		}
		else {
			v = new V2CPackedPropValue();
		}
		soundConf = v;
	}

	static boolean isCompSoundEnabled() {
		return !soundConf.getBoolean(MUTE_SOUND);
	}

	static JPanel getConfPanel() {
		return new V2CSoundSP(createSoundFileListForSetting());
	}

	/**
	 * Same save steps as setSound, for a panel the caller has already shown elsewhere, with no
	 * dialog.
	 */
	static void applyChanges(V2CSoundSP sp) {
		sp.setSoundName(soundConf);

		V2CApp.getUserProperty().putPackedValue(confKey, soundConf);
	}

	static void setSound() {
		V2CSoundSP sp = new V2CSoundSP(createSoundFileListForSetting());

		// Cancel leaves soundConf untouched and writes nothing.
		if (!sp.showDialog()) {
			return;
		}
		sp.setSoundName(soundConf);

		V2CApp.getUserProperty().putPackedValue(confKey, soundConf);
	}

	static boolean isSoundDefined(char soundChar) {
		return getSoundName(soundChar) != null;
	}

	static String getSoundName(char soundChar) {
		return soundConf.getString(soundChar);
	}

	/**
	 * Plays on the calling thread and blocks until done. It opens a line matching the file's
	 * format and copies chunks until read reports end of stream. drain waits for buffered audio to
	 * finish, and finally closes both stream and line even after an exception.
	 */
	static void playSoundFile0(File oneSoundFile) throws Exception {
		AudioInputStream audioInputStream = null;
		SourceDataLine line = null;
		try {
			audioInputStream = AudioSystem.getAudioInputStream(oneSoundFile);
			AudioFormat audioFormat = audioInputStream.getFormat();
			DataLine.Info info = new DataLine.Info(SourceDataLine.class, audioFormat);
			line = (SourceDataLine)AudioSystem.getLine(info);
			line.open(audioFormat);
			line.start();

			int nBytesRead = 0;
			byte[] abData = new byte[EXTERNAL_BUFFER_SIZE];
			// Only a negative read ends the loop; a read of 0 bytes just tries again.
			while(nBytesRead >= 0) {
				nBytesRead = audioInputStream.read(abData, 0, abData.length);
				if (nBytesRead > 0) {
					line.write(abData, 0, nBytesRead);
				}
			}
			line.drain();
		}
		finally {
			if (audioInputStream != null) {
				audioInputStream.close();
			}
			if (line != null) {
				line.close();
			}
		}
	}

	static void playSound(char soundChar) {
		playSoundFile(getSoundName(soundChar));
	}

	static void playSoundFile(String soundName) {
		// No configured name means silence, while a name whose file cannot be resolved gives a
		// beep.
		if (soundName == null) {
			return;
		}

		File oneSoundFile = V2CLocalFileHandler.getSoundFile(soundName);
		if (oneSoundFile != null) {
			playSoundFile(oneSoundFile);
		}
		else {
			Toolkit.getDefaultToolkit().beep();
		}
	}

	/**
	 * A new thread per call keeps callers from blocking. Failures are printed and passed to
	 * V2CMain.setErrorMessage instead of being thrown.
	 */
	static void playSoundFile(final File oneSoundFile) {
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					playSoundFile0(oneSoundFile);
				}
				catch (Exception e) {
					e.printStackTrace();

					V2CMain.setErrorMessage(V2CMiscUtil.getMessage(e));
				}
			}
		};

		t.start();
	}

	static String[] createSoundFileListForSetting() {
		return createSoundFileListForSetting("（なし）");
	}

	/**
	 * Never returns null: addName, if given, goes first, followed by the sorted base names.
	 * Example: files bell.wav and chime.au with addName "X" give ["X","bell","chime"]; a null
	 * addName with no files gives an empty array.
	 */
	static String[] createSoundFileListForSetting(String addName) {
		String[] result = createSoundFileList();
		if (addName != null) {
			if (result != null) {
				String[] temp = new String[result.length+1];

				temp[0] = addName;

				System.arraycopy(result, 0, temp, 1, result.length);

				result = temp;
			}
			else {
				result = new String[] { addName };
			}
		}
		else if (result == null) {
			result = new String[0];
		}

		return result;
	}

	static String[] createSoundFileList() {
		File soundDir = V2CLocalFileHandler.getSoundDir();
		if (soundDir == null) {
			return null;
		}

		File[] soundFiles = soundDir.listFiles();
		if (soundFiles == null || soundFiles.length == 0) {
			return null;
		}

		// Matching is case-exact for these two spellings only, so a file named x.Wav is not
		// listed.
		String[] exts = new String[] { ".wav", ".WAV", ".au", ".AU", ".af", ".AF", ".aiff", ".AIFF" };

		// Collects base names without extension, so bell.wav and bell.AIFF yield a single "bell".
		HashSet hs = new HashSet();

		for (int ii = 0; ii < soundFiles.length; ii++) {
			String name = soundFiles[ii].getName();

			// File names containing a tab are left out of the list.
			if (name.indexOf('\t') >= 0) {
				continue;
			}

			for (int ee = 0; ee < exts.length; ee++) {
				String e = exts[ee];

				if (name.endsWith(e)) {
					hs.add(name.substring(0, name.length()-e.length()));
					break;
				}
			}
		}

		int size = hs.size();
		// Returns null rather than an empty array when no file matched;
		// createSoundFileListForSetting handles that case.
		if (size == 0) {
			return null;
		}

		String[] result = (String[])hs.toArray(new String[size]);
		Arrays.sort(result);

		return result;
	}
}
