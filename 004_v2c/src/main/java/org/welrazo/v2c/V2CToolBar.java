/*
 * Builds and manages the application's toolbars from plain-text setting files, shared by every
 * window that hosts one. restoreToolBar reads the toolbar definitions into vlToolBarSetting and
 * builds one V2CToolBar panel per definition; each panel holds one or more non-floatable JToolBar
 * rows filled with action buttons and named components. Non-Write toolbars are registered in
 * hmToolBars under "ID:Position", which is how visibility and font updates find them. The settings
 * dialog works on cloned arrays: getToolBarConfPanel makes the panel, and applyToolbarSPChanges
 * stores the edited copy, writes toolbar.txt and saves the border and icon-size options. Button
 * icons are tried in this order: custom icon files, Mac segmented monochrome icons, packed default
 * resource icons (optionally shrunk), and then the action's own icon or label.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.plaf.DimensionUIResource;

public class V2CToolBar extends JPanel
{
	/**
	 * User toolbar file: restoreToolBar reads it from the user save location first, and
	 * saveSetting rewrites it from vlClonedSetting.
	 */
	private static final String sSaveFileName = "toolbar.txt";
	/**
	 * Extra toolbar definitions that checkSetting appends to vlToolBarSetting, once per run.
	 */
	private static final String sSaveFileName2 = "toolbar2.txt";
	/**
	 * Palette of available items, always read from the config location; its toolbar count must
	 * match vlToolBarSetting or the dialog cannot open.
	 */
	static final String sComponentsFileName = "tbcmps.txt";
	static final String sConfKey = "ToolBar.Conf";
	static final String sMacConfKey = "ToolBar.MacConf";
	/**
	 * Maps "ID:Position" to the built V2CToolBar; toolbars whose ID starts with "Write" are never
	 * put here.
	 */
	static final HashMap hmToolBars = new HashMap();

	/**
	 * Settings the live toolbars are built from; restoreToolBar sets this array, and checkSetting
	 * may reorder and extend it.
	 */
	static V2CToolBarSetting[] vlToolBarSetting;
	/**
	 * Last edited settings applied from the dialog; stays null until the first apply, so
	 * saveSetting writes nothing before that.
	 */
	static V2CToolBarSetting[] vlClonedSetting;
	static boolean bSettingChecked;
	/**
	 * Every button panel created by createToolBarComponent is appended here; nothing in this class
	 * removes entries.
	 */
	static final ArrayList alButtonPanels =  new ArrayList();
	static boolean bMacUseSegmentedButton;
	static boolean bNoCustomBottonBorder;
	/**
	 * Width in pixels for default resource icons; 0 keeps the source size, and a stored 'W' value
	 * is read through the 12..23 range check.
	 */
	static int nDefaultIconSize;
	static final boolean bUseMonochromeIcon = false;

	/**
	 * The segmented-button choice is made here once; later calls to
	 * setMacUseSegmentedButtonSetting do not change bMacUseSegmentedButton in the running class.
	 */
	static
	{
		V2CProperty ptProperty = V2CApp.getUserProperty();

		if(V2CApp.isMacintosh())
		{
			boolean bMac = V2CApp.isMacintosh(5);
			boolean bQuaqua = V2CMacQuaquaSupport.isQuaquaInstalled();
			String sMacConf = ptProperty.get(sMacConfKey);
			// A missing key or any value other than "n" means segmented buttons are wanted.
			boolean bDefaultUseSegmented = (sMacConf == null || !sMacConf.equals("n"));

			bMacUseSegmentedButton = (bMac && !bQuaqua && bDefaultUseSegmented);

			if(bMac && !bQuaqua && !bDefaultUseSegmented)
			{
				//区切り線の幅のみ短くする
				UIManager.put(
					"ToolBar.separatorSize",
					new DimensionUIResource(28, 2)
				);
			}
		}
		else{ bMacUseSegmentedButton = false; }

		V2CPackedPropValue ppvConf = ptProperty.getPackedValue(sConfKey);

		// Without a stored packed value both fields keep their defaults, false and 0, so borders
		// are drawn and icons keep their source size.
		if(ppvConf != null)
		{
			bNoCustomBottonBorder = ppvConf.getBoolean('e');
			nDefaultIconSize = ppvConf.getIntInRangeIfExists('W', 12, 23);
		}
	}

	/**
	 * Tests only whether the system can show segmented buttons (the same test as the static
	 * block), ignoring the user's choice.
	 */
	static boolean canMacUseSegmentedButton()
	{
		return (
			V2CApp.isMacintosh(5) &&
			!V2CMacQuaquaSupport.isQuaquaInstalled()
		);
	}

	static boolean getMacUseSegmentedButtonSetting()
	{
		String sMacConf = V2CApp.getUserProperty().get(sMacConfKey);
		return (sMacConf == null || !sMacConf.equals("n"));
	}

	/**
	 * "On" is stored by removing the key, because an absent key already reads as on; only "off"
	 * writes "n".
	 */
	static void setMacUseSegmentedButtonSetting(boolean bValue)
	{
		V2CProperty ptProperty = V2CApp.getUserProperty();

		if(bValue)
		{ ptProperty.remove(sMacConfKey); }
		else{ ptProperty.put(sMacConfKey, "n"); }
	}

	//ツールバーのフォントを変更
	static void updateAllUI(Container cSpecified)
	{
		// With a null argument every registered toolbar is refreshed; otherwise only toolbars
		// whose direct parent is cSpecified are refreshed.
		for(Iterator it = hmToolBars.values().iterator(); it.hasNext();)
		{
			V2CToolBar tbToolBar = (V2CToolBar)it.next();

			if(cSpecified == null || cSpecified == tbToolBar.getParent())
			{
				V2CMain.fontForUIChanged0(tbToolBar);
			}
		}
	}

	static ArrayList getButtonPanels(){ return alButtonPanels; }

	/**
	 * Does nothing when the panel cannot be built or the dialog returns false; otherwise it
	 * applies and saves the result.
	 */
	static void setToolBar()
	{
		V2CToolBarSP sp = getToolBarConfPanel();

		if(sp == null){ return; }

		if(!sp.showDialog()){ return; }

		applyToolbarSPChanges(sp);
	}

	/**
	 * Null when the components file does not match the current setting.
	 */
	static V2CToolBarSP getToolBarConfPanel()
	{
		// checkSetting must run first so the length comparison below counts the toolbars appended
		// from toolbar2.txt.
		checkSetting();

		// The first session starts from the live settings; later sessions start from the last
		// applied copy, even though live toolbars are built from vlToolBarSetting.
		if(vlClonedSetting == null)
		{
			vlClonedSetting = V2CToolBarSetting.cloneArray(
				vlToolBarSetting
			);
		}

		// The dialog edits a further copy, so a cancelled dialog leaves vlClonedSetting unchanged.
		V2CToolBarSetting[] vlNewSetting
		 = V2CToolBarSetting.cloneArray(vlClonedSetting);

		V2CToolBarSetting[] vlCompSetting
		 = restoreSetting(sComponentsFileName, false);

		if(vlCompSetting == null
		|| vlCompSetting.length != vlToolBarSetting.length){ return null; }

		return new V2CToolBarSP(
			vlCompSetting,
			vlNewSetting,
			!bNoCustomBottonBorder,
			nDefaultIconSize
		);
	}

	/**
	 * The panel's lists must already be copied back (V2CToolBarSP.applyChanges). A copy is kept,
	 * so later edits in a panel that stays open are not taken until applied again.
	 */
	static void applyToolbarSPChanges(V2CToolBarSP sp)
	{
		// The panel's array is cloned again, so edits in a panel that stays open are not taken
		// until it is applied again.
		vlClonedSetting = V2CToolBarSetting.cloneArray(sp.vlToolBarSetting);
		saveSetting();

		//ボタンのボーダー等の設定を処理
		boolean bNoBorder = !sp.getDrawCustomBottonBorder();
		int nIconSize = sp.getIconWidth();
		bNoCustomBottonBorder = bNoBorder;
		nDefaultIconSize = nIconSize;

		V2CProperty ptProperty = V2CApp.getUserProperty();

		// When borders are on and no size is set, the key is removed; otherwise 'e' is packed,
		// plus 'W' only when positive (border off, size 16 gives e=true, W=16).
		if(!bNoBorder && nIconSize <= 0){ ptProperty.remove(sConfKey); }
		else
		{
			V2CPackedPropValue ppvConf = new V2CPackedPropValue();
			ppvConf.setBoolean('e', bNoBorder);
			if(nIconSize > 0){ ppvConf.setInt('W', nIconSize); }
			ptProperty.putPackedValue(sConfKey, ppvConf);
		}

		//閲覧単位数を設定
		V2CSearchHistoryItem.setHistoryNum(sp);
	}

	/**
	 * Passes a null container, so each toolbar goes into the container its own setting returns;
	 * checkSetting and other users of vlToolBarSetting rely on this having run.
	 */
	static void restoreToolBar()
	{
		//ファイルからツールバーの復元
		vlToolBarSetting = restoreSetting(sSaveFileName, true);

		//ツールバーの作成
		for(int i = 0; i < vlToolBarSetting.length; i++)
		{ createToolBar(vlToolBarSetting[i], null); }
	}

	/**
	 * Blank lines and '#' lines are skipped, each "ToolBar" line starts a new setting, and any
	 * other line is added as an item to the latest setting. Lines before the first "ToolBar" line
	 * are dropped. An unreadable file calls immediateExit(1), and a read error calls errorExit.
	 */
	private static V2CToolBarSetting[] restoreSetting(
		String sFileName,
		boolean isToolBarFile
	)
	{
		// Only the toolbar file is looked for in the user save location first; other files always
		// come from the config location.
		BufferedReader brReader = (isToolBarFile) ?
			V2CLocalFileHandler.getUserSaveFileReader(sFileName) : null;

		if(brReader == null)
		{ brReader = V2CLocalFileHandler.getConfigReader(sFileName); }

		if(brReader == null)
		{
			System.out.println("cannot read " + sFileName + " !");
			V2CApp.immediateExit(1);
			return null;
		}

		ArrayList alSetting = new ArrayList();

		try
		{
			V2CToolBarSetting tsToolbarSetting = null;
			String sLine;

			while((sLine = brReader.readLine()) != null)
			{
				if(sLine.length() == 0 || sLine.charAt(0) == '#'){ continue; }

				String[] vsStrings = V2CMiscUtil.split(sLine);

				int nLength = vsStrings.length; 
				String sStr = vsStrings[0];

				if(sStr.equals("ToolBar"))
				{
					tsToolbarSetting = new V2CToolBarSetting(vsStrings);
					alSetting.add(tsToolbarSetting);
				}
				else if(tsToolbarSetting != null)
				{ tsToolbarSetting.add(vsStrings); }
			}
		}
		catch(IOException ioexptn)
		{
			System.out.println(ioexptn.getMessage());
			V2CApp.errorExit("ツールバー設定ファイルの読込エラー");
		}
		finally{ V2CLocalFileHandler.closeReader(brReader); }

		return (V2CToolBarSetting[])alSetting.toArray(
			new V2CToolBarSetting[alSetting.size()]
		);
	}

	/**
	 * One-time fix-up: if any setting has index 3 and ID "Write", nothing changes. Otherwise a
	 * "Write" setting in the next-to-last slot swaps with the last one, and all settings from
	 * toolbar2.txt are appended. For example, [Main, Write, Tree] becomes [Main, Tree, Write] plus
	 * the extras. The swap reads slot length-2, so at least two settings are expected.
	 */
	static void checkSetting()
	{
		if(bSettingChecked){ return; }
		// The flag is set before any work, so every return path still counts as checked.
		bSettingChecked = true;

		//位置3の書き込みツールバーがあるかチェック
		int nToolBarLength = vlToolBarSetting.length;

		for(int i = 0; i < nToolBarLength; i++)
		{
			V2CToolBarSetting tbs = vlToolBarSetting[i];

			//見つかったらそこで終わり
			if(tbs.getIndex() == 3
			&& tbs.getIDString().equals("Write")){ return; }
		}

		//末尾1個前が書き込みツールバーなら末尾と入れ替え
		if(vlToolBarSetting[nToolBarLength - 2].getIDString().equals("Write"))
		{
			V2CToolBarSetting tmp =  vlToolBarSetting[nToolBarLength - 1];
			vlToolBarSetting[nToolBarLength - 1] = vlToolBarSetting[nToolBarLength - 2];
			vlToolBarSetting[nToolBarLength - 2] = tmp;
		}

		//ツールバーを1行追加(あるかどうかは見ない)
		V2CToolBarSetting[] vts = restoreSetting(sSaveFileName2, false);
		// restoreSetting returns null only after immediateExit; an empty file simply adds nothing.
		if(vts == null){ return; }

		int nAddLength = vts.length;
		if(nAddLength <= 0){ return; }

		V2CToolBarSetting[] vlNewSetting
		 = new V2CToolBarSetting[nToolBarLength + nAddLength];

		System.arraycopy(
			vlToolBarSetting, 0, vlNewSetting, 0, nToolBarLength
		);

		System.arraycopy(
			vts, 0, vlNewSetting, nToolBarLength, nAddLength
		);

		vlToolBarSetting = vlNewSetting;
	}

	//ツールバー設定を保存
	static void saveSetting()
	{
		// Only applied dialog edits are written, so the user file is never created from unedited
		// settings.
		if(vlClonedSetting == null){ return; }

		BufferedWriter bwWriter = V2CLocalFileHandler.getUserConfigWriter(
			sSaveFileName
		);

		if(bwWriter == null)
		{
			System.out.println("cannot write to " + sSaveFileName + " !");
			return;
		}

		try
		{
			for(int i = 0; i < vlClonedSetting.length; i++)
			{
				V2CToolBarSetting tbs = vlClonedSetting[i];

				// Writes a header "ToolBar,ID,Position", then one line per item (items whose save
				// string is null are skipped) and a blank line, which is the layout restoreSetting
				// parses.
				bwWriter.write("ToolBar,");
				bwWriter.write(tbs.getIDString());
				bwWriter.write(',');
				bwWriter.write(tbs.getPositionString());
				bwWriter.newLine();

				for(int k = 0; k < tbs.size(); k++)
				{
					String sOutput = tbs.get(k).getSaveString();

					if(sOutput != null)
					{
						bwWriter.write(sOutput);
						bwWriter.newLine();
					}
				}

				bwWriter.newLine();
			}
		}
		catch(IOException ioexptn)
		{ System.out.println(ioexptn.getMessage()); }
		finally
		{
			try{ bwWriter.close(); }
			catch(IOException ioexptn){}
		}
	}

	/**
	 * Uses the same "ID:Position" key the constructor registers with, so Write toolbars always
	 * return null.
	 */
	static V2CToolBar getToolBar(String sID, String sPosition)
	{
		return (V2CToolBar)hmToolBars.get(sID + ':' + sPosition);
	}

	static boolean isToolBarVisible(String sID, String sPosition)
	{
		V2CToolBar tbToolBar = getToolBar(sID, sPosition);
		// A toolbar that is not registered counts as visible.
		return (tbToolBar == null || tbToolBar.isVisible());
	}

	//ツールバーの表示設定を変更
	static boolean setToolBarVisible(
		String sID, String sPPosition, boolean isVisible
	)
	{
		// Visibility is stored per ID as four characters, one per position, with 'S' for shown and
		// 'H' for hidden. A missing or wrong-length value starts as "SSSS"; for example, hiding
		// position index 2 stores "SSHS". The property is rewritten only when the character
		// changes, and a missing toolbar returns true.
		V2CToolBar tbToolBar = getToolBar(sID, sPPosition);
		if(tbToolBar == null){ return true; }

		//ツールバーの表示設定
		tbToolBar.setVisible(isVisible);

		//表示設定のキーを作成
		String sKey = sID + ".ShowToolBar";

		//表示設定の値を取得
		V2CProperty ptProperty = V2CMain.getUserProperty();
		String sValue = ptProperty.get(sKey);

		//値を判定
		if(sValue == null || sValue.length() != 4){ sValue = "SSSS"; }
		char[] vcValue = sValue.toCharArray();
		int nPosition = V2CToolBarSetting.getToolBarPositionIndex(sPPosition);

		if(isVisible != (vcValue[nPosition] == 'S'))
		{
			vcValue[nPosition] = (isVisible) ? 'S' : 'H';
			ptProperty.put(sKey, new String(vcValue));
		}

		return isVisible;
	}

	/**
	 * Builds every setting whose ID equals sIDString, so one call can create several toolbars, one
	 * per position.
	 */
	static void createToolBar(Container cVisibleBoard, String sIDString)
	{
		checkSetting();
		if(vlToolBarSetting == null){ return; }

		for(int i = 0; i < vlToolBarSetting.length; i++)
		{
			V2CToolBarSetting tbs = vlToolBarSetting[i];
			if(sIDString.equals(tbs.getIDString()))
			{ createToolBar(tbs, cVisibleBoard); }
		}
	}

	/**
	 * Write toolbars with no items are skipped and always stay visible; other toolbars are hidden
	 * when the stored character at the setting's index is not 'S'.
	 */
	static void createToolBar(V2CToolBarSetting tbs, Container cVisibleBoard)
	{
		String sValue;
		String sIDString = tbs.getIDString();

		if(cVisibleBoard == null)
		{ cVisibleBoard = tbs.getContainer(); }
		if(cVisibleBoard == null){ return; }

		boolean isWriteBoard = sIDString.startsWith("Write");

		//書き込み用で中身が無い場合は作らない
		if(isWriteBoard && tbs.size() == 0){ return; }

		V2CToolBar tbToolBar = new V2CToolBar(
			sIDString, tbs, cVisibleBoard
		);
		cVisibleBoard.add(tbToolBar, tbs.getBorderPosition());

		if(!isWriteBoard)
		{
			sValue = V2CMain.getUserProperty().get(
				sIDString + ".ShowToolBar"
			);

			if(sValue != null && sValue.length() == 4
			&& sValue.charAt(tbs.getIndex()) != 'S')
			{ tbToolBar.setVisible(false); }
		}
	}

	/**
	 * Only action types 0 and 2 produce a button; any other type returns null, and the caller then
	 * adds nothing. Type 2 starts selected when its action is selected.
	 */
	static Component createToolBarButton(
		V2CAbstractAction asAction, boolean bAddAction
	)
	{
		ToolBarButton tbButton = null;

		switch(asAction.getType())
		{
			case 0:
				tbButton = new ToolBarButton(asAction);
				break;
			case 2:
				tbButton = new ToolBarButton(asAction);
				if(asAction.isSelected()){ tbButton.setSelected(true); }
				break;
		}
		if(tbButton == null){ return null; }

		//マージンを設定
		if(V2CApp.isMacintosh() && V2CMacQuaquaSupport.needsGeometryTweak())
		{
			V2CMacQuaquaSupport.resetVisualMargin(tbButton);
			V2CMacQuaquaSupport.setSquareButtonStyle(tbButton);
			tbButton.setMargin(new Insets(2, 2, 2, 2));
		}

		tbButton.setFocusable(false);

		if(bAddAction){ asAction.add(tbButton); }

		String sActionName = asAction.getName();

		// Custom icon files win over every built-in icon, including the segmented monochrome ones.
		if(setCustomIcon(tbButton, sActionName))
		{
			//カスタムアイコンが適用された場合
		}
		else
		{
			ImageIcon ii = null;

			//セグメントボタン用のアイコンを設定
			if(bMacUseSegmentedButton)
			{
				checkSpecialIcon(sActionName);

				tbButton.putClientProperty(
					"JComponent.sizeVariant", "small"
				);

				String sSegmentType = "first";
				int nWidth = 26;
				int nHeight = 18;

				tbButton.putClientProperty(
					"JButton.buttonType", "segmentedTextured"
				);

				Object value = null;
				
				// History back and forward become a 20-pixel first/last segment pair; every other
				// action is a 26x18 standalone "only" segment.
				if(asAction instanceof V2CAction.DisplayPaneHistoryBack)
				{
					sSegmentType = "first";
					nWidth = 20;
				}
				else if(asAction instanceof V2CAction.DisplayPaneHistoryForward)
				{
					sSegmentType = "last";
					nWidth = 20;
				}
				else{ sSegmentType = "only"; }

				tbButton.putClientProperty(
					"JButton.segmentPosition", sSegmentType
				);

				Dimension dim = new Dimension(nWidth, nHeight);
				tbButton.setPreferredSize(dim);
				tbButton.setMinimumSize(dim);

				tbButton.bMacSegmented = true;

				String sIconName = asAction.getIconName();
				ii = V2CMonochromeIconFactory.createIcon(
					sIconName, false
				);

				// The selected-state monochrome icon is tried only when the normal one exists.
				if(ii != null)
				{
					tbButton.setIcon(ii);
					ii = V2CMonochromeIconFactory.createIcon(
						sIconName, true
					);
					if(ii != null){ tbButton.setSelectedIcon(ii); }
				}
			}

			// With no segmented icon, the packed default icon is tried next, then the action's
			// icon with its disabled icon, and finally the toolbar label as text.
			if(ii != null){}
			//デフォルトアイコンを試みる
			else if(setDefaultIcon(tbButton, asAction.getName())){}
			//アクションのアイコンを設定
			else
			{
				Icon ic = asAction.getIcon();
				if(ic != null)
				{
					tbButton.setIcon(ic);
					ic = asAction.getDisabledIcon();
					if(ic != null){ tbButton.setDisabledIcon(ic); }
				}
				else{ tbButton.setText(asAction.getToolBarLabel()); }
			}
		}

		tbButton.setToolTipText(asAction.getToolTipText());

		return tbButton;
	}

	//デフォルトアイコンの設定
	static boolean setDefaultIcon(ToolBarButton tbButton, String sType)
	{
		// Resource layout: byte 0 is the width, byte 1 the height, and byte 2 a bit mask of which
		// of seven states follow from offset 3. Each present state is width*height pixels of four
		// bytes in ARGB order, and bit i maps to case i of the switch below. Returns false when
		// the resource is absent.
		byte[] vbIconData
		 = V2CLocalFileHandler.getIconBytesFromResource(sType);
		if(vbIconData == null){ return false; }

		Toolkit.getDefaultToolkit();
		int nLength = vbIconData.length;

		int nSrcWidth = vbIconData[0];
		int nSrcHeight = vbIconData[1];
		// Shifted left once because the loop shifts right before testing, so iteration i tests bit
		// i of the mask.
		int nFlag = ((int)vbIconData[2] << 1);

		//ARGB形式にする
		int[] vnImage = new int[nSrcWidth * nSrcHeight];

		int nIconSize = nDefaultIconSize;

		//ボタンの幅が指定されている場合
		boolean bScale = (
			nIconSize > 0 && nIconSize < nSrcWidth
		);
		boolean isMac = V2CApp.isMacintosh();

		int nIconWidth;
		int nIconHeight;
		int[] vnIcon;
		int nRate;

		//デフォルトより縮める場合
		if(bScale)
		{
			//半分より小さくはしない
			if(nIconSize * 2 < nSrcWidth)
			{ nIconSize = (nSrcWidth + 1) / 2; }

			nIconWidth = nIconSize;
			nIconHeight = nIconSize;
			vnIcon = new int[nIconWidth * nIconHeight];

			//縮小率を算出
			nRate = (nIconWidth << 15) / nSrcWidth;
		}
		else
		{
			nIconWidth = nSrcWidth;
			nIconHeight = nSrcHeight;
			// Without scaling, vnIcon is the same array as vnImage, so the decoded pixels go
			// straight into the image.
			vnIcon = vnImage;
			nRate = 0;
		}

		int nPosition = 3;

		for(int i = 0; i < 7; i++)
		{
			nFlag >>>= 1;
			if((nFlag & 0x01) == 0){ continue; }

			//Macの場合は一部のアイコンを読み飛ばす
			if(isMac && (nFlag == 0x02 || nFlag == 0x04))
			{
				nPosition += 4 * nSrcWidth * nSrcHeight;
				continue;
			}

			//ピクセルデータを読み込む
			int nPixel = 0;
			for(int y = 0; y < nSrcHeight; y++)
			{
				for(int x = 0; x < nSrcWidth; x++)
				{
					vnImage[nPixel++] = (
						(vbIconData[nPosition++] & 0xff) << 24 |
						(vbIconData[nPosition++] & 0xff) << 16 |
						(vbIconData[nPosition++] & 0xff) << 8 |
						vbIconData[nPosition++] & 0xff
					);
				}
			}

			//縮小する場合
			if(bScale)
			{
				//横方向に縮小
				int nOut = 0;
				int nImageLength = vnImage.length;

				for(int y = 0; y < nSrcHeight; y++)
				{
					int nBase = y * nSrcWidth;
					// p is the room left in the current output pixel in 1<<15 units; a source
					// pixel adds weight a, and once it fills the pixel (p <= nRate) the sums are
					// emitted and its leftover nRate - a starts the next pixel.
					int p = (1 << 15);
					int nSumR = 0, nSumG = 0, nSumB = 0, nSumA = 0;

					for(int x = 0; x < nSrcWidth; x++)
					{
						int color = vnImage[nBase + x];
						// The last pixel of a row always completes the current output pixel, so
						// rounding cannot leave a partial pixel unwritten.
						if(x == nSrcWidth - 1){ p = nRate; }

						boolean isReady = (p <= nRate);
						int a;
						if(isReady){ a = p; }
						else
						{
							a = nRate;
							p -= nRate;
						}

						// Colour sums are weighted by alpha, so transparent pixels do not darken
						// the average.
						int w = a * (color >>> 24);
						nSumA += w;
						nSumR += (color >>> 16 & 0xff) * w;
						nSumG += (color >>> 8 & 0xff) * w;
						nSumB += (color & 0xff) * w;

						if(isReady)
						{
							if(nOut >= nImageLength){ break; }

							if(nSumA != 0)
							{
								// Weights total 1<<15 for a full output pixel, so bits 15..22 of
								// nSumA hold the averaged alpha (255*32768 gives 255), and the
								// shift moves it to bits 24..31.
								vnImage[nOut++] = (
									((nSumA & 0x7f8000) << 9) |
									((nSumR / nSumA) << 16) |
									((nSumG / nSumA) << 8) |
									(nSumB / nSumA)
								);
							}
							else{ vnImage[nOut++] = 0; }

							int n = nRate - a;
							w = n * (color >>> 24);
							nSumA = w;
							nSumR = (color >>> 16 & 0xff) * w;
							nSumG = (color >>> 8 & 0xff) * w;
							nSumB = (color & 0xff) * w;
							p = (1 << 15) - n;
						}
					}
				}

				//縦方向に縮小
				int nIconLength = vnIcon.length;

				for(int x = 0; x < nIconWidth; x++)
				{
					int nOutPos = x;
					int p = (1 << 15);
					int nSumR = 0, nSumG = 0, nSumB = 0, nSumA = 0;

					for(int y = 0; y < nSrcHeight; y++)
					{
						int color = vnImage[y * nIconWidth + x];
						if(y == nSrcHeight - 1){ p = nRate; }

						boolean isReady = (p <= nRate);
						int a;
						if(isReady){ a = p; }
						else
						{
							a = nRate;
							p -= nRate;
						}

						int w = a * (color >>> 24);
						nSumA += w;
						nSumR += (color >>> 16 & 0xff) * w;
						nSumG += (color >>> 8 & 0xff) * w;
						nSumB += (color & 0xff) * w;

						if(isReady)
						{
							if(nOutPos >= nIconLength){ break; }

							if(nSumA != 0)
							{
								vnIcon[nOutPos] = (
									((nSumA & 0x7f8000) << 9) |
									((nSumR / nSumA) << 16) |
									((nSumG / nSumA) << 8) |
									(nSumB / nSumA)
								);
							}
							else{ vnIcon[nOutPos] = 0; }

							// Output moves down a column by nIconHeight, which equals the row
							// width because scaled icons are square.
							nOutPos += nIconHeight;
							int n = nRate - a;
							w = n * (color >>> 24);
							nSumA = w;
							nSumR = (color >>> 16 & 0xff) * w;
							nSumG = (color >>> 8 & 0xff) * w;
							nSumB = (color & 0xff) * w;
							p = (1 << 15) - n;
						}
					}
				}
			}

			//imageを作成
			BufferedImage imageGeneric = new BufferedImage(
				nIconWidth, nIconHeight, BufferedImage.TYPE_INT_ARGB);

			// A new image and icon are built for each state present in the mask.
			imageGeneric.setRGB(
				0, 0, nIconWidth, nIconHeight, vnIcon, 0, nIconWidth
			);

			ImageIcon ii = new ImageIcon(imageGeneric);

			switch(i)
			{
				case 0: tbButton.setIcon(ii); break;
				case 1: tbButton.setPressedIcon(ii); break;
				case 2: tbButton.setRolloverIcon(ii); break;
				case 3: tbButton.setSelectedIcon(ii); break;
				case 4: tbButton.setRolloverSelectedIcon(ii); break;
				case 5: tbButton.setDisabledIcon(ii); break;
				case 6: tbButton.setDisabledSelectedIcon(ii); break;
				default: return false;
			}
		}

		// Default icons are drawn without a border or fill, in a button two pixels larger than the
		// icon.
		tbButton.setBorderPainted(false);
		tbButton.setContentAreaFilled(false);
		tbButton.setRolloverEnabled(true);

		//サイズをセット
		{
			Dimension dmSize = new Dimension(nIconWidth + 2, nIconHeight + 2);
			tbButton.setPreferredSize(dmSize);
			tbButton.setMinimumSize(dmSize);
		}

		checkSpecialIcon(sType);
		tbButton.bDefaultIcon = true;

		return true;
	}

	/**
	 * The custom and default icon lookups always use "AddressBarOpen", while the monochrome and
	 * system icons use sIconName. Segmented buttons get negative side margins.
	 */
	static JButton createButtonForToolBar(String sIconName)
	{
		ToolBarButton tbButton = new ToolBarButton();
		String sIconType = "AddressBarOpen";

		if(bMacUseSegmentedButton)
		{
			tbButton.putClientProperty(
				"JComponent.sizeVariant", "small"
			);
			tbButton.putClientProperty(
				"JButton.buttonType", "segmentedTextured"
			);
			tbButton.putClientProperty(
				"JButton.segmentPosition", "only"
			);
		}
		else if(V2CApp.isMacintosh())
		{
			tbButton.setContentAreaFilled(false);
			tbButton.setBorderPainted(false);
		}

		tbButton.setMargin(
			(bMacUseSegmentedButton)
				? new Insets(5, -7, 5, -7)
				: new Insets(1, 2, 1, 2)
		);

		//カスタムアイコンの使用
		if(setCustomIcon(tbButton, sIconType)){}
		else
		{
			ImageIcon icon = null;

			if(bMacUseSegmentedButton)
			{
				icon = V2CMonochromeIconFactory.createIcon(
					sIconName, false
				);
			}

			if(icon != null){}
			else if(setDefaultIcon(tbButton, sIconType)){}
			else{ icon = V2CSwingUtil.getSystemIcon(sIconName); }
			
			// When the default icon was applied, icon is still null here, so the default icon is
			// not overwritten.
			if(icon != null){ tbButton.setIcon(icon); }
		}

		return tbButton;
	}

	/**
	 * A base icon is required; the optional state variants use the suffixes _P, _S, _R, _RS, _D
	 * and _DS. Borders are removed only when bNoCustomBottonBorder is set.
	 */
	static boolean setCustomIcon(AbstractButton abButton, String sType)
	{
		Icon ic = getCustomIcon(sType);
		if(ic == null){ return false; }
	
		checkSpecialIcon(sType);
		if(bNoCustomBottonBorder)
		{
			abButton.setContentAreaFilled(false);
			abButton.setBorderPainted(false);
		}

		abButton.setIcon(ic);

		//さまざまな種類のアイコンを試みる
		ic = getCustomIcon(sType + "_P");
		if(ic != null){ abButton.setPressedIcon(ic); }

		ic = getCustomIcon(sType + "_S");
		if(ic != null){ abButton.setSelectedIcon(ic); }

		ic = getCustomIcon(sType + "_R");
		if(ic != null){ abButton.setRolloverIcon(ic); }

		ic = getCustomIcon(sType + "_RS");
		if(ic != null){ abButton.setRolloverSelectedIcon(ic); }

		ic = getCustomIcon(sType + "_D");
		if(ic != null){ abButton.setDisabledIcon(ic); }

		ic = getCustomIcon(sType + "_DS");
		if(ic != null){ abButton.setDisabledSelectedIcon(ic); }

		return true;
	}

	//カスタムアイコンの取得、無ければnullを返す
	static Icon getCustomIcon(String sType)
	{
		// Returns null when there is no file, when ImageIO cannot decode it (read returns null),
		// or on an IO error.
		File fiIcon = V2CLocalFileHandler.getToolBarIconFile(sType);
		if(fiIcon == null){ return null; }

		BufferedImage imgImageSource = null;

		//イメージの作成
		try{ imgImageSource = ImageIO.read(fiIcon); }
		catch(IOException ioexptn)
		{
			System.out.println(ioexptn.getMessage());
			return null;
		}
		if(imgImageSource == null){ return null; }

		//イメージの配置
		return new ImageIcon(imgImageSource);
	}

	static void checkSpecialIcon(String sIconName)
	{
		V2CThreadListPane.checkSpecialIcon(sIconName);
		V2CThreadViewPane.checkSpecialIcon(sIconName);
	}

	/**
	 * Type 2 looks up a named component, and "FindField" deliberately yields nothing. The
	 * write-panel names cast cVisibleBoard, so they need to be built into a matching panel or
	 * window. Type 3 adds the separator itself and returns null, type 4 is a fixed spacer, type 5
	 * is glue, and other types return null.
	 */
	static Component createToolBarComponent(
		JToolBar tbToolBar, V2CToolBarComponent tbcCmp,
		String sIDString, Container cVisibleBoard
	)
	{
		Component cAdded = null;

		switch(tbcCmp.getType())
		{
			case 2:
				String sCompName = tbcCmp.getComponentName();
				if(sCompName.equals("AddressBar"))
				{
					cAdded = V2CAddressBar.getInstance();
				}
				else if(sCompName.equals("FindField"))
				{
					//作成しない
				}
				else if(sCompName.equals("BoardTreeMiniSearch"))
				{
					cAdded = V2CAbstractMiniSearch.getInstance(
						0, true
					);
				}
				else if(sCompName.equals("ThreadListMiniSearch"))
				{
					cAdded = V2CAbstractMiniSearch.getInstance(
						1, true
					);
				}
				else if(sCompName.equals("ThreadViewMiniSearch"))
				{
					cAdded = V2CAbstractMiniSearch.getInstance(
						2, true
					);
				}
				else if(sCompName.equals("MessageField"))
				{
					cAdded = V2CMessageField.getInstance();
				}
				else if(sCompName.equals("ImgDLStatus"))
				{
					cAdded = V2CImgDLStatus.getInstance();
				}
				else if(sCompName.equals("ProgressBar"))
				{
					cAdded = V2CProgressBar.getInstance();
				}
				else if(sCompName.equals("MemoryGauge"))
				{
					cAdded = V2CMemoryGauge.getInstance();
				}
				else if(sCompName.equals("NameAndMail"))
				{
					cAdded = ((V2CWritePanel)cVisibleBoard)
						.createNameAndMail();
				}
				else if(sCompName.equals("WritePanelWarning"))
				{
					cAdded = ((V2CWriteWindow)cVisibleBoard)
						.createWarning();
				}
				else if(sCompName.equals("WritePanelCounter"))
				{
					cAdded = ((V2CWritePanel)cVisibleBoard)
						.createCounter();
				}
				else if(sCompName.equals("WriteMessageStatus"))
				{
					cAdded = ((V2CWritePanel)cVisibleBoard)
						.createWriteMessageStatus();
				}
				else if(sCompName.equals("MemoSelector"))
				{
					cAdded = ((V2CWritePanel)cVisibleBoard)
						.createMemoSelector();
				}
				else if(sCompName.equals("ThreadViewHistory"))
				{
					cAdded = V2CThreadViewHistory
						.createThreadViewHistory();
				}
				else if(sCompName.equals("ThreadListHistory"))
				{
					cAdded = V2CThreadListHistory
						.createThreadListHistory();
				}
				else if(sCompName.equals("ButtonPanel"))
				{
					cAdded = V2CToolBarButtonPanel.getButtonPanel(
						sIDString
					);
					alButtonPanels.add(cAdded);
				}

				break;
			case 3:
				tbToolBar.addSeparator();
				break;
			case 4:
				cAdded = new ToolBarSpacer(tbcCmp.getWidth());
				break;
			case 5:
				cAdded = new ToolBarGlue();
				break;
		}

		return cAdded;
	}

	String sID;

	public V2CToolBar(
		String sID, V2CToolBarSetting tsToolbarSetting,
		Container cVisibleBoard
	)
	{
		// A one-column GridBagLayout stacks JToolBar rows; each row fills horizontally.
		super(new GridBagLayout());

		this.sID = sID;

		JToolBar tbToolBar = createNewToolBar(
			tsToolbarSetting.getToolBarOrientation()
		);

		GridBagConstraints cs = new GridBagConstraints();
		cs.gridx = 0;
		cs.gridy = 0;
		cs.fill = GridBagConstraints.HORIZONTAL;
		cs.weightx = 1;

		add(tbToolBar, cs);

		// The column's horizontal weight comes from the first row; later rows are added with
		// weight 0.
		cs.weightx = 0;

		String sPosition = tsToolbarSetting.getPositionString();

		// Write toolbars stay unregistered, so visibility lookups and updateAllUI skip them.
		if(!sID.startsWith("Write"))
		{
			hmToolBars.put(
				sID + ':' + sPosition,
				this
			);
		}

		for(int i = 0; i < tsToolbarSetting.size(); i++)
		{
			V2CToolBarComponent tbcCmp = tsToolbarSetting.get(i);
			Component cAdded = null;

			int nType = tbcCmp.getType();

			//改行
			if(nType == 6)
			{
				// Item type 6 ends the current row and starts a new JToolBar on the next grid row;
				// later items go into that new row.
				tbToolBar = createNewToolBar(
					tsToolbarSetting.getToolBarOrientation()
				);
				cs.gridy++;

				add(tbToolBar, cs);

				continue;
			}

			if(nType == 1)
			{
				cAdded = createToolBarButton(
					tbcCmp.getAction(), true
				);
			}
			else
			{
				cAdded = createToolBarComponent(tbToolBar, tbcCmp, this.sID, cVisibleBoard);
			}

			//追加
			if(cAdded != null){ tbToolBar.add(cAdded); }
		}

		//OSXの場合のツールバーの調節
		if(V2CApp.isMacintosh()
		&& sID.equals("Main")
		&& sPosition.equals("Bottom"))
		{
			JPanel jp = new JPanel();
			jp.setOpaque(false);
			Dimension dim;

			// Trailing gap on the Mac main bottom toolbar: 8 pixels, or 20 (brushed metal) or 13
			// before OS X version 5, added to the last row.
			int nWidth = 8;

			if(V2CApp.getOSXVersion() < 5)
			{
				nWidth = (V2CApp.isBrushMetalLook()) ? 20 : 13;
			}

			dim = new Dimension(nWidth, 10);

			jp.setPreferredSize(dim);
			jp.setMaximumSize(dim);

			tbToolBar.add(jp);
		}
	}

	JToolBar createNewToolBar(int nOrientation)
	{
		JToolBar tbToolBar = new SingleToolBar(nOrientation);
		tbToolBar.setFloatable(false);

		return tbToolBar;
	}

//私的メンバクラス
	private static class SingleToolBar extends JToolBar
	{
		SingleToolBar(int nOrientation)
		{ super(nOrientation); }

		/**
		 * Under a Synth look and feel, the layout is replaced with a horizontal BoxLayout after
		 * every UI update, whatever the toolbar's orientation.
		 */
		public void updateUI()
		{
			super.updateUI();

			if(V2CSwingUtil.isSynthLaF())
			{
				setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
			}
		}
	}

	/**
	 * Preferred and minimum width follow ToolBar.separatorSize (5 when unset), read once when this
	 * class first loads; the huge maximum width lets it take up spare row space.
	 */
	private static class ToolBarGlue extends JPanel
	{
		ToolBarGlue(){ setOpaque(false); }

		static Dimension dPref;
		static Dimension dMax;

		static
		{
			Dimension d = UIManager.getDimension("ToolBar.separatorSize");
	
			dPref = new Dimension(
				(d != null) ? d.width : 5,
				10
			);

			dMax = new Dimension(100000000, 10);
		}

		public Dimension getPreferredSize(){ return dPref; }
		public Dimension getMaximumSize(){ return dMax; }
		public Dimension getMinimumSize(){ return dPref; }
	}

	private static class ToolBarSpacer extends JPanel
	{
		Dimension dSize;

		/**
		 * Fixed size on all three size queries, so the layout cannot stretch or shrink it.
		 */
		ToolBarSpacer(int nWidth)
		{
			dSize = new Dimension(nWidth, 10);
			setOpaque(false);
		}

		public Dimension getPreferredSize(){ return dSize; }
		public Dimension getMaximumSize(){ return dSize; }
		public Dimension getMinimumSize(){ return dSize; }
	}

	private static class ToolBarButton extends JButton
	{
		boolean bUIUpdated;
		boolean bDefaultIcon;
		boolean bMacSegmented;

		ToolBarButton(){}
		ToolBarButton(V2CAbstractAction asAction)
		{ super(asAction); }

		//ToggleTreePaneは選択状態にしない
		public void setSelected(boolean isSelected)
		{
			V2CAbstractAction asAction = (V2CAbstractAction)getAction();

			// A button whose action is named "ToggleTreePane" ignores selection and never shows as
			// selected.
			if(!(asAction.getName().equals("ToggleTreePane")))
			{ super.setSelected(isSelected); }
		}

		//Macのセグメントボタンは初回のみUIを更新
		public void updateUI()
		{
			// The JButton constructor calls this first, which sets bUIUpdated; after bMacSegmented
			// is set, later UI updates skip segmented buttons, while other buttons always update.
			if(!bUIUpdated || !bMacSegmented)
			{
				bUIUpdated = true;
				super.updateUI();
			}
		}
	}
}
