/*
 * Shows the network log held by V2CLogger in a styled text pane, one entry per event: a time stamp
 * coloured by level, its URL and its message. An event with a sub-message gets a '+' marker before
 * its message. A simple click at the marker's position swaps the marker for the sub-message text
 * and shifts the stored message bounds of every later event. showDialog wraps the pane in a scroll
 * pane inside an option dialog whose second button clears the log.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

public class V2CLogViewer extends JTextPane {

	Style[]		timeStyles;
	Style		urlStyle;
	Style		messageStyle;
	Style		expandStyle;

	V2CLogEvent[]	logEvents;

	public V2CLogViewer() {
		super();

		setMargin(new Insets(5, 5, 5, 10));
		setFont(V2CSSFont.getDefaultFont().getAwtFont());

		StyledDocument	styledDocument			= getStyledDocument();

		StyleContext	styleContext			= StyleContext.getDefaultStyleContext();
		Style	defaultStyle			= styleContext.getStyle(StyleContext.DEFAULT_STYLE);
		StyleConstants.setBold(defaultStyle, true);

		Style	timeStyle			= styledDocument.addStyle("time", defaultStyle);

		// Indexed by event level: 0 light green, 1 yellow, 2 red; addEvent clamps higher levels to
		// the last entry.
		timeStyles		= new Style[3];

		timeStyles[0]		= styledDocument.addStyle("time_info", timeStyle);
		StyleConstants.setBackground(timeStyles[0], new Color(0x98FB98));

		timeStyles[1]		= styledDocument.addStyle("time_warn", timeStyle);
		StyleConstants.setBackground(timeStyles[1], Color.YELLOW);

		timeStyles[2]		= styledDocument.addStyle("time_error", timeStyle);
		StyleConstants.setBackground(timeStyles[2], Color.RED);

		urlStyle		= styledDocument.addStyle("url", defaultStyle);

		// Time and URL inherit bold from the default style; message text turns it off.
		messageStyle		= styledDocument.addStyle("message", defaultStyle);
		StyleConstants.setBold(messageStyle, false);

		expandStyle		= styledDocument.addStyle("message", messageStyle);
		StyleConstants.setBackground(expandStyle, new Color(0x87CEEB));


		logEvents		= V2CLogger.getEventArray();

		for(int index = 0; index < logEvents.length ; index++) {

			addEvent(styledDocument, logEvents[index]);
		}
		
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent me) {
				checkMouseClick(me);
			}
		});
	}

	private void addEvent(StyledDocument styledDocument, V2CLogEvent logEvent) {
		logEvent.reset();

		Style	timeStyle	= timeStyles[(int)Math.min(logEvent.getLevel(), timeStyles.length -1)];
		int	start		= styledDocument.getLength();

		try	{
			styledDocument.insertString(start, logEvent.getTimeString(), timeStyle);
			styledDocument.insertString(styledDocument.getLength(), "   " + logEvent.getURLString() + "\n", urlStyle);
			styledDocument.insertString(styledDocument.getLength(), "    ", messageStyle);
			// The recorded message start is the position of the '+' marker when there is one,
			// which checkMouseClick later removes.
			start		= styledDocument.getLength();
			if(logEvent.hasSubMessage()) {
				styledDocument.insertString(start, "+", expandStyle);
			}
			String	message	= logEvent.getMessage();
			styledDocument.insertString(styledDocument.getLength(), message, messageStyle);
		}
		catch(BadLocationException e) {
		}

		logEvent.setMessageBound(start, styledDocument.getLength());
	}

	void showDialog() {

		JScrollPane jScrollPane	= new JScrollPane(this);
		Rectangle rect		= V2CMain.v2cMain.getBounds();
		Rectangle scrBounds	= V2CSwingUtil.getScreenBoundsAt(
						rect.x + (rect.width / 2), rect.y + (rect.height / 2));
		// The pane takes two thirds of the screen under the main window's centre, e.g. 1280 by 720
		// on a 1920 by 1080 screen.
		jScrollPane.setPreferredSize(new Dimension(scrBounds.width * 2/3, scrBounds.height * 2/3));

		Object[] options = V2CSwingUtil.createJButtonForOptionPane(new String[]{"閉じる", "クリア"});

		int	select = JOptionPane.showOptionDialog(V2CMain.v2cMain, jScrollPane, "ネットワークログ",
		 		JOptionPane.DEFAULT_OPTION,  JOptionPane.PLAIN_MESSAGE, null, options, options[CLOSE_OPTION]);

		// Closing the dialog any other way returns a different value, so only the button at
		// CLEAR_OPTION clears the log.
		if(select == CLEAR_OPTION) {
			V2CLogger.clear();
		}
	}

	static final int	CLOSE_OPTION	= 0;
	static final int	CLEAR_OPTION	= 1;

	void checkMouseClick(MouseEvent e ) {

		if(!V2CSwingUtil.isSimpleClick(e))
			return;

		// モデル上の位置を算出
		Point pt = e.getPoint();
		int pos = this.viewToModel(pt);
		Rectangle rect = null;
		try {
			rect = modelToView(pos);
		}
		catch(BadLocationException ex) {
		}
		
		if(rect == null)
			return;

		// 位置判定
		int x = pt.x;
		int y = pt.y;

		// The click must fall within one line height left or right of the character rectangle at
		// pos, and within its vertical span, or it is ignored.
		if(x < rect.x - rect.height || x > rect.x + rect.height) {
			return;
		}
		if(y < rect.y || y > rect.y + rect.height) {
			return;
		}
		boolean found		= false;
		int	delta	= 0;
		for(int index = 0; index < logEvents.length ; index++) {
			V2CLogEvent logEvent	= logEvents[index];
			if(!found) {
				if(logEvent.containdInMessage(pos)) {
					found	= true;
					String subMessage	= logEvent.getSubMessage();

					if(subMessage == null || subMessage.length() == 0) {
						break;
					}

					// The sub-message is inserted and one marker character removed, so every later
					// event's bounds move by its length minus one.
					delta			= subMessage.length() -1;

					StyledDocument styledDocument	= getStyledDocument();
					try	{
						// Inserting at the message end before removing the marker at the start
						// keeps getMessageEnd valid; removing first would shift the end by one.
						styledDocument.insertString(logEvent.getMessageEnd(), subMessage, messageStyle);
						styledDocument.remove(logEvent.getMessageStart(), 1);
					}
					catch(BadLocationException ex) {
						break;
					}
				}
			}
			else{
				logEvent.shiftMessagePos(delta);
			}
		}

	}
}
