/*
 * Keeps per-user display settings (replacement name, highlight style, avatar, sound and its
 * weight) in a static map keyed by numeric user ID, and saves them one packed line per user to a
 * file in the BBS directory. restore fills the map from that file, configProperty runs the editing
 * dialog for one user and adds a new entry only when it is confirmed, and save rewrites the whole
 * file from the map. Entries for which isDefined is false are skipped both when loading and when
 * saving.
 */
package org.welrazo.v2c;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

public class V2CTwitterUserProperty
{
	private static final String sSaveFile = "userprl.txt";

	static boolean bHighlightName;

	static final HashMap hmUsrProps = new HashMap();
	/**
	 * Incremented each time configProperty adds a new user to the map.
	 */
	static short nAddCount = 1;	//登録カウンタ

	final long nID;
	String sUserName;	//主に永続保存される
	String sReplacedName;	//可変
	V2CGenHighlightStyle vGenHighlightStyle;	//可変
	String sAvatar;
	String sSound;
	int iSoundWeight;

	static void configProperty(final long nID, final String sUserName, final String sDefaultName)
	{
		// Non-positive IDs and missing user names are ignored.
		if (nID <= 0 || sUserName == null) return;

		V2CTwitterUserProperty vup = get(nID);
		boolean bAdd = vup == null;
		// A new entry is built outside the map, so a cancelled dialog leaves the map unchanged.
		if (bAdd) vup = new V2CTwitterUserProperty(nID, sUserName);
		// Kept so that after editing it can be told whether the replacement name changed.
		String s = vup.getReplacedName();

		if (!new V2CTwitterUserPropertySP(vup, sDefaultName).showDialog()) return;

		if (bAdd) {
			synchronized (hmUsrProps) {
				hmUsrProps.put(new Long(nID), vup);
			}

			++nAddCount;
		}

		save();

		// If the replacement name is unchanged a repaint is enough; otherwise the tweets of that
		// user ID are recalculated.
		if (V2CMiscUtil.isEqual(s, vup.getReplacedName())) {
			V2CThreadPanel.repaintActivePanels();
		}
		else {
			V2CThreadPanel.recalcAllTweetsOfUserID(vup.getID());
		}
	}

	static V2CTwitterUserProperty get(final long nID)
	{
		synchronized (hmUsrProps) {
			return (V2CTwitterUserProperty)hmUsrProps.get(new Long(nID));
		}
	}

	static void restore()
	{
		HashMap hm = hmUsrProps;
		BufferedReader br;

		if ((br = V2CLocalFileHandler.getSaveFileReader(
			V2CLocalFileHandler.getFileInBBSDir(V2CBBS.getTwitterBBS(), sSaveFile))) == null) return;

		try {
			String sLine;

			while ((sLine = br.readLine()) != null) {
				if (sLine.length() == 0) continue;	//空行

				// Strips a byte order mark at the start of the line.
				if (sLine.charAt(0) == '\uFEFF') sLine = sLine.substring(1);	//BOM除去

				V2CTwitterUserProperty vup = new V2CTwitterUserProperty(sLine);
				// A later line with the same ID replaces an earlier one.
				if (vup.isDefined()) hm.put(new Long(vup.getID()), vup);
			}
		}
		catch (IOException e) { e.printStackTrace(); }
		finally { V2CLocalFileHandler.closeReader(br); }
	}

	static void save()
	{
		// setOK is reached only if every line was written without an IOException, and
		// replaceTmpFile runs only after the writer is closed.
		V2CSaveFile saveFile = new V2CSaveFile(V2CLocalFileHandler.getFileInBBSDir(
			V2CBBS.getTwitterBBS(), sSaveFile));
		BufferedWriter bw = saveFile.getWriter();
		if (bw == null) return;

		try {
			synchronized (hmUsrProps) {
				for (Iterator it = hmUsrProps.values().iterator(); it.hasNext();) {
					V2CTwitterUserProperty vup = (V2CTwitterUserProperty)it.next();
					if (!vup.isDefined()) continue;

					bw.write(vup.getSaveString());
					bw.newLine();
				}
			}

			saveFile.setOK();
		}
		catch (IOException e) { e.printStackTrace(); }
		finally { V2CLocalFileHandler.closeWriter(bw); }

		saveFile.replaceTmpFile();
	}

	private V2CTwitterUserProperty(final long nID, final String sUserName)
	{
		this.nID = nID;
		this.sUserName = sUserName;
	}

	/**
	 * Parses one saved line: 'I' ID, 'U' user name, 'n' replacement name, 'h' whether a highlight
	 * style follows, 'i' avatar, 's' sound, 'y' weight read within 0 to 9.
	 */
	private V2CTwitterUserProperty(final String s)
	{
		V2CPackedPropValue vpp = new V2CPackedPropValue(s);

		nID = vpp.getLong('I');
		sUserName = vpp.getString('U');
		sReplacedName = vpp.getString('n');

		if (vpp.getBoolean('h')) vGenHighlightStyle = new V2CGenHighlightStyle(vpp);

		sAvatar = vpp.getString('i');
		sSound = vpp.getString('s');
		iSoundWeight = vpp.getIntInRange('y', 0, 9);
	}

	/**
	 * An entry counts only with a positive ID, a user name and at least one setting.
	 */
	private boolean isDefined()
	{
		return nID > 0 && sUserName != null && (sReplacedName != null || vGenHighlightStyle != null ||
			sAvatar != null || sSound != null);
	}

	V2CHighlightStyle getHighlightStyle()
	{
		return vGenHighlightStyle != null ? vGenHighlightStyle.getStyle() : null;
	}

	long getID()
	{
		return nID;
	}

	String getUserName()
	{
		return sUserName;
	}

	String getReplacedName()
	{
		return sReplacedName;
	}

	String getAvatarName()
	{
		return sAvatar;
	}

	String getSoundName()
	{
		return sSound;
	}

	int getSoundWeight()
	{
		return iSoundWeight;
	}

	boolean isDummy()
	{
		return nID == -1;
	}

	private void setProps(final String sName, final String sAvatar_, final String sSound_, final int iWeight_)
	{
		// Tabs in the name become spaces and empty avatar or sound names become null, so an empty
		// choice counts as unset. The weight is clamped to 0..9 only when a sound is set (e.g. 12
		// becomes 9) and is otherwise 0.
		sReplacedName = V2CMiscUtil.replaceTab2SP(sName);
		sAvatar = V2CMiscUtil.emptyStringToNull(sAvatar_);
		sSound = V2CMiscUtil.emptyStringToNull(sSound_);
		iSoundWeight = sSound != null ? V2CMiscUtil.restrictRange(0, iWeight_, 9) : 0;

		save();
	}

	void setProps(final String sName, final V2CHighlightSelectionPanel vHSP,
		final String sAvatar_, final String sSound_, final int iWeight_)
	{
		if (vHSP != null) {
			vGenHighlightStyle = V2CGenHighlightStyle.getGenHighlightStyle(vHSP, false);
		}
		else {
			vGenHighlightStyle = null;
		}

		setProps(sName, sAvatar_, sSound_, iWeight_);
	}

	String getSaveString()
	{
		// The highlight style's own packed value is used as the base, so its keys share the line
		// with the keys set below.
		V2CPackedPropValue vpp = vGenHighlightStyle != null ? vGenHighlightStyle.getSaveValue() :
			new V2CPackedPropValue();

		vpp.setLong('I', nID);
		vpp.setString('U', sUserName);
		vpp.setString('n', sReplacedName);
		vpp.setString('i', sAvatar);
		vpp.setString('s', sSound);
		// The weight is written only when a sound is set, matching how setProps forces it to 0
		// otherwise.
		if (sSound != null) vpp.setInt('y', iSoundWeight);

		return vpp.getSaveString();
	}
}
