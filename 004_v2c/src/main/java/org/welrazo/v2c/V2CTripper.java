/*
 * Searches for random keys whose computed trip matches a user pattern, in a Swing panel shown in
 * its own frame. The constructor builds the form from saved settings. actionPerformed validates
 * the input and starts a low-priority CalcThread, which loops while the volatile bRunning flag is
 * set, generating keys, calling V2CTrip.calc and testing each result. Matches pass through
 * addResult into the shared alResults list, and run, queued on the event thread, moves them into
 * the table. stop ends the loop, and close also saves the settings.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

public class V2CTripper extends JPanel implements ActionListener, Runnable {

  /**
   * Property key for the packed settings that saveState writes and the constructor reads: one true
   * flag among 's', 'c', 'e' and 'R' for the match mode, 'C' for case sensitivity, 'W' for the
   * search string and 'L' for the window location.
   */
  private static final String sCondKey = "Tripper.Cond";
  /**
   * Row limit: Start is refused once the table holds this many rows, and run stops the search when
   * a drained batch brings the count to this value or past it.
   */
  private static final int MAX_ENTRY = 10000;

  JFrame jFrame;
  Point pLocation;
  JTextField jtfSearchString;
  JRadioButton jrbStarts, jrbContains, jrbEnds, jrbRegExp;
  JCheckBox jcbCaseSensitive;
  JButton jbStart, jbStop;
  JTable jTable;
  DefaultTableModel tmTableModel;
  JLabel jlStatus;
  /**
   * The worker loop reads this on each pass; it is volatile so that clearing it from the event
   * thread in stop is seen, and the loop exits after its current key.
   */
  volatile boolean bRunning;
  /**
   * Matches handed from the worker thread to the event thread, with every access synchronized on
   * the list itself; each entry is a two-element array of trip then key, which is the table's
   * column order.
   */
  final ArrayList alResults = new ArrayList();
  /**
   * Set only when hideToTaskTray actually hides the frame, so restoreFromTaskTray reopens only a
   * window it hid itself.
   */
  boolean bHiddenInTaskTray;

  public V2CTripper() {
    super(new GridBagLayout());

    V2CPackedPropValue users = V2CApp.getUserProperty().getPackedValue(sCondKey);
    // With nothing saved, the defaults are contains mode and case-sensitive; saved settings that
    // carry none of the four mode flags also keep contains.
    int iCond = CONTAINS;
    boolean bCaseSensitive = true;
    String sSearchString = null;
    if (users != null) {
      if (users.getBoolean('s')) {
        iCond = STARTS;
      } else if (users.getBoolean('c')) {
        iCond = CONTAINS;
      } else if (users.getBoolean('e')) {
        iCond = ENDS;
      } else if (users.getBoolean('R')) {
        iCond = REGEXP;
      }
      bCaseSensitive = users.getBoolean('C');
      sSearchString = users.getString('W');
      pLocation = users.getPoint('L');
    }

    GridBagConstraints c = new GridBagConstraints();

    c.gridx = 0; c.gridy = 0;
    c.anchor = GridBagConstraints.WEST;
    JPanel jpanelSearchString = new JPanel(new GridBagLayout());
    {
      GridBagConstraints sc = new GridBagConstraints();
      sc.gridx = 0; sc.gridy = 0;
      sc.insets = new Insets(10, 10, 2, 0);
      jpanelSearchString.add(new JLabel("検索文字列： "), sc);
      sc.gridx++;
      jtfSearchString = new V2CTextField(8);
      if (sSearchString != null) {
        jtfSearchString.setText(sSearchString);
        // The restored text is fully selected, so typing replaces it.
        jtfSearchString.setSelectionStart(0);
        jtfSearchString.setSelectionEnd(sSearchString.length());
      }
      sc.insets = new Insets(10, 10, 2, 10);
      sc.fill = GridBagConstraints.HORIZONTAL;
      sc.weightx = 1.;
      jpanelSearchString.add(jtfSearchString, sc);
    }
    // A gridwidth of 0 is GridBagConstraints.REMAINDER, so the component spans the rest of its
    // row; it is set back to 1 below for the single-cell radio buttons.
    c.gridwidth = 0;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weightx = 1.;
    this.add(jpanelSearchString, c);
    c.fill = GridBagConstraints.NONE;
    c.weightx = 0.;

    c.gridy++;
    ButtonGroup group = new ButtonGroup();
    c.gridwidth = 1;
    c.insets = new Insets(2, 20, 2, 5);
    // createRadioButton advances c.gridx, so the four buttons land in columns 0 to 3 of one row.
    jrbStarts = this.createRadioButton("で始まる", group, c);
    c.insets = new Insets(2, 5, 2, 5);
    jrbContains = this.createRadioButton("を含む", group, c);
    jrbEnds = this.createRadioButton("で終る", group, c);
    c.insets = new Insets(2, 5, 2, 20);
    jrbRegExp = this.createRadioButton("正規表現", group, c);
    switch (iCond) {
      case STARTS:
        jrbStarts.setSelected(true);
        break;
      case CONTAINS:
        jrbContains.setSelected(true);
        break;
      case ENDS:
        jrbEnds.setSelected(true);
        break;
      case REGEXP:
        jrbRegExp.setSelected(true);
        break;
      default:
        break;
    }

    c.gridx = 0; c.gridy++;
    jcbCaseSensitive = new JCheckBox("大文字・小文字を区別する", bCaseSensitive);
    jcbCaseSensitive.setFocusable(false);
    c.insets = new Insets(0, 20, 2, 20);
    c.gridwidth = 0;
    this.add(jcbCaseSensitive, c);
    c.gridwidth = 1;

    c.gridy++;
    tmTableModel = new DefaultTableModel();
    tmTableModel.addColumn("トリップ");
    tmTableModel.addColumn("キー");
    jTable = new JTable(tmTableModel);
    jTable.addMouseListener(new V2CTablePopupListener("Tripper", this, jTable));
    V2CSwingUtil.setTableRowHeight(jTable);

    // スクロールパネルの作成。テーブルをインスタンス化の引数として指定。
    JScrollPane jsp = new JScrollPane(jTable);
    // 縦スクロールバーを常に表示。
    jsp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    // 初期の大きさを指定。
    jsp.setPreferredSize(new Dimension(100, 100));

    // JScrollPaneを配置。
    c.insets = new Insets(5, 10, 5, 10);
    c.gridwidth = 0;
    c.fill = GridBagConstraints.BOTH;
    // Only the table gets vertical weight, so any extra height from resizing the frame goes to the
    // result list.
    c.weighty = 1.;
    this.add(jsp, c);
    c.weighty = 0.;
    c.fill = GridBagConstraints.NONE;

    c.gridy++;
    jlStatus = new JLabel(" ");
    jlStatus.setForeground(Color.RED);
    c.anchor = GridBagConstraints.CENTER;
    this.add(jlStatus, c);

    c.gridy++;
    JPanel jpButtons = new JPanel();
    jbStart = new JButton("開始");
    jbStart.addActionListener(this);
    jpButtons.add(jbStart);
    jbStop = new JButton("停止");
    jbStop.addActionListener(this);
    // Stop starts disabled; setAllEnabled always sets it to the opposite of Start.
    jbStop.setEnabled(false);
    jpButtons.add(jbStop);
    this.add(jpButtons, c);
  }

  /**
   * Adds the button to the group and to this panel at the current constraints, then moves c.gridx
   * one column right, changing the caller's constraints object in place.
   */
  private JRadioButton createRadioButton(String sName, ButtonGroup group, GridBagConstraints c) {
    JRadioButton jrb = new JRadioButton(sName);
    jrb.setFocusable(false);
    group.add(jrb);
    this.add(jrb, c);
    c.gridx++;
    return jrb;
  }

  /**
   * Builds the frame on the first call and reuses it afterwards; closing only hides it, so later
   * calls just reshow and raise the same frame. A saved location is passed through
   * checkWindowPosition before it is applied.
   */
  void showWindow() {
    if (jFrame == null) {
      JFrame frame = new JFrame("簡易トリップ探索");
      frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
      frame.setContentPane(this);
      frame.pack();
      jFrame = frame;
      if (pLocation != null) {
        V2CSwingUtil.checkWindowPosition(pLocation);
        frame.setLocation(pLocation);
      }
      frame.setVisible(true);
    } else {
      if (!jFrame.isVisible()) {
        jFrame.setVisible(true);
      }
      V2CSwingUtil.toFront(jFrame);
    }
  }

  /**
   * Writes the current form into a fresh packed value under sCondKey, in the format the
   * constructor reads back; tabs in the search string become spaces, and the location is stored
   * only once a frame exists.
   */
  private void saveState() {
    V2CPackedPropValue users = new V2CPackedPropValue();
    int c = 'c';
    if (jrbStarts.isSelected()) {
      c = 's';
    } else if (jrbContains.isSelected()) {
      c = 'c';
    } else if (jrbEnds.isSelected()) {
      c = 'e';
    } else if (jrbRegExp.isSelected()) {
      c = 'R';
    }
    users.setBoolean((char)c, true);
    users.setBoolean('C', jcbCaseSensitive.isSelected());
    users.setString('W', V2CMiscUtil.replaceAll(jtfSearchString.getText(), "\t", " "));
    if (jFrame != null) users.setPoint('L', jFrame.getLocation());
    V2CApp.getUserProperty().putPackedValue(sCondKey, users);
  }

  private void showError(String sError) {
    jlStatus.setText(sError);
    Toolkit.getDefaultToolkit().beep();
  }

  /**
   * Start runs its checks in order and returns on the first failure with a red message and a beep:
   * table full, empty input, then either a regex that fails to compile or, in the plain modes, a
   * length over 10, a character outside [./0-9A-Za-z] or a disallowed last character.
   */
  public void actionPerformed(ActionEvent e) {
    Object o = e.getSource();
    if (o == jbStart) {
      jlStatus.setText(" ");
      if (tmTableModel.getRowCount() >= MAX_ENTRY) {
        this.showError("結果の数が最大数(" + MAX_ENTRY + ")に達しています");
        return;
      }
      String sSearchString = jtfSearchString.getText();
      int iLen = sSearchString.length();
      boolean bCaseSensitive = jcbCaseSensitive.isSelected();
      if (iLen == 0) {
        this.showError("検索文字列が入力されていません");
        return;
      }
      if (jrbRegExp.isSelected()) {
        try {
          if (bCaseSensitive) {
            Pattern.compile(sSearchString);
          } else {
            Pattern.compile(sSearchString, Pattern.CASE_INSENSITIVE);
          }
        } catch (Exception ex) {
          this.showError("正規表現エラー");
          return;
        }
      } else {
        if (iLen > 10) {
          this.showError("検索文字列が10文字を越えています");
          return;
        }
        char c;
        for (int i = 0; i < iLen; i++) {
          c = sSearchString.charAt(i);
          if (c != '.' && c != '/' && (c < '0' || c > '9') && (c < 'A' || c > 'Z') && (c < 'a' || c > 'z')) {
            this.showError("[./0-9A-Za-z]以外の文字が含まれています");
            return;
          }
        }
        // When case is ignored, the plain modes compare uppercased text, so the allowed set for
        // the last character is uppercased too; a search ending in 'k' becomes 'K' and is found in
        // that set.
        if (!bCaseSensitive) {
          sSearchString = sSearchString.toUpperCase();
        }
        // The last-character rule applies in ends mode, and in any mode when the string is exactly
        // 10 characters long.
        if (jrbEnds.isSelected() || iLen == 10) {
          String sEndString = ".26AEIMQUYcgkosw";
          if (!bCaseSensitive) sEndString = sEndString.toUpperCase();
          if (sEndString.indexOf(sSearchString.charAt(iLen - 1)) < 0) {
            this.showError("最後の文字は\".26AEIMQUYcgkosw\"に限られます");
            return;
          }
        }
      }

      // The controls are locked before the thread starts because CalcThread reads the mode, the
      // case option and the text from these widgets again.
      this.setAllEnabled(false);
      this.bRunning = true;
      Thread th = new CalcThread();
      th.setPriority(Thread.MIN_PRIORITY);
      th.start();
    } else if (o == jbStop) {
      this.stop();
    }
  }

  void setAllEnabled(boolean b) {
    jbStop.setEnabled(!b);
    jbStart.setEnabled(b);
    jtfSearchString.setEnabled(b);
    jrbStarts.setEnabled(b);
    jrbContains.setEnabled(b);
    jrbEnds.setEnabled(b);
    jrbRegExp.setEnabled(b);
    jcbCaseSensitive.setEnabled(b);
  }

  void close() {
    this.stop();
    this.saveState();
    if (jFrame != null && jFrame.isVisible()) jFrame.setVisible(false);
  }

  void hideToTaskTray() {
    if (jFrame != null && jFrame.isVisible()) {
      bHiddenInTaskTray = true;
      jFrame.setVisible(false);
    }
  }

  void restoreFromTaskTray() {
    if (bHiddenInTaskTray && jFrame != null && !jFrame.isVisible()) jFrame.setVisible(true);
    bHiddenInTaskTray = false;
  }

  /**
   * Clears the flag the worker polls and unlocks the form without waiting for the thread, which
   * finishes its current pass before exiting.
   */
  void stop() {
    this.setAllEnabled(true);
    this.bRunning = false;
  }

  private static final int STARTS = 0, CONTAINS = 1, ENDS = 2, REGEXP = 3;

  /**
   * Each pass builds a random key of up to 8 bytes, hashes it with V2CTrip.calc and tests the trip
   * against the chosen condition; passing keys are added until bRunning is cleared.
   */
  private class CalcThread extends Thread {
    public void run() {
      int iCond;
      if (jrbStarts.isSelected()) {
        iCond = STARTS;
      } else if (jrbContains.isSelected()) {
        iCond = CONTAINS;
      } else if (jrbEnds.isSelected()) {
        iCond = ENDS;
      } else if (jrbRegExp.isSelected()) {
        iCond = REGEXP;
      } else {
        iCond = CONTAINS;
      }
      boolean bCaseSensitive = jcbCaseSensitive.isSelected();
      String sSearchString = jtfSearchString.getText();
      Matcher m = null;
      if (iCond == REGEXP) {
        Pattern p;
        if (bCaseSensitive) {
          p = Pattern.compile(sSearchString);
        } else {
          p = Pattern.compile(sSearchString, Pattern.CASE_INSENSITIVE);
          // For a regex, the pattern flag handles case, so bCaseSensitive is forced true and the
          // loop matches the trip unchanged instead of uppercasing it.
          bCaseSensitive = true;
        }
        // The same Matcher is reused for every trip through reset.
        m = p.matcher("");
      } else if (!bCaseSensitive) {
        sSearchString = sSearchString.toUpperCase();
      }
      Random rnd = new Random(System.currentTimeMillis());
      // Slot n holds a buffer of exactly n bytes, so a key shorter than 8 bytes reaches
      // V2CTrip.calc at its real length without a new allocation; slot 0 stays null because empty
      // keys are skipped.
      byte[][] keyBuffers = new byte[8][];
      keyBuffers[0] = null;
      keyBuffers[1] = new byte[1];
      keyBuffers[2] = new byte[2];
      keyBuffers[3] = new byte[3];
      keyBuffers[4] = new byte[4];
      keyBuffers[5] = new byte[5];
      keyBuffers[6] = new byte[6];
      keyBuffers[7] = new byte[7];
      byte[] tmpKeyBuffer = new byte[8];
      while (bRunning) {
        byte[] keyBuffer = tmpKeyBuffer;
        int idx = 0;
        int lastPutCode = 0;
        for (int i = 0; i < 8; i++) {
          // nextInt() % 95 lies in -94..94. Adding 95 to a negative value gives 0..94, and adding
          // 32 gives a printable code from 32 to 126; for example, -100 % 95 is -5, which becomes
          // 90 and then 122, 'z'.
          int currPutCode = rnd.nextInt() % 95;
          if (currPutCode < 0) currPutCode += 95;
          currPutCode += 32;
          // An 'r' right after a written '&' removes that '&' and writes nothing, and lastPutCode
          // falls back to the byte that is now last (0 if none). '<', '>' and '"' are never
          // written but still become lastPutCode. So draws 'a', '&', 'r' leave just "a".
          if (currPutCode == 'r' && lastPutCode == '&') {
            --idx;
            if (idx > 0) lastPutCode = keyBuffer[idx - 1];
            else lastPutCode = 0;
          } else {
            if (currPutCode != '<' && currPutCode != '>' && currPutCode != '"') {
              keyBuffer[idx++] = (byte)currPutCode;
            }
            lastPutCode = currPutCode;
          }
        }
        if (idx <= 0) continue;
        if (idx < 8) {
          // Copies the idx bytes into the exact-length buffer; these buffers are overwritten on
          // the next pass, so a match is turned into a String right away.
          keyBuffer = keyBuffers[idx];
          for (int i = idx - 1; i >= 0; i--) keyBuffer[i] = tmpKeyBuffer[i];
        }
        String sTrip = V2CTrip.calc(keyBuffer);
        // A null trip is skipped and never counts as a match.
        if (sTrip == null) continue;
        String sTmp;
        if (bCaseSensitive) sTmp = sTrip;
        else sTmp = sTrip.toUpperCase();
        boolean bMatched = false;
        switch (iCond) {
          case STARTS:
            bMatched = sTmp.startsWith(sSearchString);
            break;
          case CONTAINS:
            bMatched = sTmp.indexOf(sSearchString) >= 0;
            break;
          case ENDS:
            bMatched = sTmp.endsWith(sSearchString);
            break;
          case REGEXP:
            m.reset(sTmp);
            bMatched = m.find();
            break;
          default:
            break;
        }
        if (bMatched) {
          V2CTripper.this.addResult(new String(keyBuffer), sTrip);
        }
      }
    }
  }

  /**
   * Called on the worker thread: it queues the pair under the list's lock and schedules run on the
   * event thread, which alone touches the table model. Each run drains everything pending, so a
   * later scheduled run may find the list empty.
   */
  void addResult(String sKey, String sTrip) {
    synchronized (alResults) {
      alResults.add(new String[] { sTrip, sKey } );
    }
    SwingUtilities.invokeLater(this);
  }

  /**
   * Runs a command given by its code. "C" copies the selected rows as trip-tab-key lines in table
   * order, "CK" copies the key of the lead selected row with a '#' prefix, "CA" copies every row,
   * "D" deletes the selected rows and "DA" empties the table. Null and unknown codes do nothing.
   */
  void performAction(String sAction) {
    if (sAction == null) return;
    DefaultTableModel model = tmTableModel;
    if (sAction.equals("C")) {
      int[] rows = jTable.getSelectedRows();
      if (rows != null && rows.length > 0) {
        StringBuffer sb = new StringBuffer();
        Arrays.sort(rows);
        for (int i = 0; i < rows.length; i++) {
          sb.append((String) model.getValueAt(rows[i], 0));
          sb.append('\t');
          sb.append((String) model.getValueAt(rows[i], 1));
          sb.append('\n');
        }
        V2CMain.copyString(sb.toString());
      }
    } else if (sAction.equals("CK")) {
      int row = jTable.getSelectedRow();
      if (row >= 0) {
        V2CMain.copyString(new StringBuffer().append('#').append((String) model.getValueAt(row, 1)).toString());
      }
    } else if (sAction.equals("CA")) {
      StringBuffer sb = new StringBuffer();
      int count = model.getRowCount();
      for (int i = 0; i < count; i++) {
        sb.append((String) model.getValueAt(i, 0));
        sb.append('\t');
        sb.append((String) model.getValueAt(i, 1));
        sb.append('\n');
      }
      V2CMain.copyString(sb.toString());
    } else if (sAction.equals("D")) {
      int[] rows = jTable.getSelectedRows();
      if (rows != null && rows.length > 0) {
        Arrays.sort(rows);
        // Deleting from the highest index down keeps the remaining indices valid; removing row 2
        // first would shift row 5 to 4.
        for (int i = rows.length - 1; i >= 0 ; i--) {
          model.removeRow(rows[i]);
        }
      }
    } else if (sAction.equals("DA")) {
      for (int i = model.getRowCount() - 1; i >= 0; i--) {
        model.removeRow(i);
      }
    }
  }

  /**
   * Runs on the event thread through invokeLater from addResult: it appends all pending matches in
   * arrival order, clears the list, and calls stop once the row limit is reached, which also ends
   * the worker loop.
   */
  public void run() {
    synchronized (alResults) {
      for (int i = 0; i < alResults.size(); i++) {
        tmTableModel.addRow((String[]) alResults.get(i));
      }
      alResults.clear();
      if (tmTableModel.getRowCount() >= MAX_ENTRY) this.stop();
    }
  }

}
