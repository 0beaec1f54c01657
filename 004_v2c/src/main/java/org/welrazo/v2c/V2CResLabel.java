/*
 * Keeps a process-wide registry of named response labels and records which label each response of
 * a thread carries. The registry lives in hmLabels, is loaded lazily from the user properties, and
 * is written back there as packed values. The per-thread assignment is stored as a compact string
 * in that thread's properties. Every static accessor calls restoreLabels first, so the map is
 * filled before use. The settings dialog edits copies made by createResLabelSP, and
 * postConfigLabel then merges its results into the live objects by name. Each label owns a
 * V2CResLabelChild that carries its reply highlight style.
 */
package org.welrazo.v2c;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class V2CResLabel
    implements V2CTabImageHolder, Comparable
{
    // constant members
    private static final String sResLabelsKey = "ThreadView.ResLabels:";
    private static final String sLabelStyleKey = "ThreadView.LabelStyle:";
    private static final String sLabelConfKey = "ThreadView.LabelConf";
    private static final String sExLabel = "デフォルト";
    /**
     * Keyed by label name. No code here deletes an entry; dropped labels are only marked inactive,
     * so every lookup by name must check bActive.
     */
    private static HashMap hmLabels;
    // static members
    static boolean bFillDivBG;
    static boolean bApplyNGWords;
    /**
     * Double-checked load: the first null test avoids taking the lock once the map exists, and the
     * second, inside the lock, stops two threads from both building it.
     */
    private static void restoreLabels()
    {
	if (hmLabels != null)
	    return;

	V2CProperty ppMisc = V2CApp.getUserProperty();
	V2CPackedPropValue vProp = ppMisc.getPackedValue(sLabelConfKey);
	if (vProp != null) {
	    bFillDivBG = vProp.getBoolean('f');
	    bApplyNGWords = vProp.getBoolean('n');
	}
	// Locks on the class object, which is looked up once through classForName and then kept in
	// cachedClass.
	synchronized (cachedClass != null ? cachedClass : (cachedClass = classForName("org.welrazo.v2c.V2CResLabel"))) {
	    if (hmLabels != null)
		return;
	    hmLabels = new HashMap();
	    V2CPackedPropValue vProps[] = ppMisc.getPackedValueArray(sLabelStyleKey);
	    if (vProps != null) {
		for (int i = 0; i < vProps.length; i++) {
		    V2CResLabel rlItem = new V2CResLabel(vProps[i]);
		    hmLabels.put(rlItem.sName, rlItem);
		}
	    }
	    // When nothing stored decodes, one label named sExLabel with the default style is added,
	    // so the registry is never left empty.
	    if (hmLabels.size() == 0) {
		V2CResLabel rlItem = new V2CResLabel(sExLabel);
		hmLabels.put(rlItem.sName, rlItem);
	    }
	}
    }
    /**
     * Only active parent labels produce a value, because getSaveValue returns null otherwise, so
     * deactivated labels drop out of the stored array and are gone after the next load.
     */
    static void saveLabels()
    {
	restoreLabels();
	ArrayList arlLabels = new ArrayList();
	for (Iterator iterator = hmLabels.values().iterator(); iterator.hasNext(); ) {
            Object rlVal = iterator.next();
	    if (!(rlVal instanceof V2CResLabel))
		continue;
	    V2CPackedPropValue vProp = ((V2CResLabel)rlVal).getSaveValue();
	    if (vProp != null)
		arlLabels.add(vProp);
	}
	V2CProperty ppMisc = V2CMain.getUserProperty();
	ppMisc.putPackedValueArray(sLabelStyleKey, (V2CPackedPropValue[])(V2CPackedPropValue[])arlLabels.toArray(new V2CPackedPropValue[arlLabels.size()]));
    }
    static boolean getFillDivBG()
    {
	return bFillDivBG;
    }
    static boolean getApplyNGWords()
    {
	return bApplyNGWords;
    }
    static void highlightStyleChanged()
    {
	restoreLabels();
	for (Iterator iterator = hmLabels.values().iterator(); iterator.hasNext(); ) {
            Object rlVal = iterator.next();
	    if (rlVal instanceof V2CResLabel)
		((V2CResLabel)rlVal).resetHighlightStyle();
	}
    }
    static void setResLabel()
    {
	V2CResLabelSP rlsp = createResLabelSP();
	if (rlsp.showDialog())
	    postConfigLabel(rlsp, true);
    }
    /**
     * Each label is duplicated through the copy constructor, so edits made in the dialog do not
     * touch the live labels until postConfigLabel merges them.
     */
    static V2CResLabelSP createResLabelSP()
    {
	V2CResLabel vLabels[] = getLabels();
	for (int i = 0; i < vLabels.length; i++)
	    vLabels[i] = new V2CResLabel(vLabels[i]);

	return new V2CResLabelSP(vLabels, bFillDivBG, bApplyNGWords);
    }
    /**
     * Returns a bit mask: 0 when nothing changed, 4 when the NG-word flag changed, and 1 for any
     * other change. With bRepaintPanel set, case 4 reapplies NG words to the panels and case 1
     * repaints the active panel.
     */
    static int postConfigLabel(V2CResLabelSP vResLabelSP, boolean bRepaintPanel)
    {
	int iRet = 0;
	boolean bOldApplyNGWords = bApplyNGWords;
	boolean bChanged = false;
	boolean bNewFillDivBG = vResLabelSP.getFillDivBG();
	boolean bNewApplyNGWords = vResLabelSP.getApplyNGWords();
	if (bNewFillDivBG != bFillDivBG || bNewApplyNGWords != bApplyNGWords) {
	    bFillDivBG = bNewFillDivBG;
	    bApplyNGWords = bNewApplyNGWords;
	    bChanged = true;
	    V2CProperty ppMisc = V2CApp.getUserProperty();
	    // With both flags false the key is removed rather than stored, since a missing key leaves
	    // the flags at their false defaults on load.
	    if (!bNewFillDivBG && !bNewApplyNGWords) {
		ppMisc.remove(sLabelConfKey);
	    } else {
		V2CPackedPropValue vProp = new V2CPackedPropValue();
		vProp.setBoolean('f', bNewFillDivBG);
		vProp.setBoolean('n', bNewApplyNGWords);
		ppMisc.putPackedValue(sLabelConfKey, vProp);
	    }
	}
	if (vResLabelSP.labelChanged()) {
	    bChanged = true;
	    HashMap hmResults = vResLabelSP.getResults();
	    // Labels are matched by name, and each match is taken out of hmResults, so only new names
	    // remain afterwards. Example: live {A,B} and results {A,C} give A updated in place, B
	    // deactivated and C added.
	    for (Iterator iterator = hmLabels.values().iterator(); iterator.hasNext();) {
                Object oVal = iterator.next();
		if (!(oVal instanceof V2CResLabel))
		    continue;
		V2CResLabel vResLabel = (V2CResLabel)oVal;
		V2CResLabel vResNew = (V2CResLabel)hmResults.remove(vResLabel.sName);
		if (vResNew != null)
		    vResLabel.copyFrom(vResNew);
		else
		    vResLabel.bActive = false;
	    }

	    if (hmResults.size() > 0) {
		for (Iterator iterator1 = hmResults.values().iterator(); iterator1.hasNext() ;) {
                    V2CResLabel vResLabel = (V2CResLabel)iterator1.next();
		    hmLabels.put(vResLabel.sName, vResLabel);
		}

	    }
	    saveLabels();
	}
	if (bChanged) {
	    V2CResLabelMenu.resLabelChanged();
	    if (bNewApplyNGWords != bOldApplyNGWords) {
		iRet |= 4;
		if (bRepaintPanel)
		    V2CThreadPanel.applyNGKWordToPanels();
	    } else {
		iRet |= 1;
		if (bRepaintPanel)
		    V2CThreadPanel.repaintActivePanel();
	    }
	}
	return iRet;
    }
    /**
     * Returns null both for an unknown name and for a deactivated label.
     */
    static V2CResLabel get(String sName)
    {
	restoreLabels();
	V2CResLabel vResLabel = (V2CResLabel)hmLabels.get(sName);
	if (vResLabel == null || !vResLabel.bActive)
	    return null;
	else
	    return vResLabel;
    }
    /**
     * At least one active label must remain.
     */
    static boolean canDelete()
    {
	return getLabels().length > 1;
    }
    /**
     * Deactivates the label rather than dropping it, so references held elsewhere stay valid; the
     * caller saves. False when it is not an active label of the map.
     */
    static boolean remove(V2CResLabel vResLabel)
    {
	restoreLabels();
	if (hmLabels.get(vResLabel.sName) != vResLabel || !vResLabel.bActive)
	    return false;
	vResLabel.bActive = false;
	return true;
    }
    /**
     * Builds a fresh array of the active labels sorted by name through compareTo, with null names
     * first.
     */
    static V2CResLabel[] getLabels()
    {
	restoreLabels();
	ArrayList arlLabels = new ArrayList();
	for (Iterator iterator = hmLabels.values().iterator(); iterator.hasNext(); ) {
            Object rlVal = iterator.next();
	    if (!(rlVal instanceof V2CResLabel))
		continue;
	    V2CResLabel vLabel = (V2CResLabel)rlVal;
	    if (vLabel.bActive)
		arlLabels.add(vLabel);
	}
	V2CResLabel vLabels[] = (V2CResLabel[])(V2CResLabel[])arlLabels.toArray(new V2CResLabel[arlLabels.size()]);
	if (vLabels.length > 1)
	    Arrays.sort(vLabels);
	return vLabels;
    }
    /**
     * Decodes "count\tR:name\tR:name…", where R is a comma-separated list of indices or a-b
     * ranges; for example "5\t0-2:A\t4:B" gives [A,A,A,null,B]. Returns null when the key is
     * absent or empty, has no tab, or gives a count of 0 or less.
     */
    static V2CResLabel[] restoreLabels(V2CThreadItem vThItem)
    {
	String sSave = vThItem.getProperty().get(sResLabelsKey);
	if (sSave == null || sSave.length() == 0)
	    return null;
	if (sSave == null || sSave.length() == 0)
	    return null;
	int j = 0;
	j = sSave.indexOf('\t');
	if (j < 0)
	    return null;
	int iLabels = V2CMiscUtil.parseInt(sSave, 0, j, -1);
	if (iLabels <= 0)
	    return null;
	V2CResLabel vLabels[] = new V2CResLabel[iLabels];
	int jj;
	int n;
	int i0;
	// Each segment ends at the next tab, or at the end of the string for the last one, where n is
	// set to the length.
	for (jj = j + 1; (n = sSave.indexOf('\t', jj)) >= 0 || jj < sSave.length(); jj = n + 1) {
	    int ii = 0;
	    i0 = jj;
	    if (n < 0)
		n = sSave.length();
	    // A segment without a colon is skipped. The name is everything after the first colon, so a
	    // colon inside a name survives.
	    int k = sSave.indexOf(':', i0);
	    if (k < 0 || k >= n)
		continue;
	    j = i0;
	    // Names that get does not resolve, whether unknown or inactive, leave their slots null.
	    V2CResLabel vLabel = get(sSave.substring(k + 1, n));
	    if (vLabel == null)
		continue;
	    int ii0 = -1;
	    while ((ii = sSave.indexOf(',', j)) >= 0 && ii < k || j < k) {
		if (ii < 0 || ii >= k)
		    ii = k;
		int j0 = j;
		j = ii + 1;
		ii0 = -1;
		ii = 0;
		boolean rangeNumError = false;
		// Digits accumulate into ii, and a '-' moves the first number into ii0 to mark a range.
		// Any other character abandons just this range.
		for (; j0 < ii; j0++) {
		    char c = sSave.charAt(j0);
		    if (c == '-') {
			ii0 = ii;
			ii = 0;
		    } else if (c >= '0' && c <= '9')
			ii = 10 * ii + (c - 48);
		    else {
			rangeNumError = true;
			break;
		    }
		}
		// skip a malformed range and go on with the next one
		if (rangeNumError) {
		    continue;
		}

		if (ii0 < 0) {
		    if (ii < iLabels)
			vLabels[ii] = vLabel;
		} else {
		    // Ranges are inclusive and indices at or above the count are ignored; a reversed range
		    // such as "3-1" fills nothing.
		    for (; ii0 <= ii; ii0++)
			if (ii0 < iLabels)
			    vLabels[ii0] = vLabel;

		}
	    }

	}

	return vLabels;
    }
    /**
     * Removes the key when createSaveString finds nothing to store.
     */
    static void saveLabels(V2CThreadItem vThItem, V2CResLabel vLabels[])
    {
	String sSave = createSaveString(vLabels);
	V2CProperty ppTh = vThItem.getProperty();
	if (sSave != null)
	    ppTh.put(sResLabelsKey, sSave);
	else
	    ppTh.remove(sResLabelsKey);
    }
    /**
     * Encodes the inverse of restoreLabels(V2CThreadItem). Only active parent labels count, and
     * trailing slots holding none are trimmed from the count. Contiguous runs longer than two are
     * written as a-b, and runs of two as a,b. Example: [A,B,A] gives "3\t0,2:A\t1:B".
     */
    private static String createSaveString(V2CResLabel vLabels[])
    {
	if (vLabels == null || vLabels.length == 0)
	    return null;
	int n = -1;
	for (int i = vLabels.length - 1; i >= 0; i--) {
	    if (vLabels[i] == null || !vLabels[i].isParent() || !vLabels[i].bActive)
		continue;
	    n = i + 1;
	    break;
	}

	if (n < 0)
	    return null;
	// Working copy: once a label is written, its later slots are nulled, so each label appears in
	// exactly one segment.
	V2CResLabel vLabels0[] = new V2CResLabel[n];
	for (int i = 0; i < n; i++)
	    if (vLabels[i] != null && vLabels[i].isParent() && vLabels[i].bActive)
		vLabels0[i] = vLabels[i];

	StringBuffer sb = new StringBuffer();
	sb.append(n);
	sb.append('\t');
	for (int i = 0; i < n; i++) {
	    if (vLabels0[i] == null)
		continue;
	    V2CResLabel vL = vLabels0[i];
	    int ii = i;
	    for (int j = i + 1; j < n; j++) {
		V2CResLabel vLabel = vLabels0[j];
		// a run ends at a different label or at the end of the array
		boolean bEnd = true;
		if (vLabel == vL) {
		    vLabels0[j] = null;
		    if (ii < 0)
			ii = j;
		    // When a run reaches the last slot, j is advanced so that the run end j-1 still
		    // includes that slot.
		    bEnd = j == n - 1;
		    if (bEnd)
			j++;
		}
		if ((bEnd) && ii >= 0) {
		    sb.append(ii);
		    if (j == ii + 2) {
			sb.append(',');
			sb.append(ii + 1);
		    } else if (j > ii + 2) {
			sb.append('-');
			sb.append(j - 1);
		    }
		    ii = -1;
		    sb.append(',');
		}
	    }

	    if (ii >= 0) {
		sb.append(ii);
		sb.append(':');
	    } else {
		// The last character is the comma after the final run, and it becomes the colon before the
		// name.
		sb.setCharAt(sb.length() - 1, ':');
	    }
	    sb.append(vL.sName);
	    sb.append('\t');
	}

	// Drops the trailing tab after the last segment.
	sb.setLength(sb.length() - 1);
	return sb.toString();
    }
    /**
     * Grows the array to iIdx+1 when it is too short, so callers must keep the returned array.
     * Example: length 2 and iIdx 4 give length 5 with slots 2 and 3 null. With bRestore set, the
     * array is first reloaded from the thread.
     */
    static V2CResLabel[] setResLabel(int iIdx, V2CResLabel vResLabel, V2CResLabel vLabels[], V2CThreadItem vThItem, boolean bRestore)
    {
	if (bRestore)
	    vLabels = restoreLabels(vThItem);
	if (vLabels == null || vLabels.length <= iIdx) {
	    V2CResLabel vLabels0[] = new V2CResLabel[iIdx + 1];
	    if (vLabels != null)
		System.arraycopy(vLabels, 0, vLabels0, 0, vLabels.length);
	    vLabels = vLabels0;
	}
	vLabels[iIdx] = vResLabel;
	saveLabels(vThItem, vLabels);
	return vLabels;
    }
    static V2CResLabel createNewInstance(String sName, V2CHighlightStyle vStyle, V2CHighlightStyle vReplyStyle)
    {
	// A tab would break the per-thread string, where tabs separate the segments.
	if (vStyle == null || sName == null || sName.length() == 0 || sName.indexOf('\t') >= 0)
	    return null;
	String sHighlightStyle = vStyle.getName();
	String sReplyStyle = (vReplyStyle != null) ? vReplyStyle.getName() : null;
	return new V2CResLabel(sName, sHighlightStyle, sReplyStyle, false, false, null, 9, null);
    }
    // instance members
    final String sName;
    boolean bKakikomi;
    boolean bBeep;
    boolean bActive = true;
    String sStyleName;
    V2CHighlightStyle vHighlightStyle;
    /**
     * A value of 9 is the default: getSaveValue omits 'y' when it is 9, and the packed constructor
     * reads 9 when 'y' is missing.
     */
    int iSoundWeight;
    /**
     * Null only in instances built by the no-argument constructor, which includes every
     * V2CResLabelChild itself.
     */
    final V2CResLabelChild vResLabelChild;
    V2CTabImage vTabImage;
    String sSoundName;
    public V2CResLabel()
    {
	sName = null;
	vResLabelChild = null;
	iSoundWeight = 9;
    }
    public V2CResLabel(String sName)
    {
	this(sName, null, null, false, false, null, 9, null);
    }
    private V2CResLabel(V2CPackedPropValue vProp)
    {
	this(vProp.getString('N'), vProp.getString('H'), vProp.getString('R'), vProp.getBoolean('k'), vProp.getBoolean('b'), vProp.getString('S'), vProp.getIntInRange('y', 9, 0, 9), vProp.getString('t'));
    }
    /**
     * A null style name falls back to the default highlight style name.
     */
    private V2CResLabel(String sName, String sStyleName, String sReplyStyleName, boolean bKakikomi, boolean bBeep, 
                        String sSoundName, int iSoundWeight, String sTabImageName)
    {
	this.sName = sName;
	if (sStyleName == null)
	    sStyleName = V2CHighlightStyle.getDefaultName();
	this.sStyleName = sStyleName;
	vHighlightStyle = V2CHighlightStyle.get(sStyleName);
	this.bKakikomi = bKakikomi;
	this.bBeep = bBeep;
	this.sSoundName = sSoundName;
	this.iSoundWeight = iSoundWeight;
	vResLabelChild = new V2CResLabelChild(this, sReplyStyleName);
	if (sTabImageName != null)
	    vTabImage = V2CTabImage.createInstance(sTabImageName);
    }
    /**
     * The tab image and the child are duplicated, so the copy can be edited without affecting the
     * source.
     */
    V2CResLabel(V2CResLabel vLabel)
    {
	sName = vLabel.sName;
	bActive = vLabel.bActive;
	sStyleName = vLabel.sStyleName;
	vHighlightStyle = vLabel.vHighlightStyle;
	bBeep = vLabel.bBeep;
	bKakikomi = vLabel.bKakikomi;
	sSoundName = vLabel.sSoundName;
	iSoundWeight = vLabel.iSoundWeight;
	if (vLabel.vTabImage != null)
	    vTabImage = V2CTabImage.createInstance(vLabel.vTabImage);
	vResLabelChild = new V2CResLabelChild(this, vLabel.vResLabelChild);
    }
    /**
     * Returns null for inactive labels and for children, which keeps both out of the stored array.
     */
    V2CPackedPropValue getSaveValue()
    {
	if (!bActive || !isParent()) {
	    return null;
	} else {
	    V2CPackedPropValue vProp = new V2CPackedPropValue();
	    vProp.setBoolean('b', bBeep);
	    vProp.setBoolean('k', bKakikomi);
	    vProp.setString('N', sName);
	    if (vHighlightStyle != null)
		vProp.setString('H', vHighlightStyle.getName());
	    V2CHighlightStyle vReplyStyle = getReplyStyle();
	    if (vReplyStyle != null)
		vProp.setString('R', vReplyStyle.getName());
	    if (sSoundName != null) {
		vProp.setString('S', sSoundName);
		if (iSoundWeight != 9)
		    vProp.setInt('y', iSoundWeight);
	    }
	    if (vTabImage != null)
		vTabImage.setSaveValue(vProp);
	    return vProp;
	}
    }
    void resetHighlightStyle()
    {
	if (sStyleName != null)
	    vHighlightStyle = V2CHighlightStyle.get(sStyleName);
	if (vResLabelChild != null)
	    vResLabelChild.resetHighlightStyle();
    }
    boolean isActive()
    {
	return bActive;
    }
    String getName()
    {
	return sName;
    }
    /**
     * A null style clears only a child; a parent keeps its current style.
     */
    void setStyle(V2CHighlightStyle vStyle)
    {
	if (vStyle != null) {
	    sStyleName = vStyle.getName();
	    vHighlightStyle = vStyle;
	} else if (!isParent()) {
	    sStyleName = null;
	    vHighlightStyle = null;
	}
    }
    V2CHighlightStyle getStyle()
    {
	return vHighlightStyle;
    }
    void setReplyStyle(V2CHighlightStyle vStyle)
    {
	if (vResLabelChild != null)
	    vResLabelChild.setStyle(vStyle);
    }
    V2CHighlightStyle getReplyStyle()
    {
	return (vResLabelChild != null) ? vResLabelChild.vHighlightStyle : null;
    }
    V2CResLabelChild getReplyLabel()
    {
	return vResLabelChild;
    }
    void setReplySoundName(String sSoundName, int iWeight)
    {
	this.sSoundName = sSoundName;
	iSoundWeight = iWeight;
    }
    String getReplySoundName()
    {
	return sSoundName;
    }
    int getReplySoundWeight()
    {
	return iSoundWeight;
    }
    /**
     * Null on a parent; V2CResLabelChild returns its parent's sound instead.
     */
    String getReplySoundNameToPlay()
    {
	return null;
    }
    void setTabImage(V2CTabImageSP vSP)
    {
	V2CTabImage vOld = vTabImage;
	V2CTabImage vNew = V2CTabImage.createInstance(vSP);
	if (V2CMiscUtil.isEqual(vOld, vNew))
	    return;
	vTabImage = vNew;
    }
    V2CTabImage getTabImageObject()
    {
	return vTabImage;
    }
    public int getTabImageHOffset()
    {
	V2CTabImage vImage = getTabImageObject();
	return (vImage != null) ? vImage.getTabImageHOffset() : 0;
    }
    public boolean getTabImageRight()
    {
	V2CTabImage vImage = getTabImageObject();
	return (vImage != null) ? vImage.getTabImageRight() : false;
    }
    public String getTabImageName()
    {
	V2CTabImage vImage = getTabImageObject();
	return (vImage != null) ? vImage.getTabImageName() : null;
    }
    public V2CImageSet getTabImage()
    {
	V2CTabImage vImage = getTabImageObject();
	return (vImage != null) ? vImage.getTabImage() : null;
    }
    public boolean isTabImageSet()
    {
	return (getTabImageObject() != null);
    }
    boolean isParent()
    {
	return true;
    }
    /**
     * Keeps this object's identity and name, updating the child in place, so existing references
     * see the new settings.
     */
    void copyFrom(V2CResLabel vLabel)
    {
	bActive = vLabel.bActive;
	sStyleName = vLabel.sStyleName;
	vHighlightStyle = vLabel.vHighlightStyle;
	bBeep = vLabel.bBeep;
	bKakikomi = vLabel.bKakikomi;
	sSoundName = vLabel.sSoundName;
	iSoundWeight = vLabel.iSoundWeight;
	vResLabelChild.copyFrom(vLabel.vResLabelChild);
	vTabImage = V2CTabImage.createInstance(vLabel.vTabImage);
    }
    public String toString()
    {
	return sName;
    }
    /**
     * Null names sort before non-null ones; getLabels depends on this ordering.
     */
    public int compareTo(Object rlObj)
    {
	String s0 = sName;
	String s1 = ((V2CResLabel)rlObj).sName;
	if (s0 != null) {
	    if (s1 != null)
		return s0.compareTo(s1);
	    else
		return 1;
	}
	return (s1 != null) ? -1 : 0;
    }

    /**
     * The checked ClassNotFoundException is rethrown as NoClassDefFoundError, with the original
     * exception as its cause.
     */
    static Class classForName(String s)
    {
	try {
	    return Class.forName(s);
	}catch (ClassNotFoundException e) {
	    NoClassDefFoundError e2 = new NoClassDefFoundError();
	    throw (NoClassDefFoundError) e2.initCause(e);
	}
    }

    static Class cachedClass;
}
