/*
 * Shows logged network events as styled text in one shared window. Only events whose URL passes
 * V2CCheckAndShow4xxError.equals against the static inputUrl field are kept, and that field also
 * serves as the filter box in the window. Each constructor sets the filter, then builds the styles
 * and fills the document. showDialog then wraps the pane and creates a window only if none is
 * open. The static frame field holds that window and is cleared on dispose, and addLogEvent
 * appends to the viewer it holds; a click on an event's + marker expands its sub-message in place.
 */
package org.welrazo.v2c;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

public class V2CLogViewer extends JTextPane{

	/**
	 * Time-stamp styles chosen by event level, with green, yellow and red backgrounds; levels
	 * above 2 fall back to red.
	 */
	Style[] stylTime;
	Style styURL;
	Style styMessage;
	Style styExpand;

	/**
	 * Events shown in this pane, in the same order as their text in the document, which
	 * checkMouseClick relies on when shifting later events.
	 */
	List<V2CLogEvent> logEventList = null;
	StyledDocument styleddocument = null;
	JScrollPane jscrollpane = null;

	/**
	 * Shared by every viewer and window: its text is the filter applied when a viewer is built,
	 * and empty text admits every event.
	 */
	static JTextField inputUrl = new JTextField("",35);

	private static LogViewerFrame frame = null;
	static boolean packnrepaint;
	public V2CLogViewer(){
	inputUrl.setText("");
	V2CLogViewer0(); }
	public V2CLogViewer(String url){
	inputUrl.setText(url);
	V2CLogViewer0(); }

	public void V2CLogViewer0() {

		setMargin(new Insets(5,5,5,10));
		setFont(V2CSSFont.getDefaultFont().getAwtFont());

		styleddocument = getStyledDocument();

		Style style = StyleContext.getDefaultStyleContext().getStyle(
				StyleContext.DEFAULT_STYLE);

		StyleConstants.setBold(style,true);
		Style baseTimeStyle = styleddocument.addStyle("time",style);
		stylTime = new Style[3];

		stylTime[0] = styleddocument.addStyle("time_info",baseTimeStyle);
		StyleConstants.setBackground(stylTime[0],new Color(0x98FB98));
		stylTime[1] = styleddocument.addStyle("time_warn",baseTimeStyle);
		StyleConstants.setBackground(stylTime[1],Color.YELLOW);
		stylTime[2] = styleddocument.addStyle("time_error",baseTimeStyle);
		StyleConstants.setBackground(stylTime[2],Color.RED);

		styURL = styleddocument.addStyle("url",style);
		styMessage = styleddocument.addStyle("message",style);
		StyleConstants.setBold(styMessage,false);
		styExpand = styleddocument.addStyle("message",styMessage);
		StyleConstants.setBackground(styExpand,new Color(0x87CEEB));

		// Only matching events are drawn and kept in logEventList, so only those can be expanded
		// by a click.
		V2CLogEvent[] vlLogEvent = V2CLogger.getEventArray();
		logEventList = new ArrayList<V2CLogEvent>();

		for(int i = 0;i < vlLogEvent.length;i++){
			V2CLogEvent v2clogevent = vlLogEvent[i];
				if(V2CCheckAndShow4xxError.equals(v2clogevent.sURL,inputUrl.getText())){
					addEvent(styleddocument,v2clogevent);
					logEventList.add(v2clogevent);
				}
		}

		addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent mouseevent){
				checkMouseClick(mouseevent);
			}
		});

		setEditable(false);

		JTextPane thisObj = this;
		final JPopupMenu popupMenu = new JPopupMenu();
		JMenuItem copyMenu = new JMenuItem("コピー");
		popupMenu.add(copyMenu);
		copyMenu.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				copy();
			}
		});
		addMouseListener(new MouseAdapter(){

			@Override
			public void mouseClicked(MouseEvent me){

				if(SwingUtilities.isRightMouseButton(me)){
					popupMenu.show(thisObj, me.getX(), me.getY());
				}

			}});
	}

	public void addEvent(StyledDocument styleddocument,V2CLogEvent v2clogevent){

		v2clogevent.reset();

		// Example: level 1 picks the yellow style; level 7 is capped to index 2, red.
		Style style = stylTime[Math.min(v2clogevent.getLevel(),stylTime.length - 1)];
		int i = styleddocument.getLength();

		try{
			styleddocument.insertString(i,v2clogevent.getTimeString(),style);
			styleddocument.insertString(styleddocument.getLength(),"   " + v2clogevent.getURLString() + "\n",styURL);
			styleddocument.insertString(styleddocument.getLength(),"    ",styMessage);
			// i now marks where the + or the message starts; the bounds recorded below run from
			// here to the end, so a click on the + falls inside them.
			i = styleddocument.getLength();

			if(v2clogevent.hasSubMessage()){
				styleddocument.insertString(i,"+",styExpand);
			}
			String mes = v2clogevent.getMessage();
			styleddocument.insertString(styleddocument.getLength(),mes,styMessage);
		} catch(BadLocationException badlocationexception) {}
		v2clogevent.setMessageBound(i,styleddocument.getLength());
	}
	void showDialog(){

		jscrollpane = new JScrollPane(this);
		Rectangle v2cBounds = V2CMain.v2cMain.getBounds();
		Rectangle rect = V2CSwingUtil.getScreenBoundsAt(
				v2cBounds.x + v2cBounds.width / 2,
				v2cBounds.y + v2cBounds.height / 2);

		// Two thirds of the bounds returned for the main window's center point, e.g. 1280x720 for
		// 1920x1080.
		Dimension dimension = new Dimension(rect.width * 2 / 3,rect.height * 2 / 3);
		jscrollpane.setPreferredSize(dimension);

		// A window that is already open keeps its own viewer, so this pane is not shown in that
		// case.
		if(frame == null){
			frame = new LogViewerFrame(this);
		}
		frame.setVisible(true);
		if(inputUrl.getText().length() != 0){
			frame.toFront();
		}
	}

	public static void addLogEvent(V2CLogEvent v2clogevent){

		if(frame == null){ return; }

		V2CLogViewer logViewer = frame.getV2CLogViewer();

		// Adds to both the document and the list so the new event can be expanded by a click like
		// the others.
		logViewer.addEvent(logViewer.styleddocument,v2clogevent);
		logViewer.logEventList.add(v2clogevent);

		frame.toFront();
	}

	public static void setAlwaysOnTop(boolean b){

		if(frame == null){ return; }

		frame.setAlwaysOnTop(b);

	}
	void checkMouseClick(MouseEvent mouseevent){

		if(!V2CSwingUtil.isSimpleClick(mouseevent)){ return; }

		Point point = mouseevent.getPoint();
		int i = viewToModel(point);
		Rectangle rect = null;
		try{
			rect = modelToView(i);
		}catch(BadLocationException badlocationexception) {}

		if(rect == null){ return; }

		int prevX = point.x;
		int prevY = point.y;

		// viewToModel snaps clicks past a line's end to the nearest offset; this rejects clicks
		// more than one line height to either side of that caret spot or outside its line.
		if(prevX < rect.x - rect.height || prevX > rect.x + rect.height || prevY < rect.y || prevY > rect.y + rect.height){
			return;
		}

		boolean flag = false;
		int int1 = 0;

		Iterator<V2CLogEvent> iterator = logEventList.iterator();
		while(iterator.hasNext()){
			V2CLogEvent v2clogevent = iterator.next();
			if(!flag){
				if(v2clogevent.containdInMessage(i)){
					flag = true;
					String s = v2clogevent.getSubMessage();
					if(s == null || s.length() == 0){
						break;
					}
					// Net length change: the sub-message is inserted and the one-character + is
					// removed.
					int1 = s.length() - 1;
					StyledDocument styleddocument = getStyledDocument();

					try{
						if(!V2CPlusHttpUtil.uaReadChanged && (
										s.contains("Welrazo/1.0 (twinkle/6.7; iOS11.0.3; iPhone9,2)"
												)
										||s.contains("Welrazo/1.0 (twinkle/7.0; iOS11.0.3; iPhone9,2)")
										||s.contains("Mozilla/5.0 (iPad; CPU OS 10_3_3 like Mac OS X) AppleWebKit/603.3.8 (KHTML, like Gecko) Version/10.0 Mobile/14G60 Safari/602.1"))){
							// For the listed agent strings, unless uaReadChanged is set, the first
							// User-Agent header line is dropped from the sub-message.
							s = s.replaceFirst("\n +User-Agent: .+", "");
						}

						// Inserting at the end before removing the + at the start keeps the start
						// offset valid for the removal.
						styleddocument.insertString(v2clogevent.getMessageEnd(),s,styMessage);
						styleddocument.remove(v2clogevent.getMessageStart(),1);
					} catch (BadLocationException badlocationexception1) {
						return;
					}
				}
			}else{
				// Events after the expanded one move by the net inserted length so their recorded
				// bounds still match the text.
				v2clogevent.shiftMessagePos(int1);
			}
		}

	}

	class LogViewerFrame extends JFrame {

		private V2CLogViewer logViewer = null;

		public LogViewerFrame(V2CLogViewer logViewer){
			this.logViewer = logViewer;
			init();
		}

		public V2CLogViewer getV2CLogViewer(){
			return logViewer;
		}

		private void init(){

			setTitle("ネットワークログ");
			setIconImage(V2CMain.getV2CIcon(false).getImage());
			setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			// jscrollpane must already exist, so showDialog assigns it before building this frame.
			this.add(logViewer.jscrollpane,BorderLayout.CENTER);
			JPanel panel = new JPanel();
			panel.setLayout(new FlowLayout());

			JButton button = new JButton("閉じる");
			JButton clear = new JButton("クリア");
			JButton latest = new JButton("最 新");

			panel.add(button);
			panel.add(clear);
			panel.add(latest);
			panel.add(inputUrl);

			this.add(panel,BorderLayout.SOUTH);

			button.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					dispose();
				}
			});

			clear.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					// Disposing first clears the static frame, so the following showDialog builds
					// a fresh window around the new, empty viewer.
					V2CLogger.clear();
					dispose();
					inputUrl.setText("");

					V2CLogViewer lv = new V2CLogViewer(inputUrl.getText());
					lv.showDialog();
				}
			});

			latest.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					dispose();

					V2CLogViewer lv = new V2CLogViewer(inputUrl.getText());
					lv.showDialog();
				}
			});

			pack();
			V2CAppendUtil.displayCenter(this);
		}
		@Override
		public void dispose(){
			// Nulling the shared field lets showDialog create a new window and makes addLogEvent
			// and setAlwaysOnTop do nothing until then.
			super.dispose();
			frame = null;
		}
	}
}
