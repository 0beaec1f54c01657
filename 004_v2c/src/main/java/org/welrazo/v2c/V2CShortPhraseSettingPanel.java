package org.welrazo.v2c;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

/**
 * 短文リスト編集パネルクラス
 */
public class V2CShortPhraseSettingPanel extends JPanel implements ActionListener{

	static void showPanel(){
		if(V2CAAMenu.isAAMenuAvailable())	//AAList.txtがロードされていれば
			V2CSwingUtil.showWarningMessage("現在AAList.txtが使用されているため\n短文リストは無効になっています。");

		new V2CShortPhraseSettingPanel().showDialog();
	}

	MyTableModel mtmTableModel;	//テーブルモデル
	JTable jTable;	//テーブル

	JButton jbUp;	//↑ボタン
	JButton jbDown;	//↓ボタン

	JTextField jtfShortcut;	//ショートカット用テキストフィールド
	JTextField jtfLabel;	//ラベル用テキストフィールド

	JTextArea jtaPhrase;	//短文用テキスト領域

	JButton jbAdd;
	JButton jbReplace;

	public V2CShortPhraseSettingPanel(){
		super(new GridBagLayout());
		GridBagConstraints gbc=new GridBagConstraints();	//パネル全体のレイアウトマネージャを設定するためのGridBagConstraints
		gbc.gridx=0;
		gbc.gridy=0;
		gbc.insets=new Insets(3,4,3,4);	//各コンポーネント間に設定させる隙間(上下左右)

		//上側のコンポーネントを追加

		GridBagConstraints gbcTmp;	//各コンポーネントごとに表示位置などを設定するためのGridBagConstraints

			//テーブル
				mtmTableModel=new MyTableModel();
				jTable=new JTable(mtmTableModel);
					//テーブルカラムモデルでの各カラム幅の設定
					TableColumnModel tcm=jTable.getColumnModel();
					tcm.getColumn(MyTableModel.SHORTCUT).setPreferredWidth(20);
					tcm.getColumn(MyTableModel.LABEL).setPreferredWidth(100);
					tcm.getColumn(MyTableModel.PHRASE).setPreferredWidth(200);

				jTable.addMouseListener(new V2CTablePopupListener(
											"EditAndDeleteEntry",	//MouseAdapterのメソッドを実行するための情報
											this,
											jTable
										));

				V2CSwingUtil.setTableRowHeight(jTable);	//テーブルの行の高さを設定

				JScrollPane jspListTable=new JScrollPane(jTable);	//スクロールパネル
					jspListTable.setPreferredSize(new Dimension(300,200));

			gbcTmp=(GridBagConstraints)gbc.clone();
			gbcTmp.fill=GridBagConstraints.BOTH;
			gbcTmp.weightx=1;
			gbcTmp.weighty=1;
				add(jspListTable,gbcTmp);	//テーブルパネル部分を追加

		gbc.weightx=0;
		gbc.weighty=0;
		gbc.gridx++;
		gbc.fill=GridBagConstraints.NONE;

			//上下移動ボタン
			Box boxMove=new Box(BoxLayout.Y_AXIS);

				jbUp=new JButton("↑");
				jbUp.setFocusable(false);
				jbUp.addActionListener(this);
					boxMove.add(jbUp);

				jbDown=new JButton("↓");
				jbDown.setFocusable(false);
				jbDown.addActionListener(this);
					boxMove.add(jbDown);

			add(boxMove,gbc);	//移動ボタン群を追加

		gbc.gridx=0;
		gbc.gridy++;

		GridBagConstraints gbcPhrase=new GridBagConstraints();	//短文エントリ入力パネル全体のレイアウトマネージャを設定するためのGridBagConstraints
		gbcPhrase.gridx=0;
		gbcPhrase.gridy=0;

		JPanel NewEntryPanel=new JPanel(new GridBagLayout());	//新規エントリ入力パネル

			NewEntryPanel.add(new JLabel("ショートカット: "),gbcPhrase);
				gbcPhrase.gridx++;
			jtfShortcut=new V2CTextField(2);
				NewEntryPanel.add(jtfShortcut,gbcPhrase);
				gbcPhrase.gridx++;
			NewEntryPanel.add(new JLabel("  ラベル: "),gbcPhrase);
				gbcPhrase.gridx++;
			jtfLabel=new V2CTextField();
				gbcPhrase.fill=GridBagConstraints.HORIZONTAL;
				gbcPhrase.weightx=1;
				NewEntryPanel.add(jtfLabel,gbcPhrase);
				gbcPhrase.weightx=0;
				gbcPhrase.fill=GridBagConstraints.NONE;
				gbcPhrase.gridx++;

				jbAdd=new JButton("追加");
				jbAdd.setFocusable(false);
				jbAdd.addActionListener(this);
					NewEntryPanel.add(jbAdd,gbcPhrase);
					gbcPhrase.gridx++;

				jbReplace=new JButton("上書");
				jbReplace.setFocusable(false);
				jbReplace.addActionListener(this);
					NewEntryPanel.add(jbReplace,gbcPhrase);
					gbcPhrase.gridx++;

			gbc.fill=GridBagConstraints.HORIZONTAL;
			gbc.gridwidth=GridBagConstraints.REMAINDER;
			gbc.weightx=1;
				add(NewEntryPanel,gbc);	//新規エントリ入力パネルを追加
				gbc.gridwidth=1;

		gbc.fill=GridBagConstraints.NONE;
		gbc.gridx=0;
		gbc.gridy++;

		jtaPhrase=new V2CTextArea();	//短文を入力するテキスト領域
			jtaPhrase.setFont(V2CSSFont.getDefaultFont().getAwtFont());	//文字フォントの設定

			if(!V2CApp.isUNIX())	//UNIX以外の場合は
				jtaPhrase.setDragEnabled(true);

		JScrollPane jspPhraseArea=new JScrollPane(jtaPhrase);
			jspPhraseArea.setPreferredSize(new Dimension(500,100));
				gbc.gridwidth=GridBagConstraints.REMAINDER;
				gbc.fill=GridBagConstraints.BOTH;	//縦横いっぱい一杯になるように
				gbc.weighty=1;
			add(jspPhraseArea,gbc);	//短文テキスト領域を追加

		gbc.weighty=0;
		gbc.fill=GridBagConstraints.NONE;
		gbc.gridy++;

		if(!V2CInputMap.isKeyBindDefined("Write","PopupShortPhraseList")){
			//注意文の表示
			add(new JLabel("注意：キーバインド［書き込み欄：短文リストを表示する］が未設定です。"),gbc);
				gbc.gridy++;
		}

		add(new JLabel("（ショートカットには[ 0-9A-Za-z]の文字が使用できます。）"),gbc);
			gbc.gridy++;
	}

	void showDialog(){
		V2CSwingUtil.showDialogWithClose(
			this,	//この内容を表示
			jtaPhrase,	//最初にこのコンポーネントへフォーカスをリクエスト
			"短文登録"
		);
	}

	/**
	 * 選択されたエントリを削除
	 */
	void deleteSelectedEntry(){
		int[] nSelectedRows=jTable.getSelectedRows();
		if(nSelectedRows==null)
			return;

		mtmTableModel.delete(nSelectedRows);
	}

	/**
	 * 選択された項目を復元
	 */
	void restoreSelectedEntry(){
		int nSelectedRow=jTable.getSelectedRow();
		if(nSelectedRow<0)
			return;

		V2CShortPhraseItem spi=mtmTableModel.getShortPhrase(nSelectedRow);
		if(spi==null)
			return;

		String strShortcut=spi.getShortcutString();
		if(strShortcut!=null)
			jtfShortcut.setText(strShortcut);
		else
			jtfShortcut.setText("");

		String strLabel=spi.getLabel();
		if(strLabel!=null)
			jtfLabel.setText(strLabel);
		else
			jtfLabel.setText("");

		String strPhrase=spi.getPhrase();
		if(strPhrase!=null)
			jtaPhrase.setText(strPhrase);
		else
			jtaPhrase.setText("");
	}

	///////////////////////////////////////////////////////////////////////////
	// ActionListenerインタフェースの実装

	/* ActionEventを実行 */
	public void actionPerformed(ActionEvent ae){
		Object source=ae.getSource();

			if(source==jbAdd){	//「追加」ボタンがクリックされた時

				String strShortcut=jtfShortcut.getText();
				char chShortcut='\u0000';
				if(strShortcut!=null && strShortcut.length()>0)
					chShortcut=strShortcut.charAt(0);

				mtmTableModel.add(chShortcut,jtfLabel.getText(),jtaPhrase.getText());

			}else if(source==jbReplace){

				String strShortcut=jtfShortcut.getText();
				char chShortcut='\u0000';
				if(strShortcut!=null && strShortcut.length()>0)
					chShortcut=strShortcut.charAt(0);

				mtmTableModel.replace(chShortcut,jtfLabel.getText(),jtaPhrase.getText());

			}else if(source==jbUp){
				int nIndex=jTable.getSelectedRow();
				if(nIndex<0)
					return;

				if(mtmTableModel.moveEntry(nIndex,true)){	//移動
					jTable.changeSelection(nIndex-1,MyTableModel.SHORTCUT,false,false);	//選択項目の変更
				}
			}else if(source==jbDown){
				int nIndex=jTable.getSelectedRow();
				if(nIndex<0)
					return;

				if(mtmTableModel.moveEntry(nIndex,false)){	//移動
					jTable.changeSelection(nIndex+1,MyTableModel.SHORTCUT,false,false);	//選択項目の変更
				}
			}
	}
	///////////////////////////////////////////////////////////////////////////


	/**
	 * テーブル用内部クラス
	 */
	private static class MyTableModel extends AbstractTableModel{

		/////////////////////////////////////////////////////////////////////////
		// カラムにつけるラベル群
		static final int SHORTCUT=0;	//ショートカット文字カラム
		static final int LABEL=1;	//ラベルカラム
		static final int PHRASE=2;	//短文カラム

		static final String[] slColNames={
			//カラムタイトルのラベル群
				"SC",
				"ラベル",
				"短文",
		};

		V2CShortPhraseList vShortPhraseList;	//短文リスト
		/////////////////////////////////////////////////////////////////////////

		/**
		 * コンストラクタ
		 */
		MyTableModel(){
			vShortPhraseList=V2CShortPhraseList.getList();	//短文リストから短文情報をロード
		}

		/**
		 * 新規のエントリを追加
		 * @param chShortcut	(in)	ショートカット文字
		 * @param strLabel	(in)	ラベル文字列
		 * @param strPhrase	(in)	文字列データ
		 */
		void add(char chShortcut,String strLabel,String strPhrase){
			V2CShortPhraseItem spi=new V2CShortPhraseItem(
											vShortPhraseList,	//短文リスト内の短文要素に変更が発生した際にリスト側にフラグを立てるために必要
											chShortcut,	//ショートカット文字
											strLabel,	//ラベル文字列
											strPhrase	//文字列データ
										);
			vShortPhraseList.appendPhrase(spi);	//短文リストに追加

			int nIndex=vShortPhraseList.getListSize()-1;	//追加された場所を取得
			fireTableRowsInserted(nIndex,nIndex);	//テーブルモデルに追加をアナウンス
		}

		/**
		 * 既存のエントリを上書き
		 * @param chShortcut	(in)	ショートカット文字
		 * @param strLabel	(in)	ラベル文字列
		 * @param strPhrase	(in)	文字列データ
		 */
		void replace(char chShortcut,String strLabel,String strPhrase){
			for(int i=0; i<vShortPhraseList.getListSize(); i++){
				V2CShortPhraseItem spi=vShortPhraseList.getPhrase(i);
				if(spi!=null && strLabel.equals(spi.getLabel())){	//ラベルが同じ場合
					spi.setShortcut(chShortcut);
					spi.setPhrase(strPhrase);

					fireTableRowsUpdated(i,i);		//テーブルモデルに更新をアナウンス
					return;
				}
			}

			//該当するエンティティーがなかった場合は、エントリを新規追加する
			add(chShortcut,strLabel,strPhrase);
		}

		/**
		 * 指定された複数の行を削除
		 * @param nRows	(in)	削除する対象行のインデックスが入った配列
		 */
		void delete(int[] nRows){
			if(nRows.length>1){	//テーブルのポインティングがmultipleの場合に想定
				Arrays.sort(nRows);	//昇順にソート
			}

			//最初が入っているインデックスから逆順に削除しないと他のインデックスの整合性が
			//崩れてしまうため、以下逆順に実行していく。
			for(int i=nRows.length-1; i>=0; i--){
				int nIndex=nRows[i];
				vShortPhraseList.removePhrase(nIndex);	//短文リストから削除
				fireTableRowsDeleted(nIndex,nIndex);	//テーブルモデルに削除をアナウンス
			}
		}

		/**
		 * エントリーのテーブル上での上下の位置を移動させる
		 * @param nRowToMove	(in)	テーブルモデルの対象となるインデックス
		 * @param bUp	(in)	trueのとき上へ移動、falseのとき下へ移動
		 * @return	trueのとき移動成功
		 */
		boolean moveEntry(int nRowToMove,boolean bUp){
			if(	(bUp && nRowToMove==0) ||
				(!bUp && nRowToMove==getRowCount()-1)
			){
				return false;
			}

			vShortPhraseList.movePhrase(nRowToMove,bUp);
			if(bUp)	//上に移動
				fireTableRowsUpdated(nRowToMove-1,nRowToMove);	//テーブルモデルに更新をアナウンス
			else	//下に移動
				fireTableRowsUpdated(nRowToMove,nRowToMove+1);

			return true;
		}

		/* セルのクラスを返す */
		public Class getColumnClass(int nCol){
			//全てのカラムクラスをStringクラスにセットする
			return stringClass==null ? (stringClass=loadClass("java.lang.String")) : stringClass;
		}

		/* セルが編集可能かを返す */
		public boolean isCellEditable(int nRow,int nCol){
			return true;	//全てのセルを編集可能にセット
		}

		/* テーブルの行数を返す */
		public int getRowCount(){
			if(vShortPhraseList==null)
				return 0;

			return vShortPhraseList.getListSize();
		}

		/* テーブルのカラム数を返す */
		public int getColumnCount(){
			return slColNames.length;
		}

		/* 指定したインデックスのカラム名を返す */
		public String getColumnName(int nColIndex){
			return slColNames[nColIndex];
		}

		/* setValueAtの定義 */
		public void setValueAt(Object aValue,int nRowIndex,int nColIndex){
			String strValue=(String)aValue;
			V2CShortPhraseItem spi=vShortPhraseList.getPhrase(nRowIndex);

			switch(nColIndex){
				case SHORTCUT : {	//ショートカットカラムの場合
					spi.setShortcut(strValue);
				}break;
				
				case LABEL : {		//LABELカラムの場合
					spi.setLabel(strValue);
				}break;

				case PHRASE : {		//PHRASEカラムの場合
					spi.setEscapedPhrase(strValue);
				}break;
			}
		}

		/* テーブルモデルのデータ取得 */
		public Object getValueAt(int nRowIndex,int nColIndex){
			V2CShortPhraseItem spi=vShortPhraseList.getPhrase(nRowIndex);
			if(spi==null)
				return null;

			switch(nColIndex){
				case SHORTCUT : {	//ショートカットカラムの場合
					return spi.getShortcutString();
				}

				case LABEL : {		//LABELカラムの場合
					return spi.getLabel();
				}

				case PHRASE : {		//PHRASEカラムの場合
					return spi.getEscapedPhrase();
				}

				default :
					return null;
			}
		}

		/**
		 * ベクタから該当するインデックスのV2CShortPhraseItemを取得
		 * @param nIndex	(in)	inclusiveで0～
		 * @return	V2CShortPhraseItemオブジェクト
		 */
		V2CShortPhraseItem getShortPhrase(int nIndex){
			if(nIndex<0 || nIndex>=vShortPhraseList.getListSize())
				return null;

			return vShortPhraseList.getPhrase(nIndex);
		}
	}

	static Class stringClass;

	static Class loadClass(String strClass){
		try{
			return Class.forName(strClass);
		}catch(ClassNotFoundException cnfe){
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
}
