package org.welrazo.v2c;

/* V2CTabImageHolder.java

   JTabbedPaneのタブからタブイメージ情報を提供
   する。

   int getTabImageHOffset()
   boolean getTabImageRight()
   String getTabImageName()
   V2CImageSet getTabImage()
   boolean isTabImageSet()

*/

public interface V2CTabImageHolder {

    // タブイメージの水平位置
    int getTabImageHOffset();

    // タブイメージを右に表示
    boolean getTabImageRight();

    // タブイメージ名
    String getTabImageName();

    // タブイメージ
    V2CImageSet getTabImage();

    // タブイメージが設定されているか
    boolean isTabImageSet();
}
