/*
 * Builds the search-form panel used both to search saved logs, over a set of boards or threads,
 * and to set a filter on one thread. Each constructor chains to the (vtag, isFilter) constructor,
 * which lays out the rows and fills them either from vlsLastCond, the condition of the last
 * accepted search, or from defaults and the user property stored under sConfKey. showDialog
 * repeats the modal dialog until the condition passes check or the user cancels. On success it
 * saves the condition to vlsLastCond and the property, and the showPanel variants pass the
 * returned searcher to V2CLogSearchResultList.
 */
package org.welrazo.v2c;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.text.AttributedCharacterIterator;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class V2CLogSearchPanel
	extends JPanel
	implements ActionListener
{
	/**
	 * Property key under which showDialog saves the active-thread flag ('a') and the start date
	 * ('S'), and which the constructor reads back when there is no previous condition.
	 */
	private static final
	String sConfKey = "LogSearch.Conf";
	
	//{{{ +static classvar
	static V2CLogSearcher vlsLastCond;
	//}}}
	//{{{ +static classconst
	static Date dMinDate;
	static {
		// Lower bound shared by every DateEntry's date selector: 1 January 1999 at local midnight,
		// computed once when the class loads.
		Calendar minCal = new GregorianCalendar();
		minCal.set(Calendar.YEAR, 1999);
		minCal.set(Calendar.MONTH, Calendar.JANUARY);
		minCal.set(Calendar.DAY_OF_MONTH, 1);
		minCal.set(Calendar.HOUR_OF_DAY, 0);
		minCal.set(Calendar.MINUTE, 0);
		minCal.set(Calendar.SECOND, 0);
		minCal.set(Calendar.MILLISECOND, 0);
		dMinDate = minCal.getTime();
	}
	//}}}
	//{{{ +classvar
	final boolean bFilter;
	
	/**
	 * Chooses which of the two item arrays below the search runs over; the constructor that fills
	 * one array sets this flag to match.
	 */
	boolean bSearchInBoard;
	V2CBoardItem[] vlBoardItem;
	V2CThreadItem[] vlThreadItem;
	
	/**
	 * In filter mode this box is created but never added to the panel, so it stays unselected and
	 * can't be seen.
	 */
	JCheckBox jcbActiveThreadOnly;
	SimpleEntry seURL;
	SimpleEntry seThreadTitle;
	SimpleEntry seName, seMail, seID, seBe, seAux, seMessage;
	JCheckBox jcbResLabel;
	JComboBox jcbResLabelSelection;
	JCheckBox jcbTextMarker;
	/**
	 * DateEntry.getDate returns a positive time when its box is checked and a negative one when it
	 * is not, so the sign carries the enabled state.
	 */
	DateEntry deStart, deEnd;
	JCheckBox jcbUseDayOfWeek;
	JCheckBox[] jcblDayOfWeek;
	JCheckBox jcbUseTime;
	V2CTimePanel tpStart, tpEnd;
	//}}}
	//{{{ +classvar
	boolean bInitialized;
	//}}}
	
	//{{{ +static addWord
	static
	void addWord(String srText, boolean bRegExp) {
		// Null or empty text leaves the stored condition unchanged.
		if (srText == null || srText.length() == 0)
			return;
		
		// With no previous condition, a hidden non-filter panel is built so the searcher starts
		// from the default field values, and the word is then added to it.
		if (vlsLastCond == null) {
			V2CLogSearchPanel p
				= new V2CLogSearchPanel((String)null, false);
			vlsLastCond = new V2CLogSearcher(p, true);
		}
		vlsLastCond.addWord(srText, bRegExp);
	}
	//}}}
	//{{{ +static showPanel
	//{{{ +static showPanel(board list, vtag)
	static
	void showPanel(V2CBoardItem[] vlist, String vtag, boolean bShowDialog) {
		// The dialog returns null on cancel, and then no result list is opened.
		V2CLogSearchPanel p = new V2CLogSearchPanel(vlist, vtag);
		
		V2CLogSearcher ls = p.showDialog();
		if (ls == null)
			return;
		
		V2CLogSearchResultList.openResultList(ls, true);
	}
	//}}}
	//{{{ +static showPanel(thread list, vtag)
	static
	void showPanel(V2CThreadItem[] vlist, String vtag) {
		V2CLogSearchPanel p = new V2CLogSearchPanel(vlist, vtag);
		
		V2CLogSearcher ls = p.showDialog();
		if (ls == null)
			return;
		
		V2CLogSearchResultList.openResultList(ls, true);
	}
	//}}}
	//}}}
	//{{{ +static showFilteringDialog
	static
	V2CLogSearcher showFilteringDialog(V2CThreadPanel p) {
		// A filter panel hides the URL and title rows and the active-thread box, and the dialog
		// title changes to match.
		V2CLogSearchPanel lsp = new V2CLogSearchPanel((String)null, true);
		
		return lsp.showDialog();
	}
	//}}}
	//{{{ -V2CLogSearchPanel(V2CBoardItem[] vlist, String vtag)
	private
	V2CLogSearchPanel(V2CBoardItem[] vlist, String vtag) {
		// The chained constructor builds the whole form before the item array is set, so the
		// layout code never depends on these fields.
		this(vtag, false);
		bSearchInBoard = true;
		vlBoardItem = vlist;
	}
	//}}}
	//{{{ -V2CLogSearchPanel(V2CThreadItem[] vlist, String vtag)
	private
	V2CLogSearchPanel(V2CThreadItem[] vlist, String vtag) {
		this(vtag, false);
		bSearchInBoard = false;
		vlThreadItem = vlist;
	}
	//}}}
	//{{{ -V2CLogSearchPanel(String vtag, boolean isFilter)
	private
	V2CLogSearchPanel(String vtag, boolean isFilter) {
		// Rows are placed by hand: each block raises gbc.gridy, and createCheckBox moves
		// gbc.gridx, so gridx must go back to 0 before a new row.
		super(new GridBagLayout());
		bFilter = isFilter;
		
		GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
		Insets insetsDefault = gbc.insets;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		
		// The scope title is shown only for log searches that pass a vtag; its font is 1.2 times
		// larger and rounded down, so size 12 becomes 14.4 and then 14.
		if (bFilter == false && vtag != null) {
			gbc.insets = new Insets(5, 0, 5, 0);
			JLabel l = new JLabel(
				  new StringBuffer()
				  .append("\u691c\u7d22\u7bc4\u56f2\uff1a ")
				  .append(vtag)
				  .toString()
			);
			Font f = l.getFont();
			f = f.deriveFont((float)
				Math.floor(f.getSize() * 1.2f));
			l.setFont(f);
			
			gbc.anchor = GridBagConstraints.CENTER;
			add(l, gbc);
			gbc.anchor = GridBagConstraints.WEST;
			
			++gbc.gridy;
		}
		
		JCheckBox jcb;
		// Filter mode still needs a non-null box here, because later code reads and sets
		// jcbActiveThreadOnly.
		if (bFilter) {
			jcb = new JCheckBox("", false);
		} else {
			//{{{ +activethread only
			gbc.insets = new Insets(3, 2, 3, 2);
			jcb = createCheckBox("\u30a2\u30af\u30c6\u30a3\u30d6\u306a\u30b9\u30ec\u30c3\u30c9\u306e\u307f",
					     null,
					     false,
					     this,
					     gbc);
			gbc.insets = insetsDefault;
			gbc.gridx = 0;
			++gbc.gridy;
			//}}}
		}
		jcbActiveThreadOnly = jcb;
		
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		//{{{ +[URL] + title +[Name|Mail|ID|Be|Aux|Message]
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setFocusCycleRoot(true);
		GridBagConstraints pgbc = V2CSwingUtil.createGridBagConstraints();
		pgbc.fill = GridBagConstraints.HORIZONTAL;
		pgbc.weightx = 1.0;
		
		SimpleEntry se;
		
		// The URL and title entries are always built and stored, even when filter mode leaves them
		// out of the layout, so every SimpleEntry field is non-null.
		se = new SimpleEntry("URL:", false);
		if (bFilter == false) {
			panel.add(se, pgbc);
			++pgbc.gridy;
		}
		seURL = se;
		
		se = new SimpleEntry("\uff7d\uff9a\uff80\uff72:", false);
		if (bFilter == false) {
			panel.add(se, pgbc);
			++pgbc.gridy;
		}
		seThreadTitle = se;
		
		se = new SimpleEntry("\u540d\u524d:", false);
		panel.add(se, pgbc);
		++pgbc.gridy;
		seName = se;
		
		se = new SimpleEntry("\uff92\uff70\uff99:", false);
		panel.add(se, pgbc);
		++pgbc.gridy;
		seMail = se;
		
		se = new SimpleEntry("ID:", false);
		panel.add(se, pgbc);
		++pgbc.gridy;
		seID = se;
		
		se = new SimpleEntry("Be:", true);
		panel.add(se, pgbc);
		++pgbc.gridy;
		seBe = se;
		
		se = new SimpleEntry("Aux:", false);
		panel.add(se, pgbc);
		++pgbc.gridy;
		seAux = se;
		
		se = new SimpleEntry("\u672c\u6587:", false); // Message
		panel.add(se, pgbc);
		++pgbc.gridy;
		seMessage = se;
		
		add(panel, gbc);
		++gbc.gridy;
		//}}}
		//{{{ +showreslabel -reslabelname
		panel = new JPanel(new GridBagLayout());
		pgbc = V2CSwingUtil.createGridBagConstraints();
		pgbc.insets = new Insets(3, 2, 3, 2);
		
		jcb = createCheckBox("\u30e9\u30d9\u30eb\u4ed8\u306e\u30ec\u30b9:",
				     null,
				     false,
				     panel,
				     pgbc);
		//{{{ +label selection
		Object[] objs;
		V2CResLabel[] resLabels = V2CResLabel.getLabels();
		// Slot 0 holds a fixed string before the labels, so label i sits at combo index i + 1.
		objs = new Object[resLabels.length + 1];
		objs[0] = "\u5168\u3066\u306e\u30e9\u30d9\u30eb";
		for (int i = 0; i < resLabels.length; ++i) {
			objs[i + 1] = resLabels[i];
		}
		JComboBox jcmb = V2CSwingUtil.createComboBox(objs);
		jcbResLabelSelection = jcmb;
		
		jcmb.setFocusable(false);
		pgbc.weightx = 1.0;
		pgbc.insets = new Insets(0, 10, 0, 10);
		panel.add(jcmb, pgbc);
		//}}}
		
		jcbResLabel = jcb;
		gbc.insets = new Insets(0, 0, 0, 0);
		add(panel, gbc);
		++gbc.gridy;
		//}}}
		//{{{ +marker
		gbc.insets = new Insets(3, 2, 3, 2);
		jcb = createCheckBox("\u30de\u30fc\u30ab\u30fc\u3092\u5f15\u3044\u305f\u30ec\u30b9",
				     null,
				     false,
				     this,
				     gbc);
		gbc.gridx = 0;
		++gbc.gridy;
		
		jcbTextMarker = jcb;
		//}}}
		
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		add(new JSeparator(), gbc);
		++gbc.gridy;
		//{{{ +period date [start -end]
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0.0;
		gbc.gridwidth = 1;
		gbc.insets = new Insets(0, 0, 0, 15);
		DateEntry de;
		
		de = new DateEntry("\u958b\u59cb:");
		add(de, gbc);
		++gbc.gridx;
		deStart = de;
		
		de = new DateEntry("\u7d42\u4e86:");
		add(de, gbc);
		gbc.gridx = 0;
		++gbc.gridy;
		deEnd = de;
		//}}}
		//{{{ +dayofweek
		//{{{ +enabledayofweek +[Weekday:]
		gbc.insets = insetsDefault;
		panel = new JPanel(new GridBagLayout());
		pgbc = V2CSwingUtil.createGridBagConstraints();
		pgbc.insets = new Insets(3, 2, 3, 6);
		
		jcbUseDayOfWeek = createCheckBox("\u66dc\u65e5:",
					      null,
					      false,
					      panel,
					      pgbc);
		pgbc.insets = insetsDefault;
		
		//}}}
		//{{{ +1,+2(...)+7 {#0 Sunday, #6 Saturday*
		String[] sDayOfWeek = {
			"\u65e5", // #0
			"\u6708",
			"\u706b",
			"\u6c34",
			"\u6728",
			"\u91d1",
			"\u571f", // #6
		};
		// Index 0 is Sunday and index 6 is Saturday, as the array comment says; each day box
		// reports to this panel's actionPerformed.
		JCheckBox[] chbx = new JCheckBox[7];
		jcblDayOfWeek = chbx;
		for (int i = 0; i < sDayOfWeek.length; i++) {
			
			jcb = createCheckBox(sDayOfWeek[i],
					     null,
					     false,
					     panel,
					     pgbc);
			jcb.addActionListener(this);
			
			chbx[i] = jcb;
		}
		//}}}
		
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		add(panel, gbc);
		++gbc.gridy;
		//}}}
		//{{{ +from [TO] +at +duration
		panel = new JPanel(new GridBagLayout());
		panel.setFocusCycleRoot(true);
		pgbc = V2CSwingUtil.createGridBagConstraints();
		pgbc.insets = new Insets(3, 2, 10, 6);
		
		jcbUseTime = createCheckBox("\u6642\u9593:",
				     null,
				     false,
				     panel,
				     pgbc);
		pgbc.insets = insetsDefault;
		
		V2CTimePanel tp;
		
		tp = new V2CTimePanel(0);
		panel.add(tp, pgbc);
		pgbc.gridx++;
		tpStart = tp;
		
		panel.add(new JLabel(" \u304b\u3089 "), pgbc);
		pgbc.gridx++;
		
		tp = new V2CTimePanel(0);
		panel.add(tp, pgbc);
		pgbc.gridx++;
		tpEnd = tp;
		
		panel.add(new JLabel(" \u307e\u3067"), pgbc);
		
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		add(panel, gbc);
		++gbc.gridy;
		//}}}
		//{{{ +filtering +lastcond +filtering_propdb
		if (bFilter) {
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.insets = new Insets(5, 5, 5, 5);
			add(new JLabel("\uff08\u5168\u30ec\u30b9\u304c\u7d5e\u308a\u8fbc\u307f\u306e\u5bfe\u8c61\u306b\u306a\u308a\u307e\u3059\uff09"), gbc);
		}
		
		// A previous accepted condition wins over the saved property, and the saved start date and
		// active-thread flag are read only when no condition exists.
		if (vlsLastCond != null) {
			vlsLastCond.restore(this);
		} else {
			V2CPackedPropValue vpv;
			vpv = V2CApp.getUserProperty().getPackedValue(sConfKey);
			
			boolean bActiveThreadOnly;
			long sinceMillis;
			if (vpv != null) {
				bActiveThreadOnly = vpv.getBoolean('a');
				
				// The saved date has the form year;month;day with a 1-based month, as showDialog
				// writes it with "yyyy;MM;dd", so the month is lowered by one for Calendar's
				// 0-based months. If the array can't be read, the start falls back to the minimum
				// date.
				int[] sinceAry = vpv.getIntArray('S', 3);
				if (sinceAry != null && sinceAry.length == 3) {
					Calendar cal = new GregorianCalendar(
						 sinceAry[0],
						 sinceAry[1] - 1,
						 sinceAry[2]
					);
					sinceMillis = cal.getTimeInMillis();
				} else {
					sinceMillis = 0;
				}
			} else {
				bActiveThreadOnly = false;
				sinceMillis = 0;
			}
			
			// The end date defaults to today at midnight and is passed negated, so the selector
			// shows today but the end box stays unchecked.
			Calendar nowCal = Calendar.getInstance();
			nowCal.set(Calendar.HOUR_OF_DAY, 0);
			nowCal.set(Calendar.MINUTE, 0);
			nowCal.set(Calendar.SECOND, 0);
			nowCal.set(Calendar.MILLISECOND, 0);
			deEnd.setDate(-nowCal.getTime().getTime());
			
			// When no start date was saved, the same calendar, already at midnight, moves to 1
			// January 1999, which matches dMinDate.
			if (sinceMillis <= 0) {
				nowCal.set(Calendar.YEAR, 1999);
				nowCal.set(Calendar.MONTH, Calendar.JANUARY);
				nowCal.set(Calendar.DAY_OF_MONTH, 1);
				sinceMillis
					= nowCal.getTime().getTime();
			}
			deStart.setDate(-sinceMillis);
			
			// The saved flag holds the inverse of the box state, because showDialog stores
			// isSelected() == false; this line undoes that inversion.
			jcbActiveThreadOnly.setSelected(!bActiveThreadOnly);
			
			// seBe is left out here because its constructor already forces case sensitivity and
			// locks that box.
			SimpleEntry[] entryAry = new SimpleEntry[] {
				seURL,
				seThreadTitle,
				seName, seMail, seID,
				seAux,
				seMessage, // Message
			};
			for (int i = 0; i < entryAry.length; i++) {
				entryAry[i].jcbCaseSens.setSelected(true);
			}
			// Only the message entry starts with its box checked.
			seMessage.jcbLabel.setSelected(true);
		}
		//}}}
		
		bInitialized = true;
	}
	//}}}
	
	//{{{ +actionPerformed
	public
	void actionPerformed(ActionEvent ae) {
		// Guards against events fired while the constructor is still building and setting boxes.
		if (bInitialized == false)
			return;
		
		Object o = ae.getSource();
		// Only the seven day boxes register this panel as a listener. After any of them changes,
		// the day-of-week box is checked exactly when at least one day is selected.
		if (o instanceof JCheckBox) {
			//{{{ +daySelection
			boolean bSelected = false;
			JCheckBox[] chbx = jcblDayOfWeek;
			for (int i = 0; i < chbx.length; i++) {
				if (chbx[i].isSelected()) {
					bSelected = true;
					break;
				}
			}
			
			if (jcbUseDayOfWeek.isSelected() != bSelected) {
				jcbUseDayOfWeek.setSelected(bSelected);
			}
			//}}}
			
			return;
		}
	}
	//}}}
	
	//{{{ * createCheckBox
	private static
	JCheckBox createCheckBox(
		String srLabel,
		String srToolTip,
		boolean isSelected,
		JPanel jpContainer,
		GridBagConstraints gbc)
	{
		// The box is never focusable and is added at gbc's current cell. gbc.gridx then moves one
		// column, so the caller's constraints change as a side effect.
		JCheckBox jcb;
		
		jcb = new JCheckBox(srLabel, isSelected);
		
		jcb.setFocusable(false);
		jcb.setToolTipText(srToolTip);
		jpContainer.add(jcb, gbc);
		++gbc.gridx;
		
		return jcb;
	}
	//}}}
	
	//{{{ % showDialog
	/**
	 * @return the search-condition within a logsearcher
	 *         if the user has made one successfully
	 */
	V2CLogSearcher showDialog() {
		String srLastError = null;
		boolean rite;
		
		// The dialog stays open until the user cancels or enters a condition that passes check,
		// and each failed check shows its error before the dialog opens again.
		do {
			rite = V2CSwingUtil.showDialogWithFocusRequest(
				 this,
				 bFilter
				 ? "\u7d5e\u308a\u8fbc\u307f\u6761\u4ef6\u8a2d\u5b9a"
				 : "\u30ed\u30b0\u304b\u3089\u691c\u7d22",
				 seMessage.jtfWords
				);
			if (rite == false)
				break;
			
			V2CLogSearcher tmpSearcher
				= new V2CLogSearcher(this, false);
			// When check fails without setting sError, a fixed fallback message is used instead.
			if (tmpSearcher.check(bFilter) == false) {
				srLastError = tmpSearcher.sError;
				
				if (srLastError == null) {
					srLastError = "\u539f\u56e0\u4e0d\u660e\u306e\u30a8\u30e9\u30fc";
				}
			} else {
				// A second searcher built with true is kept as the shared last condition, which
				// later panels restore from; the caller gets the searcher built with false.
				vlsLastCond = new V2CLogSearcher(this, true);
				
				// write the configuration
				V2CPackedPropValue value = new V2CPackedPropValue();
				// Stored inverted, as the constructor's read of 'a' expects.
				value.setBoolean('a', jcbActiveThreadOnly.isSelected() == false);
				// Math.abs drops the sign that shows whether the start box is checked, so the date
				// is saved either way.
				value.setString('S', new SimpleDateFormat("yyyy;MM;dd").format(
					new Date(Math.abs(deStart.getDate()))
				));
				V2CApp.getUserProperty()
					.putPackedValue(sConfKey, value);
				
				return tmpSearcher;
			}
			
			V2CSwingUtil.showErrorMessage(srLastError);
		} while(true);
		
		return null;
	}
	//}}}
	//{{{
	////////////////////////////////////////////////////////////////
	//}}}
	//{{{ - SimpleEntry
	class SimpleEntry
		extends JPanel
		implements ActionListener,
		           DocumentListener,
		           InputMethodListener
	{
		/**
		 * Set for the Be entry, which locks RE, A/a, & and | to fixed states and has no tooltips.
		 */
		final boolean bBe;
		
		JCheckBox jcbLabel;
		JTextField jtfWords;
		
		JCheckBox jcbRegExp, jcbCaseSens;
		JCheckBox jcbNot, jcbAnd, jcbOr;
		
		int nCharCount;
		int nCommittedCharacterCount;
		int nCombinedCharacterCount;
		
		//{{{ + #constructor
		SimpleEntry(String srTitle, boolean isBe) {
			super(new GridBagLayout());
			bBe = isBe;
			
			GridBagConstraints gbc
				= V2CSwingUtil.createGridBagConstraints();
			gbc.insets = new Insets(2, 2, 2, 0);
			
			JCheckBox jcb;
			jcb = new JCheckBox(srTitle);
			jcb.setFocusable(false);
			jcbLabel = jcb;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1.0;
			add(jcb, gbc);
			
			gbc.fill = GridBagConstraints.NONE;
			gbc.weightx = 0.0;
			++gbc.gridx;
			
			JTextField jtf;
			// Both listeners feed the auto-check logic: the input-method listener records
			// composition counts, and the document listener acts on them.
			jtf = new V2CTextField(30);
			jtf.addInputMethodListener(this);
			jtf.getDocument().addDocumentListener(this);
			
			gbc.insets = new Insets(2, 0, 2, 4);
			add(jtf, gbc);
			++gbc.gridx;
			jtfWords = jtf;
			
			gbc.insets = new Insets(2, 0, 2, 0);
			jcb = createCheckBox("RE",
					     isBe?
					     null:
					     "\u6b63\u898f\u8868\u73fe", // REGEXP
					     false,
					     SimpleEntry.this,
					     gbc);
			jcbRegExp = jcb;
			
			jcb = createCheckBox("A/a",
					     isBe?
					     null:
					     "\u5927/\u5c0f\u6587\u5b57\u3092\u533a\u5225", // LETTER CASE MATTERS
					     false,
					     SimpleEntry.this,
					     gbc);
			jcbCaseSens = jcb;
			
			jcb = createCheckBox("!",
					     isBe?
					     null:
					     "\u8ad6\u7406\u53cd\u8ee2", // NOT
					     false,
					     SimpleEntry.this,
					     gbc);
			jcbNot = jcb;
			
			jcb = createCheckBox("&",
					     isBe?
					     null:
					     "AND",
					     false,
					     SimpleEntry.this,
					     gbc);
			jcbAnd = jcb;
			
			jcb = createCheckBox("|",
					     isBe?
					     null:
					     "OR",
					     false,
					     SimpleEntry.this,
					     gbc);
			jcbOr = jcb;
			
			// The Be entry is always case-sensitive and always ORed. Its & and | boxes are locked,
			// so the exclusion listener is registered only on other entries.
			if (isBe) {
				jcbRegExp.setEnabled(false);
				jcbCaseSens.setSelected(true);
				jcbCaseSens.setEnabled(false);
				jcbAnd.setEnabled(false);
				jcbOr.setSelected(true);
				jcbOr.setEnabled(false);
			} else {
				jcbAnd.addActionListener(this);
				jcbOr.addActionListener(this);
			}
		}
		//}}}
		//{{{ + actionPerformed
		public
		void actionPerformed(ActionEvent ae) {
			Object o = ae.getSource();
			// & and | are mutually exclusive: checking one clears the other when both end up
			// selected.
			if (o == jcbAnd) {
				if (jcbAnd.isSelected()
				    && jcbOr.isSelected()) {
					jcbOr.setSelected(false);
				}
			} else if (o == jcbOr) {
				if (jcbAnd.isSelected()
				    && jcbOr.isSelected()) {
					jcbAnd.setSelected(false);
				}
			}
		}
		//}}}
		
		//{{{ +DL
		public
		void insertUpdate(DocumentEvent de) {
			// Inserts and removals take the same path as attribute changes.
			changedUpdate(de);
		}
		
		public
		void removeUpdate(DocumentEvent de) {
			changedUpdate(de);
		}
		
		public
		void changedUpdate(DocumentEvent de) {
			// While input-method text is still being composed, the committed and total counts
			// differ and the change is ignored, so partial text does not toggle the box.
			if (nCommittedCharacterCount != nCombinedCharacterCount)
				return;
			
			// The count is updated before the initialization check, so values set while building
			// the form become the starting point for later edits.
			int oldChars = nCharCount;
			int realChars = jtfWords.getText().length();
			this.nCharCount = realChars;
			
			if (bInitialized == false)
				return;
			
			// Enables / disables the checkbox
			boolean isSelected;
			// Only a change between empty and non-empty text sets the box. For example, 0 to 1
			// characters checks it, 3 to 0 clears it, and 2 to 5 leaves the user's choice.
			if (oldChars == 0 && realChars > 0)
				isSelected = true;
			else if (oldChars > 0 && realChars == 0)
				isSelected = false;
			else
				return;
			
			if (jcbLabel.isSelected() != isSelected)
				jcbLabel.setSelected(isSelected);
		}
		//}}}
		//{{{ +ILIK
		public
		void inputMethodTextChanged(InputMethodEvent ime) {
			// Records how much of the event's text is committed and how long it is in total;
			// changedUpdate treats the two as equal once composition has ended.
			nCommittedCharacterCount
				= ime.getCommittedCharacterCount();
			
			AttributedCharacterIterator text = ime.getText();
			if (text != null) {
				nCombinedCharacterCount = (
					text.getEndIndex()
					- text.getBeginIndex()
				);
			} else {
				// With no text in the event, the total becomes 0.
				nCombinedCharacterCount = 0;
			}
		}
		
		public
		void caretPositionChanged(InputMethodEvent ime) {}
		//}}}
	}
	//}}}
	//{{{ - DateEntry
	static class DateEntry
		extends JPanel
	{
		/**
		 * Checked means the date takes part in the condition; the sign used by getDate and setDate
		 * mirrors this box.
		 */
		JCheckBox jcbLabel;
		V2CDateSelector vDateSelector;
		
		//{{{ +constructor
		DateEntry(String srTitle) {
			super(new GridBagLayout());
				
			GridBagConstraints gbc
				= V2CSwingUtil.createGridBagConstraints();
			gbc.insets = new Insets(3, 2, 3, 0);
			
			JCheckBox jcb;
			jcb = new JCheckBox(srTitle);
			jcb.setFocusable(false);
			jcbLabel = jcb;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1.0;
			add(jcb, gbc);
			gbc.weightx = 0.0;
			gbc.fill = GridBagConstraints.NONE;
			++gbc.gridx;
			
			//{{{ = selecteddate
			V2CDateSelector ds;
			// dMinDate is passed to the selector twice along with true, so it starts at the 1
			// January 1999 bound.
			ds = new V2CDateSelector(
				 V2CLogSearchPanel.dMinDate,
				 V2CLogSearchPanel.dMinDate,
				 true
			);
			vDateSelector = ds;
			
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			add(ds, gbc);
			//}}}
		}
		//}}}
		
		//{{{ +getDate +setDate
		long getDate() {
			long millis = vDateSelector.getDate().getTime();
			return jcbLabel.isSelected()?
			       millis
			       : -millis;
		}
		
		void setDate(long longDate) {
			// A positive value checks the box and a negative one is made positive but leaves the
			// box as it is; 0 does neither and sets the epoch.
			if (longDate > 0)
				jcbLabel.setSelected(true);
			else if (longDate < 0)
				longDate = -longDate;
			
			vDateSelector.setDate(longDate);
		}
		//}}}
	}
	//}}}
}
