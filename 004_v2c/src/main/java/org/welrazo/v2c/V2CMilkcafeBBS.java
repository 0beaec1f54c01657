/*
 * Configures a milkcafe.net board system on top of V2CBBS. The constructor sets the charset, the
 * dat format, the subject-line pattern and the names of the posting form fields. Boards are
 * recognised by their URL shape, and the board menu is built by V2CMilkcafeTreeModel. postMessage
 * builds the form body, adds the sage flag taken from V2CMilkcafeNameAndMail, posts it, and
 * reports any failure in a dialog.
 */
package org.welrazo.v2c;

import java.util.regex.Pattern;

public class V2CMilkcafeBBS extends V2CBBS {
    static Pattern pMilkcafeBoard
	= Pattern.compile("http://www\\.milkcafe\\.net/\\w+/");

    public V2CMilkcafeBBS(String sName, String sDefaultBBSMenuURL) {
        super(sName, sDefaultBBSMenuURL);
        bSetting = true;
        sCharset = "MS932";
	sDatContentType = "text/plain";
        nDatFieldOffset = 0;
        sDatExt = ".dat";
        // For a line like "1234567890.dat<>Title (12)", group 1 is "1234567890.dat", group 2 is
        // the title, and group 3 is "12".
        pSubject = Pattern.compile("([0-9]{9,10}\\.dat)<>(.+) ?\\(([0-9]+)\\)");
	bUpdateModelSupported = true;
        bPostSupported = true;
	bFileEndCheck = true;
	bUseRangeRequestHeader = true;
	bResURLSupported = true;
        sBBSCGI = "/test/bbs.cgi";
        sSubmitInputValue = "書き込む";
        sNameInputName = "FROM";
        sMailInputName = "mail";
        sMessageInputName = "MESSAGE";
        sBBSInputName = "bbs";
        sKeyInputName = "key";
        sTimeInputName = null;
    }

    void createTreeModel() {
        vTreeModel = new V2CMilkcafeTreeModel(this);
    }

    boolean containsBoard(String sURL) {
        if (sURL == null || !sURL.startsWith("http://www.milkcafe.net/"))
            return false;
        return pMilkcafeBoard.matcher(sURL).matches();
    }

    V2CNameAndMail createNameAndMail(V2CWritePanel vWritePanel) {
        return new V2CMilkcafeNameAndMail(vWritePanel);
    }

    boolean postMessage(V2CNameAndMail a, String sMessage, V2CThreadItem v) {
        // The cast assumes the argument came from this class's createNameAndMail.
        V2CMilkcafeNameAndMail vMilkcafeNameAndMail
            = (V2CMilkcafeNameAndMail)a;
        String sPostMessage = createPostMessage(
            V2CJPConverter.replaceWaveDash(a.getPostName()),
            V2CJPConverter.replaceWaveDash(a.getPostMail()), 
            V2CJPConverter.replaceWaveDash(sMessage),
            v.getBBSKeyTime(), v.getBoardItem().getCharsetString());
        if (vMilkcafeNameAndMail.isSageChecked()) {
            // The literal needs no encoding, so it is added to the already built body.
            sPostMessage = new StringBuffer()
                .append(sPostMessage).append("&sage=checked").toString();
        }

        System.out.println(sPostMessage);

        V2CHttpUtil.CAndC tmp = V2CHttpUtil.postMessage(
            getPostURL(v), v.getReferer(), sPostMessage, sCharset);
	String sMessageFromServer = null;
	// A post counts as successful only when the response has contents. The response headers are
	// then stored on the thread item.
	if (tmp != null && (sMessageFromServer = tmp.getContents()) != null) {
	    v.setHeaderFields(tmp.getConnection());
	    return true;
	} else {
	    String sReason = null;
            if (tmp != null) sReason = tmp.getErrorMessage();
	    // This covers both a null result and a result with no error text.
	    if (sReason == null) sReason = "unknown reason";
            V2CSwingUtil.showErrorMessage(
                new StringBuffer().append("write error\n(")
                .append(sReason).append(')').toString());
            return false;
        }
    }
}
