/*
 * Builds a settings panel whose static controls take their initial state once, when the class
 * loads, from V2CHttpUtil_B11.apiProperty, and whose saveChanges writes the edited values back.
 * The constructor stacks five titled sub-panels in one column inside jPanel and fills the two text
 * fields in config from the current V2CHttpUtil_B11 fields. saveChanges reads every control and
 * tidies the two text values. It stores the results under the "2chAPI." keys in the property
 * object passed in, and copies the same values into V2CHttpUtil_B11's static fields. config is
 * filled only by the constructor, so saveChanges needs a panel to have been constructed first.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class V2CAPISettings6 extends JPanel {
	JPanel jPanel;

	/**
	 * config[0] holds the ffmpeg command and config[1] the board list; both are static, so
	 * constructing another panel replaces the fields that saveChanges reads.
	 */
	static JTextField[] config = new JTextField[2];

	private static final String CreateMovieThumb_Key = "2chAPI.CreateMovieThumb";
	private static final String CreateMovieThumbShowCmd_Key = "2chAPI.CreateMovieThumbShowCmd";
	/**
	 * These static checkboxes read their state from apiProperty only once, at class load, and
	 * every instance shares them; because a Swing component has one parent, a newly constructed
	 * panel takes them away from the previous one.
	 */
	static JCheckBox CreateMovieThumb = new JCheckBox("動画のサムネを作成する", V2CHttpUtil_B11.apiProperty.getBoolean(CreateMovieThumb_Key));
	static JCheckBox CreateMovieThumbShowCmd = new JCheckBox("デバッグ情報を出力する", V2CHttpUtil_B11.apiProperty.getBoolean(CreateMovieThumbShowCmd_Key));

	private static final String webpAnimHQ_Key = "2chAPI.webpAnimHQ";
	static JCheckBox webpAnimHQ = new JCheckBox("品質を優先してwebpアニメを再生", V2CHttpUtil_B11.apiProperty.getBoolean(webpAnimHQ_Key));

	private static final String webpAnimThumbsWait_Key = "2chAPI.webpAnimThumbsWait";
	/**
	 * Falls back to V2CHttpUtil_B11.webpAnimThumbsWait when no value is stored; Integer.valueOf
	 * throws NumberFormatException on a non-numeric value, which would make class initialisation
	 * fail.
	 */
	static JSpinner webpAnimThumbsWait = V2CSwingUtil.createIntSpinner(Integer.valueOf(V2CHttpUtil_B11.apiProperty.get(webpAnimThumbsWait_Key) != null ? V2CHttpUtil_B11.apiProperty.get(webpAnimThumbsWait_Key) : V2CHttpUtil_B11.webpAnimThumbsWait), 5, 30);
	private static JLabel label = new JLabel("(WebPダウンロードページからanim_dumpの入手が必要)");

	private static final String UseMS932OnWTSforGoogle_Key = "2chAPI.UseMS932OnWTSforGoogle";
	static JCheckBox UseMS932OnWTSforGoogle = new JCheckBox("GoogleのWebスレッド検索が文字化けするので文字コード変換にMS932を使ってみる", V2CHttpUtil_B11.apiProperty.getBoolean(UseMS932OnWTSforGoogle_Key));

	private static final String Post5chRequestCookieAutoFill_Key = "2chAPI.Post5chRequestCookieAutoFill";
	static JCheckBox Post5chRequestCookieAutoFill = new JCheckBox("書き込みCookieに「yuki=akari; 」を補完する (通常はチェックする必要はありません)", V2CHttpUtil_B11.apiProperty.getBoolean(Post5chRequestCookieAutoFill_Key));

	private static final String Post5chRequestCookieAutoFillCfduid_Key = "2chAPI.Post5chRequestCookieAutoFillCfduid";
	static JCheckBox Post5chRequestCookieAutoFillCfduid = new JCheckBox("書き込みCookieに「__cfduid=」が無い場合Cookieを丸ごと送らない (通常はチェックする必要はありません)", V2CHttpUtil_B11.apiProperty.getBoolean(Post5chRequestCookieAutoFillCfduid_Key));

	private static final String SetCookieToAPIModeDat_Key = "2chAPI.SetCookieToAPIModeDat";
	static JCheckBox SetCookieToAPIModeDat = new JCheckBox("APIモードでのDat取得時にCookieを送信する (通常はチェックする必要はありません)", V2CHttpUtil_B11.apiProperty.getBoolean(SetCookieToAPIModeDat_Key));

	private static final String SetCookieToReadCgiModeDat_Key = "2chAPI.SetCookieToReadCgiModeDat";
	static JCheckBox SetCookieToReadCgiModeDat = new JCheckBox("read.cgiモードでのDat取得時にCookieを送信する (通常はチェックする必要はありません)", V2CHttpUtil_B11.apiProperty.getBoolean(SetCookieToReadCgiModeDat_Key));

	/**
	 * The only key without a static control; its editor is config[1], created in the constructor.
	 */
	private static final String AllowRentouBoards_Key = "2chAPI.AllowRentouBoards";

	public V2CAPISettings6() {
		jPanel = new JPanel(new GridBagLayout());

		// One constraints object is reused for every sub-panel, so each block resets insets, gridx
		// and gridy before adding; a block that skipped the reset would inherit the previous
		// block's position.
		GridBagConstraints c = V2CSwingUtil.createGridBagConstraints();

		JPanel CreateMovieThumbPanel = new JPanel(new GridBagLayout());
		CreateMovieThumbPanel.setBorder(new TitledBorder("動画のサムネ作成 (外部ツールとしてffmpegが必要)"));
		c.insets = new Insets(2, 7, 2, 7);
		c.gridx = 0;
		c.gridy = 0;
		CreateMovieThumbPanel.add(CreateMovieThumb, c);
		c.gridx = 0;
		c.gridy++;
		CreateMovieThumbPanel.add(CreateMovieThumbShowCmd, c);
		c.gridx = 0;
		c.gridy++;
		CreateMovieThumbPanel.add(new JLabel("ffmpegコマンド："), c);
		// Shows the live V2CHttpUtil_B11 value rather than the stored property, so it reflects
		// whatever saveChanges last applied.
		config[0] = new JTextField(V2CHttpUtil_B11.CreateMovieThumb_ffmpeg, 30);
		c.gridx = 1;
		CreateMovieThumbPanel.add(config[0], c);
		c.gridx = 0;
		c.gridy++;
		CreateMovieThumbPanel.add(webpAnimHQ, c);
		// Column 1 of the same row, so the label sits to the right of the checkbox.
		c.gridx++;
		CreateMovieThumbPanel.add(label, c);
		c.gridx = 0;
		c.gridy++;
		JLabel jlabel = new JLabel("サムネ切り出し待ち(秒)");
		CreateMovieThumbPanel.add(jlabel,c);
		c.gridx++;
		CreateMovieThumbPanel.add(webpAnimThumbsWait,c);

		// Web スレッド検索
		JPanel WebThreadSearchPanel = new JPanel(new GridBagLayout());
		WebThreadSearchPanel.setBorder(new TitledBorder("Webスレッド検索"));
		c.insets = new Insets(2, 7, 2, 7);
		c.gridx = 0;
		c.gridy = 0;
		WebThreadSearchPanel.add(UseMS932OnWTSforGoogle, c);

		// 5ch/BBSPINK
		JPanel Post5chRequestCookieAutoFillPanel = new JPanel(new GridBagLayout());
		Post5chRequestCookieAutoFillPanel.setBorder(new TitledBorder("5ch/BBSPINK 書き込みCookie補完"));
		c.insets = new Insets(2, 7, 2, 7);
		c.gridx = 0;
		c.gridy = 0;
		Post5chRequestCookieAutoFillPanel.add(Post5chRequestCookieAutoFill, c);
		c.gridy++;
		Post5chRequestCookieAutoFillPanel.add(Post5chRequestCookieAutoFillCfduid, c);

		// 5ch/BBSPINK
		JPanel SetCookieToxxxxxModeDatPanel = new JPanel(new GridBagLayout());
		SetCookieToxxxxxModeDatPanel.setBorder(new TitledBorder("5ch/BBSPINK Dat取得時のCookie送信"));
		c.insets = new Insets(2, 7, 2, 7);
		c.gridx = 0;
		c.gridy = 0;
		SetCookieToxxxxxModeDatPanel.add(SetCookieToAPIModeDat, c);
		c.gridy++;
		SetCookieToxxxxxModeDatPanel.add(SetCookieToReadCgiModeDat, c);

		// 「同一本文の連投」を許可する板
		JPanel AllowRentouBoards = new JPanel(new GridBagLayout());
		AllowRentouBoards.setBorder(new TitledBorder("「同一本文の連投」を規制しない板 (複数ある場合は半角カンマで区切る)"));
		c.insets = new Insets(2, 7, 2, 7);
		c.gridx = 0;
		c.gridy = 0;
		AllowRentouBoards.add(new JLabel("板のurl(http://は不要、全ての板を規制しない場合はall)："), c);
		config[1] = new JTextField(V2CHttpUtil_B11.AllowRentouBoards, 30);
		c.gridx = 1;
		AllowRentouBoards.add(config[1], c);

		// Layout
		c = V2CSwingUtil.createGridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;

		jPanel.add(CreateMovieThumbPanel, c);
		c.gridy++;
		jPanel.add(WebThreadSearchPanel, c);
		c.gridy++;
		jPanel.add(Post5chRequestCookieAutoFillPanel, c);
		c.gridy++;
		jPanel.add(SetCookieToxxxxxModeDatPanel, c);
		c.gridy++;
		jPanel.add(AllowRentouBoards, c);
	}

	/**
	 * Callers must add this inner panel, because the constructor adds nothing to the
	 * V2CAPISettings6 panel itself.
	 */
	JPanel getPanel() {
		return jPanel;
	}

	public static V2CProperty saveChanges(V2CProperty apiProperty) {
		// An empty field falls back to V2CGetMovieThumb.ffmpegCmd; otherwise space runs collapse
		// and the ends are trimmed, so "  ffmpeg   -y  " becomes " ffmpeg -y ", then "ffmpeg -y".
		// A field holding only spaces is not empty and ends up as "" instead of the fallback.
		String CreateMovieThumb_ffmpeg = config[0].getText().length() == 0 ? V2CGetMovieThumb.ffmpegCmd : config[0].getText().replaceAll(" +", " ").replaceAll("^ +", "").replaceAll(" +$", "");
		// Rewrites each ".2ch.net/" to ".5ch.net/" and then removes every space, so "a, b" is
		// stored as "a,b".
		String AllowRentouBoards = config[1].getText().replaceAll("\\.2ch\\.net/", ".5ch.net/").replaceAll(" ", "");

		apiProperty.putBoolean(CreateMovieThumb_Key, CreateMovieThumb.isSelected());
		apiProperty.putBoolean(CreateMovieThumbShowCmd_Key, CreateMovieThumbShowCmd.isSelected());
		// This key is written as a literal, not through a constant like the others.
		apiProperty.put("2chAPI.CreateMovieThumb_ffmpeg", CreateMovieThumb_ffmpeg);
		apiProperty.putBoolean(webpAnimHQ_Key, webpAnimHQ.isSelected());
		// Stored as the spinner value's string form, which the static initializer parses back with
		// Integer.valueOf.
		apiProperty.put(webpAnimThumbsWait_Key, String.valueOf(webpAnimThumbsWait.getValue()));
		apiProperty.putBoolean(UseMS932OnWTSforGoogle_Key, UseMS932OnWTSforGoogle.isSelected());
		apiProperty.putBoolean(Post5chRequestCookieAutoFill_Key, Post5chRequestCookieAutoFill.isSelected());
		apiProperty.putBoolean(Post5chRequestCookieAutoFillCfduid_Key, Post5chRequestCookieAutoFillCfduid.isSelected());
		apiProperty.putBoolean(SetCookieToAPIModeDat_Key, SetCookieToAPIModeDat.isSelected());
		apiProperty.putBoolean(SetCookieToReadCgiModeDat_Key, SetCookieToReadCgiModeDat.isSelected());
		apiProperty.put(AllowRentouBoards_Key, AllowRentouBoards);

		// The runtime fields are updated here whether or not the caller goes on to persist the
		// returned property object.
		V2CHttpUtil_B11.CreateMovieThumb = CreateMovieThumb.isSelected();
		V2CHttpUtil_B11.CreateMovieThumbShowCmd = CreateMovieThumbShowCmd.isSelected();
		V2CHttpUtil_B11.CreateMovieThumb_ffmpeg = CreateMovieThumb_ffmpeg;
		V2CHttpUtil_B11.webpAnimHQ = webpAnimHQ.isSelected();
		V2CHttpUtil_B11.webpAnimThumbsWait = String.valueOf(webpAnimThumbsWait.getValue());
		V2CHttpUtil_B11.UseMS932OnWTSforGoogle = UseMS932OnWTSforGoogle.isSelected();
		V2CHttpUtil_B11.Post5chRequestCookieAutoFill = Post5chRequestCookieAutoFill.isSelected();
		V2CHttpUtil_B11.Post5chRequestCookieAutoFillCfduid = Post5chRequestCookieAutoFillCfduid.isSelected();
		V2CHttpUtil_B11.SetCookieToAPIModeDat = SetCookieToAPIModeDat.isSelected();
		V2CHttpUtil_B11.SetCookieToReadCgiModeDat = SetCookieToReadCgiModeDat.isSelected();
		V2CHttpUtil_B11.AllowRentouBoards = AllowRentouBoards;
		// Rebuilt from the tidied string so the list and AllowRentouBoards stay in step.
		V2CHttpUtil_B11.AllowRentouBoardsArrayList = V2CHttpUtil_B11.StringToArrayList("B11が連投を許可する板", V2CHttpUtil_B11.AllowRentouBoards);

		return apiProperty;
	}
}
