/*
 * Builds a Swing panel of advanced settings for one keyword item. It shows an image-position
 * checkbox only when the item's class is exactly V2CKeywordHighlightItem, an optional tab-image
 * sub-panel, and four regex fields prefilled from the item's URL and title patterns. showDialog
 * shows the panel in an OK/Cancel dialog and, on OK, writes the checkbox, tab image and conditions
 * back to the item.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.regex.Pattern;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class V2CKeywordMiscCondSP
{
  final V2CKeywordItem vKeywordItem;
  /**
   * Uses an exact class comparison, so subclasses of the highlight item get no checkbox.
   */
  final boolean bKeywordHighlightItem;
  JPanel jPanel;

  // inline msg image
  JCheckBox jcbInlineMsgImgRight;

  // tab image
  V2CTabImageSP vTabImageSP;
  
  // apply condition
  JTextField jtfIncludedURL;
  JTextField jtfExcludedURL;
  JTextField jtfIncludedTitle;
  JTextField jtfExcludedTitle;

  public V2CKeywordMiscCondSP(V2CKeywordItem kw, boolean withTabImage)
  {
    vKeywordItem = kw;

    // サブクラスは対象外(完全一致のみ)
    bKeywordHighlightItem = (kw.getClass() == V2CKeywordHighlightItem.class);
    
    JPanel jpPanel = null;
    GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();

    JPanel jpInlineMsgImg;
    if (bKeywordHighlightItem)
    {
      // inline msg image
      jpPanel = jpInlineMsgImg = new JPanel(new GridBagLayout());
      jpInlineMsgImg.setBorder(new TitledBorder("画像位置"));
      gbc.insets = new Insets(2, 10, 2, 10);
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.weightx = 1.0;
      jcbInlineMsgImgRight = V2CSwingUtil.addCheckBox("画像を右側に表示", ((V2CKeywordHighlightItem)kw).getIMIRight(), jpInlineMsgImg, gbc, true);
      gbc = V2CSwingUtil.createGridBagConstraints();
    }
    else
    {
      jpInlineMsgImg = null;
    }

    // The item is cast to V2CKeywordHighlightItem, so callers must pass true only for that type or
    // a subclass.
    if (withTabImage)
    {
      // tab image
      vTabImageSP = new V2CTabImageSP((V2CKeywordHighlightItem)kw, true);
    }
    
    // apply condition
    JPanel jpCondition = new JPanel(new GridBagLayout());
    gbc.insets = new Insets(2, 10, 2, 10);
    jpCondition.setBorder(new TitledBorder("適用条件"));

    jtfIncludedURL = createTextField("適用URL： ", kw.pIncludedURL, jpCondition, gbc);
    jtfExcludedURL = createTextField("除外URL： ", kw.pExcludedURL, jpCondition, gbc);
    jtfIncludedTitle = createTextField("適用スレタイ： ", kw.pIncludedTitle, jpCondition, gbc);
    jtfExcludedTitle = createTextField("除外スレタイ： ", kw.pExcludedTitle, jpCondition, gbc);

    // Moves below the four field rows; the note spans the full width and is centered.
    gbc.gridy++;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.insets.top = 10;
    
    jpCondition.add(new JLabel("＊ 条件は全て正規表現で指定してください ＊"), gbc);
    
    jPanel = new JPanel(new GridBagLayout());
    GridBagConstraints gbcMain = V2CSwingUtil.createGridBagConstraints();
    gbcMain.fill = GridBagConstraints.BOTH;
    gbcMain.weightx = 1.0;
    if (jpPanel != null)
    {
      jPanel.add(jpPanel, gbcMain);
      gbcMain.gridy++;
    }
    if (withTabImage)
    {
      jPanel.add(vTabImageSP.getPanel(), gbcMain);
      gbcMain.gridy++;
    }
    jPanel.add(jpCondition, gbcMain);
  }

  /**
   * Places the label at the current column and the field in the next one, then returns to column 0
   * on a new row, so successive calls stack rows in the shared constraints.
   */
  private JTextField createTextField(String sLabel, Pattern p, JPanel jp, GridBagConstraints gbc)
  {
    gbc.insets = new Insets(2, 10, 2, 0);
    jp.add(new JLabel(sLabel), gbc);
    gbc.gridx++;

    JTextField jtf = V2CSwingUtil.createTextField(40);
    if (p != null) { jtf.setText(p.pattern()); }

    gbc.insets = new Insets(2, 0, 2, 10);
    jp.add(jtf, gbc);
    gbc.gridx = 0; gbc.gridy++;

    return jtf;
  }

  // 変更があった場合はtrueを返す
  boolean showDialog()
  {
    // Cancel or closing the dialog returns false without touching the item.
    if (JOptionPane.showConfirmDialog(V2CMain.v2cMain, jPanel, "詳細設定", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
    {
      return false;
    }

    boolean bChanged = false;
    
    V2CKeywordItem vKW = vKeywordItem;
    
    // inline msg image
    if (bKeywordHighlightItem)
    {
      boolean bIMIRight = jcbInlineMsgImgRight.isSelected();
      if (((V2CKeywordHighlightItem)vKW).setIMIRight(bIMIRight)) { bChanged = true; }
    }

    // tab image
    if (vTabImageSP != null)
    {
      ((V2CKeywordHighlightItem)vKW).setTabImage(vTabImageSP);
    }
    
    // apply condition
    if (vKW.setApplicationCond(jtfIncludedURL.getText(), jtfExcludedURL.getText(), jtfIncludedTitle.getText(), jtfExcludedTitle.getText()))
    {
      // Invalid conditions leave their old patterns in place and set an error message, so true
      // here means at least one condition actually changed.
      bChanged = true;
    }

    // Updating the tab image does not affect the returned flag.
    return bChanged;
  }
}
