/*
 * Builds and runs the settings dialog: a list of section names on the left and, on the right, the
 * settings panel for the selected name wrapped in an ApplyOrCancelPanel. Each selection change
 * calls showConfPanel, which first finishes the panel being left through closePanelCommon, then
 * fetches or creates the panel for the new name and wraps it with Apply, Cancel and Clear buttons
 * as its type allows. Apply runs applyCommon, Cancel and Clear rebuild the same section, and
 * closing the dialog applies and finishes the current panel. The selected index, the current
 * wrapper and the link expiration values are static, so every opening of the dialog shares them.
 */
package org.welrazo.v2c;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class V2CNeoConfig {

    /**
     * Section names shown in the list and compared with equals in showConfPanel. Each keeps its
     * leading space, so a name passed to showNeoConfig must include it: " 色" matches, but "色" does
     * not.
     */
    final static String _アニメ番組表 = " アニメ番組表";
    final static String _問題回避 = " 問題回避";
    final static String _ランチャー = " ランチャー";
    final static String _ネットワーク = " ネットワーク";
    final static String _外部コマンド = " 外部コマンド";
    final static String _TWITTER = " Twitter";
    final static String _短文 = " 短文";
    final static String _書き込み = " 書き込み";
    final static String _背景画像 = " 背景画像";
    final static String _レスNG = " レスNG・KW";
    final static String _レス表示スタイル = " レス表示スタイル";
    final static String _レス表示 = " レス表示";
    final static String _リンク画像 = " リンク・画像";
    final static String _WEBスレッド検索  = " Webスレッド検索";
    final static String _スレタイNG = " スレタイNG・KW";
    final static String _スレ一覧 = " スレ一覧";
    final static String _板_お気に入り = " 板・お気に入り";
    final static String _ハイライト定義 = " ハイライト定義";
    final static String _音 = " 音";
    final static String _マウス = " マウス";
    final static String _キーバインド = " キーバインド";
    final static String _色 = " 色";
    final static String _フォント = " フォント";
    final static String _タブ = " タブ";
    final static String _ツールバー = " ツールバー";
    final static String _一般 = " 一般";

    /**
     * Wrapper now shown in the center of content. showConfPanel replaces it, and the dialog's
     * closing step applies it. It is null until the first panel is shown.
     */
    private static ApplyOrCancelPanel _currentConfPanel;
    /**
     * List position restored on each opening. It persists between calls, so without a matching
     * initPanelName the dialog opens at the last section viewed, or at 0, the first entry, at
     * start. It is a position, not a name, so it points to the same section only while the list
     * holds the same entries.
     */
    private static int _staticSelectedIndex = 0;
    /**
     * Root panel of the dialog being built; each showNeoConfig call replaces it.
     */
    private static JPanel content;

    /**
     * Fills the list, picks the starting row and hooks selection to showConfPanel. It then defers
     * showing the dialog to the event thread; once the dialog call returns, the current panel is
     * applied.
     */
    public static void showNeoConfig(String initPanelName) {
        // ルートパネル作成
        content = new JPanel();
        content.setLayout(new BorderLayout());

        // リスト項目を追加
        DefaultListModel model = new DefaultListModel();
        model.addElement(_一般);
        model.addElement(_ツールバー);
        model.addElement(_タブ);
        model.addElement(_フォント);
        model.addElement(_色);
        model.addElement(_キーバインド);
        model.addElement(_マウス);
        model.addElement(_音);
        model.addElement(_ハイライト定義);
        // These rows equal none of the section constants, so selecting one leaves targetPanel null
        // in showConfPanel and shows the empty placeholder.
        model.addElement(" \u2015\u2015\u2015\u2015");
        model.addElement(_板_お気に入り);
        model.addElement(_スレ一覧);
        model.addElement(_スレタイNG);
        model.addElement(_WEBスレッド検索);
        model.addElement(" \u2015\u2015\u2015\u2015");
        model.addElement(_レス表示);
        model.addElement(_レス表示スタイル);
        model.addElement(_レスNG);
        model.addElement(_リンク画像);
        model.addElement(_背景画像);
        model.addElement(_書き込み);
        model.addElement(_短文);
        model.addElement(" \u2015\u2015\u2015\u2015");
        model.addElement(_TWITTER);
        model.addElement(" \u2015\u2015\u2015\u2015");
        model.addElement(_外部コマンド);
        model.addElement(_ネットワーク);
        // The launcher row exists only when the program was started by the launcher, which shifts
        // every later row: 問題回避 is row 28 with it and row 27 without it.
        if (V2CLauncher.startedByLauncher()) {
            model.addElement(_ランチャー);
        }
        model.addElement(_問題回避);
        // Finds the first row equal to initPanelName; for example, " 色" gives row 4. A null or
        // unmatched name leaves the stored index as it was.
        if (initPanelName != null) {
            for (int i = 0; i < model.size(); i++) {
                if (model.getElementAt(i).equals(initPanelName)) {
                    _staticSelectedIndex = i;
                    break;
                }
            }
        }

        // リストパネル作成
        final JList jList = new JList(model);
        JScrollPane scroll = new JScrollPane(jList);
        scroll.setPreferredSize(new Dimension(110, 480));
        content.add(scroll, BorderLayout.WEST);
        // Every selection change, including the programmatic one below, swaps the right-hand
        // panel.
        jList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                showConfPanel(content, jList);
            }
        });
        // Setting the index fires the listener, so a panel is already built here, before any
        // dialog holds content. The pack loop in showConfPanel finds no dialog at this point.
        jList.setSelectedIndex(_staticSelectedIndex);

        // Runs later on the event dispatch thread. The sleep blocks that thread for 100 ms, and an
        // interrupt is only printed before the code goes on.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Builds the selected section again. The panel made by setSelectedIndex is first
                // finished by closePanelCommon and removed.
                showConfPanel(content, jList);
                // ダイアログを表示
                V2CSwingUtil.showDialogWithClose(content, null, "設定",
                                                 "　　　　　OK　　　　　");
                // After showDialogWithClose returns, the shown panel gets the same
                // apply-and-finish as OK. Sections left earlier by switching rows were only
                // finished, not applied through applyCommon, unless Apply was pressed.
                if (_currentConfPanel != null) {
                    _currentConfPanel.closeWithOK();
                }
            }
        });
    }

    /**
     * Frames a settings panel and adds a button row whose buttons depend on the panel's type.
     * Apply and closeWithOK both use applyCommon, and closePanelCommon runs when the wrapper is
     * replaced or closed.
     */
    static class ApplyOrCancelPanel extends JPanel {
        /**
         * The wrapped panel, or a 300x300 empty placeholder when none was given. The type checks
         * below dispatch on it.
         */
        JPanel _childPanel;
        /**
         * Set only for the Twitter section, whose child is twitterSP.jPanel, so branches test this
         * field instead of using instanceof.
         */
        V2CTwitterSP _twitterSP;
        /**
         * Set only for the background image section. It enables the Clear button and the last
         * branch of applyCommon.
         */
        BackgroundInfo _backgroundInfo;

        public ApplyOrCancelPanel(final BackgroundInfo backgroundEntry,
                                  final V2CTwitterSP twitterSP,
                                  JPanel panel, final Runnable onCancel) {
            _childPanel = panel;
            _twitterSP = twitterSP;
            _backgroundInfo = backgroundEntry;

            if (panel == null) {
                JPanel emptyPanel = new JPanel();
                emptyPanel.setPreferredSize(new Dimension(300, 300));
                _childPanel = emptyPanel;
            }

            JPanel innerPanel = new JPanel();
            Border empty = new EmptyBorder(10, 15, 10, 15);
            // These panels get 4-pixel top and side margins instead of 10 and 15.
            if ((_childPanel instanceof V2CPaneTabSP)
                || (_childPanel instanceof V2CFontSP)
                || (_childPanel instanceof V2CThreadStyleSP)
                || ((_twitterSP != null) && (_childPanel == _twitterSP.jPanel))
                || (_childPanel instanceof V2CThreadViewSP)) {
                empty = new EmptyBorder(4, 4, 10, 4);
            }

            innerPanel.setBorder(empty);
            setLayout(new BorderLayout());
            add(innerPanel, BorderLayout.CENTER);
            innerPanel.setLayout(new BorderLayout());
            setBorder(new EtchedBorder(EtchedBorder.LOWERED));
            innerPanel.add(_childPanel, BorderLayout.CENTER);

            JPanel content = new JPanel();
            // With one row fixed, GridLayout makes one column per button added, so the background
            // section's three buttons (Apply, Clear and Cancel) share the row.
            content.setLayout(new GridLayout(1, 2));
            content.setBorder(new EmptyBorder(10, 0, 10, 0));

            JButton leftButton = new JButton("適用");
            leftButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    applyCommon();
                }
            });
            leftButton.setFocusable(false);

            // Tested against panel, the constructor argument, so the placeholder case counts as
            // null here. Each type listed gets no Apply button, and closePanelCommon commits every
            // one of them, so their changes take effect when the section is left or the dialog
            // closes.
            if ((panel == null) ||
                (panel instanceof V2CNGWordSP) ||
                (panel instanceof V2CMouseSP) ||
                (panel instanceof V2CInputMapSP) ||
                (panel instanceof V2CWebSearchSP) ||
                (panel instanceof V2CThreadTitleNGWordSP) ||
                (panel instanceof V2CHighlightStyleSP) ||
                (panel instanceof V2CShortPhraseSP) ||
                (panel instanceof V2CLauncherSP) ||
                (panel == null)) {
                // 「適用」ボタンは置かない
            } else {
                JPanel spacePanel = new JPanel(new GridLayout());
                spacePanel.setBorder(new EmptyBorder(0, 10, 0, 10));
                spacePanel.add(leftButton);
                content.add(spacePanel);
            }

            if (_backgroundInfo != null) {
                JButton rightButton = new JButton("クリアー");
                rightButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // Mode 1 here, where applyCommon uses mode 0. After that, onCancel
                        // rebuilds the section, so a new panel is built from the property.
                        _backgroundInfo.panel.applyChanges(_backgroundInfo.property, 1);
                        if (onCancel != null) {
                            onCancel.run();
                        }
                    }
                });

                JPanel spacePanel = new JPanel(new GridLayout());
                spacePanel.setBorder(new EmptyBorder(0, 10, 0, 10));
                spacePanel.add(rightButton);
                content.add(spacePanel);
            }

            // The Cancel exclusions match the Apply ones except V2CLauncherSP, which gets Cancel
            // but no Apply.
            if ((panel instanceof V2CHighlightStyleSP) ||
                (panel instanceof V2CInputMapSP) ||
                (panel instanceof V2CMouseSP) ||
                (panel instanceof V2CThreadTitleNGWordSP) ||
                (panel instanceof V2CWebSearchSP) ||
                (panel instanceof V2CNGWordSP) ||
                (panel instanceof V2CShortPhraseSP) ||
                (panel == null)) {
                // 「キャンセル」ボタンは置かない
            } else {
                JButton rightButton = new JButton("キャンセル");
                rightButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // Cancel does nothing without onCancel. The color and thread style panels
                        // first run their own cancel step; then onCancel rebuilds the section,
                        // dropping edits that were not applied.
                        if (onCancel != null) {
                            if (_childPanel instanceof V2CColorSP) {
                                ((V2CColorSP) _childPanel).cancel();
                            } else if (_childPanel instanceof V2CThreadStyleSP) {
                                ((V2CThreadStyleSP) _childPanel).cancelConfig();
                            }
                            onCancel.run();
                        }
                    }
                });

                JPanel spacePanel = new JPanel(new GridLayout());
                spacePanel.setBorder(new EmptyBorder(0, 10, 0, 10));
                spacePanel.add(rightButton);
                content.add(spacePanel);
            }

            innerPanel.add(content, BorderLayout.SOUTH);
        }

        public JPanel getChildPanel() {
            return _childPanel;
        }

        /**
         * OK path: apply as the Apply button would, then finish. For V2CLinkSP this calls
         * afterConfg in both steps.
         */
        public void closeWithOK() {
            applyCommon();
            closePanelCommon();
        }

        /**
         * Runs whenever this wrapper is removed or the dialog closes with OK. For the types
         * without an Apply button, this is where changes are committed. The NG word panel is
         * applied only if finalizeConfig returns true, but its matrix is finalized either way. Web
         * search and short phrase changes are committed only when checkEditing or isChanged
         * returns true.
         */
        private void closePanelCommon() {
            if (_childPanel instanceof V2CNGWordSP) {
                if (((V2CNGWordSP) _childPanel).finalizeConfig()) {
                    V2CNGWordMatrix.applyChanges((V2CNGWordSP) _childPanel);
                }
                V2CNGWordMatrix.finalizeConfig((V2CNGWordSP) _childPanel);
            } else if (_childPanel instanceof V2CMouseSP) {
                V2CGestureMap.applyChanges((V2CMouseSP) _childPanel, true);
            } else if (_childPanel instanceof V2CInputMapSP) {
                V2CInputMap.applyChanges((V2CInputMapSP) _childPanel, true);
            } else if (_childPanel instanceof V2CWebSearchSP) {
                if (((V2CWebSearchSP) _childPanel).checkEditing()) {
                    V2CWebSearchEntry.applyChanges();
                }
            } else if (_childPanel instanceof V2CHighlightStyleSP) {
                V2CHighlightStyle.applyChanges();
            } else if (_childPanel instanceof V2CThreadTitleNGWordSP) {
                ((V2CThreadTitleNGWordSP) _childPanel).applyChanges();
                V2CThreadNGWordSet.applyChanges((V2CThreadTitleNGWordSP) _childPanel);
            } else if (_childPanel instanceof V2CLinkSP) {
                ((V2CLinkSP) _childPanel).afterConfg();
            } else if (_childPanel instanceof V2CShortPhraseSP) {
                if (((V2CShortPhraseSP) _childPanel).isChanged()) {
                    V2CShortPhraseMenu.applyChanges((V2CShortPhraseSP) _childPanel);
                }
            } else if (_twitterSP != null) {
                if (_twitterSP.vTwitterAccountSP.bFilterStreamChanged) {
                    V2CTwitterUserStream.restartFilterLater();
                }
                V2CTwitterUtil.checkTwitterTimers();
            } else {
                if (_childPanel instanceof V2CExtCommandSP) {
                    ((V2CExtCommandSP) _childPanel).afterConfig();
                }
                else if (_childPanel instanceof V2CLauncherSP) {
                    ((V2CLauncherSP) _childPanel).postConfig();
                }
            }
        }

        /**
         * Applies the child panel's edits by testing its type in order; the first match wins. Some
         * types also push the result to the running app: V2CGeneralSP goes on to
         * V2CMain.applyGenealConf, and V2CThreadStyleSP to threadStyleSelectionChanged. Types not
         * matched here, such as the NG word or mouse panels, apply nothing through this method.
         */
        void applyCommon() {
            if (_childPanel instanceof V2CGeneralSP) {
                ((V2CGeneralSP) _childPanel).applyChanges();
                V2CMain.applyGenealConf((V2CGeneralSP) _childPanel);
            } else if (_childPanel instanceof V2CToolBarSP) {
                ((V2CToolBarSP) _childPanel).applyChanges();
                V2CToolBar.applyToolbarSPChanges(((V2CToolBarSP) _childPanel));
            } else if (_childPanel instanceof V2CPaneTabSP) {
                ((V2CPaneTabSP) _childPanel).applyChanges();
            } else if (_childPanel instanceof V2CFontSP) {
            } else if (_childPanel instanceof V2CColorSP) {
                ((V2CColorSP) _childPanel).applyChanges();
            } else if (_childPanel instanceof V2CSoundSP) {
                V2CSoundUtil.applyChanges((V2CSoundSP) _childPanel);
            } else if (_childPanel instanceof V2CTreeSP) {
                V2CTreeSP.applyChanges((V2CTreeSP) _childPanel);
            } else if (_childPanel instanceof V2CThreadListSP) {
                ((V2CThreadListSP) _childPanel).postConfig();
            } else if (_childPanel instanceof V2CThreadViewSP) {
                ((V2CThreadViewSP) _childPanel).applyChanges();
            } else if (_childPanel instanceof V2CThreadStyleSP) {
                ((V2CThreadStyleSP) _childPanel).applyChanges();
                V2CThreadPanel.threadStyleSelectionChanged();
            } else if (_childPanel instanceof V2CPostSP) {
                ((V2CPostSP) _childPanel).applyChanges();
            } else if (_childPanel instanceof V2CLinkSP) {
                ((V2CLinkSP) _childPanel).afterConfg();
                ((V2CLinkSP) _childPanel).applyChanges();
            } else if (_twitterSP != null) {
                _twitterSP.applyChanges();
                if (_twitterSP.vTwitterAccountSP.bFilterStreamChanged) {
                    V2CTwitterUserStream.restartFilterLater();
                }
                V2CTwitterUtil.checkTwitterTimers();
            } else if (_childPanel instanceof V2CExtCommandSP) {
                ((V2CExtCommandSP) _childPanel).applyChanges();
            } else if (_childPanel instanceof V2CProxySettingPanel) {
                // Proxy settings go live only when validateAndSave reports success; otherwise
                // nothing more happens.
                if (((V2CProxySettingPanel) _childPanel).validateAndSave()) {
                    V2CProxySetting.applyChanges();
                }
            } else if (_childPanel instanceof V2CWorkaroundSP) {
                ((V2CWorkaroundSP)_childPanel).applyChanges();
            } else if (_backgroundInfo != null) {
                // Reached when no earlier test matches and a background entry exists; it uses mode
                // 0 where Clear uses 1.
                _backgroundInfo.panel.applyChanges(_backgroundInfo.property, 0);
            }
        }
    }

    /**
     * Puts a 10-pixel empty margin outside the button's current border, or uses the margin alone
     * when the button has none.
     */
    @SuppressWarnings("unused")
    private static void setBorderMargin(JButton button) {
        Border current = button.getBorder();
        Border margin = new EmptyBorder(10, 10, 10, 10);
        if (current == null) {
            button.setBorder(margin);
        } else {
            button.setBorder(new CompoundBorder(margin, current));
        }
    }

    /**
     * Pairs the background image panel with the property it edits, so Apply and Clear can pass
     * that property back to the panel.
     */
    static class BackgroundInfo {
        V2CBackgroundImageSP panel;
        V2CProperty property;
    }

    /**
     * Replaces the right-hand panel with the one for the selected row. The old wrapper is finished
     * and removed first. Then the selection is stored, and the section's panel is fetched or
     * created, wrapped and added. Last, the enclosing dialog is repacked.
     */
    private static void showConfPanel(final JPanel content, final JList jList) {
        // まず、現在表示中の設定パネルを消す。
        if (_currentConfPanel != null) {
            _currentConfPanel.closePanelCommon();
            content.remove(_currentConfPanel);
        }

        V2CTwitterSP twitterSP = null;
        BackgroundInfo backgroundEntry = null;
        // 選択位置を記憶する
        _staticSelectedIndex = jList.getSelectedIndex();
        String value = (String) jList.getSelectedValue();
        JPanel targetPanel = null;
        // どれが選択されているかで表示するパネルを分ける
        if (_一般.equals(value)) {
            targetPanel = V2CMain.getGeneralConfPanel();
        } else if (_ツールバー.equals(value)) {
            targetPanel = V2CToolBar.getToolBarConfPanel();
        } else if (_タブ.equals(value)) {
            targetPanel = V2CTabbedPane.getConfPanel();
        } else if (_フォント.equals(value)) {
            // Passes true exactly when V2CApp.isWinType() is false. No panel is assigned for this
            // row, so the wrapper gets null.
            V2CBaseFont.changeFont((V2CApp.isWinType()) ? false : true);
        } else if (_色.equals(value)) {
            targetPanel = V2CColorSP.getConfPanel();
        } else if (_音.equals(value)) {
            targetPanel = V2CSoundUtil.getConfPanel();
        } else if (_ハイライト定義.equals(value)) {
            targetPanel =  V2CHighlightStyle.getConfPanel();
        } else if (_キーバインド.equals(value)) {
            targetPanel = V2CInputMap.getConfPanel();
        } else if (_マウス.equals(value)) {
            targetPanel = V2CGestureMap.getConfPanel();
        } else if (_板_お気に入り.equals(value)) {
            targetPanel = V2CTreeSP.getConfPanel();
        } else if (_スレ一覧.equals(value)) {
            targetPanel = V2CThreadListSP.getConfPanel();
        } else if (_スレタイNG.equals(value)) {
            // The title NG panel is built for the board returned by
            // V2CAction.guessBoardItem(null).
            targetPanel = V2CThreadNGWordSet.getConfPanel(V2CAction.guessBoardItem(null));
        } else if (_WEBスレッド検索.equals(value)) {
            targetPanel = V2CWebSearchEntry.getConfPanel();
        } else if (_レス表示.equals(value)) {
            targetPanel = V2CThreadViewSP.getConfPanel();
        } else if (_レス表示スタイル.equals(value)) {
            // Without an active thread panel, threadItem stays null and isTwitter stays false, so
            // the non-Twitter style list is built.
            V2CThreadItem threadItem = null;
            V2CThreadPanel threadPanel = V2CThreadPanel.getActivePanel();
            boolean isTwitter = false;
            if (threadPanel != null) {
                threadItem = threadPanel.getThreadItem();
                isTwitter = threadItem.isTwitter();
            }
            V2CThreadStyle.StyleEntry[] styles = V2CThreadStyle.createStyleList(false, true, isTwitter);
            V2CThreadStyleSP styleSP = new V2CThreadStyleSP(threadItem, styles, isTwitter);
            targetPanel = styleSP;
        } else if (_レスNG.equals(value)) {
            // Uses the source thread view panel if it is a V2CThreadPanel, or else the display
            // pane's selected panel. If neither is one, null is passed to getConfPanel.
            Component component = (Component) V2CAction.getSourcePanel(null, "ThreadView");
            if (!(component instanceof V2CThreadPanel)) {
                V2CThreadViewPane viewPane = V2CMain.getDisplayPane();
                component = (Component) viewPane.getSelectedPanel();
            }
            V2CThreadPanel threadPanel = null;
            if (component instanceof V2CThreadPanel) {
                threadPanel = (V2CThreadPanel) component;
            }
            targetPanel = V2CNGWordMatrix.getConfPanel(threadPanel);
        } else if (_書き込み.equals(value)) {
            V2CPostSP postSP = new V2CPostSP();
            targetPanel = postSP;
        } else if (_短文.equals(value)) {
            targetPanel = V2CShortPhraseMenu.getConfPanel();
        } else if (_背景画像.equals(value)) {
            Component component = (Component) V2CAction.getSourcePanel(null, "ThreadView");
            if (!(component instanceof V2CThreadPanel)) {
                V2CTabbedPane tabbedPane = V2CMain.getDefaultPane("ThreadView");
                component = (Component) tabbedPane.getSelectedPanel();
            }
            // The property comes from the thread shown, or from the user property when no thread
            // panel is found. backgroundEntry carries it to the wrapper's Apply and Clear.
            V2CProperty property = null;
            if (component instanceof V2CThreadPanel) {
                property = ((V2CThreadPanel) component).getThreadItem().getProperty();
            } else {
                property = V2CApp.getUserProperty();
                component = V2CMain.v2cMain;
            }
            backgroundEntry = new BackgroundInfo();
            backgroundEntry.panel = new V2CBackgroundImageSP(property);
            // targetPanel and backgroundEntry.panel share this second instance, so the wrapper's
            // Clear and Apply act on the panel that is displayed.
            targetPanel = backgroundEntry.panel = new V2CBackgroundImageSP(property);
            backgroundEntry.property = property;
        } else if (_問題回避.equals(value)) {
            V2CWorkaroundSP workaroundSP = new V2CWorkaroundSP();
            targetPanel = workaroundSP;
        } else if (_アニメ番組表.equals(value)) {
        } else if (_ネットワーク.equals(value)) {
            targetPanel = V2CProxySetting.getConfPanel();
        } else if (_外部コマンド.equals(value)) {
            V2CExtCommandSP extCommandSP = new V2CExtCommandSP();
            targetPanel = extCommandSP;
            // beforeConfig runs on the new panel before it is wrapped. Its counterparts are
            // applyChanges in applyCommon and afterConfig in closePanelCommon.
            extCommandSP.beforeConfig();
        } else if (_ランチャー.equals(value)) {
            V2CLauncherSP launcherSP = V2CLauncher.createLauncherSP(true);
            targetPanel =  launcherSP;
        } else if (_リンク画像.equals(value)) {
            // Reloads the expiration fields from the user property, so the expiration panel gets
            // the stored values.
            restoreExpiration();
            V2CLinkOtherSP linkOtherSP = new V2CLinkOtherSP(
                    new V2CLinkExpirationSP(bExpireFromDLTime, nImageExpiration, nDisabledExpiration,
                            nNGFileExpiration, nNGFileItemExpiration, nOtherExpiration));
            V2CLinkSP linkSP = new V2CLinkSP(V2CLink.createLinkAndImageSP(), linkOtherSP);
            targetPanel = linkSP;
        } else if (_TWITTER.equals(value)) {
            // These two calls run before V2CTwitterSP is built. Only its jPanel is shown, and
            // twitterSP is handed to the wrapper so the wrapper can recognise that panel.
            V2CTwitterBBS.restoreOAuthConsumerStrings();
            V2CAbstractThreadPanel.checkTwitterDisplayConf();
            twitterSP = new V2CTwitterSP();
            targetPanel = twitterSP.jPanel;
        }

        // JPanelをラップして適用・キャンセル可能にする
        ApplyOrCancelPanel generalConfPanel =
            new ApplyOrCancelPanel(backgroundEntry, twitterSP, targetPanel,
                                   new Runnable() {
                // Cancel and Clear both land here. The same row is rebuilt, which first finishes
                // the current wrapper through closePanelCommon.
                public void run() {
                    // 「キャンセル」「クリアー」のときはパネルを作り直す。
                    showConfPanel(content, jList);
                }
            });
        generalConfPanel.revalidate();
        // The old wrapper was removed at the top, so content holds one center panel.
        content.add(generalConfPanel, BorderLayout.CENTER);
        _currentConfPanel = generalConfPanel;

        // Repacks each open JDialog whose content pane is an ancestor of content, so the dialog
        // resizes to the new panel. The inner break stops the walk up the parents once the pane is
        // found.
        for (Window window : JWindow.getWindows()) {
            if ((window instanceof JDialog) && (content != null)) {
                for (Container p = content.getParent(); p != null; p = p.getParent()) {
                    if (p == ((JDialog) window).getContentPane()) {
                        JDialog dialog = (JDialog) window;
                        dialog.pack();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Link expiration values parsed by restoreExpiration; -1 means no value has been read for that
     * key. The fields are static and only ever overwritten, so a key missing from a later read
     * keeps its earlier value.
     */
    private static boolean bExpirationRestored = false;
    private static boolean bExpireFromDLTime = false;
    private static int nImageExpiration = -1;
    private static int nDisabledExpiration = -1;
    private static int nNGFileExpiration = -1;
    private static int nNGFileItemExpiration = -1;
    private static int nOtherExpiration = -1;

    /**
     * Parses the Link.Expiration user property into the fields below. An absent or empty property
     * returns at once.
     */
    static void restoreExpiration() {
        bExpirationRestored = true;
        String s = V2CMain.getUserProperty().get("Link.Expiration");
        if (s == null || s.length() == 0)
            return;
        String[] array = V2CMiscUtil.split(s);
        for (int i = 0; i < array.length; i++) {
            s = array[i];
            if (s != null && s.length() != 0) {
                // A token starting with a digit is a plain number for nOtherExpiration. Otherwise
                // the token must be a letter, a colon and at least one more character, as in
                // "I:30"; anything else is skipped.
                char sw = s.charAt(0);
                if ('0' <= sw && sw <= '9') {
                    sw = '\0';
                } else if (s.length() > 2 && s.charAt(1) == ':') {
                    s = s.substring(2);
                } else {
                    continue;
                }
                int ix = -1;
                // Numbers that fail to parse, or are negative, are skipped, so "D:-3" leaves
                // nDisabledExpiration as it was.
                try {
                    ix = Integer.parseInt(s);
                } catch (NumberFormatException e) {
                    continue;
                }
                if (ix < 0)
                    continue;
                if (sw == '\0')
                    nOtherExpiration = ix;
                else if (sw == 'I')
                    nImageExpiration = ix;
                else if (sw == 'D')
                    nDisabledExpiration = ix;
                else if (sw == 'N')
                    nNGFileExpiration = ix;
                else if (sw == 'F')
                    nNGFileItemExpiration = ix;
                else if (sw == '!' && (ix & 1) != 0)
                    bExpireFromDLTime = true;
            }
        }
    }
}
