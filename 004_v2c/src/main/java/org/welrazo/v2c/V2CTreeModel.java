/*
 * Keeps the board list as a two-level Swing tree: a root labelled by vBBS, category nodes, then
 * board leaves. The constructor rebuilds the tree from a comma-separated save file. updateModel
 * merges a freshly parsed board menu into it: menu entries are indexed by URL, matched to existing
 * boards by exact URL, then by board directory as server moves, and leftovers are reported as
 * abolished before the tree is rebuilt and saved. getAndParseBBSMenu returns null here, so
 * updateModel does nothing unless a subclass supplies the menu. Changes are reported as text in a
 * shared StringBuffer, and saveBBSTree needs setTree to have been called first.
 */
package org.welrazo.v2c;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class V2CTreeModel extends DefaultTreeModel {

  static final String sBBSMenuCondKey = "BBS.MenuCond:";

  // 板の保存ファイル名
  private static final String sSaveFile = "bbstree.txt";

  /**
   * Supplies the root label, the name written to the save file and the directory the save file
   * lives in.
   */
  transient V2CBBS vBBS;
  JTree jTree;
  /**
   * Stays null until a save file with a label line is read or changeModel rebuilds the tree; every
   * lookup checks for null first.
   */
  DefaultMutableTreeNode tnRoot;
  /**
   * Comes from the flag of the label line ("E") or is true after a rebuild; setTree uses it to
   * expand row 0.
   */
  boolean bExpandRoot;

  public V2CTreeModel(V2CBBS vBBS) {
    // Starts with a placeholder root, which restoreBBSTree replaces through setRoot once it reads
    // the label line.
    super(new DefaultMutableTreeNode());
    this.vBBS = vBBS;
    restoreBBSTree();
  }

  // 指定の板がツリーに含まれるか調べる。
  synchronized boolean has(V2CBoardItem item) {
    // Boards are matched by identity, not equals, so an equal but separate item gives false.
    if (tnRoot == null) { return false; }
    int size = tnRoot.getChildCount();
    for ( int i = 0 ; i < size ; i++ ) {
      DefaultMutableTreeNode tn = (DefaultMutableTreeNode)tnRoot.getChildAt(i);
      V2CBoardCategoryItem cate = (V2CBoardCategoryItem)tn.getUserObject();
      for ( int j = 0, sj = tn.getChildCount() ; j < sj ; j++ ) {
        V2CBoardItem bitem = (V2CBoardItem)((DefaultMutableTreeNode)tn.getChildAt(j)).getUserObject();
        if ( bitem == item ) { return true; }
      }
    }
    return false;
  }

  // ルートのラベルを更新する。
  void rootLabelChanged() {
    if (tnRoot == null) { return; }
    tnRoot.setUserObject(vBBS.getLabel());
    nodeChanged(tnRoot);
  }

  // 板一覧の更新。
  void updateModel(V2CProgressPanel pp, final StringBuffer sb) {
    if (!vBBS.isUpdateModelSupported()) { return; }
    // Without a progress panel the update counts as modal, and status text goes to V2CMain
    // instead.
    boolean modal = (pp == null);
    ArrayList alDL = getAndParseBBSMenu(modal);
    // An interrupt returns before the tree is touched, so a cancelled update leaves the old tree
    // intact.
    if (Thread.currentThread().isInterrupted()) { return; }
    if (alDL == null) { return; }

    if ( !modal ) { pp.setMessage("HTMLを解析中..."); }
    // After this call alDL holds href strings where BoardTmp entries were, with the other entries
    // left in order.
    Hashtable tmpHashtable = createBoardTmpHashtable(alDL);
    if (Thread.currentThread().isInterrupted()) { return; }

    // The returned table maps "/dir/" to existing boards whose exact URL no longer appears in the
    // menu.
    Hashtable exacrHastable = checkHREFExact(tmpHashtable, alDL);
    // A false result means some boards found no new location; they are still in exacrHastable and
    // are listed as abolished.
    if ( !checkByBoardDir(tmpHashtable, exacrHastable, alDL, pp, sb) ) {
      System.out.println("Following board is orphaned:");
      for ( Enumeration e = exacrHastable.elements() ; e.hasMoreElements() ; ) {
        V2CBoardItem item = (V2CBoardItem)e.nextElement();
        sb.append("廃止： ");
        sb.append(item.getName());
        sb.append(" [ ");
        sb.append(item.getURLString());
        sb.append(" ]\n");
        System.out.println("  " + item.getURLString());
      }
    }

    // The tree is rebuilt only from alDL, so boards that were reported as abolished are not in the
    // new tree.
    changeModel(alDL, tmpHashtable, pp, sb);
    saveBBSTree();
    if ( modal ) { V2CMain.setMessage("板一覧更新完了"); }
  }

  // Override for real job.
  ArrayList getAndParseBBSMenu(boolean modal) { return null; }

  Hashtable createBoardTmpHashtable(ArrayList alDL) {
    // Sizing by size/0.75 avoids rehashing at the default load factor; for example, 300 entries
    // give a capacity of 400.
    Hashtable hashtable = new Hashtable((int)(alDL.size() / 0.75));
    for ( int i = 0, si = alDL.size() ; i < si ; i++ ) {
      Object oo = alDL.get(i);
      if ( oo instanceof BoardTmp ) {
        BoardTmp item = (BoardTmp)oo;
        String href = item.sHREF;
        // If two entries share an href, the later BoardTmp wins, and both list slots hold the same
        // string.
        hashtable.put(href, item);
        alDL.set(i, href);
      }
    }
    return hashtable;
  }

  Hashtable checkHREFExact(Hashtable hashtable, ArrayList datalist) {
    Hashtable returnTable = new Hashtable();
    if (tnRoot == null) { return returnTable; }
    for ( int i = 0, si = tnRoot.getChildCount() ; i < si ; i++ ) {
      DefaultMutableTreeNode tn =
        (DefaultMutableTreeNode)tnRoot.getChildAt(i);
      for ( int j = 0, sj = tn.getChildCount() ; j < sj ; j++ ) {
        V2CBoardItem item = (V2CBoardItem)
          ((DefaultMutableTreeNode)tn.getChildAt(j)).getUserObject();
        String href = item.getURLString();
        // The instanceof check skips a second existing board with the same URL, since the first
        // match already replaced the BoardTmp with an item.
        Object oo = hashtable.get(href);
        if (oo != null) {
          if ( oo instanceof BoardTmp ) {
            // An existing board keeps its object but takes the name now shown in the menu.
            item.setName(((BoardTmp)oo).sBoardName);
            hashtable.put(href, item);
          }
        } else {
          String dir = V2CBoardItem.getBoardDir(href);
          if ( dir == null ) {
            // A URL without a board directory ends the program here.
            V2CApp.errorExit("板のURLエラー：\n" + href);
          }
          // For example, a board directory "news" gives the key "/news/", which checkByBoardDir
          // compares with the end of each menu href.
          returnTable.put('/'+dir+'/', item);
        }
      }
    }

    // Puts existing items into the list and drops their keys, so the table is left with only
    // BoardTmp entries for new or moved boards.
    replaceTmpToItem(datalist, hashtable);
    return returnTable;
  }

  void replaceTmpToItem(ArrayList datalist, Hashtable hashtable) {
    // The list size is an upper bound on the number of hrefs that can be replaced.
    String[] hrefs = new String[datalist.size()];
    int cnt = 0;
    for ( int i = 0, si = datalist.size() ; i < si ; i++ ) {
      Object oo = (datalist.get(i));
      if ( oo instanceof String ) {
        String href = (String)oo;
        Object o = hashtable.get(href);
        if ( o instanceof V2CBoardItem ) {
          V2CBoardItem item = (V2CBoardItem)o;
          hrefs[cnt++] = href;
          datalist.set(i, item);
        }
      }
    }
    // Keys are removed only after the loop, because a duplicate href later in the list must still
    // find its item.
    for ( int i = 0 ; i < cnt ; i++ ) { hashtable.remove(hrefs[i]); }
  }

  // 移転した板を処理する
  boolean checkByBoardDir(Hashtable tmpTable,
                          Hashtable exacrHastable,
                          ArrayList datalist,
                          V2CProgressPanel pp,
                          final StringBuffer sb) {
    // Copying the keys into arrays lets both tables be changed during the loops.
    Object[] dirsRemainds = exacrHastable.keySet().toArray();
    Object[] hrefsOfBBSMenu = tmpTable.keySet().toArray();
    String msg;
    for ( int i = 0 ; i < dirsRemainds.length; i++ ) {
      String dir = (String)dirsRemainds[i];
      boolean found = false;
      for ( int j = 0; j < hrefsOfBBSMenu.length; j++) {
        Object oo = hrefsOfBBSMenu[j];
        if ( oo instanceof String ) {
          String href = (String)oo;
          // A suffix match finds the same directory on another server, for example an href ending
          // in "/news/" for the key "/news/".
          if ( !href.endsWith(dir) ) { continue; }
          V2CBoardItem item = (V2CBoardItem)exacrHastable.get(dir);
          // A board that cannot move servers keeps looking and ends up abolished if nothing else
          // matches.
          if ( !item.isSeverMoveSupported() ) { continue; }
          BoardTmp moved = (BoardTmp)tmpTable.get(href);
          String oldHREF = item.getURLString();
          String newHREF = moved.sHREF;
          System.out.println("server moved: " + oldHREF + " -> " + newHREF);
          // If the move is refused, the board is still counted as found and only a log line is
          // written.
          if ( item.moveServerInBBS(newHREF) ) {
            item.setName(moved.sBoardName);
            sb.append("移転： ");
            sb.append(item.getName());
            sb.append("\n  旧URL： ");
            sb.append(oldHREF);
            sb.append("\n  新URL： ");
            sb.append(newHREF);
            sb.append("\n");
          } else { System.out.println("  not really ??"); }
          msg = "移転： " + item.getName();
          if ( pp != null ) { pp.setMessage(msg); }
          else {
            msg = "2ch板一覧更新中… " + msg;
            V2CMain.setMessage(msg);
          }
          // Putting the item under the new href lets replaceTmpToItem below place the moved board
          // in the list instead of creating a new one.
          tmpTable.put(href, item);
          // Clearing the href stops a second remaining directory from claiming the same menu
          // entry.
          hrefsOfBBSMenu[j] = null;
          found = true;
          break;
        }
      }
      // 移転先が見つからなかった板は孤立として残す
      if ( !found ) { dirsRemainds[i] = null; }
    }
    replaceTmpToItem(datalist, tmpTable);

    for ( int i = 0; i < dirsRemainds.length; i++ ) {
      Object oo = dirsRemainds[i];
      // Only matched directories are removed, so the table is left with the abolished boards.
      if ( oo != null ) { exacrHastable.remove(oo); }
    }
    return (exacrHastable.size() == 0);
  }

  /**
   * Expects every list element to be a BoardCategoryTmp, not the flat list used by updateModel.
   * Each BoardTmp with the item's URL is replaced by the item, and the result is true if at least
   * one was.
   */
  boolean replaceBoardByHREF(ArrayList datalist, V2CBoardItem item) {
    boolean returnValue = false;
    String href = item.getURLString();
    for ( int m = 0, sm = datalist.size() ; m < sm ; m++ ) {
      BoardCategoryTmp bcTemp = (BoardCategoryTmp)datalist.get(m);
      for ( int j = 0 ; j < bcTemp.getSize() ; j++ ) {
        Object oo = bcTemp.get(j);
        if ( oo instanceof BoardTmp ) {
          BoardTmp temi = (BoardTmp)oo;
          if ( href.equals(temi.sHREF) ) {
            bcTemp.setElementAt(item, j);
            returnValue = true;
          }
        }
      }
    }
    return returnValue;
  }

  void changeModel(ArrayList datalist,
                                  Hashtable addingTable,
                                  V2CProgressPanel pp,
                                  final StringBuffer sb) {
    // まずカテゴリをデータ化する
    replceBoardCategory(datalist);

    // ツリーデータを作り直す
    DefaultMutableTreeNode root =
      new DefaultMutableTreeNode(vBBS.getLabel());
    tnRoot = root;
    bExpandRoot = true;
    // The list must start with a category, because each board is added to the most recent category
    // node.
    DefaultMutableTreeNode current = null;
    for (int m = 0, sm = datalist.size() ; m < sm ; m++) {
      Object oo = datalist.get(m);
      if ( oo instanceof V2CBoardCategoryItem ) {
        V2CBoardCategoryItem citem = (V2CBoardCategoryItem)oo;
        current = new DefaultMutableTreeNode(citem);
        root.add(current);
      } else {
        V2CBoardItem item = null;
        if ( oo instanceof V2CBoardItem ) {
          item = (V2CBoardItem)oo;
        } else if ( oo instanceof String ) {
          // Hrefs still in the list are exactly those whose BoardTmp was neither matched nor
          // moved, so the lookup finds a BoardTmp.
          BoardTmp bTemp = (BoardTmp)addingTable.get(oo);
          String name = bTemp.sBoardName;
          item = createNewBoard(name, bTemp.sHREF);
          item.setName(name);
          item.checkNewDefinedBoardActivity();

          String s = "新板： " + name + "\n  URL： " + bTemp.sHREF + '\n';
          int len = s.length();
          // If sb already begins with this exact entry, for example the same new board listed
          // twice in the menu, it is not reported again; the newline check is a cheap test before
          // the full compare.
          if ( sb.length() >= len &&
               sb.charAt(len - 1) == '\n' &&
               s.equals(sb.substring(0, len)) ) { s = null; }
          if ( s != null ) {
            // New boards go to the front of the report, ahead of move and abolish lines, and in
            // reverse list order.
            sb.insert(0, s);
            String msg = "新板： " + name;
            if ( pp != null ) { pp.setMessage(msg); }
            else {
              msg = "2ch板一覧更新中… " + msg; 
              V2CMain.setMessage(msg);
            }
          }
        } else { System.out.println("unknown: " + m); }
        if ( item != null ) {
          // The false argument makes the board node a leaf that cannot take children.
          current.add(new DefaultMutableTreeNode(item, false));
        }
      }
    }
    // setRoot notifies the tree's listeners after the whole structure has been built.
    setRoot(root);
  }

  V2CBoardItem createNewBoard(String name, String href) {
    V2CBoardItem nbitem = V2CBoardItem.getBoardItem(name, href, vBBS, 2);
    // Unlike restoreBoardItem, a new board also gets state 2 set directly.
    nbitem.setState(2);
    return nbitem;
  }

  V2CBoardItem restoreBoardItem(String name, String href) {
    return V2CBoardItem.getBoardItem(name, href, vBBS, 2);
  }

  /**
   * Existing category objects are reused by name so their state carries over; unknown names get a
   * new category with false as its second argument.
   */
  void replceBoardCategory(ArrayList datalist) {
    Hashtable hashtable = new Hashtable();
    if (tnRoot != null) {
      for ( int i = 0, si = tnRoot.getChildCount() ; i < si ; i++ ) {
        DefaultMutableTreeNode tn = 
          (DefaultMutableTreeNode)tnRoot.getChildAt(i);
        Object oo = tn.getUserObject();
        if ( oo instanceof V2CBoardCategoryItem ) {
          hashtable.put(((V2CBoardCategoryItem)oo).getName(), oo);
        }
      }
    }
    for ( int i = 0, si = datalist.size() ; i < si ; i++ ) {
      Object oo = datalist.get(i);
      if ( oo instanceof BoardCategoryTmp ) {
        String cateName =
          ((BoardCategoryTmp)oo).sBoardCategoryName;
        V2CBoardCategoryItem citem =
          (V2CBoardCategoryItem)hashtable.get(cateName);
        if ( citem == null ) {
          citem = new V2CBoardCategoryItem(cateName, false, vBBS);
        }
        datalist.set(i, citem);
      }
    }
  }

  void setTree(JTree jTree) {
    this.jTree = jTree;
    if ( bExpandRoot ) { jTree.expandRow(0); }
  }

  V2CBoardCategoryItem getBoardCategoryItem(String categoryName) {
    // Returns null for a null or empty name, and otherwise the first category with that name.
    if ( categoryName == null || categoryName.length() == 0 ||
         tnRoot == null ) { return null; }
    for ( int i = 0, si = tnRoot.getChildCount() ; i < si ; i++ ) {
      V2CBoardCategoryItem tv =
        (V2CBoardCategoryItem)((DefaultMutableTreeNode)tnRoot.getChildAt(i))
          .getUserObject();
      if ( categoryName.equals(tv.getName()) ) {
        return tv;
      }
    }
    return null;
  }

  private DefaultMutableTreeNode getTreeNode(V2CBoardCategoryItem citem) {
    if ( tnRoot == null ) { return null; }
    for ( int i = 0, si = tnRoot.getChildCount() ; i < si ; i++ ) {
      DefaultMutableTreeNode tn =
        (DefaultMutableTreeNode)tnRoot.getChildAt(i);
      V2CBoardCategoryItem tv = (V2CBoardCategoryItem)tn.getUserObject();
      if ( tv == citem ) { return tn; }
    }
    return null;
  }

  /**
   * Returns null for a category not in the tree; otherwise a new list of its boards in tree order.
   */
  ArrayList getBoardList(V2CBoardCategoryItem citem) {
    DefaultMutableTreeNode tn = getTreeNode(citem);
    if ( tn == null ) { return null; }
    ArrayList list = new ArrayList();
    for ( int i = 0, si = tn.getChildCount() ; i < si ; i++ ) {
      list.add((V2CBoardItem)((DefaultMutableTreeNode)tn.getChildAt(i))
                   .getUserObject());
    }
    return list;
  }

  /**
   * Returns null both when there is no tree and when there are no boards, never an empty array.
   */
  V2CBoardItem[] createBoardList() {
    if ( tnRoot == null ) { return null; }
    ArrayList list = new ArrayList();
    for ( int i = 0, si = tnRoot.getChildCount() ; i < si ; i++ ) {
      DefaultMutableTreeNode tn =
        (DefaultMutableTreeNode)tnRoot.getChildAt(i);
      addToBoardList(tn, list);
    }

    int size = list.size();
    if ( size == 0 ) { return null; }
    V2CBoardItem[] ary = new V2CBoardItem[size];
    for ( int i = 0 ; i < size ; i++ ) {
      ary[i] = (V2CBoardItem)list.get(i);
    }
    return ary;
  }

  V2CBoardItem[] createBoardList(V2CBoardCategoryItem citem) {
    DefaultMutableTreeNode tn = getTreeNode(citem);
    if ( tn == null ) { return null; }
    ArrayList list = new ArrayList();
    addToBoardList(tn, list);

    int size = list.size();
    if ( size == 0 ) { return null; }
    V2CBoardItem[] ary = new V2CBoardItem[size];
    for ( int i = 0 ; i < size ; i++ ) {
      ary[i] = (V2CBoardItem)list.get(i);
    }
    return ary;
  }

  private void addToBoardList(DefaultMutableTreeNode tn, ArrayList list) {
    for ( int j = 0, sj = tn.getChildCount() ; j < sj ; j++ ) {
      DefaultMutableTreeNode board = (DefaultMutableTreeNode)tn.getChildAt(j);
      list.add(board.getUserObject());
    }
  }

  /**
   * Each line is "type,field,text": 0 is the label with its expansion flag, 1 a category with its
   * flag and name, 2 a board with its URL and name. Any malformed line stops the read with false
   * and keeps the part already built.
   */
  boolean restoreBBSTree() {
    BufferedReader br = V2CLocalFileHandler.getSaveFileReader(
      V2CLocalFileHandler.getFileInBBSDir(vBBS, sSaveFile));
    if (br == null) {
      // A missing or unreadable file may end the program on UNIX after a hint about mount options
      // is shown.
      if (checkUNIXMountOption()) { V2CApp.immediateExit(0); }
      return false;
    }

    String line, category, item;
    DefaultMutableTreeNode root = null;
    DefaultMutableTreeNode currentDMTN = null;
    V2CBoardItem board;
    boolean IronpossiblePprecaution = true;
    int nodetype;
    int i;

    try {
      while ((line = br.readLine()) != null) {
        int sL = line.length();
        if ( IronpossiblePprecaution ) {
          IronpossiblePprecaution = false;
          // A byte order mark is removed only from the first line, and a line holding only the
          // mark is skipped.
          if ( sL > 0 && line.charAt(0) == (char)(0xfeff) ) {
            if ( sL == 1 ) { continue; }
            line = line.substring(1);
            sL--;
          }
        }
        if ( sL < 2 || line.charAt(1) != ',' ) { return false; }
        nodetype = line.charAt(0) - '0';
        if ( nodetype < 0 || nodetype > 2 ) { return false; }
        // The search starts at 3 so the middle field has at least one character; for example,
        // "1,C,News" gives i=3, field "C" and text "News".
        i = line.indexOf(',', 3);
        if ( i < 0 ) { return false; }
        category = line.substring(2, i);
        // The text runs to the end of the line, so names may contain commas.
        item = line.substring(i + 1);

        switch( nodetype ) {
        case 0: // ラベル
          root = new DefaultMutableTreeNode(vBBS.getLabel());
          tnRoot = root;
          bExpandRoot = category.equals("E");
          setRoot(root);
          break;

        case 1: // カテゴライズ
          V2CBoardCategoryItem citem =
            new V2CBoardCategoryItem(item, category, vBBS);
          currentDMTN = new DefaultMutableTreeNode(citem);
          // A category line needs a label line before it, since root is created only there.
          root.add(currentDMTN);
          break;

        case 2: // 板
          // A leading space before the URL is removed.
          nodetype = category.charAt(0);
          if ( nodetype == ' ' ) {
            category = category.substring(1);
          }
          board = restoreBoardItem(item, category);
          currentDMTN.add(new DefaultMutableTreeNode(board, false));
          break;

        default:
          return false;
        }
      }
      br.close();
    } catch(IOException e) { return false; }
    return true;
  }

  private static boolean checkUNIXMountOption() {
    // True only on UNIX when checkLCBBSDir agrees, in which case the mount hint is shown first.
    boolean shouldDisplayedOption =
      V2CApp.isUNIX() && V2CLocalFileHandler.checkLCBBSDir();
    if ( shouldDisplayedOption ) {
      V2CSwingUtil.showErrorMessage("板一覧が読み込めません。\n" +
                            "もしLinuxでFAT32を使用している場合にはmount" +
                            "のオプションに\n\"shortname=mixed\" を指定してみてください。");
    }
    return shouldDisplayedOption;
  }

  synchronized boolean saveBBSTree() {
    if (tnRoot == null) { return false; }
    V2CSaveFile saveFile = new V2CSaveFile(
      V2CLocalFileHandler.getFileInBBSDir(vBBS, sSaveFile));
    BufferedWriter bw = saveFile.getWriter();
    if ( bw == null ) {
      V2CSwingUtil.showErrorMessage("板一覧の保存ファイルを開くことができませんでした。",
                          "板一覧の更新");
      return false;
    }
    DefaultMutableTreeNode tn;
    V2CBoardCategoryItem tv;
    V2CBoardItem bn;
    int i, j, si, sj;
    // Expansion of the visible category rows is copied into their items before writing, which
    // needs jTree to have been set.
    for ( i = 0, si = jTree.getRowCount() ; i < si ; i++ ) {
      tn = (DefaultMutableTreeNode)jTree.getPathForRow(i)
             .getLastPathComponent();
      Object oo = tn.getUserObject();
      if ( oo instanceof V2CBoardCategoryItem ) {
        tv = (V2CBoardCategoryItem)oo;
        tv.setExpanded(jTree.isExpanded(i));
      }
    }
    try {
      // The label line is always written with the "E" flag.
      bw.write("0,E,");
      bw.write(vBBS.getName());
      bw.newLine();

      si = tnRoot.getChildCount();
      // Each category gets flag "C" when there is more than one, and "E" when there is exactly
      // one; restoreBBSTree passes this flag to the category constructor.
      String base = "1," + ((si > 1) ? "C" : "E") + ",";
      for ( i = 0 ; i < si ; i++ ) {
        tn = (DefaultMutableTreeNode)tnRoot.getChildAt(i);
        tv = (V2CBoardCategoryItem)tn.getUserObject();
        bw.write(base);
        bw.write(tv.getName());
        bw.newLine();
        for ( j = 0, sj = tn.getChildCount() ; j < sj ; j++ ) {
          bn = (V2CBoardItem)((DefaultMutableTreeNode)tn.getChildAt(j))
                 .getUserObject();
          // The URL goes in the middle field and the name last, which matches how restoreBBSTree
          // splits the line.
          String url = bn.getURLStringForSave();
          bw.write("2,");
          bw.write(url);
          bw.write(',');
          bw.write(bn.getName());
          bw.newLine();
        }
      }

      // setOK runs only when every write succeeded, and replaceTmpFile runs only after the writer
      // has been closed.
      saveFile.setOK();
    } catch( IOException e ) {
      System.out.println(e.getMessage());
      V2CSwingUtil.showErrorMessage(e.getMessage(), "板一覧の更新");
      return false;
    } finally { V2CLocalFileHandler.closeWriter(bw); }
    saveFile.replaceTmpFile();
    return true;
  }

  // 内部クラス
  static class BoardTmp {
    String sBoardName, sHREF;
    BoardCategoryTmp bcTemp;
    public BoardTmp(String sBoardName, String sHREF,
                    BoardCategoryTmp bcTemp) {
      this.sBoardName = sBoardName;
      this.sHREF = sHREF;
      this.bcTemp = bcTemp;
    }
  }

  // 内部クラス
  static class BoardCategoryTmp {
    String sBoardCategoryName, sContent;
    ArrayList vBoard;
    public BoardCategoryTmp(String name) {
      vBoard = new ArrayList();
      sBoardCategoryName = name;
    }
    void add(BoardTmp b) { vBoard.add(b); }
    Object get(int i) { return vBoard.get(i); }
    void setElementAt(Object b, int i) { vBoard.set(i, b); }
    int getSize() { return vBoard.size(); }
  }
}
