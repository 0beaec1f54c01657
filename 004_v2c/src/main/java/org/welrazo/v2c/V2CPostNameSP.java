/*
 * Shows an OK/Cancel panel that sets the default value of either the name field or the mail field
 * at up to three levels, and saves the result. Each level gets a titled block with a "follow
 * parent" radio, a "use this value" radio and an editable combo of known names or mails. Blocks
 * are stored in the arrays by level index. When the active thread belongs to a board, the board
 * and BBS levels are added and each level reads and writes its own property from the board's
 * property chain. Otherwise only the global level, backed by the user property, is shown.
 * postConfig writes the chosen value under the name or mail key, or removes the key so the level
 * follows its parent.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

public class V2CPostNameSP extends JPanel implements ActionListener
{

	/**
	 * True when editing the name field, false for the mail field; it picks the property key, the
	 * name list and the labels.
	 */
	final boolean bName;
	final String sSaveKey;
	final boolean bBoard;
	V2CProperty[] vlProperty;
	JRadioButton[] jrblFollowParent = new JRadioButton[3];
	JRadioButton[] jrblUseSetting = new JRadioButton[3];
	JComboBox[] jcblName = new JComboBox[3];
	JCheckBox jcbResetAfterWrite;


	/**
	 * A new-thread panel gets no thread, so only the global level is offered.
	 */
	static V2CPostNameSP createPostNameSP(
			boolean bNameMail, boolean bContainBRS ) {

		V2CThreadItem thread = null;
		V2CThreadPanel panel = V2CThreadPanel.getActivePanel();
		if ( (panel != null) && (! panel.isNewThread()) ) {
			thread = panel.getThreadItem();
		}
		return new V2CPostNameSP( thread, bNameMail, bContainBRS );
	}

	static void setDefaultName(boolean bNameMail) {

		V2CPostNameSP panel = createPostNameSP(bNameMail, false);
		if (panel.showDialog()) {
			panel.postConfig();
		}
	}

	//コンストラクタ
	public V2CPostNameSP(
			V2CThreadItem thread,
			boolean bNameMail, boolean bContainBRS ) {

		super(new GridBagLayout());

		bName = bNameMail;
		sSaveKey = (bName)? "WritePanel.Name" : "WritePanel.Mail";
		// Board levels are offered only for an existing thread, not for a V2CNewThreadItem.
		bBoard = ((thread != null) && ((thread instanceof V2CNewThreadItem) == false));

		V2CProperty property;
		if ( bBoard ) {
			property = thread.getBoardItem().getProperty();
		}
		else {
			property = V2CApp.getUserProperty();
		}
		// With board levels, the array is indexed by level (0 board, 1 BBS, 2 global, as passed
		// below); otherwise only element 0, the user property, is used.
		vlProperty = property.getProperties();

		Vector names = (bName)? V2CNameAndMail.vName : V2CNameAndMail.vMail;
		String saveKey = (bName)? "名前" : "メール";

		GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();


		if ( bContainBRS ) {
			gbc.anchor = GridBagConstraints.CENTER;

			JLabel jl = new JLabel( saveKey + "欄のデフォルト値を設定します" );
			add( jl, gbc );

			gbc.anchor = GridBagConstraints.WEST;
			++gbc.gridy;
		}


		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		gbc.insets = new Insets( 2, 4, 2, 4 );

		V2CResLabel.getLabels();
		JPanel jpTest = createSinglePanel( 2, "全体", null, names );
		add( jpTest, gbc );

		++gbc.gridy;
		if (bBoard) {
			V2CBoardItem board = thread.getBoardItem();

			jpTest = createSinglePanel( 1, "BBS [" + board.getBBS().getName(board) + ']', "全体", names );
			add( jpTest, gbc );
			++gbc.gridy;

			jpTest = createSinglePanel( 0, "板 [" + board.getName() + ']', "BBS", names );
			add( jpTest, gbc );
			++gbc.gridy;
		}


		gbc.insets = new Insets( 8, 20, 2, 20 );

		jcbResetAfterWrite = V2CSwingUtil.addCheckBox( "書き込み後" + saveKey +"欄をリセットする",
			bName ? V2CWritePanel.bResetNameAfterWrite : V2CWritePanel.bResetMailAfterWrite,
			this, gbc, true);
	}

	private JPanel createSinglePanel(
			int nIdx, String sBorder, String sLabel, Vector vNames ) {

		// For a panel without board levels, the global block has nIdx 2 but still maps to element
		// 0.
		V2CProperty pro = vlProperty[(bBoard)? nIdx : 0];

		boolean bTopLevel = (sLabel == null);


		JPanel jp = new JPanel( new GridBagLayout() );
		jp.setBorder( new TitledBorder(sBorder) );

		GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
		gbc.insets = new Insets( 0, 10, 0, 0 );
		gbc.gridwidth = GridBagConstraints.REMAINDER;

		ButtonGroup bg = new ButtonGroup();
		JRadioButton jrb = new JRadioButton( sLabel + "の設定に従う" );
		jrb.setFocusable( false );
		bg.add( jrb );
		jrblFollowParent[nIdx] = jrb;
		// The top level has no parent, so its follow-parent button is kept in the group and the
		// array but disabled and never shown.
		if ( bTopLevel ) {
			jrb.setEnabled( false );
		}
		else {
			jp.add( jrb, gbc );
			++gbc.gridy;
		}

		jrb = new JRadioButton( "選択した値を使用する：" );
		jrb.setFocusable( false );
		bg.add( jrb );
		jrblUseSetting[nIdx] = jrb;
		gbc.gridwidth = 1;
		jp.add( jrb, gbc );
		++gbc.gridx;

		JComboBox jc = V2CSwingUtil.createComboBox(
				new DefaultComboBoxModel(vNames) );
		jc.setEditable( true );
		jcblName[nIdx] = jc;
		if ( vNames.size() > 0 ) {
			jc.setSelectedIndex( 0 );
		}
		jc.addActionListener( this );

		gbc.insets = new Insets( 0, 5, 3, 10 );
		gbc.weightx = 1.0;
		jp.add( jc, gbc );


		String sValue = pro.getLocal(sSaveKey);
		// A missing global value becomes the empty string, so the top level always selects "use
		// value"; lower levels with no stored value follow their parent.
		if ( bTopLevel && (sValue == null) ) {
			sValue = "";
		}
		if (sValue != null) {
			jc.setSelectedItem( sValue );
			jrb.setSelected( true );
		}
		else {
			jrblFollowParent[nIdx].setSelected( true );
		}

		return jp;
	}


	boolean showDialog() {

		return V2CSwingUtil.showOKCancelDialog(this,
				((bName)? "名前" : "メール") + "欄のデフォルト値設定");
	}

	void postConfig() {

		String sKey = sSaveKey;
		// Visits all three levels when board levels exist; otherwise only level 2.
		for (int i = (bBoard)? 0 : 2; i < 3; ++i) {
			V2CProperty pro = vlProperty[(bBoard)? i : 0];
			String sSave = pro.getLocal(sKey);

			String sTarget;
			if ( jrblUseSetting[i].isSelected() ) {
				// The editor text is read, so a value typed in but not in the list is saved too.
				sTarget = jcblName[i].getEditor().getItem().toString();

				// An empty global value is treated as unset and removed. An empty value at the
				// board or BBS level is stored as an empty string, which overrides the parent.
				if ((i == 2) && (sTarget.length() == 0)) {
					sTarget = null;
				}
			}
			else {
				sTarget = null;
			}

			// The property is written only when the value changed, and the key is removed only
			// when it exists.
			if (sTarget != null) {
				if ( ! sTarget.equals(sSave) ) {
					pro.put( sKey, sTarget );
				}
			}
			else {
				if (sSave != null) {
					pro.remove( sKey );
				}
			}

		}// for

		V2CWritePanel.setResetNMAfterWrite( bName, jcbResetAfterWrite.isSelected() );
	}


	/**
	 * Editing or choosing in a level's combo selects that level's "use value" radio, so the typed
	 * value is not ignored on save.
	 */
	public void actionPerformed( ActionEvent ae ) {

		Object obj = ae.getSource();
		for (int i = 0; i < jcblName.length; ++i) {
			if (obj == jcblName[i]) {
				JRadioButton jb = jrblUseSetting[i];
				if ( ! jb.isSelected() ) {
					jb.setSelected(true);
				}
				break;
			}
		}
	}

}
