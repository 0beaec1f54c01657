/*
 * Edits the search word, tab title and language of a Twitter search tab, or creates a new search
 * tab. With an existing thread, the values come from and go back to that thread's config keys 'Q'
 * and 'G' and its title. Without one, the fields start from the last words entered in a new-search
 * dialog and the default language. The language combo box is shared through createSearchLangCB and
 * getSelectedLang.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class V2CTwitterSearchSP implements V2CTwitterConstants {
	/**
	 * Remembered only from new searches, to fill the next new-search dialog.
	 */
	static private String sLastSearchWord = null;
	static private String sLastThreadTitle = null;

	/**
	 * Each entry starts with a two-letter code followed by a full-width parenthesis. Appending
	 * that parenthesis to sSelect stops a code matching a longer prefix; for example, "ja" becomes
	 * "ja（" and selects index 12. A null or unmatched code leaves index 0, "all".
	 */
	static JComboBox createSearchLangCB(String sSelect){
		String[] avLangs = {
			"all（任意の言語）",
			"ar（アラビア語）",
			"da（デンマーク語）",
			"de（ドイツ語）",
			"en（英語）",
			"es（スペイン語）",
			"fa（ペルシア語）",
			"fi（フィンランド語）",
			"fr（フランス語）",
			"hu（ハンガリー語）",
			"is（アイスランド語）",
			"it（イタリア語）",
			"ja（日本語）",
			"ko（韓国語）",
			"nl（オランダ語）",
			"no（ノルウェー語）",
			"pl（ポーランド語）",
			"pt（ポルトガル語）",
			"ru（ロシア語）",
			"sv（スウェーデン語）",
			"th（タイ語）",
			"zh（中国語）",
		};
		int iSelect = 0;
		if(sSelect != null){
			sSelect += "（";
			for(int i=1; i<avLangs.length; i++){
				if(avLangs[i].startsWith(sSelect)){
					iSelect = i;
				}
			}
		}
		JComboBox jc = V2CSwingUtil.createComboBox(avLangs);
		jc.setMaximumRowCount(15);
		jc.setFocusable(false);
		jc.setSelectedIndex(iSelect);
		return jc;
	}
	
	static String getSelectedLang(JComboBox jc){
		// Index 0 ("all") yields null, meaning no language. Any other entry yields its first two
		// characters, such as "en".
		return jc.getSelectedIndex() > 0 ? ((String)jc.getSelectedItem()).substring(0, 2) : null;
	}
	
	/**
	 * Opens the dialog only for a Twitter thread whose type is 'S'; anything else, including null,
	 * shows an error.
	 */
	static void configSearchCond(V2CThreadItem vThreadItem){
		if(vThreadItem != null
				&& vThreadItem.isTwitter()
				&& V2CTwitterBBS.getThreadType(vThreadItem) == 'S'){
			new V2CTwitterSearchSP(vThreadItem).showDialog();
			return;
		}else{
			V2CSwingUtil.showErrorMessage("Twitter検索タブではありません。");
		}
	}
	
	final V2CThreadItem vThreadItem;
	JPanel jPanel;

	JTextField jtfSearchWord;
	String sSearchWord0;

	JTextField jtfThreadTitle;
	String sThreadTitle0;

	JComboBox jcbLang;
	
	public V2CTwitterSearchSP(V2CThreadItem vThreadItem){
		this.vThreadItem = vThreadItem;
		boolean bExisting = vThreadItem != null;
		JPanel p;
		GridBagConstraints gridBagConstraints;
		
		jPanel = p = new JPanel(new GridBagLayout());
		gridBagConstraints = V2CSwingUtil.createGridBagConstraints();
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		
		p.add(new JLabel("検索語： "), gridBagConstraints);
		gridBagConstraints.gridx++;
		String sSearchWord = bExisting ? V2CTwitterBBS.getThreadConfValue(vThreadItem, 'Q') : sLastSearchWord;
		if(sSearchWord == null) sSearchWord = "";
		// The original word is kept so that showDialog rewrites 'Q' only when the word actually
		// changed.
		sSearchWord0 = sSearchWord; 
		JTextField jt = new V2CTextField(sSearchWord, 40);
		jtfSearchWord = jt;
		// For a new search, the remembered word is pre-selected so typing replaces it.
		if(!bExisting) jt.selectAll();
		p.add(jt, gridBagConstraints);
		
		gridBagConstraints.gridy++;
		gridBagConstraints.gridx = 0;
		p.add(new JLabel("スレタイ： "), gridBagConstraints);
		gridBagConstraints.gridx++;
		String sThreadTitle = bExisting ? vThreadItem.getTitle() : sLastThreadTitle;
		if(sThreadTitle == null) sThreadTitle = "";
		sThreadTitle0 = sThreadTitle;
		jt =  new V2CTextField(sThreadTitle, 40);
		jtfThreadTitle = jt;
		p.add(jt, gridBagConstraints);
		
		gridBagConstraints.gridy++;
		gridBagConstraints.gridx = 0;
		p.add(new JLabel("言語： "), gridBagConstraints);
		gridBagConstraints.gridx++;
		String sLang = bExisting ? V2CTwitterBBS.getThreadConfValue(vThreadItem, 'G') : V2CTwitterBBS.sDefSearchLang;
		JComboBox jc = createSearchLangCB(sLang);
		jcbLang = jc;
		p.add(jc, gridBagConstraints);
	}
	
	void showDialog(){
		boolean bExisting = vThreadItem != null;
		if(!V2CSwingUtil.showDialogWithFocusRequest(jPanel, bExisting ? "Twitter検索設定" : "新規Twitter検索", jtfSearchWord)) return;
		
		String sSearchWord = jtfSearchWord.getText().trim();
		// Words and titles are trimmed, and an empty one shows an error and saves nothing.
		if(sSearchWord.length() == 0){
			V2CSwingUtil.showErrorMessage("検索語句が空です。");
			return;
		}
		
		String sThreadTitle = jtfThreadTitle.getText().trim();
		if(sThreadTitle.length() == 0){
			V2CSwingUtil.showErrorMessage("スレタイが空です。");
			return;
		}
		
		String sLang = getSelectedLang(jcbLang);
		
		if(bExisting){
			// The title and language are always written, and the language may be null for "all".
			if(!sSearchWord.equals(sSearchWord0)) V2CTwitterBBS.setThreadConfValue(vThreadItem, 'Q', sSearchWord);
			vThreadItem.changeTitle(sThreadTitle);
			V2CTwitterBBS.setThreadConfValue(vThreadItem, 'G', sLang);
		}else{
			// Values are stored for the next new-search dialog before the thread is created.
			sLastSearchWord = sSearchWord;
			sLastThreadTitle = sThreadTitle;
			V2CTwitterBBS.createSearchThread(sSearchWord, sThreadTitle, sLang, true);
		}
	}
}
