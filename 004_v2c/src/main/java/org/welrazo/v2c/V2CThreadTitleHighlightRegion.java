/*
 * Holds a thread-title keyword item together with two int bounds, iBegin and iEnd.
 */
package org.welrazo.v2c;

public class V2CThreadTitleHighlightRegion
{
  V2CThreadTitleKeywordItem vThreadTitleKeywordItem;
  int iBegin;
  int iEnd;

  public V2CThreadTitleHighlightRegion(V2CThreadTitleKeywordItem vTKI, int iBegin, int iEnd)
  {
    vThreadTitleKeywordItem = vTKI;
    this.iBegin = iBegin;
    this.iEnd = iEnd;
  }
}
