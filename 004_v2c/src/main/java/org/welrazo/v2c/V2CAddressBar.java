/*
 * A toolbar panel with a URL text field and a go button. A single instance is created lazily and
 * kept in a static field; the static helpers act on it and do nothing until it exists. Enter in
 * the field, the button, and the paste-and-open action all reach openLocation. That method handles
 * downloads from the V2C base URL itself and passes any other address to openUnknownLink. A width
 * from the user properties, held in nFixedWidth, overrides the panel's preferred, minimum and
 * maximum widths. Selection handling goes through the focus listener when V2CApp.isWinType() is
 * true, and through the popup listener otherwise.
 */
package org.welrazo.v2c;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;

public class V2CAddressBar extends JPanel
    implements V2CEditOperation,
               ActionListener,
               V2CKeyPopupMenu,
               FocusListener {
    private static final String
      sWidthKey = "AddressBar.Width";

    /**
     * Read once when the class initializes. When true, the constructor registers the focus
     * listener, and PopupListener.setupAction returns before any selection handling.
     */
    private static final boolean
      bWinSelection = V2CApp.isWinType();

    /**
     * Stays null until getInstance runs; setComponentSize, resetFont and setAddressText return
     * early while it is null.
     */
    private static V2CAddressBar
      vAddresBar = null;

    static void setComponentSize() {
      if (V2CAddressBar.vAddresBar == null)
        //ツールバー（＝にコントロールパネル）は生成されていない
        return;

      //ダイアログ
      boolean fixed = V2CAddressBar.nFixedWidth > 0;
      // The dialog starts from whether a fixed width is active and from the bar's current
      // on-screen width, not from the stored value.
      V2CToolBarComponentSettingPanel ctoc =
        new V2CToolBarComponentSettingPanel(fixed,
                                            V2CAddressBar.vAddresBar.getWidth());
      if (!ctoc.showDialog())
        return; //キャンセル

      //設定を変更する
      V2CProperty userProperty = V2CMain.getUserProperty();
      int fixedWidth = ctoc.getFixedWidth();
      //変更がなければなにもしない
      if (fixedWidth == V2CAddressBar.nFixedWidth)
        return;
      //実際に変更
      V2CAddressBar.nFixedWidth = fixedWidth;
      // Zero or a negative value means no fixed width, so the key is removed rather than stored.
      if (fixedWidth > 0)
        userProperty.putInt(sWidthKey,
                                  fixedWidth);
      else
        userProperty.remove(sWidthKey);
      //レイアウトを再計算させる（親が幅を再計算出来るようにまず自分から）
      V2CAddressBar.vAddresBar.invalidate();
      // The toolbar class is resolved by name on first use and cached in toolBarClass.
      // getAncestorOfClass walks up the parents and yields null if the bar is not inside a
      // toolbar. The bar invalidates itself first so the toolbar's revalidate recomputes its size.
      V2CToolBar toolBar =
        (V2CToolBar)SwingUtilities.getAncestorOfClass(toolBarClass == null?
                                                      (toolBarClass = classForName("org.welrazo.v2c.V2CToolBar")) :
                                                      toolBarClass,
                                                      V2CAddressBar.vAddresBar);
      if (toolBar != null) {
        toolBar.revalidate();
        toolBar.repaint();
      }
    }

    static void resetFont() {
      // Setting the font to null makes the field take its font from its parent again.
      if (V2CAddressBar.vAddresBar != null)
        V2CAddressBar.vAddresBar.jtfAddress.setFont(null);
    }

    public static void setAddressText(String location) {
      if (V2CAddressBar.vAddresBar == null)
        return;
      V2CAddressBar.vAddresBar.setText(location);
    }

    static V2CAddressBar getInstance() {
      if (V2CAddressBar.vAddresBar == null)
        //生成されていなければ生成
        V2CAddressBar.vAddresBar = new V2CAddressBar();
      return V2CAddressBar.vAddresBar;
    }

    static void openLocation() {
      String[] strButtons;
      if (V2CWebBrowserUtil.checkJDIC())
        strButtons = new String[] {"開く", "外部ブラウザ", "内部ブラウザ", "キャンセル"};
      else
        strButtons = new String[] {"開く", "外部ブラウザ", "キャンセル"};
      // Cancel is always the last label, so cancelIndex is 3 with JDIC and 2 without. Without JDIC
      // a result of 2 is cancel and returns here, so the internal-browser branch below is
      // reachable only when its button exists.
      final int cancelIndex = strButtons.length - 1;
      V2CInputDialog dialog = 
        new V2CInputDialog(null,
                           "URL：",
                           null,
                           null,
                           40,
                           "URLを開く");
      int result = dialog.showDialog(strButtons, 0);
      if (result < 0 || result >= cancelIndex)
        return;

      String location = dialog.getInputString();
      if (location.length() == 0)
        return;

      if (result == 0)
        //開く
        openLocation(location, true, false);
      else if (result == 1)
        //外部ブラウザ
        V2CMiscUtil.openLinkWithWebBrowser(location, true, false, true, false);
      else if (result == 2)
        //内部ブラウザ
        V2CMiscUtil.openLinkWithWebBrowser(location, true, true, false, false);
    }

    /**
     * Null or empty input is ignored. Addresses under the V2C base URL never reach
     * openUnknownLink: each recognised suffix is handled and returns, and any other base-URL
     * address returns at the end of the block doing nothing.
     */
    static void openLocation(String location,
                             boolean newSelected,
                             boolean forBrowser) {
      if (location == null || location.length() == 0)
        return;

      if (location.startsWith(V2CApp.getV2CBaseURLString())) {
        //ダウンロード関連
        Matcher m = Pattern.compile("/iconimg\\.(?:gif|png|jpg|tiff)$").matcher(location);
        if (m.find()) {
          // The image is downloaded into the user config file "iconimg". On success the cached
          // icon is cleared first, so getV2CIcon(true) shows the new image in the confirmation
          // dialog.
          if (V2CMiscUtil2.getContentWithDialog(location,
                                                V2CLocalFileHandler.getUserConfigFile("iconimg"),
                                                null,
                                                "iconimg")) {
            //キャッシュしていたV2Cアイコンを消して
            V2CMain.clearV2CIcon();
            //新しいアイコンを付けてダイアログで知らせる
            String[] label = {"OK"};
            JOptionPane.showOptionDialog(V2CMain.v2cMain,
                                         "アイコンが設定されました。",
                                         "icon set",
                                         JOptionPane.YES_NO_OPTION,
                                         JOptionPane.PLAIN_MESSAGE,
                                         V2CMain.getV2CIcon(true),
                                         label,
                                         label[0]);
          }
          else
            V2CSwingUtil.showErrorMessage("iconimgのダウンロードに失敗しました。");
          return;
        }

        if (location.endsWith("/toolbar.zip")) {
          // Both zip branches download into the same temp file name and then extract it. Only a
          // successful download reaches extraction, and the new icons take effect after a restart.
          File tmpZipFile = V2CLocalFileHandler.getTempFile("tmp.zip");
          if (V2CMiscUtil2.getContentWithDialog(location,
                                                null,
                                                tmpZipFile,
                                                "ツールバーアイコン")) {
            if (V2CLocalFileHandler.extractToolBarIcons(tmpZipFile))
              V2CSwingUtil.showInformationMessage("ツールバーアイコンが設定されました。\n再起動後に変更が反映されます。");
            else
              V2CSwingUtil.showErrorMessage("ツールバーアイコンの解凍に失敗しました。");
          }
          else
            V2CSwingUtil.showErrorMessage("ツールバーアイコンのダウンロードに失敗しました。");
          return;
        }

        if (location.endsWith("/item.zip")) {
          File tmpZipFile = V2CLocalFileHandler.getTempFile("tmp.zip");
          if (V2CMiscUtil2.getContentWithDialog(location,
                                                null,
                                                tmpZipFile,
                                                "アイテム用アイコン")) {
            if (V2CLocalFileHandler.extractItemIcons(tmpZipFile))
              V2CSwingUtil.showInformationMessage("アイテム用アイコンが設定されました。\n再起動後に変更が反映されます。");
            else
              V2CSwingUtil.showErrorMessage("アイテム用アイコンの解凍に失敗しました。");
          }
          else
            V2CSwingUtil.showErrorMessage("アイテム用アイコンのダウンロードに失敗しました。");
          return;
        }

        // The .icns download is handled only on Macintosh when started by the launcher; otherwise
        // control falls through to the bare return below.
        if (V2CApp.isMacintosh() &&
            V2CLauncher.startedByLauncher() && location.endsWith("/V2C.icns")) {
          V2CLauncher.getMacIcnsFile(location);
          return;
        }

        return;
      }

      // forBrowser is passed for two of the parameters, and the remaining flags are fixed at true.
      V2CMiscUtil.openUnknownLink(location,
                                  newSelected,
                                  true,
                                  forBrowser,
                                  forBrowser,
                                  true);
    }

    /**
     * Initialized from the user property when the class loads and shared by every size method;
     * only values above zero fix the width.
     */
    static int
    nFixedWidth = V2CMain.getUserProperty().getInt(sWidthKey);

    /**
     * Attached to the text field. setupAction updates the enabled state of actions and, for
     * mouse-triggered popups, adjusts the selection.
     */
    private class PopupListener extends V2CPopupListener {
      PopupListener() {
        super("AddressBar", V2CAddressBar.this);
      }

      void setupAction(MouseEvent event) {
        V2CAction.setEnabled("OpenLinkInside",
                             V2CWebBrowserUtil.checkJDIC());

        JTextField jtf = V2CAddressBar.this.jtfAddress;
        String text = jtf.getText();
        boolean enabled = false;
        V2CParseLinkResult r = new V2CParseLinkResult(text);
        // GetThreadWithMoritapo is enabled only when the text parses to a 2ch thread item and a
        // Moritapo login is active.
        if (r.parse(true)) {
          V2CThreadItem threadItem = r.getThreadItem();
          if (threadItem != null && threadItem.is2ch() &&
              V2C2chBBS.isMoritapoLoggedIn())
            enabled = true;
        }
        V2CAction.setEnabled("GetThreadWithMoritapo", enabled);

        if (event == null)
          //キーボードからの操作だとこの先の選択範囲処理は意味がない
          //（特に非選択時に選択範囲の初期化が行われるととんでもないことに）
          return;

        if (V2CAddressBar.bWinSelection)
          //Windowsではフォーカス時の処理で選択範囲を扱う
          return;

        Caret caret = jtf.getCaret();
        int selectionStart = jtf.getSelectionStart();
        int selectionEnd = jtf.getSelectionEnd();
        boolean bDefaultFocus = false;
        //Windows系は選択範囲の表示、それ以外はキャレットの表示で判定
        boolean bSelected = V2CApp.isWinType()? caret.isSelectionVisible(): caret.isVisible();
        // The selection is kept only when the click x lies strictly between the left edges of the
        // selection start and end characters. For example, with a selection drawn from x 40 to 80,
        // a click at 60 keeps it and a click at 90 selects all.
        if (bSelected && selectionStart < selectionEnd) {
          int x = event.getPoint().x;
          try {
            //選択範囲左端より右か
            Rectangle rect = jtf.modelToView(selectionStart);
            if (rect != null && x > rect.x) {
              //選択範囲右端より左か
              rect = jtf.modelToView(selectionEnd);
              //選択範囲でクリックしてコンテキストメニューを出したときだけなにもしない
              if (rect != null && x < rect.x)
                //選択範囲を維持
                bDefaultFocus = true;
            }
          }
          catch (BadLocationException ble) {
            //無視
          }
        }
        //選択範囲外ならフォーカスを移動させて全選択
        if (!bDefaultFocus) {
          // Focus and select-all are skipped when the whole text is already visibly selected. For
          // example, with 20 characters and selection 0 to 20 showing, nothing changes.
          if (!bSelected || selectionStart > 0 || selectionEnd < text.length()) {
            jtf.requestFocusInWindow();
            jtf.selectAll();
          }
        }
      }
    }

    JTextField jtfAddress;
    PopupListener vPopupListener;
    JButton jbGo;

    public V2CAddressBar() {
      super(new GridBagLayout());
      setOpaque(false);

      GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
      //後で元に戻すために保存
      Insets insets = gbc.insets;

      // The field stretches horizontally and the button keeps its size. The saved insets are
      // restored for the button, so the Synth gap tweak applies only to the field.
      jtfAddress = V2CSwingUtil.createTextField();
      jtfAddress.enableInputMethods(true);
      //Quaquaでの見た目の余白を調整
      if (V2CApp.isMacintosh() &&
          V2CMacQuaquaSupport.needsGeometryTweak()) {
        V2CMacQuaquaSupport.resetVisualMargin(jtfAddress);
      }
      // Enter in the field and clicks on the go button (registered below) both run
      // actionPerformed.
      jtfAddress.addActionListener(this);
      //ポップアップ
      vPopupListener = new PopupListener();
      jtfAddress.addMouseListener(vPopupListener);
      //選択範囲更新用
      if (V2CAddressBar.bWinSelection)
        //Windowsではフォーカスによって選択範囲を更新する
        jtfAddress.addFocusListener(this);

      //テキストフィールドは水平方向に広げる
      gbc.weightx = 1.0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      //Synthの場合はギャップ調整を入れる
      if (V2CSwingUtil.isSynthLaF())
        gbc.insets = new Insets(0, 0, 1, 0);
      add(jtfAddress, gbc);
      ++gbc.gridx;

      //ボタンは広げない
      gbc.fill = GridBagConstraints.NONE;
      gbc.weightx = 0.0;
      jbGo = V2CToolBar.createButtonForToolBar("gotoaddr");
      jbGo.addActionListener(this);
      // Clicking the button leaves keyboard focus in the text field.
      jbGo.setFocusable(false);
      gbc.insets = insets;
      add(jbGo, gbc);

      V2CInputMap.interceptNormalKeyForTextComponent(this);
    }

    public void cut(String actionCommand) {
      jtfAddress.cut();
    }

    public void copy(String actionCommand) {
      jtfAddress.copy();
    }

    public void paste(String actionCommand) {
      jtfAddress.paste();
    }

    public void selectAll(String actionCommand) {
      jtfAddress.selectAll();
    }

    //////////////////////////////////////////////////

    private void setText(String location) {
      // Null is ignored, and identical text is skipped so the document content is not replaced
      // when nothing changed.
      if (location == null)
        return;
      if (location.equals(jtfAddress.getText()))
        return;
      jtfAddress.setText(location);
    }

    void openLinkOutside() {
      String location = jtfAddress.getText();
      if (location == null || location.length() == 0)
        return;

      V2CMiscUtil.openLinkWithWebBrowser(location, true, false, true, false);
    }

    void openLinkInside() {
      String location = jtfAddress.getText();
      if (location == null || location.length() == 0)
        return;

      V2CMiscUtil.openLinkWithWebBrowser(location, true, true, false, false);
    }

    void getThreadWithMoritapo() {
      V2CParseLinkResult r = new V2CParseLinkResult(jtfAddress.getText());
      if (r.parse(true)) {
        V2CThreadItem threadItem = r.getThreadItem();
        V2CThreadPanel.getThreadWithMoritapo(threadItem);
      }
    }

    void pasteAndGo(ActionEvent e) {
      // Selecting all first makes the paste replace the whole address. The original event is then
      // passed on, so its Shift state still decides the tab.
      jtfAddress.selectAll();
      jtfAddress.paste();

      actionPerformed(e);
    }

    void openWithCurrentTab() {
      // Passes newSelected as false, in contrast to actionPerformed without Shift.
      openLocation(jtfAddress.getText(), false, false);
    }

    void openLinkAsBoard() {
      String link = jtfAddress.getText();
      // Null here means the text is not a board URL; an unresolvable board gets the same message
      // below.
      link = V2CBBS.trimForBoardURL(link);
      if (link == null) {
        V2CMain.setErrorMessage("板のURLではありません。");
        return;
      }

      V2CBoardItem boardItem =
        V2CBBS.getAnyBoardIfPossible(link,
                                     true);
      if (boardItem == null) {
        V2CMain.setErrorMessage("板のURLではありません。");
        return;
      }

      boardItem.open(true, true);
    }

    //ActionListener
    public void actionPerformed(ActionEvent e) {
      // With Shift held the masked bits are nonzero, so newSelected is false; without Shift it is
      // true.
      openLocation(jtfAddress.getText(),
                   (e.getModifiers() & ActionEvent.SHIFT_MASK) == 0,
                   false);
    }

    /**
     * The height comes from the preferred size so the bar does not grow vertically. The width is
     * the fixed width, or Integer.MAX_VALUE so the layout may stretch it.
     */
    public Dimension getMaximumSize() {
      Dimension size = super.getPreferredSize();
      if (size != null) {
        if (V2CAddressBar.nFixedWidth > 0)
          size = new Dimension(V2CAddressBar.nFixedWidth,
                               size.height);
        else
          size = new Dimension(Integer.MAX_VALUE,
                               size.height);
      }
      else
        //サイズが取得できないときはsuperへ
        size = super.getMaximumSize();
      return size;
    }

    //固定幅が設定されていれば幅を固定する
    public Dimension getPreferredSize() {
      Dimension size = super.getPreferredSize();
      if (V2CAddressBar.nFixedWidth > 0)
        return new Dimension(V2CAddressBar.nFixedWidth,
                             size.height);
      else
        return size;
    }

    public Dimension getMinimumSize() {
      // With a fixed width of 300, the minimum, preferred and maximum widths are all 300, so the
      // bar neither shrinks nor grows.
      Dimension size = super.getMinimumSize();
      if (V2CAddressBar.nFixedWidth > 0)
        return new Dimension(V2CAddressBar.nFixedWidth,
                             size.height);
      else
        return size;
    }

    /**
     * Registered only when bWinSelection is true. A regain after a temporary loss keeps the
     * existing selection instead of selecting all.
     */
    public void focusGained(FocusEvent event) {
      if (bTempFocusLost)
        //temporaryの場合は選択範囲を変更したくない
        return;
      jtfAddress.selectAll();
    }

    /**
     * Set on every focus loss and read by the next focusGained.
     */
    private boolean bTempFocusLost;
    public void focusLost(FocusEvent event) {
      bTempFocusLost = event.isTemporary();
      if (bTempFocusLost)
        //temporaryの場合は選択範囲を変更したくない
        return;
      //focusLost時には必ず現在の選択範囲を0選択に変更
      int caretPos = jtfAddress.getCaret().getDot();
      jtfAddress.setSelectionStart(caretPos);
      jtfAddress.setSelectionEnd(caretPos);
    }

    public void showPopupMenuByKB(ActionEvent e) {
      // Shows the same popup as a mouse click. setupAction then gets no mouse event, so the
      // selection is left as it is.
      vPopupListener.showPopup(jtfAddress);
    }

    //////////////////////////////////////////////////

    static Class
    toolBarClass = null;

    //名前からクラスを取得する
    static <T> Class<T> classForName(String str) {
      try {
        // The cast is unchecked. A missing class is rethrown as NoClassDefFoundError carrying the
        // original exception as its cause, so callers need no checked-exception handling.
        return (Class<T>)Class.forName(str);
      }
      catch (ClassNotFoundException exception) {
        throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(exception);
      }
    }
}
