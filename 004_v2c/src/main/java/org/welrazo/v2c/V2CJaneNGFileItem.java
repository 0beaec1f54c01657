/*
 * Keeps an in-memory set of NG file entries, each keyed by an MD5 digest and carrying a comment,
 * and reads and writes them in the NGFiles.txt line format "<26-char key>=<comment>" in MS932.
 * restore fills the map at startup, checkFile hashes a file and looks its digest up, and add and
 * delete change the map and then ask classStateSaver for a deferred save. That save runs save(),
 * which rewrites the whole file. All these steps share the static hmNGFiles map, locked on itself.
 */
package org.welrazo.v2c;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * JaneStyle の NGFiles.txt に記載された NG ファイルのエントリ。
 */
public class V2CJaneNGFileItem {
  /**
   * Any entry whose key has exactly this high/low pair is skipped by both restore and add, so it
   * never enters the map.
   */
  private static final long lZHV = -3162216497309240828L;
  private static final long lZLV = -1621285313438006658L;

  private static final String sSaveFile = "NGFiles.txt";

  /**
   * Maps V2CMD5Value to V2CJaneNGFileItem. Lookups depend on V2CMD5Value's equals and hashCode.
   */
  private static final HashMap hmNGFiles = new HashMap();

  /**
   * Saves are batched through this saver. The interval argument is 60, and its doSaveState calls
   * save().
   */
  static final ClassStateSaver classStateSaver = new ClassStateSaver(60);

  /**
   * 設定が存在すれば True
   */
  static boolean hasEntry() {
    synchronized(hmNGFiles) {
      return hmNGFiles.size() > 0;
    }
  }

  /**
   * システム上にファイルが実在するかどうかの確認のみを行う。
   * 中身は見ない。
   * @return JaneStyle 用の NGFiles.txt が存在する場合 true
   */
  static boolean isJaneNGFileUsed() {
    File file = V2CLocalFileHandler.getUserConfigFile(sSaveFile);
    // The user config file counts as in use, and so does the temporary save file derived from it,
    // if either one exists.
    if (file.isFile()) return true;
    file = V2CLocalFileHandler.getTmpSaveFile(file);
    return file != null && file.isFile();
  }

  /**
   * ファイルの中身が JaneStyle の NGFiles.txt に含まれる NG ファイルと
   * 一致するかどうかを調べる。
   */
  static V2CJaneNGFileItem checkFile(File file) {
    // An empty file always passes, so it is never hashed.
    if (file.length() == 0) return null; // 0バイトなら無条件で OK

    synchronized(hmNGFiles) {
      // When the map is empty, null comes back early and the digest is skipped. The lock is
      // released while hashing, so the final lookup takes it again.
      if (hmNGFiles.size() == 0) return null;
    }

    V2CMD5Value vMD5Value = V2CMD5Value.createInstance();
    if (vMD5Value == null) return null;

    if (!V2CLocalFileHandler.calcDigest(file, vMD5Value)) return null;

    synchronized(hmNGFiles) {
      return (V2CJaneNGFileItem) hmNGFiles.get(vMD5Value);
    }
  }

  /**
   * NGFiles.txt から NG ファイル設定を読み込む
   */
  static void restore() {
    HashMap hash = hmNGFiles;
    BufferedReader reader = V2CLocalFileHandler.getUserSaveFileReader(sSaveFile
                                                                      , "MS932");
    if (reader == null) return;
    try {
      String str;
      while ((str = reader.readLine()) != null) {
        // A valid line has at least 27 characters with '=' at index 26. The first 26 characters
        // are the key, and everything after the '=' becomes the comment.
        if (str.length() == 0 || str.length() < 27 || str.charAt(26) != '=') continue;
        V2CMD5Value key = new V2CMD5Value();
        if(!key.parse(str)) continue;
        if(key.lHV == lZHV && key.lLV == lZLV) continue;
        // If a key appears twice, the later line replaces the earlier one.
        hash.put(key, new V2CJaneNGFileItem(key, str.substring(27)));
      }
    } catch(IOException ioe) {
      ioe.printStackTrace();
    } finally {
      V2CLocalFileHandler.closeReader(reader);
    }
  }

  /**
   * NG ファイル設定を NGFiles.txt に上書き保存する。
   */
  static void save() {
    V2CSaveFile sf = new V2CSaveFile(sSaveFile);
    BufferedWriter writer = sf.getWriter("MS932");
    if (writer == null) return;
    try {
      HashMap hash = hmNGFiles;
      int iSize = hash.size();
      // The iteration is done under the lock, so add and delete cannot change the map while it is
      // being written.
      synchronized(hmNGFiles) {
        Iterator i = hash.keySet().iterator();
        while (i.hasNext()) {
          V2CMD5Value key = (V2CMD5Value) i.next();
          V2CJaneNGFileItem item = (V2CJaneNGFileItem) hash.get(key);
          writer.write(key.toString());
          writer.write('=');
          String str = item.getComment();
          // A null or empty comment leaves the line as "<key>=".
          if (str != null && str.length() > 0) writer.write(str);
          writer.newLine();
        }
      }
      // setOK is reached only when every line was written without an IOException. replaceTmpFile
      // is called afterwards, once the writer is closed.
      sf.setOK();
    } catch(IOException ioe) {
      ioe.printStackTrace();
    } finally {
      V2CLocalFileHandler.closeWriter(writer);
    }
    sf.replaceTmpFile();
  }

  /**
   * NG ファイルリストを入力して HashMap に登録する。
   * @param sNGFilesTxtContents NG ファイルのリストが書かれた文字列
   * @param bAdd True なら登録、False なら登録削除を試みる
   */
  static void add(String sNGFilesTxtContents, boolean bAdd) {
    // The text must be at least 27 characters long, which is one key, '=' and nothing else.
    if (sNGFilesTxtContents == null || sNGFilesTxtContents.length() < 27) return;
    // Each entry must fill a whole line: 26 characters from 0-9 or A-V, then '=', then the comment
    // up to the newline.
    Matcher matcher = Pattern.compile("(?<=^|\\n)([0-9A-V]{26})=(.*)(?=\\n|$)"
                                      ).matcher(sNGFilesTxtContents);
    int nEntryCount , nUnique, nNew;
    nEntryCount = nUnique = nNew = 0;
    HashSet hs = new HashSet();
    HashMap hash = hmNGFiles;
    while (matcher.find()) {
      V2CMD5Value vMD5Value = new V2CMD5Value();
      if(!vMD5Value.parse(matcher.group(1))) continue;
      if(vMD5Value.lHV == lZHV && vMD5Value.lLV == lZLV) continue;
      ++nEntryCount;
      V2CJaneNGFileItem item = new V2CJaneNGFileItem(vMD5Value, matcher.group(2));
      // hs holds only the entries chosen for the change, so a repeat of a chosen entry is counted
      // in nEntryCount but not in nUnique.
      if(hs.contains(item)) continue;
      ++nUnique;
      synchronized(hmNGFiles) {
        // The XOR picks what counts as a change. With bAdd true, an absent key gives
        // true^true=false, so the entry is kept as new. With bAdd false, a present key gives
        // false^false=false, so it is kept for removal. Every other case is skipped.
        if (bAdd ^ !hash.containsKey(vMD5Value)) continue;
      }
      ++nNew;
      hs.add(item);
    }
    String sAction = bAdd ? "登録" : "削除";
    StringBuffer sb = new StringBuffer();
    sb.append(" ■ 総エントリ数： ").append(nEntryCount).append("\n")
      .append(" ■ 独立エントリ数： ").append(nUnique).append("\n")
      .append(" ■ ").append(bAdd ? '未' : '既').append("登録エントリ数： ")
      .append(nNew).append("\n\n");
    if (nNew > 0) {
      sb.append(bAdd ? "まだ登録されていない" : "既に登録済の")
        .append("エントリを").append(sAction).append("します。");
      // The map changes only if the user confirms the dialog. Cancelling leaves it untouched and
      // requests no save.
      if (V2CSwingUtil.showOKCancelDialog(sb.toString()
                                          , sSaveFile + sAction, -1)) {
        Iterator ite = hs.iterator();
        synchronized(hmNGFiles) {
          while (ite.hasNext()) {
            V2CJaneNGFileItem item = (V2CJaneNGFileItem) ite.next();
            if (bAdd) hash.put(item.vMD5Value, item);
            else hash.remove(item.vMD5Value);
          }
        }
        classStateSaver.requestSave();
      }
    } else {
      sb.append(sAction).append("するエントリはありません。");
      V2CSwingUtil.showPlainMessage(sb.toString(), sSaveFile + sAction);
    }
  }

  /**
   * 指定されたエントリを削除する。
   */
  static void delete(V2CJaneNGFileItem item) {
    synchronized(hmNGFiles) {
      // A save is requested only when something was actually removed.
      if(hmNGFiles.remove(item.vMD5Value) != null) classStateSaver.requestSave();
    }
  }

  final V2CMD5Value vMD5Value;
  String sComment;

  public V2CJaneNGFileItem(V2CMD5Value vMD5Value, String sComment) {
    this.vMD5Value = vMD5Value;
    // The comment is stored trimmed, and null becomes an empty string.
    this.sComment = sComment != null ? sComment.trim() : "";
  }

  String getComment() {
    return sComment;
  }

  public int hashCode() {
    return vMD5Value.hashCode();
  }

  /**
   * Equality and hashCode use only the digest and ignore the comment, so two entries with the same
   * key and different comments are duplicates in hs.
   */
  public boolean equals(Object obj) {
    if(!(obj instanceof V2CJaneNGFileItem)) return false;
    return vMD5Value.equals(((V2CJaneNGFileItem) obj).vMD5Value);
  }

  static class ClassStateSaver extends V2CClassStateSaver {
    ClassStateSaver(int iIntervalSecond) {
      super(iIntervalSecond);
    }

    public void doSaveState() {
      save();
    }
  }
}
