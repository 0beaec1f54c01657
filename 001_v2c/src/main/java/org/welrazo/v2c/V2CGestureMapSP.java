/*
 * Builds a settings panel for choosing which mouse gesture triggers each action, one V2CGestureMap
 * at a time. The map combo box selects a map, and ActionTableModel turns that map's configurable
 * actions and its gesture-to-action-name entries into table rows; the filter field rebuilds those
 * rows. Gestures are recorded by drawing in the jpStart square: GestureListener drives the static
 * V2CGestureMap recognizer, switching its global settings for the length of one gesture, and
 * writes the result into jtfGestureString. The Set, Add and Delete buttons then update both the
 * map and the selected table row, and set bChanged. Static fields carry the chosen map and scroll
 * position from postShowDialog to the next panel's constructor and preShowDialog.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.MouseInputAdapter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

public class V2CGestureMapSP extends JPanel implements V2CGestureMapConstants, ActionListener {

  /**
   * Column headers: column 0 shows the gesture and the last column shows the action; their count
   * fixes nColumns.
   */
  static final String[] slColNames = {"ジェスチャ", "アクション"};

  /**
   * Each row is an Object[nColumns + 1]: index 0 is the displayed gesture, index nColumns - 1 the
   * action, and index nColumns a hidden copy of the gesture that getGesture reads. An action with
   * several gestures gets one row per gesture, kept next to each other; an action with none keeps
   * a single row with a null gesture.
   */
  private class ActionTableModel extends AbstractTableModel {

    int nColumns = slColNames.length;

    V2CAbstractAction[] vlAbstractActions;

    /**
     * Rows in display order, with filter matches first.
     */
    ArrayList vActions = new ArrayList();

    boolean bImagePopup;
    /**
     * Number of leading rows that matched the filter; the renderer paints their action red, so
     * inserts and removals inside that block adjust it.
     */
    int nFiltered;

    ActionTableModel() {
    }

    /**
     * Rebuilds the rows from the same action list using the current sLastFilterWords, then scrolls
     * to the top, where the matches are.
     */
    void filterActions() {
      setActions(vlAbstractActions);
      scrollLater(0);
    }

    void setActions(V2CAbstractAction[] pList2) {
      vlAbstractActions = pList2;

      try {
        bImagePopup = gmCurrentGestureMap.getName().equals("ImagePopup");
        vActions.clear();

        V2CAbstractAction[] list = vlAbstractActions;
        // An empty or null list leaves no rows; the finally block still notifies the table.
        if (list == null || list.length == 0) return;
        String filter = V2CMiscUtil.normalizeCase(sLastFilterWords);
        ArrayList list1 = new ArrayList();

        for (int i = 0; i < list.length; i++) {
          V2CAbstractAction action = list[i];

          Object[] arr = new Object[nColumns + 1];
          arr[nColumns - 1] = action;

          String s = V2CMiscUtil.normalizeCase(action.toString());
          // With an empty filter nothing matches, so every row keeps its list order and nFiltered
          // ends at 0.
          if (filter.length() > 0 && s.indexOf(filter) >= 0) {
            list1.add(arr);
          } else {
            vActions.add(arr);
          }
        }

        nFiltered = list1.size();
        // Matches move to the front in their own order, e.g. actions A, B, C with only B matching
        // give rows B, A, C and nFiltered 1.
        vActions.addAll(0, list1);

        // Entries whose value is null or names no known action are skipped; values are cast to
        // String.
        for (Iterator it = gmCurrentGestureMap.getKeyIterator(); it.hasNext(); ) {
          String key = (String) it.next();
          Object o = gmCurrentGestureMap.get(key);
          if (o == null) continue;
          String name = (String) o;
          V2CAbstractAction ca = V2CAction.getAction(name);
          if (ca == null) continue;

          // Look backwards, so the last row holding the action gets the gesture.
          for (int i = vActions.size() - 1; i >= 0; i--) {
            Object[] arr = (Object[]) vActions.get(i);
            V2CAbstractAction action = (V2CAbstractAction) arr[nColumns - 1];
            if (action == ca) {
              // Example: action A mapped to g1 and g2 — g1 fills A's empty row, then g2 finds that
              // row as A's last and setGesture inserts a new row after it, so A's rows stay
              // together.
              setGesture(i, key, true);
              break;
            }
          }
        }
      } finally {
        // Runs on every exit, including the early return, so the table never shows stale rows.
        fireTableDataChanged();
      }
    }

    /**
     * When bAdd is false or the row has no gesture yet, the row's gesture is overwritten in place.
     * Otherwise a new row with the same action is inserted after it, growing nFiltered if the row
     * is inside the matched block: a gesture added to row 0 with nFiltered 2 inserts row 1 and
     * makes nFiltered 3.
     */
    private void setGesture(int row, String gesture, boolean bAdd) {
      if (gesture == null) return;
      Object[] arr = (Object[]) vActions.get(row);
      if (!bAdd || arr[nColumns] == null) {
        for (int i = 0; i < nColumns - 1; i++) {
          arr[i] = null;
        }
      } else {
        Object action = arr[nColumns - 1];
        arr = new Object[nColumns + 1];
        vActions.add(row + 1, arr);
        arr[nColumns - 1] = action;
        if (row < nFiltered) {
          nFiltered++;
        }
      }
      // After an insert, arr is the new row, so the existing row keeps its gesture.
      arr[nColumns] = gesture;
      arr[0] = gesture;
    }

    /**
     * Compares the row count before and after to choose the table event: same count means the row
     * changed in place, one more means row + 1 was inserted.
     */
    void gestureChanged(int row, String gesture, boolean bAdd) {
      int oldsize = vActions.size();
      setGesture(row, gesture, bAdd);
      if (vActions.size() == oldsize) {
        fireTableRowsUpdated(row, row);
      } else {
        if (vActions.size() == oldsize + 1) fireTableRowsInserted(row + 1, row + 1);
      }
    }

    void clearGesture(int row) {
      // Clear the row's gesture; the row itself is removed when a neighbouring row
      // holds the same action.
      Object[] arr = (Object[]) vActions.get(row);
      arr[nColumns] = null;
      for (int i = 0; i < nColumns - 1; i++) {
        arr[i] = null;
      }

      boolean bSA = false;  // whether a neighbouring row holds the same action.
      V2CAbstractAction action = (V2CAbstractAction) arr[nColumns - 1];
      // Only direct neighbours are checked, which works because rows of one action are kept
      // adjacent. An action's last row is blanked rather than removed, so every action stays
      // listed: with rows A:g1, A:g2, B:g3, clearing row 1 removes it, while clearing row 2 only
      // blanks it.
      if (row > 0) {
        arr = (Object[]) vActions.get(row - 1);
        bSA = (action == arr[nColumns - 1]);
      }
      if (!bSA && row < vActions.size() - 1) {
        arr = (Object[]) vActions.get(row + 1);
        bSA = (action == arr[nColumns - 1]);
      }

      if (bSA) {  // this row is not needed any more.
        vActions.remove(row);
        // Removing a row inside the matched block shrinks that block.
        if (row < nFiltered) {
          nFiltered--;
        }
        fireTableRowsDeleted(row, row);
      } else {
        fireTableRowsUpdated(row, row);
      }
    }

    /**
     * Out-of-range rows, such as -1 when nothing is selected, give null.
     */
    V2CAbstractAction getAction(int row) {
      if (row < 0 || row >= vActions.size()) return null;
      return (V2CAbstractAction) ((Object[]) vActions.get(row))[nColumns - 1];
    }

    /**
     * Reads the hidden copy; null for a row without a gesture.
     */
    String getGesture(int row) {
      if (row < 0 || row >= vActions.size()) return null;
      return (String) ((Object[]) vActions.get(row))[nColumns];
    }

    public int getRowCount() {
      return vActions.size();
    }

    public int getColumnCount() {
      return nColumns;
    }

    public String getColumnName(int column) {
      return slColNames[column];
    }


    /**
     * Column 0 yields the gesture string, column 1 the action object, which the default renderer
     * shows through toString.
     */
    public Object getValueAt(int i, int column) {
      return ((Object[]) vActions.get(i))[column];
    }
  }

  /**
   * Indexed in step with the map combo entries and with the index passed to
   * getGestureActionsToConfigure.
   */
  V2CGestureMap[] vgmlGestureMaps;
  /**
   * Map being edited, shared by the table model, the buttons and GestureListener; set by
   * gestureMapSelectionChanged.
   */
  V2CGestureMap gmCurrentGestureMap;

  JCheckBox jcbUseGesture;
  /**
   * Global use-gesture setting at construction; endGesture restores it after each recorded
   * gesture.
   */
  final boolean bUseGesture;
  /**
   * Global left-button setting at construction, likewise restored after each gesture.
   */
  final boolean bUseLeftButton = V2CGestureMap.getUseLeftButton();
  JCheckBox jcbUseRightButton;
  /**
   * True once gesture use was already on or the user clicked the checkbox; while false, the first
   * Set or Add ticks the checkbox.
   */
  boolean bUseGesture0;
  boolean bTmpUseLeftButton;  // temporary use/non-use the left button as a gesture.

  JComboBox jcbComponent;

  /**
   * Refilters the table as the filter text changes; the constructor creates it without keeping a
   * reference.
   */
  private class FilterListener extends V2CTextChangeListener {

    public void changedUpdate(DocumentEvent e) {
      if (isComposing()) return;
      // Stored before refiltering because setActions reads sLastFilterWords.
      sLastFilterWords = jtfFilter.getText();
      tmAction.filterActions();
    }

    FilterListener() {
      super(jtfFilter);
    }
  }

  JTextField jtfFilter;
  String sLastFilterWords;

  ActionTableModel tmAction;
  JTable jtActions;
  JScrollPane jScrollPane;
  Color cFG;

  JComboBox jcbThreshold;

  JPanel jpStart;
  JTextField jtfGestureString;

  JButton jbSet;
  JButton jbAdd;
  JButton jbClear;

  JLabel jlStatus;

  /**
   * Set by Set, Add and Delete; never cleared here.
   */
  boolean bChanged;

  /**
   * iStartSize is the first side length of the drawing square; a threshold change replaces it with
   * the threshold value.
   */
  public V2CGestureMapSP(V2CGestureMap[] pgmList, int iStartSize) {
    super(new GridBagLayout());
    vgmlGestureMaps = pgmList;
    sLastFilterWords = "";

    bUseGesture = bUseGesture0 = V2CGestureMap.getUseGesture();

    GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
    gbc.insets = new Insets(3, 3, 3, 3);

    jcbUseGesture = V2CSwingUtil.addCheckBox("マウスジェスチャを使用する", bUseGesture, this, gbc, true);
    jcbUseGesture.addActionListener(this);
    // The right-button checkbox exists only on Macintosh; elsewhere jcbUseRightButton stays null,
    // which getUseLeftButton and GestureListener test.
    if (V2CApp.isMacintosh()) {
      jcbUseRightButton = new JCheckBox("マウスの右ボタンを使用する", !bUseLeftButton);
      jcbUseRightButton.setFocusable(false);
      add(jcbUseRightButton, gbc);
      gbc.gridy++;
    }

    JComboBox jcb = V2CSwingUtil.createComboBox(pgmList);
    jcbComponent = jcb;
    jcb.setFocusable(false);
    jcb.setMaximumRowCount(20);
    jcb.addActionListener(this);
    gbc.weightx = 1;
    add(jcb, gbc);

    gbc.anchor = GridBagConstraints.EAST;
    JTextField jtf = V2CSwingUtil.createTextField(6);
    jtfFilter = jtf;
    new FilterListener();
    add(jtf, gbc);

    gbc.gridx = 0;
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.gridy++;

    tmAction = new ActionTableModel();
    JTable jt = new JTable(tmAction);
    jtActions = jt;
    jt.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    jt.setColumnSelectionAllowed(false);
    TableColumnModel columnModel = jt.getColumnModel();
    // Paints the action column red for rows in the filter-matched block.
    columnModel.getColumn(slColNames.length - 1).setCellRenderer(new DefaultTableCellRenderer() {
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                     boolean hasFocus, int row, int column) {
        Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        c.setForeground((row >= tmAction.nFiltered) ? cFG : Color.RED);
        return c;
      }
    });
    jScrollPane = V2CSwingUtil.createScrollPaneForTable(jt, 200);
    gbc.fill = GridBagConstraints.BOTH;
    gbc.weightx = 1;
    gbc.weighty = 1;
    add(jScrollPane, gbc);

    gbc.weightx = 0;
    gbc.weighty = 0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridy++;

    JPanel pStart = new JPanel(new GridBagLayout());
    GridBagConstraints gbc2 = new GridBagConstraints();
    gbc2.gridx = 0;
    gbc2.gridy = 0;
    Insets insets1 = new Insets(4, 2, 4, 2);
    gbc2.insets = insets1;

    pStart.add(new JLabel("閾距離："), gbc2);

    gbc2.gridx++;
    // Nineteen choices: 10, 15, ..., 100.
    String[] slThreshold = new String[19];
    for (int i = 0; i < slThreshold.length; i++) {
      slThreshold[i] = String.valueOf(i * 5 + 10);
    }
    jcb = V2CSwingUtil.createComboBox(slThreshold);
    jcbThreshold = jcb;
    // Maps the current threshold to an index, rounding down between steps: 35 gives (35 - 10) / 5
    // = 5, shown as "35"; 37 also gives 5.
    jcb.setSelectedIndex(V2CMiscUtil.restrictRange(0, (V2CGestureMap.nThreshold - 10) / 5, slThreshold.length - 1));
    jcb.addActionListener(this);
    jcb.setFocusable(false);
    gbc2.insets = new Insets(4, 2, 4, 20);
    pStart.add(jcb, gbc2);

    gbc2.insets = insets1;
    gbc2.gridx++;

    JPanel jp = new JPanel();
    jpStart = jp;
    jp.setBackground(Color.WHITE);
    Dimension dim = new Dimension(iStartSize, iStartSize);
    jp.setPreferredSize(dim);
    jp.setMinimumSize(dim);
    jp.setBorder(new EtchedBorder(EtchedBorder.LOWERED));

    // One listener handles press, drag, release and wheel so bInGesture carries across them.
    GestureListener gl = new GestureListener();
    jp.addMouseListener(gl);
    jp.addMouseMotionListener(gl);
    jp.addMouseWheelListener(gl);
    pStart.add(jp, gbc2);

    gbc2.gridx++;

    jtf = new JTextField(15);
    jtfGestureString = jtf;
    // Read-only; only GestureListener fills it.
    jtf.setFocusable(false);
    jtf.setEditable(false);
    gbc2.weightx = 1;
    gbc2.fill = GridBagConstraints.HORIZONTAL;
    pStart.add(jtf, gbc2);
    gbc2.weightx = 0;
    gbc2.fill = GridBagConstraints.NONE;

    gbc2.gridx++;

    // createButton advances gridx, placing the three buttons side by side.
    jbSet = createButton("設定", pStart, gbc2);
    jbAdd = createButton("追加", pStart, gbc2);
    jbClear = createButton("削除", pStart, gbc2);

    gbc.fill = GridBagConstraints.HORIZONTAL;
    add(pStart, gbc);

    gbc.gridy++;

    JLabel jl = new JLabel("設定無し");
    jlStatus = jl;
    gbc.fill = GridBagConstraints.NONE;
    add(jl, gbc);

    // setSelectedIndex fires the combo's action event, so actionPerformed loads the table through
    // gestureMapSelectionChanged; this must come after tmAction and jtfGestureString exist.
    jcbComponent.setSelectedIndex(iSelectedTableIndex);
  }

  private JButton createButton(String sLabel, JPanel pParent, GridBagConstraints gbc) {
    JButton jb = new JButton(sLabel);
    jb.setFocusable(false);
    jb.addActionListener(this);
    pParent.add(jb, gbc);
    gbc.gridx++;
    return jb;
  }

  /**
   * An out-of-range index such as -1 is ignored, keeping the previous map and rows.
   */
  void gestureMapSelectionChanged() {
    int i = jcbComponent.getSelectedIndex();
    if (i < 0 || i >= slGestureMapName.length) return;
    gmCurrentGestureMap = vgmlGestureMaps[i];
    tmAction.setActions(V2CAction.getGestureActionsToConfigure(i));
    updateStatus();
  }

  /**
   * Shows the action bound to the recorded gesture in the current map, or the default label when
   * the gesture is empty, absent, not mapped to a String, or names an unknown action.
   */
  private void updateStatus() {
    String status = "設定無し";
    String gestureString = jtfGestureString.getText();
    if (gestureString.length() > 0) {
      Iterator it = gmCurrentGestureMap.getKeyIterator();
      while (it.hasNext()) {
        if (gestureString.equals(it.next())) {
          Object action = gmCurrentGestureMap.get(gestureString);
          if (action instanceof String) {
            V2CAbstractAction ca = V2CAction.getAction((String) action);
            if (ca != null) {
              status = ca.toString();
            }
          }
          break;
        }
      }
    }
    jlStatus.setText(status);
  }

  /**
   * Set (bAdd false) replaces the selected row's gesture; Add gives its action a further gesture.
   */
  void setGesture(boolean bAdd) {
    String gesture = jtfGestureString.getText();
    if (gesture == null || gesture.length() == 0) return;

    int row = jtActions.getSelectedRow();
    if (row < 0) return;
    V2CAbstractAction ca = tmAction.getAction(row);
    if (ca == null) return;

    // Refuse a gesture that is already assigned.
    Iterator it = gmCurrentGestureMap.getKeyIterator();
    while (it.hasNext()) {
      if (gesture.equals(it.next())) {
        // Any existing entry counts, including the same row's, so one gesture never maps to two
        // actions in a map.
        Toolkit.getDefaultToolkit().beep();
        return;
      }
    }

    // Without this removal the old gesture would remain in the map while the row shows only the
    // new one.
    if (!bAdd) {
      String oldGesture = tmAction.getGesture(row);
      if (oldGesture != null) {
        gmCurrentGestureMap.remove(oldGesture);
      }
    }
    gmCurrentGestureMap.put(gesture, ca.getName());
    tmAction.gestureChanged(row, gesture, bAdd);
    bChanged = true;

    // Switches gesture use on for the first assignment, unless the user has already clicked the
    // checkbox.
    if (!bUseGesture0 && !jcbUseGesture.isSelected()) {
      bUseGesture0 = true;
      jcbUseGesture.setSelected(true);
    }
  }

  void clearGesture() {
    int row = jtActions.getSelectedRow();
    if (row < 0) return;
    V2CAbstractAction ca = tmAction.getAction(row);
    if (ca == null) return;

    String gesture = tmAction.getGesture(row);
    // The map entry is removed even when the table row itself stays.
    if (gesture != null) gmCurrentGestureMap.remove(gesture);
    tmAction.clearGesture(row);
    bChanged = true;
  }

  int getThreshold() {
    // Inverse of the constructor's mapping: index 4 gives 30.
    return jcbThreshold.getSelectedIndex() * 5 + 10;
  }

  public void actionPerformed(ActionEvent e) {
    Object src = e.getSource();
    if (src == jcbUseGesture) {
      // Either click direction counts, so setGesture stops overriding the user's choice.
      bUseGesture0 = true;
    } else if (src == jcbComponent) {
      gestureMapSelectionChanged();
    } else if (src == jbSet) {
      setGesture(false);
    } else if (src == jbAdd) {
      setGesture(true);
    } else if (src == jbClear) {
      clearGesture();
    } else if (src == jcbThreshold) {
      // Resizes the drawing square to the threshold, e.g. "40" gives 40 by 40, and revalidates to
      // relayout.
      int th = getThreshold();
      Dimension dim = new Dimension(th, th);
      jpStart.setPreferredSize(dim);
      jpStart.setMinimumSize(dim);
      revalidate();
    }
  }

  // Restores the scroll position saved in `postShowDialog'.
  void preShowDialog() {
    // A value of 0 needs no scroll.
    if (iSBValue > 0) {
      scrollLater(iSBValue);
    }
  }

  /**
   * Deferred with invokeLater so the scroll is applied after any layout already queued.
   */
  private void scrollLater(final int scrollValue) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        JScrollBar jsb = jScrollPane.getVerticalScrollBar();
        if (jsb != null) jsb.setValue(scrollValue);
      }
    });
  }

  /**
   * Saves the chosen map and scroll value into the static fields for the next panel.
   */
  void postShowDialog() {
    int iSel = jcbComponent.getSelectedIndex();
    if (iSel >= 0 && iSel < slGestureMapName.length) {
      iSelectedTableIndex = iSel;
    }

    JScrollBar jsb = jScrollPane.getVerticalScrollBar();
    if (jsb != null) iSBValue = jsb.getValue();
  }

  boolean isChanged() {
    return bChanged;
  }

  boolean getUseGesture() {
    return jcbUseGesture.isSelected();
  }

  /**
   * Always false when there is no right-button checkbox.
   */
  boolean getUseLeftButton() {
    if (jcbUseRightButton != null) {
      return !jcbUseRightButton.isSelected();
    }
    return false;
  }

  private static int iSelectedTableIndex;
  private static int iSBValue;  // scroll bar value

  private class GestureListener extends MouseInputAdapter implements MouseWheelListener {

    /**
     * Stays 0 here, so dragging updates the field once the recognizer reports at least one stroke.
     */
    int nGestureCount;
    boolean bInGesture;

    public void mouseDragged(MouseEvent e) {
      if (!bInGesture) return;
      // A false result abandons the gesture and clears the field.
      if (!gmCurrentGestureMap.mouseDragged(e)) {
        bInGesture = false;
        jtfGestureString.setText("");
        return;
      }
      if (V2CGestureMap.getCurrentStrokeCount() <= nGestureCount) return;
      String s = V2CGestureMap.getCurrentGestureString(false);
      // The " <" suffix marks a gesture still in progress.
      jtfGestureString.setText(s + " <");
    }

    public void mousePressed(MouseEvent e) {
      int button = e.getButton();

      if (bInGesture) {
        // Another button pressed during a gesture is appended to it.
        bInGesture = false;
        String gs = V2CGestureMap.getCurrentGestureString(true);
        // No suffix is added when bTmpUseLeftButton is true or for buttons outside 1, 2 and 4 to
        // 7; a middle press while drawing appends "M", a button 3 press ends the gesture with its
        // strokes only.
        if (bTmpUseLeftButton || (button != 1 && button != 2
            && (button < 4 || button > 7))) {
        } else {
          String buttonStr;
          switch (button) {
            case 1:
              buttonStr = "L";
              break;
            case 2:
              buttonStr = "M";
              break;
            case 4:
              buttonStr = "W\u2190";
              break;
            case 5:
              buttonStr = "W\u2192";
              break;
            case 6:
              buttonStr = "X1";
              break;
            case 7:
              buttonStr = "X2";
              break;
            default:
              buttonStr = "";
              break;
          }
          gs += buttonStr;
        }
        jtfGestureString.setText(gs);
        endGesture();
      } else if (button == 6 || button == 7) {
        String gs = button == 6 ? "x1" : "x2";
        if ((e.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) != 0) gs = "S" + gs;
        jtfGestureString.setText(gs);
        endGesture();
      } else {  // start a new gesture
        // The global use-gesture setting is switched on so the recognizer runs even while gestures
        // are disabled.
        if (!bUseGesture) V2CGestureMap.setUseGesture(true);
        // We set it here, back to what it was at the end of this gesture
        if (jcbUseRightButton != null) {
          bTmpUseLeftButton = !jcbUseRightButton.isSelected();
          if (bTmpUseLeftButton != bUseLeftButton) {
            V2CGestureMap.setUseLeftButton(bTmpUseLeftButton);
          }
        }
        gmCurrentGestureMap.mousePressed(e, true);
        // If the recognizer did not start a gesture, nothing is recorded.
        if (!V2CGestureMap.isInGesture()) return;
        jtfGestureString.setText(" <");
        bInGesture = true;
        nGestureCount = 0;
        V2CGestureMap.setFromSettingPanel(true);
      }
    }

    public void mouseReleased(MouseEvent e) {
      if (!bInGesture) return;
      bInGesture = false;
      // On release the recorded strokes become the gesture, without the " <" marker.
      jtfGestureString.setText(V2CGestureMap.getCurrentGestureString(false));
      endGesture();
    }

    /**
     * The wheel ends a gesture: "S" when Shift was down, then "W↑" for negative scroll units or
     * "W↓" otherwise, but only when the map accepts the wheel event.
     */
    public void mouseWheelMoved(MouseWheelEvent e) {
      if (!bInGesture) return;
      bInGesture = false;
      StringBuffer sb = new StringBuffer();
      if (V2CGestureMap.bShiftDown) sb.append('S');
      if (gmCurrentGestureMap.mouseWheelMoved(e)) {
        sb.append('W');
        sb.append(e.getUnitsToScroll() < 0 ? '↑' : '↓');
      }
      jtfGestureString.setText(sb.toString());
      endGesture();
    }

    /**
     * Undoes the temporary global settings made in mousePressed and refreshes the status label so
     * it shows the action already bound to the new gesture.
     */
    private void endGesture() {
      if (V2CGestureMap.isInGesture()) V2CGestureMap.endGesture();
      if (!bUseGesture) V2CGestureMap.setUseGesture(false);
      if (jcbUseRightButton != null && bTmpUseLeftButton != bUseLeftButton) {
        V2CGestureMap.setUseLeftButton(bUseLeftButton);
      }
      V2CGestureMap.setFromSettingPanel(false);
      updateStatus();
    }
  }

}
