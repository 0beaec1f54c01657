package org.welrazo.v2c;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import javax.swing.JPanel;
import javax.swing.event.PopupMenuListener;

public abstract class V2CAbstractThreadPanel
		extends JPanel
		implements ActionListener, AdjustmentListener, KeyListener, MouseWheelListener,
		V2CPanel, PopupMenuListener, V2CImagePopupParent, V2CKeyPopupMenu {

	final boolean bPopup;
	final boolean bTwitter;

	V2CThreadItem vtiThreadItem;
	V2CThreadRes vtrThreadRes;
	V2CPopupPanel vppChild;
	int nMode;
	boolean bShowNGRes;
	V2CNGWordMatrix vNGWordMatrix;
	final ArrayList alShapes = new ArrayList<>();

	//ResHeight
	int nThreadDisplayHeight;
	volatile int[] nlDisplayIndex;
	volatile int[] nlNLines;
	int nDisplayIndex;

	// Selected/Search Position
	final ViewPosition vpCurrentPos = new ViewPosition();
	ClickPosition cpSelStart;
	String sSelText;
	ClickPosition cpSearch;
	int ncSearch;

	boolean bHighlightFindText;
	String sFilterString;
	Matcher mFilterMatcher;
	boolean bFilterRegEx;
	boolean bFilterCaseSens;
	boolean bFilterMsgBody;

	boolean searchRes(
			boolean fwd, boolean toCarret,
			boolean re, boolean cc, boolean msg,
			Pattern pt, String str,
			boolean isFiltering, boolean allow) {

		if(nMode != 0 || nDisplayIndex<=0)
			return false;
		closeChildPopups(true);

		// スレッド位置決定
		int sRes, sChar;
		int ncFoundString;
		// Starts from the top visible shape, or the bottom res, when toCarret is set or there was
		// no previous hit. Otherwise it continues from the last hit.
		if(toCarret || cpSearch==null) {
			ncFoundString = 0;
			if(fwd) {
				sRes = -1;
				sChar = 0;
				ActiveShape depth_label_p = null;
				{
					ArrayList loc_alShapes = alShapes;
					for(int i=0; i<loc_alShapes.size(); i++) {
						depth_label_p = (ActiveShape)loc_alShapes.get(i);
						Rectangle rect = depth_label_p.getShape().getBounds();
						// The first shape whose bottom edge lies below the top of the view is
						// taken as the first visible one.
						if(rect.y + rect.height > 0)
							break;
					}
				}
				//加工
				if(depth_label_p!=null) {
					try {
						V2CResItem ri = depth_label_p.getResItem();
						V2CTextSegment ei = depth_label_p.getTextSegment();
						boolean isMsg = depth_label_p.isMessage();
						int iChar = ei.getSegmentStartIndex();
						int iStart = depth_label_p.getStartIndex();
						// A negative start index keeps only the segment start for message text.
						// For other text it is clamped to 0.
						if(iStart>=0)
							iChar += iStart;
						else
							if(!isMsg)
								iStart = 0;
						int iRes = ri.getResIndex();
						ClickPosition cp;
						if(isMsg)
							cp = new ClickPosition(depth_label_p.getResRect(), depth_label_p.getParentElement(), iRes, iChar, false);
						else
							cp = new ClickPosition(depth_label_p.getResRect(), ei, iRes, iStart, false);
						sRes = cp.iRes;
						sChar = cp.iChar;
					}
					catch(Exception e) {
						e.printStackTrace();
					}
				}
				// This is also reached when reading the shape threw, so the remembered view
				// position serves as the fallback.
				if(sRes<0) {
					rememberViewPosition();
					sRes = vpCurrentPos.iRes;
				}
			}
			else {
				sRes = getBottomResIndex();
				V2CResItem ri = vtrThreadRes.getResItem(nlDisplayIndex[sRes]);
				if(ri!=null)
					sChar = getResStyle(ri).getStringLength(ri, vtiThreadItem);
				else
					sChar = 0;
			}
		}
		else {
			ClickPosition cp = cpSearch;
			sRes = cp.iRes;
			sChar = cp.iChar;
			ncFoundString = ncSearch;
		}

		final boolean bReverse = getShowFromNewest();
		final int loc_nDisplayIndex = nDisplayIndex;
		int e = loc_nDisplayIndex;
		int b = 0;
		int[] loc_nlDisplayIndex = nlDisplayIndex;

		int from;
		if(fwd) {
			if(allow) {
				int ndp = -1;
				for(int i = b; i < e; i++) {
					int idx = loc_nlDisplayIndex[i];
					// bReverse flips the comparisons so "after" follows display order. The first
					// slot at or past sRes is chosen, and if it is a later res the search starts
					// at its first character.
					if(bReverse ? idx > sRes : idx < sRes)
						continue;
					ndp = i;
					if(bReverse ? idx < sRes : idx > sRes)
						sChar = 0;
					break;
				}
				if(ndp<0)
					return false;
				from = ndp;
				// Adding the previous match length makes a repeated forward search step past the
				// current hit.
				sChar += ncFoundString;
			}
			else {
				from = sRes;
			}
		}
		else {
			if(allow) {
				int p = -1;
				for(int iDisp=e-1; iDisp>=b; iDisp--) {

					int iRes = loc_nlDisplayIndex[iDisp];
					if(bReverse ? iRes < sRes : iRes > sRes)
						continue;
					p = iDisp;
					// A later res, in display order, that is not the exact res restarts from the
					// end of its message.
					if( !(bReverse ? iRes > sRes : iRes < sRes) )
						break;
					V2CResItem ri = vtrThreadRes.getResItem(iRes);
					if(ri!=null && ri.isNotNG()) {
						sChar = ri.getMessage().length();
					}
					else {
						sChar = 0;
					}
					break;
				}
				if(p<0)
					return false;
				// With nothing before character 0 the search steps back one slot, and fails at the
				// first slot.
				if(sChar==0) {
					if(p==0)
						return false;
					p--;
				}
				from = p;
			}
			else {
				from = sRes;
			}
		}

		// スレッド検索
		int res_p = -1;
		int start_p = -1;
		int len_p = -1;
		int ofs = -1;
		Matcher mt = null;
		boolean bFound = false;
		boolean bCheckSChar = true;

		for(
			int idx=from;
			fwd ? idx < e : idx >= b;
			idx = fwd ? idx + 1 : idx - 1
		) {
			int iRes = loc_nlDisplayIndex[idx];
			V2CResItem ri = vtrThreadRes.getResItem(iRes);
			// NG or transparent res are skipped unless NG res are being shown.
			if(! (bShowNGRes ? ri!=null : !V2CNGWordMatrix.isTransparent(ri, false)) )
				continue;

			String s;
			{
				V2CResStyle rl = getResStyle(ri);
				if(msg) {
					s = ri.getMessage().toString();
					// ofs is where the message begins inside the whole res string. A negative
					// value skips the res.
					ofs = rl.getMessageCharIndex(ri, vtiThreadItem);
					if(ofs<0)
						continue;
				}
				else {
					s = rl.getString(ri, vtiThreadItem);
				}
			}
			// Only the first res examined uses the carried character position, shifted from
			// whole-string to message coordinates. Later res start at 0 going forward, or at the
			// end going backward.
			if(bCheckSChar) {
				bCheckSChar = false;
				if(msg) {
					sChar -= ofs;
					if(sChar<0)
						continue;
				}
			}
			else {
				sChar = fwd ? 0 : s.length();
			}
			if( !re && !cc ) {
				s = V2CMiscUtil.normalizeCase(s);
			}

			if(re) {
				Matcher m = mt;
				if(m==null)
					mt = m = pt.matcher(s);
				else
					m.reset(s);
				int[] r = searchPattern(m, sChar, fwd, allow);
				if(r!=null) {
					res_p = iRes;
					start_p = r[0];
					len_p = r[1];
					bFound = true;
					break;
				}
			}
			else {
				int p = searchString(s, str, sChar, fwd, allow);
				if(p>=0) {
					res_p = iRes;
					start_p = p;
					len_p = str.length();
					bFound = true;
					break;
				}
			}
		}
		// Nothing is changed when no hit is found; the toolkit beeps and false is returned.
		if(!bFound) {
			Toolkit.getDefaultToolkit().beep();
			return false;
		}
		if(msg) {
			// ofs still belongs to the matched res because the loop broke right after the hit.
			// This converts the message-relative start back to the whole-string index.
			start_p += ofs;
		}
		cpSearch = new ClickPosition(res_p, start_p);
		ncSearch = len_p;
		centerFoundString();
		return true;
	}

	int searchString(String tgt, String key, int start, boolean fwd, boolean tc) {
		final int len = key.length();
		if(fwd) {
			int p = tgt.indexOf(key, start);
			return p>=0 ? p : -1;
		}
		// Backward search returns the last non-overlapping match that ends at or before start. For
		// "abab" with key "ab", start 4 gives 2 and start 3 gives 0. When tc is false and the key
		// begins exactly at start, start itself is returned.
		if(tc || tgt.indexOf(key, start)!=start) {

			int a = 0;
			int lastp = -1;
			do {
				int p = tgt.indexOf(key, a);
				if(p<0)
					return lastp;
				a = p + len;
				if(a>start)
					return lastp;
				lastp = p;
			} while(true);
		}
		return start;
	}

	// return[0]:start, [1]:length
	int[] searchPattern(Matcher mt, int start, boolean fwd, boolean tc) {
		if(fwd) {
			if(mt.find(start)) {
				int s = mt.start();
				return new int[] { s, mt.end()-s };
			}
		}
		else if(!tc && mt.find(start) && mt.start()==start) {
			return new int[] { start, mt.end()-start };
		}
		else {
			int a = 0;
			int s = -1;
			int len = -1;
			boolean bLastFound = false;

			// find(a) resets the matcher on each call. A zero-length match advances a by one so
			// the loop cannot stall.
			while(mt.find(a)) {
				final int e = mt.end();
				if(e > a)
					a = e;
				else
					a++;
				// The first match ending past start ends the scan, and the previous match, if any,
				// is returned.
				if(a>start) {
					if(bLastFound)
						return new int[] { s, len };
					else
						return null;
				}
				bLastFound = true;
				s = mt.start();
				len = e - s;
			}
			if(bLastFound)
				return new int[] { s, len };
		}
		return null;
	}

	void centerFoundString() {
		final ClickPosition cp = cpSearch;
		if(cp==null)
			return;
		final int iRes = cp.iRes;
		final int sc = cp.iChar;

		V2CResItem ri = vtrThreadRes.getResItem(iRes);
		final int loc_ncSearch = ncSearch;

		int pos = sc >=0 ?
			sc + (int)(loc_ncSearch/2) :
			0;

		// Only the magnitude of the line count is used here. The hit's line is estimated
		// proportionally: pos 50 in a 99-char res of 10 lines gives line 5, then it is scrolled
		// half the display height above.
		int lc = nlNLines[iRes];
		if(lc<0)
			lc *= -1;
		lc =(int)( pos / (float)(getTotalLength(ri)+1) * lc );
		bHighlightFindText = true;
		goToResNumber(iRes, lc - (int)(nThreadDisplayHeight/2) );
		repaintDrawingArea();
	}

	void filterResBySelectedText(boolean bPopupOnly) {
		filterResBySelectedText(null, bPopupOnly);
	}

	void filterResBySelectedText(String s, boolean bPopupOnly) {
		// A popup asked for a full filter hands the selection to the active main panel instead.
		if(!bPopupOnly && bPopup) {
			String ss = getSelText();
			if(ss!=null && ss.length()>0) {
				V2CThreadPanel tp = V2CThreadPanel.getActivePanel();
				if(tp!=null)
					tp.filterResBySelectedText(ss, false);
			}
			return;
		}
		if(s==null)
			s = getSelText();
		if( s==null || (s).length()==0 )
			return;
		if((s).charAt((s).length()-1)=='\n')
			s = (s).substring(0, (s).length()-1);
		String re = getRegExpIfNecessary(s);
		boolean bWholeRE = re!=null;
		if(bWholeRE)
			s = re;
		final int[] a = createFilteredResArray(s, bWholeRE, false, false, false, true, bPopupOnly);
		if( a==null )
			return;
		if(bPopupOnly) {
			// No popup is opened unless the result holds a visible res.
			if(!checkContainsVisibleRes(a)) {
				return;
			}
			closeChildPopups();
			Point p = V2CSwingUtil.getMouseLocationOnScreen(null);
			p.x -= 5;
			p.y -= 5;
			V2CThreadPopup popup = new V2CThreadPopup(this, 13, new V2CPopupPos(p), a);
			vppChild = popup;
			moveFilterCondTo(popup);
		}
		else {
			// a comes from the displayed list here, so it never outgrows nlDisplayIndex.
			final int len = a.length;
			if(len>0)
				System.arraycopy(a, 0, nlDisplayIndex, 0, len);
			((V2CThreadPanel)this).setFilteredState(len, false, false);
		}
	}

	/**
	 * Returns null for an empty key or a bad regex. An array of length zero means no res matched.
	 */
	int[] createFilteredResArray(String key, boolean asRegEx, boolean caseSens, boolean not, boolean or, boolean body, boolean bInvisible) {
		if( key==null || key.length()==0 )
			return null;
		String[] keys = V2CMiscUtil.turnStringToArray(key, not || or);
		Pattern[] patterns = null;

		if( keys==null || keys.length==0 )
			return null;
		final int len = keys.length;
		if(asRegEx)
			patterns = new Pattern[len];
		for(int i=0; i<len; i++) {
			final String k = keys[i];
			if(!asRegEx) {
				if (!caseSens)
					keys[i] = V2CMiscUtil.normalizeCase(k);
			}
			else {
				try {
					if (caseSens)
						patterns[i] = Pattern.compile(k);
					else
						patterns[i] = Pattern.compile(k, Pattern.CASE_INSENSITIVE);
				} catch (PatternSyntaxException pse) {
					V2CSwingUtil.showErrorMessage("正規表現文法エラー");
					return null;
				}
			}
		}
		// Filter highlight state is kept only for a single key; with several keys it is cleared.
		if (len == 1) {
			if (asRegEx) {
				sFilterString = null;
				mFilterMatcher = patterns[0].matcher("");
			} else {
				sFilterString = keys[0];
				mFilterMatcher = null;
			}
			bFilterRegEx = asRegEx;
			bFilterCaseSens = caseSens;
			bFilterMsgBody = body;
		} else {
			sFilterString = null;
			mFilterMatcher = null;
		}

		int[] nl;
		// bInvisible scans every res, including hidden ones, instead of only the displayed list.
		if(bInvisible) {
			final int reslen = vtrThreadRes.getNRes();
			nl = new int[reslen];
			for(int i=0; i<reslen; i++)
				nl[i] = i;
		}
		else {
			final int loc_nDisplayIndex = nDisplayIndex;
			int[] loc_nlDisplayIndex2 = nlDisplayIndex;
			nl = new int[loc_nDisplayIndex];
			if(loc_nDisplayIndex>0)
				System.arraycopy(loc_nlDisplayIndex2, 0, nl, 0, loc_nDisplayIndex);
		}

		int n = 0;
		final int loc_nl = nl.length;
		final int[] loc_nlDisplayIndex2 = nl;

		for(int j=0; j<loc_nl; j++) {
			final int resindex = loc_nlDisplayIndex2[j];
			final V2CResItem ri = vtrThreadRes.getResItem(resindex);
			if(ri==null)
				continue;
			CharSequence s;
			if(body) {
				s = ri.getMessage();
			}
			else {
				s = getResStyle(ri).getString(ri, vtiThreadItem);
			}
			if( !asRegEx && !caseSens )
				s = V2CMiscUtil.normalizeCase(s.toString());

			boolean bOneHit = false;
			for(int i=0; i<len; i++) {
				if(asRegEx) {
					bOneHit = patterns[i].matcher(s).find();
				}
				else {
					bOneHit = (s instanceof String ? (String)s : s.toString()).indexOf(keys[i]) >= 0;
				}
				// With not set, the loop stops at the first missing key, so a res is kept only
				// when all keys hit. With or set, it stops at the first hit.
				if(not ? !bOneHit : or && bOneHit)
					break;
			}
			if(bOneHit)
				nl[n++] = resindex;
		}
		if(n<loc_nl) {
			int[] l = new int[n];
			if(n>0)
				System.arraycopy(nl, 0, l, 0, n);
			nl = l;
		}
		return nl;
	}

	//クリックしたレスの名前を非表示の名前に登録
	void addToNGName(String cmd) {
		if(bTwitter)
			return;

		V2CResItem ri = getResItemOfPopup();
		if( ri==null )
			return;
		String name = ri.getNameString();
		if(name==null || name.length()==0)
			return;
		name = V2CMiscUtil.trimSP(name);
		if(name.length()==0)
			return;

		if(cmd==null)
			cmd = "";

		final boolean global;
		// A leading 'P' marks a global entry and is stripped before the rest is parsed.
		if(cmd.length()>=1 && cmd.charAt(0)=='P') {
			global = true;
			cmd = cmd.substring(1);
		}
		else {
			global = false;
		}

		String msg = null;
		// A two-char command ending in 'T' registers only the trip, with an optional label.
		// Cancelling the dialog aborts, and an empty label becomes null.
		if(cmd!=null && cmd.length()==2 && cmd.charAt(1)=='T') {
			Pattern pt = Pattern.compile("◆[0-9A-Za-z/.]{10}");
			Matcher mt = pt.matcher(name);
			if(!mt.find()) {
				V2CSwingUtil.showErrorMessage(
						"名前にトリップが含まれていません。",
						"非表示の名前に追加");
				return;
			}
			name = mt.group();
			msg = new V2CInputDialog(
				null,
				"ラベル：",
				null,
				name,
				30,
				"非表示の名前に登録"
			).showDialog();
			if(msg==null)
				return;
			if(msg.length()==0)
				msg=null;
			cmd = cmd.substring(0, 1);
		}

		char sub;
		if(cmd!=null && cmd.length()==1)
			sub = cmd.charAt(0);
		else
			sub = 'A';

		vNGWordMatrix.addNGName(sub, name, msg, false, true, global);
		applyNGWord(sub);
	}

	//クリックしたレスのメールアドレスをNGメール登録
	void addToNGMail(String cmd) {
		if(bTwitter)
			return;

		V2CResItem ri = getResItemOfPopup();
		if( ri==null )
			return;
		String mail = ri.getMail();
		if(mail==null || mail.length()==0)
			return;

		char sub;
		if(cmd!=null && cmd.length()==1)
			sub = cmd.charAt(0);
		else
			sub = 'A';

		vNGWordMatrix.addNGMail(sub, mail, false, true);
		applyNGWord(sub);
	}

	//クリックしたレスブロックのIDをNGID登録（項目がIDクリックポップアップの場合はリンク内のみ登録）
	void addToNGID(boolean bAdd, String cmd) {
		addToNGID(bAdd, cmd, null);
	}

	void addToNGID(boolean bAdd, String cmd, V2CResItem res) {
		if(bTwitter)
			return;

		// 'T' in cmd registers the ID together with its trip, and 'S' restricts it to ID links in
		// the selection.
		final boolean withTrip = cmd!=null && cmd.indexOf('T')>=0;

		V2CTextSegment ts = (res==null) ? getTextSegmentOfPopup() : null;
		// For a type-4 segment, the text after the first ':' is used as the ID.
		boolean bIsIPLink = ts!=null && ts.getType()==4;
		boolean bInsideLinkOnly = cmd!=null && cmd.indexOf('S')>=0;

		String newID = null;
		ArrayList idList = new ArrayList();
		long targetLogTime = 0;

		if(bInsideLinkOnly) {
			V2CTextSegment[] eia = getIDLinkTextSegmentInSelectedText();
			if(eia!=null) {
				for(int j=eia.length-1; j>=0; j--) {
					String expr = eia[j].toString();
					int idx = expr.indexOf(':');
					if(idx<0)
						continue;
					expr = expr.substring(idx+1);
					// The same ID found more than once in the selection is added only once.
					if(!idList.contains(expr)) {
						idList.add(expr);
					}
				}
			}
			ClickPosition cp = cpSelStart;
			if(cp==null)
				return;
			final int iRes = cp.iRes;
			V2CResItem ri = vtrThreadRes.getResItem(iRes);
			if(ri==null)
				return;
			targetLogTime = ri.getTime();
		}
		else {
			if(res==null)
				res = getResItemOfPopup();
			if( res==null ) {
				res = getSelectedRes();
				if( res==null )
					return;
			}
			if(bIsIPLink) {
				String expr = ts.toString();
				int idx = expr.indexOf(':');
				if(idx>=0)
					expr = expr.substring(idx+1);
				newID = expr;
			}
			else {
				newID = res.getIDForDupCheck();
			}
			if( newID==null || newID.length()==0 )
				return;
			idList.add(newID);
			targetLogTime = res.getTime();
		}
		if(idList.size()==0)
			return;
		// A res without a time cannot be entered in the ID hide list, so this aborts.
		if(targetLogTime==0)
			return;
		V2CIDHideList dl = vtiThreadItem.getBoardItem().getIDHideList();
		for(int j=idList.size()-1; j>=0; j--) {
			String expr = (String)idList.get(j);
			if(bAdd) {
				dl.addNGID(targetLogTime, expr, withTrip, 0);
			}
			else {
				dl.removeNGID(targetLogTime, expr);
			}
		}
		applyNGWord('I');
	}

	//改行を含む場合正規表現登録用変換
	private String getRegExpIfNecessary(String s) {
		if(s.indexOf('\n')<0)
			return null;
		s = V2CMiscUtil.replaceAll(s, "\\E", "\\E\\\\E\\Q");
		s = V2CMiscUtil.replaceAll(s, "\n", "\\E\\n\\Q");
		s = V2CMiscUtil.replaceAll(s, "\t", "\\E\\t\\Q");
		s = "\\Q"+s+"\\E";
		s = V2CMiscUtil.replaceAll(s, "\\Q\\E", "");
		return s;
	}

	//クリックしたレスブロックMessageの選択文字列をNGWord登録
	void addToNGWord(String cmd) {
		char sub = 'A';
		boolean isLabel = false;
		boolean isLinkOnly = false;
		boolean global = false;
		if(cmd!=null) {
			if(cmd.length()>=1) {
				if(cmd.charAt(0)=='P') {
					global = true;
					cmd = cmd.substring(1);
				}
			}
			int l = cmd.length();
			// A trailing 'H' takes the link text instead of the selection. An 'L' as second char
			// asks for a label. For example, "PAL" is global, sub 'A', with a label.
			if(l>=2 && cmd.charAt(l-1)=='H') {
				isLinkOnly = true;
				l--;
			}
			if(l==2) {
				isLabel = cmd.charAt(1)=='L';
				sub = cmd.charAt(0);
			}
			else if(l==1) {
				sub = cmd.charAt(0);
			}
		}

		String s;
		if(isLinkOnly) {
			V2CLinkTextSegment ei = getLinkTextSegmentOfPopup();
			if(ei==null)
				return;
			s = ei.toString();
		}
		else {
			s = sSelText;
		}

		if( s==null ) {
			Toolkit.getDefaultToolkit().beep();
			return;
		}
		// One leading and one trailing newline are trimmed so a line selection does not become a
		// multi-line regex.
		if(s.startsWith("\n"))
			s = s.substring(1);
		if(s.endsWith("\n"))
			s = s.substring(0, s.length()-1);
		if(s.length()==0)
			return;

		String re = getRegExpIfNecessary(s);
		boolean bWholeRE = re!=null;
		if(bWholeRE)
			s = re;
		String msg = null;
		if(isLabel) {
			msg = V2CSwingUtil.showInputDialog(
				"ラベル：",
				"NGワード登録",
				s,
				-1
			);
			if(msg==null)
				return;
		}
		vNGWordMatrix.addNGWord(
			sub,
			s,
			msg,
			bWholeRE,
			true,
			global
		);
		applyNGWord(sub);
	}

	void applyNGWord(char sub) {
		// Sub 'T' is applied to this panel only. Every other sub goes to all panels showing this
		// thread.
		if(sub=='T') {
			applyNGWord();
		}
		else {
			V2CThreadPanel.applyNGWordToPanels(sub, vtiThreadItem);
		}
	}

	void setNGIDExt() {
		if( bTwitter ) {
			return;
		}
		V2CNGIDExtSet.setNGIDExt(vtiThreadItem);
	}
}
