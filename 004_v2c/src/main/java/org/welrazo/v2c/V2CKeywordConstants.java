/*
 * Defines table column indices 0 to 22 (COLUMN_) and cell editor kinds (CE_) for the keyword
 * settings tables. A V2CKeywordColumn takes one CE_ value, and that value alone decides whether
 * its cells can be edited.
 */
package org.welrazo.v2c;

/**
 * 各種キーワード保持クラス用の定数定義。
 * テーブルビュー用のカラム番号とセルエディタの種別を定義している。
 */
public interface V2CKeywordConstants {

  final static int COLUMN_LEVEL = 0;
  final static int COLUMN_ACTIVE = 1;
  final static int COLUMN_REGEXP = 2;
  final static int COLUMN_CASESENS = 3;
  final static int COLUMN_MATCH = 4;
  final static int COLUMN_NOT = 5;
  final static int COLUMN_TRANSPARENT = 6;
  final static int COLUMN_WEIGHT = 7;
  final static int COLUMN_NGWEIGHT = 8;
  final static int COLUMN_RECURSIVE = 9;
  final static int COLUMN_EXPIRATION = 10;
  final static int COLUMN_HIGHLIGHT = 11;
  final static int COLUMN_AVATAR = 12;
  final static int COLUMN_INLINEMSGIMG = 13;
  final static int COLUMN_SOUND = 14;
  final static int COLUMN_URL = 15;
  final static int COLUMN_LABEL = 16;
  final static int COLUMN_KEYWORD = 17;
  final static int COLUMN_NGWORD = 18;
  final static int COLUMN_THREADSTYLE = 19;
  final static int COLUMN_MISCCOND = 20;
  final static int COLUMN_TWUSER = 21;
  final static int COLUMN_TWSHOWMENTION = 22;

  /**
   * CE_NONE is -1, which sets it apart from the real editor kinds numbered 0 to 12, and it makes a
   * column read-only.
   */
  final static int CE_NONE = -1;
  final static int CE_LEVEL = 0;
  final static int CE_BOOLEAN = 1;
  final static int CE_WEIGHT = 2;
  final static int CE_NGWEIGHT = 3;
  final static int CE_RECURSIVE = 4;
  final static int CE_EXPIRATION = 5;
  final static int CE_HIGHLIGHT = 6;
  final static int CE_AVATAR = 7;
  final static int CE_SOUND = 8;
  final static int CE_INLINEMSGIMG = 9;
  final static int CE_STRING = 10;
  final static int CE_THREADSTYLE = 11;
  final static int CE_MISCCOND = 12;
}
