/*
 * Represents one thread of a board: its listing number, response counts, fetch state, unread
 * marker, NG state and title alias. It also holds the static routines that import outside dat
 * files into a board's log directory. Items are read from and written to a comma-separated saved
 * line whose column order comes from getSaveFieldOrderString and parseSaveFieldOrder, while rarer
 * values live in a per-thread V2CProperty file reached through a soft reference. An import flows
 * from importDatFile through copyDatFiles to copyDatFile, which may first convert Machi or JBBS
 * dats into a temp file, copies while counting lines, then registers the item in the board hash
 * map and notifies views.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.EventQueue;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class V2CThreadItem
implements V2CPropertyOwner
{
    /**
     * Keys for per-thread values in the V2CProperty file; apart from sKeyPrefix itself, each
     * starts with that prefix and ends in a colon.
     */
    static final String sKeyPrefix = "Thread.";
    static final String sTitleKey = "Thread.Title:";
    static final String sTLastGetKey = "Thread.TLastGet:";
    static final String sTLastModifiedKey = "Thread.TLastModified:";
    static final String sETagKey = "Thread.ETag:";
    static final String sTLastWriteKey = "Thread.TLastWrite:";
    static final String sInterruptedKey = "Thread.Interrupted:";
    static final String sKakoDirKey = "Thread.KakoDir:";
    static final String sGetStateKey = "Thread.GetState:";
    static final String sTabTitleKey = "Thread.TabTitle:";
    static final String sTabTitleConfKey = "Thread.TabTitleConf:";
    static final String sTitleAliasKey = "Thread.TitleAlias:";
    static final String sTitleAliasConfKey = "Thread.TitleAliasConf:";
    static final String sLabelKey = "Thread.Label:";

    /**
     * Chooser filter that keeps directories visible for navigation and shows files whose names are
     * 13 or 14 characters long and end in .dat or .DAT, e.g. "123456789.dat" (13) or
     * "1234567890.dat" (14); the length test is what limits the key to 9 or 10 characters.
     */
    private static class DatFilter extends javax.swing.filechooser.FileFilter
    {

        public boolean accept(File file)
        {
            if(file.isDirectory())
                return true;
            String name = file.getName();
            if(name == null)
                return false;
            int len = name.length();
            return (len == 13 || len == 14) && (name.endsWith(".dat") || name.endsWith(".DAT"));
        }

        public String getDescription()
        {
            return "Dat Files (*.dat)";
        }

        private DatFilter()
        {
        }

    }

    /**
     * Cache entry for keywords fetched by getKeywordArray: the parsed words plus the Last-Modified
     * time passed on the next request.
     */
    private class Keyword2chHolder
    {

        String sKeywords[];
        long ltLastModified;

        Keyword2chHolder(String newkeywords[], long newltlastmodified)
        {
            sKeywords = newkeywords;
            ltLastModified = newltlastmodified;
        }
    }

    /**
     * Lazily created holder for values most threads never set (NG word match, last-write time,
     * title alias), so a common item carries one null reference instead of three fields.
     */
    private static class OptInfoHolder
    {

        V2CKeywordItem vNGWordItem;
        long tLastWrite;
        String sAlias;

        private OptInfoHolder()
        {
        }

    }


    static Icon getDefaultIcon()
    {
        return iDefIcon;
    }

    static Icon getNewResIcon()
    {
        return iNewResIcon;
    }

    static Icon getInactiveIcon()
    {
        return iInactiveIcon;
    }

    /**
     * The board is looked up by key first; an unknown board yields null and nothing is created.
     */
    static V2CThreadItem getThreadItem(String sBoardKey, String sDatName)
    {
        V2CBoardItem boarditem = V2CBoardItem.getBoardItem(sBoardKey);
        return boarditem != null ? boarditem.getThreadItem(sDatName) : null;
    }

    /**
     * Asks the user for a dat file or a directory of dat files, reads each file to find its board
     * and thread key, and hands the file-to-key map to the private importDatFile. The chooser
     * starts from the last imported file or directory, kept in fImportFile and fImportDir, and
     * otherwise from the application directory.
     */
    static void importDatFile()
    {
        File fImport = null;
        File fTmpDir = null;
        // A remembered single file is preselected and its folder opened; a remembered file entry
        // that is now a directory is opened as is; a remembered batch directory opens its parent
        // so that directory can be picked again.
        if(fImportFile != null)
        {
            if(fImportFile.isFile())
            {
                fImport = fImportFile;
                fTmpDir = fImport.getParentFile();
            } else
            if(fImportFile.isDirectory())
                fTmpDir = fImportFile;
        } else
        if(fImportDir != null && fImportDir.isDirectory())
            fTmpDir = fImportDir.getParentFile();
        if(fTmpDir == null)
            fTmpDir = V2CLocalFileHandler.getV2CDir();
        JFileChooser fc = V2CSwingUtil.createFileChooser(fTmpDir);
        // Mode 2 is JFileChooser.FILES_AND_DIRECTORIES, so a whole directory can be chosen for a
        // batch import.
        fc.setFileSelectionMode(2);
        if(fImport != null)
            fc.setSelectedFile(fImport);
        DatFilter df = new DatFilter();
        fc.addChoosableFileFilter(df);
        fc.setFileFilter(df);
        // On UNIX-type systems hidden files and folders are listed too.
        if(V2CApp.isUNIX())
            fc.setFileHidingEnabled(false);
        // Any result other than APPROVE_OPTION (0), such as cancel or an error, ends the import.
        if(fc.showOpenDialog(V2CMain.v2cMain) != 0)
            return;
        File fSelect = fc.getSelectedFile();
        if(fSelect == null)
            return;
        boolean isSingle;
        File files[];
        // The choice is remembered for the next call: a file sets both fImportFile and fImportDir,
        // a directory clears fImportFile.
        if(fSelect.isFile())
        {
            isSingle = true;
            fImportFile = fSelect;
            fImportDir = fSelect.getParentFile();
            files = new File[] {
                fSelect
            };
        } else
        if(fSelect.isDirectory())
        {
            isSingle = false;
            fImportFile = null;
            fImportDir = fSelect;
            // Same length and extension test as DatFilter, but directories are rejected because
            // only files are imported here.
            files = fSelect.listFiles(new FileFilter() {

                public boolean accept(File file)
                {
                    if(!file.isFile())
                        return false;
                    String name = file.getName();
                    if(name == null)
                        return false;
                    int len = name.length();
                    return (len == 13 || len == 14) && (name.endsWith(".dat") || name.endsWith(".DAT"));
                }

            });
            // listFiles returns null on an I/O error and an empty array when nothing matched; both
            // are reported with the same message.
            if(files == null || files.length == 0)
            {
                V2CSwingUtil.showErrorMessage("\u30C7\u30A3\u30EC\u30AF\u30C8\u30EA\u5185\u306Bdat\u30D5\u30A1\u30A4\u30EB\u304C\u5B58\u5728\u3057\u307E\u305B\u3093\u3002");
                return;
            }
        } else
        {
            return;
        }
        // Matches an anchor to ../test/read.cgi/<board>/<key>/ followed by an escaped >> marker;
        // group 1 is the board directory with both slashes, e.g. "/news/", and group 2 the 9 or 10
        // digit key, e.g. "1234567890".
        Pattern pRes = Pattern.compile("<a href=\"../test/read.cgi(/\\w+/)(\\d{9,10})/[^>]+>&gt;&gt;");
        // Maps each usable File to its thread key; files that never yield a match stay out, so its
        // size is the number of importable files.
        HashMap threadMap = new HashMap();
        V2CBoardItem bAll = null;
        String sBoard = null;
        // bAll and sBoard are set from the first matched file, and each later match must name the
        // same board directory, otherwise the whole import stops.
        for (int i = 0; i < files.length; i++)
        {
            File file = files[i];
            String sDat = null;
            BufferedReader reader = null;
            try
            {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "MS932"));
                String sLine;
                while((sLine = reader.readLine()) != null)
                {
                    // Counts "<>" separators; a line is treated as a dat line only with exactly
                    // four, e.g. "name<>mail<>date<>body<>title" or a later line whose last field
                    // is empty.
                    int found = 0;
                    for(int j = 0; (j = sLine.indexOf("<>", j)) >= 0; j += 2)
                        found++;

                    if(found == 4)
                    {
                        Matcher mRes = pRes.matcher(sLine);
                        // A dat line without the anchor is passed over and reading goes on, so the
                        // key comes from the first response that links to another.
                        if(mRes.find())
                        {
                            V2CBoardItem board = V2CBBS.get2chBBS().findBoardByDirName(mRes.group(1));
                            if(bAll == null || sBoard == null)
                            {
                                bAll = board;
                                sBoard = board.getBoardDir();
                            } else
                            if(!sBoard.equals(board.getBoardDir()))
                            {
                                // A second board in one batch aborts the whole import, since a
                                // single target board is used for all copies.
                                V2CSwingUtil.showErrorMessage("\u9055\u3046\u677F\u306E\u30B9\u30EC\u30C3\u30C9\u304C\u5B58\u5728\u3057\u307E\u3059\u3002");
                                return;
                            }
                            sDat = mRes.group(2);
                            threadMap.put(file, sDat);
                            break;
                        }
                    } else
                    {
                        // A line with another separator count rejects the rest of this file
                        // without adding it to the map; in batch mode the loop moves on to the
                        // next file.
                        V2CSwingUtil.showErrorMessage((new StringBuilder()).append(file).append("\n\u306Fdat\u30D5\u30A1\u30A4\u30EB\u3067\u306F\u3042\u308A\u307E\u305B\u3093\u3002").toString());
                        break;
                    }
                }
            }
            catch(IOException ex)
            {
                // A read error is only printed; the file simply stays out of the map.
                System.out.println(V2CMiscUtil.getMessage(ex));
            }
            finally
            {
                V2CLocalFileHandler.closeReader(reader);
            }
            // In single-file mode a file that gave no board or key ends the import here with an
            // error.
            if(isSingle && (bAll == null || sDat == null))
            {
                V2CSwingUtil.showErrorMessage("\u677F\u3092\u63A8\u5B9A\u3067\u304D\u307E\u305B\u3093\u3067\u3057\u305F\u3002");
                return;
            }
        }

        // The empty-map message differs for a directory and for a single file, chosen by isSingle.
        int cntOK = threadMap.size();
        if(cntOK == 0)
        {
            V2CSwingUtil.showErrorMessage(!isSingle ? "\u30A4\u30F3\u30DD\u30FC\u30C8\u3059\u308B\u30D5\u30A1\u30A4\u30EB\u304C\u3042\u308A\u307E\u305B\u3093\u3002" : "\u30D5\u30A1\u30A4\u30EB\u304C\u30A4\u30F3\u30DD\u30FC\u30C8\u3067\u304D\u307E\u305B\u3093\u3002");
            return;
        }
        V2CBoardItem bOK = bAll;
        if(bOK == null)
        {
            V2CSwingUtil.showErrorMessage("\u677F\u3092\u63A8\u5B9A\u3067\u304D\u307E\u305B\u3093\u3067\u3057\u305F\u3002");
            return;
        } else
        {
            importDatFile(bOK, threadMap);
            return;
        }
    }

    /**
     * Confirms the copy with an OK/Cancel dialog naming the target board, then copies. Several
     * files are copied on a worker thread behind a progress panel and the copied items are
     * registered afterwards on the calling thread; a single file is copied directly, which also
     * opens it.
     */
    private static void importDatFile(V2CBoardItem bAll, HashMap threadMap)
    {
        int cntAll = threadMap.size();
        // Option type 2 is OK_CANCEL; the prompt includes the file count only when there is more
        // than one file and the open wording only for one file, and any answer but OK (0) stops.
        if(0 != JOptionPane.showConfirmDialog(V2CMain.v2cMain, (new StringBuilder(String.valueOf(cntAll <= 1 ? "" : (new StringBuilder(String.valueOf(cntAll))).append("\u500B\u306E\u30D5\u30A1\u30A4\u30EB\u3092").toString()))).append(bAll.getBBS().getName(bAll)).append("\u306E\u300C").append(bAll.getName()).append("\u300D\u306B\u30B3\u30D4\u30FC\u3057").append(cntAll <= 1 ? "\u3066\u958B\u304D" : "").append("\u307E\u3059\u3002").toString(), "Copy & Open File", 2))
            return;
        if(cntAll > 1)
        {
            final V2CBoardItem boardForCopy = bAll;
            // Filled by copyDatFiles on the worker thread and read here after the progress panel
            // has closed.
            final ArrayList copied = new ArrayList();
            final V2CProgressPanel progress = new V2CProgressPanel("copying files...", cntAll);
            final Thread thread = new Thread(new Runnable() {

                public void run()
                {
                    try
                    {
                        V2CThreadItem.copyDatFiles(threadMap, boardForCopy, copied, progress);
                    }
                    finally
                    {
                        progress.hidePanel();
                    }
                }

            });
            thread.start();
            // showPanel returning false is treated as a cancel: the worker is interrupted and
            // joined, and the copies finished before the interrupt are still registered below.
            if(!progress.showPanel())
            {
                thread.interrupt();
                try
                {
                    thread.join();
                }
                catch(InterruptedException ex) { }
            }
            // Registration and one threadStatusChanged call happen here for the whole batch,
            // instead of per file as in copyDatFile's non-batch path.
            for(int i = 0; i < copied.size(); i++)
                ((V2CThreadItem)copied.get(i)).registerLocalThreadStatus();

            bAll.threadStatusChanged();
            V2CSwingUtil.showInformationMessage((new StringBuilder(String.valueOf(copied.size()))).append("\u500B\u306E\u30D5\u30A1\u30A4\u30EB\u3092\u30B3\u30D4\u30FC\u3057\u307E\u3057\u305F\u3002").toString());
        } else
        {
            // With one file, copyDatFiles passes isSingle true, so copyDatFile opens the thread
            // itself and nothing is collected.
            copyDatFiles(threadMap, bAll, null, null);
        }
    }

    /**
     * Copies each map entry in turn, passing the thread key both as dat name and as key; isSingle
     * comes from the map size, so a batch opens no panels. The interrupt flag is checked after
     * each copy, so a cancel stops before the next file but after the current one, and progress
     * gets the 1-based count, e.g. 3 after the third file.
     */
    private static void copyDatFiles(HashMap threadMap, V2CBoardItem bAll, ArrayList copied, V2CProgressPanel progress)
    {
        boolean isSingle = threadMap.size() == 1;
        int i = 0;
        for(Iterator itr = threadMap.keySet().iterator(); itr.hasNext();)
        {
            i++;
            File file = (File)itr.next();
            String sDat = (String)threadMap.get(file);
            copyDatFile(file, sDat, null, bAll, copied, isSingle);
            if(Thread.currentThread().isInterrupted())
                return;
            if(progress != null)
                progress.setValue(i);
        }

    }

    /**
     * Builds the board-map key by appending the BBS dat extension to the name, and reuses an
     * existing item for that key so two imports of one thread share an item; a new item comes from
     * the three-argument constructor, which sets bStateUnknown.
     */
    static V2CThreadItem createThreadItemOfName(String sDatName, V2CBoardItem bBoard, String boardURL)
    {
        String sDatKey = (new StringBuilder(String.valueOf(sDatName))).append(bBoard.getBBS().getDatExt()).toString();
        V2CThreadItem threaditem = bBoard.getThreadItem(sDatKey);
        if(threaditem == null)
            threaditem = new V2CThreadItem(sDatKey, bBoard, boardURL);
        return threaditem;
    }

    /**
     * Imports one file for a given board. The first dat line with a read.cgi anchor names the
     * board it came from; if that differs from bBoard and the board is known, the user picks that
     * board (YES), keeps bBoard (NO) or cancels. A file name of the form <digits>.dat then
     * overrides the key taken from the anchor.
     */
    static void importUnknownFile(File file, V2CBoardItem bBoard)
    {
        String name = file.getName();
        // Builds "/dir/" so it can be compared with group 1 of the anchor pattern, which includes
        // both slashes.
        String sAllBoard = (new StringBuilder(String.valueOf('/'))).append(bBoard.getBoardDir()).append('/').toString();
        String sTarget = null;
        String sDat = null;
        BufferedReader reader = null;
        try
        {
            Pattern pRes = Pattern.compile("<a href=\"../test/read.cgi(/\\w+/)(\\d{9,10})/[^>]+>&gt;&gt;");
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "MS932"));
            String sLine;
            while((sLine = reader.readLine()) != null)
            {
                int found = 0;
                for(int j = 0; (j = sLine.indexOf("<>", j)) >= 0; j += 2)
                    found++;

                // Unlike importDatFile, a line without exactly four separators rejects the file
                // with a message and returns without copying.
                if(found == 4)
                {
                    Matcher mRes = pRes.matcher(sLine);
                    if(mRes.find())
                    {
                        sTarget = mRes.group(1);
                        sDat = mRes.group(2);
                        break;
                    }
                } else
                {
                    V2CSwingUtil.showErrorMessage((new StringBuilder()).append(file).append("\n\u306Fdat\u30D5\u30A1\u30A4\u30EB\u3067\u306F\u3042\u308A\u307E\u305B\u3093\u3002").toString());
                    return;
                }
            }
        }
        catch(IOException ex)
        {
            System.out.println(V2CMiscUtil.getMessage(ex));
        }
        finally
        {
            V2CLocalFileHandler.closeReader(reader);
        }
        if(sTarget != null && !sTarget.equals(sAllBoard))
        {
            V2CBoardItem bTarget = V2CBBS.get2chBBS().findBoardByDirName(sTarget);
            if(bTarget != null)
            {
                // Option type 1 is YES_NO_CANCEL and message type 3 QUESTION; 0 means YES, 1 means
                // NO, and any other answer, such as cancel or closing the dialog, aborts.
                int ans = JOptionPane.showConfirmDialog(V2CMain.v2cMain, V2CSwingUtil.wrapString((new StringBuilder(String.valueOf(name))).append(" \u3092").append("2ch\u306E\u300C").append(bTarget.getName()).append("\u300D\u677F\u306B\u30A4\u30F3\u30DD\u30FC\u30C8\u3057\u307E\u3059\u3002").toString()), "dat\u30D5\u30A1\u30A4\u30EB\u306E\u30A4\u30F3\u30DD\u30FC\u30C8", 1, 3);
                if(ans == 0)
                    bBoard = bTarget;
                else
                if(ans != 1)
                    return;
            }
        }
        // Flag 2 is CASE_INSENSITIVE, so "1234567890.DAT" also gives key "1234567890"; a name that
        // doesn't match keeps the key from the anchor.
        Matcher m = Pattern.compile("(\\d{9,10})\\.dat", 2).matcher(name);
        if(m.matches())
            sDat = m.group(1);
        copyDatFile(file, sDat, null, bBoard, null, true);
    }

    /**
     * Overload where the dat key equals the thread key and no existing item is passed.
     */
    static V2CThreadItem copyDatFile(File file, String sDat, String title, V2CBoardItem bBoard, ArrayList copied, boolean isSingle)
    {
        return copyDatFile(null, file, sDat, sDat, title, bBoard, copied, isSingle);
    }

    /**
     * Overload for callers whose target key differs from the thread key; the item is looked up or
     * created by key.
     */
    static V2CThreadItem copyDatFile(File file, String sDat, String sDatKey, String title, V2CBoardItem bBoard, ArrayList copied, boolean isSingle)
    {
        return copyDatFile(null, file, sDat, sDatKey, title, bBoard, copied, isSingle);
    }

    /**
     * Copies a dat file into the board's log directory and updates the thread item. The target is
     * the board file for sDatKey plus the extension; copying onto itself is refused, and for Machi
     * and JBBS boards the source is first converted into a temporary file that the finally block
     * deletes. With isSingle the thread is registered and opened, or its open panel reloaded, and
     * null is returned; otherwise the item is returned and either added to copied or registered at
     * once.
     */
    static V2CThreadItem copyDatFile(V2CThreadItem threaditem, File file, String sDat, String sDatKey, String title, V2CBoardItem bBoard, ArrayList copied, boolean isSingle)
    {
        V2CBBS bbs = bBoard.getBBS();
        File tfile = bBoard.getLocalFile((new StringBuilder(String.valueOf(sDatKey))).append(bbs.getDatExt()).toString());
        if(file.equals(tfile))
            return null;
        // converted temporary file, deleted after copying
        File newFile = null;
        if(bbs == V2CBBS.getMachiBBS())
        {
            newFile = convertMachiDatFile(file, title);
            if(newFile == null)
                return null;
            file = newFile;
        } else
        if(bbs == V2CBBS.getJBBSShitarabaBBS())
        {
            newFile = convertJBBSDatFile(file, title);
            if(newFile == null)
                return null;
            file = newFile;
        }
        try
        {
            // A target that isn't a regular file, or is at least as large as the source, is kept,
            // e.g. a 20 KB target and a 15 KB source skip the copy.
            if(tfile.exists() && (!tfile.isFile() || tfile.length() >= file.length()))
            {
                V2CMain.setMessage((new StringBuilder(String.valueOf(sDat))).append("\uFF1A \u65E2\u306B\u30D5\u30A1\u30A4\u30EB\u304C\u5B58\u5728\u3057\u307E\u3059\u3002").toString());
                return null;
            }
            // The title is read from the source, converted if needed, so a missing title stops
            // before anything is written; the caller's title is used only when the dat has none.
            String datTitle = getTitleFromDat(file, bBoard);
            if(datTitle == null)
            {
                if(title == null || title.length() <= 0)
                {
                    V2CMain.setMessage((new StringBuilder(String.valueOf(sDat))).append("\uFF1A \u30B9\u30EC\u30BF\u30A4\u3092\u53D6\u5F97\u3067\u304D\u307E\u305B\u3093\u3067\u3057\u305F\u3002").toString());
                    return null;
                }
                datTitle = title;
            }
            // The number of newline bytes becomes the response count; zero means an empty file or
            // a failed copy, and both abort.
            int nRes = copyFileCountingLines(file, tfile);
            if(nRes <= 0)
            {
                V2CMain.setMessage((new StringBuilder(String.valueOf(sDat))).append("\uFF1A \u30B3\u30D4\u30FC\u306B\u5931\u6557\u3057\u307E\u3057\u305F\u3002").toString());
                return null;
            }
            if(threaditem == null)
                threaditem = createThreadItemOfName(sDatKey, bBoard, bBoard.getURLString());
            // setOK clears bStateUnknown, which the three-argument constructor sets for new items.
            threaditem.setOK();
            if(isSingle)
            {
                // nRes is raised when lower and otherwise kept, so a larger server count survives
                // the import; nResGet takes the copied count with rev false, so nRes isn't
                // recomputed from it.
                if(datTitle.length() > 0)
                    threaditem.setTitle(datTitle);
                if(threaditem.getNRes() < nRes)
                    threaditem.setNRes(nRes);
                threaditem.setNResGet(nRes, false);
                // The log size is the target length cast to int.
                threaditem.setLogSize((int)tfile.length());
                threaditem.registerLocalThreadStatus();
                bBoard.threadStatusChanged();
                // An already open panel reloads the new dat instead of a second view being opened.
                V2CThreadPanel panel = V2CThreadPanel.getOpenPanel(threaditem);
                if(panel != null)
                    panel.reloadLocalDat();
                else
                    threaditem.open(false, true);
                return null;
            }
            if(datTitle.length() > 0)
                threaditem.setTitle(datTitle);
            if(threaditem.getNRes() < nRes)
                threaditem.setNRes(nRes);
            threaditem.setNResGet(nRes, false);
            threaditem.setLogSize((int)tfile.length());
            if(copied != null)
                copied.add(threaditem);
            else
            {
                threaditem.registerLocalThreadStatus();
                bBoard.threadStatusChanged();
            }
            return threaditem;
        }
        finally
        {
            if(newFile != null)
                newFile.delete();
        }
    }

    /**
     * Returns the title field from the dat's first line, read in the board charset and passed
     * through replaceEscapes, or null when the file can't be read or the separator count doesn't
     * fit the BBS type.
     */
    private static String getTitleFromDat(File file, V2CBoardItem bBoard)
    {
        BufferedReader reader = V2CLocalFileHandler.getBufferedReader(file, bBoard.getCharsetString());
        if(reader == null)
            return null;
        String sLine = null;
        try
        {
            sLine = reader.readLine();
        }
        catch(IOException ex)
        {
            System.out.println(V2CMiscUtil.getMessage(ex));
        }
        finally
        {
            V2CLocalFileHandler.closeReader(reader);
        }
        if(sLine == null)
            return null;
        V2CBBS bbs = bBoard.getBBS();
        int found = 0;
        int i = 0;
        int j = 0;
        int k;
        // After this loop i points just past the last "<>" and j at the start of the field before
        // it; e.g. for "a<>b<>c<>d<>e<>T<>" j is the index of "T" and i is the line length.
        for(; (k = sLine.indexOf("<>", i)) >= 0; i = k + 2)
        {
            found++;
            j = i;
        }

        // A line with no "<>" on a BBS for which is2ch is true is read in the comma-separated
        // form, where i ends past the fourth comma and the title is the rest of the line.
        if(found == 0 && bbs.is2ch())
        {
            for(; (k = sLine.indexOf(',', i)) >= 0; i = k + 1)
                found++;

        }
        // Machi and JBBS lines, as written by the converters, carry six separators with the title
        // between the fifth and the sixth, so substring(j, i - 2) cuts it out; other boards need
        // four and take all text after the last one.
        if(bbs == V2CBBS.getMachiBBS() || bbs == V2CBBS.getJBBSShitarabaBBS())
        {
            if(found != 6)
                return null;
            sLine = sLine.substring(j, i - 2);
        } else
        {
            if(found != 4)
                return null;
            sLine = sLine.substring(i);
        }
        sLine = V2CResItem.replaceEscapes(sLine);
        return sLine;
    }

    private static File convertMachiDatFile(File fSrc, String title)
    {
        BufferedReader reader = V2CLocalFileHandler.getBufferedReader(fSrc, "MS932");
        if(reader == null)
            return null;
        File fDst = V2CLocalFileHandler.getTempFile(fSrc.getName());
        BufferedOutputStream writer = V2CLocalFileHandler.getBufferedOutputStream(fDst);
        if(writer == null)
            return null;
        boolean succeeded = false;
        try
        {
            // Bytes 60 and 62 are the ASCII codes of '<' and '>', the field separator.
            byte delim[] = {
                60, 62
            };
            int num = 0;
            String line;
            while((line = reader.readLine()) != null)
            {
                // num counts every input line, skipped ones included, so the numbers written keep
                // the original line positions.
                num++;
                // skip aborn lines
                if(line.startsWith("\u3042\u307C\u30FC\u3093<>\u3042\u307C\u30FC\u3093<>\u3042\u307C\u30FC\u3093<>"))
                    continue;
                String auth = null;
                int first = line.indexOf("<>");
                int second = 0;
                int third = 0;
                if(first >= 0)
                {
                    second = line.indexOf("<>", first + 2);
                    if(second > 0)
                    {
                        third = line.indexOf("<>", second + 2);
                        if(third > 0)
                        {
                            // The last '[' before the third separator is found; second then moves
                            // one left so substring(0, second) also drops the character before the
                            // bracket, and auth runs from two past the bracket to two before the
                            // separator, e.g. "date [ host ]" gives "host".
                            String head = line.substring(0, third);
                            second = head.lastIndexOf('[');
                            if(second >= 0)
                            {
                                second--;
                                auth = line.substring(second + 3, third - 2);
                            }
                        }
                    }
                }
                writer.write(String.valueOf(num).getBytes("MS932"));
                writer.write(delim);
                if(auth != null)
                {
                    writer.write(line.substring(0, second).getBytes("MS932"));
                    writer.write(line.substring(third, line.length() - 3).getBytes("MS932"));
                    writer.write(delim);
                    if(num == 1 && title != null)
                        writer.write(title.getBytes("MS932"));
                    writer.write(delim);
                    writer.write(auth.getBytes("MS932"));
                } else
                {
                    // A line without a bracketed part is copied unchanged with one extra separator
                    // appended.
                    writer.write(line.getBytes("MS932"));
                    writer.write(delim);
                }
                writer.write('\n');
            }
            succeeded = true;
        }
        catch(Exception exception) { }
        finally
        {
            try
            {
                reader.close();
            }
            catch(IOException ioexception) { }
            try
            {
                writer.close();
            }
            catch(IOException ioexception1) { }
            // The temp file is removed when anything failed, so callers see either a complete file
            // or null.
            if(!succeeded && fDst.exists())
                fDst.delete();
        }
        return succeeded ? fDst : null;
    }

    private static File convertJBBSDatFile(File fSrc, String title)
    {
        BufferedReader reader = V2CLocalFileHandler.getBufferedReader(fSrc, "MS932");
        if(reader == null)
            return null;
        File fDst = V2CLocalFileHandler.getTempFile(fSrc.getName());
        BufferedOutputStream writer = V2CLocalFileHandler.getBufferedOutputStream(fDst);
        if(writer == null)
            return null;
        boolean succeeded = false;
        try
        {
            byte delim[] = {
                60, 62
            };
            int num = 0;
            String line;
            while((line = reader.readLine()) != null)
            {
                num++;
                String id = null;
                int second = 0;
                int third = 0;
                int first = line.indexOf("<>");
                if(first >= 0)
                {
                    second = line.indexOf("<>", first + 2);
                    if(second > 0)
                    {
                        third = line.indexOf("<>", second + 2);
                        if(third > 0)
                        {
                            String head = line.substring(0, third);
                            // second moves to the character before "ID:", and id runs from just
                            // after "ID:" to the third separator, e.g. "date ID:abc<>" gives
                            // "abc".
                            second = head.lastIndexOf("ID:");
                            if(second >= 0)
                            {
                                second--;
                                id = line.substring(second + 4, third);
                            }
                        }
                    }
                }
                writer.write(V2CJPConverter.getBytes(String.valueOf(num), "EUC-JP"));
                writer.write(delim);
                if(id != null)
                {
                    writer.write(V2CJPConverter.getBytes(line.substring(0, second), "EUC-JP"));
                    String rest = line.substring(third);
                    writer.write(V2CJPConverter.getBytes(rest, "EUC-JP"));
                    if(num == 1 && rest.endsWith("<>") && title != null)
                        writer.write(V2CJPConverter.getBytes(title, "EUC-JP"));
                    writer.write(delim);
                    writer.write(V2CJPConverter.getBytes(id, "EUC-JP"));
                } else
                {
                    writer.write(V2CJPConverter.getBytes(line, "EUC-JP"));
                    writer.write(delim);
                }
                writer.write('\n');
            }
            succeeded = true;
        }
        catch(Exception exception) { }
        finally
        {
            try
            {
                reader.close();
            }
            catch(IOException ioexception) { }
            try
            {
                writer.close();
            }
            catch(IOException ioexception1) { }
            if(!succeeded && fDst.exists())
                fDst.delete();
        }
        return succeeded ? fDst : null;
    }

    /**
     * Copies fSrc to fDst in 1 KB chunks and returns the number of '\n' bytes, e.g. three complete
     * lines give 3 while a final line without a newline isn't counted. Returns 0 when a stream
     * can't be opened or a read or write fails; on success the copy gets the source's modification
     * time.
     */
    private static int copyFileCountingLines(File fSrc, File fDst)
    {
        BufferedInputStream reader = V2CLocalFileHandler.getBufferedInputStream(fSrc);
        if(reader == null)
            return 0;
        BufferedOutputStream writer = V2CLocalFileHandler.getBufferedOutputStream(fDst);
        if(writer == null)
            return 0;
        int cnt = 0;
        int i;
        try
        {
            byte buf[] = new byte[1024];
            while((i = reader.read(buf)) >= 0) 
            {
                // A zero-length read is skipped; only -1 ends the loop.
                if(i == 0)
                    continue;
                writer.write(buf, 0, i);
                for(int j = 0; j < i; j++)
                    if(buf[j] == 10)
                        cnt++;

            }
        }
        catch(IOException ex)
        {
            System.out.println(ex.getMessage());
            i = 0;
            return i;
        }
        finally
        {
            V2CLocalFileHandler.closeInputStream(reader);
            V2CLocalFileHandler.closeOutputStream(writer);
        }
        // lastModified returns 0 when the time is unknown, and then the copy keeps its own time.
        long tLastModified = fSrc.lastModified();
        if(tLastModified > 0L)
            fDst.setLastModified(tLastModified);
        return cnt;
    }

    public V2CThreadItem()
    {
    }

    /**
     * Delegates with -1 as count, then parses the count text through setNRes(String).
     */
    public V2CThreadItem(String t, String nr, String s2, int num, V2CBoardItem board)
    {
        this(t, -1, s2, num, board);
        setNRes(nr);
    }

    /**
     * Creates a listed thread: only the part of t before the first tab becomes the title, e.g.
     * "Title\textra" gives "Title", and null gives an empty title. The birthday comes from the dat
     * name.
     */
    public V2CThreadItem(String t, int nr, String s2, int num, V2CBoardItem board)
    {
        sBoardURL = board.getURLString();
        if(t == null)
            sTitle = "";
        else
        {
            int i;
            if((i = t.indexOf('\t')) < 0)
                sTitle = t;
            else
                sTitle = t.substring(0, i);
        }
        nNum = num;
        nRes = nr;
        sDatName = s2;
        vBoardItem = board;
        calcBirthday();
    }

    /**
     * Creates an item known only by dat name, with number -1 (inactive) and bStateUnknown set
     * until setOK is called.
     */
    public V2CThreadItem(String s2, V2CBoardItem board, String url)
    {
        sDatName = s2;
        vBoardItem = board;
        sBoardURL = url;
        nNum = -1;
        calcBirthday();
        bStateUnknown = true;
    }

    /**
     * Parses one saved line whose columns follow fieldOrder, an array of indices into slSaveFields
     * from parseSaveFieldOrder. Columns are split with findNextComma, so escaped commas stay
     * inside a field; a line with fewer or more columns than fieldOrder prints the line and throws
     * ParseException. Columns with index -1 or any code without a case are skipped.
     */
    public V2CThreadItem(String line, int fieldOrder[], V2CBoardItem bBoard)
        throws ParseException
    {
        HashMap reusablemap = new HashMap();
        String reusableurl = null;
        // optStatic starts as the field's current value, and an OptInfoHolder is created only when
        // a last-write or alias column is non-empty.
        OptInfoHolder optStatic = vOptInfoHolder;
        int numfields = fieldOrder.length;
        int x = 0;
        int j = 0;
        for(int i = 0; i < numfields; i++)
        {
            j = findNextComma(line, x);
            String s2;
            // Each column but the last must end at a comma, and the last must have none after it;
            // j > 0 there means one column too many.
            if(i < numfields - 1)
            {
                if(j < 0)
                {
                    System.out.println(line);
                    throw new ParseException((new StringBuilder("Field number < ")).append(numfields).toString(), 0);
                }
                s2 = j > x ? line.substring(x, j) : "";
            } else
            {
                if(j > 0)
                {
                    System.out.println(line);
                    throw new ParseException((new StringBuilder("Field number > ")).append(numfields).toString(), 0);
                }
                s2 = line.substring(x);
            }
            switch(fieldOrder[i])
            {
            // Within this call equal board URLs share one String instance through the map.
            case 0: // '\0'
                if(s2.equals(reusableurl))
                    sBoardURL = reusableurl;
                else
                {
                    String urlmapped;
                    if((urlmapped = (String)reusablemap.get(s2)) != null)
                        sBoardURL = urlmapped;
                    else
                        reusablemap.put(sBoardURL = s2, s2);
                    reusableurl = s2;
                }
                vBoardItem = bBoard;
                break;

            case 1: // '\001'
                sDatName = s2;
                calcBirthday();
                break;

            // A negative saved number for a thread born no later than the board's last check
            // becomes -1 (inactive); otherwise the saved value is kept.
            case 2: // '\002'
                if(s2.length() > 0)
                {
                    int num = V2CMiscUtil.parseInt(s2);
                    long tLastCheckTime = vBoardItem.getRealLastCheckTime(false);
                    if(num < 0 && tLastCheckTime > 0L && tBirthday <= tLastCheckTime)
                        nNum = -1;
                    else
                        nNum = num;
                } else
                {
                    nNum = -1;
                }
                break;

            // bLastState keeps the whole saved byte; of bits 2, 4 and 8, a single one maps to
            // DATOCHI (3), KAKO (4) or LOWPRIORITY (2), and any other mix, e.g. 10 (8|2), falls to
            // UNKNOWN.
            case 3: // '\003'
                if(s2.length() > 0)
                {
                    int t1 = V2CMiscUtil.parseInt(s2);
                    bLastState = (byte)t1;
                    switch(t1 & 0xe)
                    {
                    case 2: // '\002'
                        nGetState = 3;
                        break;

                    case 4: // '\004'
                        nGetState = 4;
                        break;

                    case 8: // '\b'
                        nGetState = 2;
                        break;

                    default:
                        nGetState = 1;
                        break;
                    }
                } else
                {
                    nGetState = 1;
                }
                break;

            case 4: // '\004'
                nResGet = V2CMiscUtil.parseInt(s2);
                break;

            case 5: // '\005'
                tLastGet = V2CMiscUtil.parseLong(s2);
                break;

            case 6: // '\006'
                if(s2.length() > 0)
                {
                    if(optStatic == null)
                        optStatic = vOptInfoHolder = new OptInfoHolder();
                    optStatic.tLastWrite = V2CMiscUtil.parseLong(s2);
                }
                break;

            case 7: // '\007'
                nRes = V2CMiscUtil.parseInt(s2);
                break;

            case 8: // '\b'
                if(s2.length() > 0)
                    nResOffset = (short)V2CMiscUtil.parseInt(s2);
                break;

            case 9: // '\t'
                nLastNRes = V2CMiscUtil.parseInt(s2);
                break;

            case 10: // '\n'
                tFirst = V2CMiscUtil.parseLong(s2);
                break;

            case 11: // '\013'
                tLast = V2CMiscUtil.parseLong(s2);
                break;

            case 12: // '\f'
                nLogSize = V2CMiscUtil.parseInt(s2);
                break;

            case 13: // '\r'
                tDate = V2CMiscUtil.parseLong(s2);
                break;

            case 14: // '\016'
                sTitle = restoreComma(s2);
                break;

            // An empty column means no unread marker, the MIN_VALUE sentinel.
            case 15: // '\017'
                iNewThreshold = s2.length() > 0 ? V2CMiscUtil.parseInt(s2) : 0x80000000;
                break;

            case 16: // '\020'
                if(s2.length() > 0)
                    bLabelIndex = (byte)V2CMiscUtil.parseInt(s2);
                break;

            case 17: // '\021'
                if(s2.length() > 0)
                {
                    if(optStatic == null)
                        optStatic = vOptInfoHolder = new OptInfoHolder();
                    optStatic.sAlias = restoreComma(s2);
                }
                break;

            default:
                break;
            }
            // Moves past the comma; on the last column j is -1, so x becomes 0 but isn't read
            // again.
            x = j + 1;
        }

    }

    /**
     * Board map key plus dat name, unless sMapKey has been set.
     */
    String getMapKey()
    {
        String s = sMapKey;
        if(s == null)
            s = (new StringBuilder(String.valueOf(vBoardItem.getMapKey()))).append(sDatName).toString();
        return s;
    }

    // a comma preceded by an odd number of backslashes is escaped
    static int findNextComma(String sline, int start)
    {
        int from = start;
        while(true)
        {
            int j = sline.indexOf(',', from);
            if(j < 0)
                return j;
            int cntesc = 0;
            // Backslashes are counted only back to start, so escapes of the previous field aren't
            // counted; e.g. in a\,b,c the comma at 2 has one backslash before it and is skipped,
            // and 4 is returned.
            for(int k = j - 1; k >= start && sline.charAt(k) == '\\'; k--)
                cntesc++;

            if(cntesc % 2 == 0)
                return j;
            from = j + 1;
        }
    }

    /**
     * Prefixes each comma and backslash with a backslash so the value fits in one comma-separated
     * column, e.g. a,b\c becomes a\,b\\c. The scan runs from the end so an insertion doesn't shift
     * characters still to be visited; the input is returned as is when nothing needed escaping.
     */
    static String escapeComma(String s)
    {
        StringBuffer stringbuffer = null;
        int i;
        if(s == null || (i = s.length()) == 0)
            return s;
        for(int j = i - 1; j >= 0; j--)
        {
            char c = s.charAt(j);
            if(c == ',' || c == '\\')
            {
                if(stringbuffer == null)
                    stringbuffer = new StringBuffer(s);
                stringbuffer.insert(j, '\\');
            }
        }

        return stringbuffer == null ? s : stringbuffer.toString();
    }

    /**
     * Undoes escapeComma: each backslash is removed and the character after it kept as it is, e.g.
     * a\,b\\c becomes a,b\c.
     */
    static String restoreComma(String s)
    {
        StringBuffer stringbuffer = null;
        int i;
        if(s == null || (i = s.length()) == 0)
            return s;
        int j = 0;
        for(int k = 0; k < i; k++)
        {
            s.charAt(k);
            if(s.charAt(k) != '\\')
                continue;
            if(stringbuffer == null)
                stringbuffer = new StringBuffer(s);
            // j counts removed characters so k - j maps the original index into the shrunken
            // buffer, and k++ skips the escaped character, so a doubled backslash leaves one.
            stringbuffer.deleteCharAt(k - j++);
            k++;
        }

        return stringbuffer == null ? s : stringbuffer.toString();
    }

    /**
     * Turns a header such as "BOARDURL,DATNAME,NUMBER" into indices into slSaveFields, here {0, 1,
     * 2}; an unknown name becomes -1, which the parsing constructor ignores.
     */
    static int[] parseSaveFieldOrder(String s)
    {
        String sline[] = s.split(",");
        int a[] = new int[sline.length];
        label0:
        for(int i = 0; i < a.length; i++)
        {
            String sword = sline[i];
            for(int j = 0; j < slSaveFields.length; j++)
            {
                if(!sword.equals(slSaveFields[j]))
                    continue;
                a[i] = j;
                continue label0;
            }

            a[i] = -1;
        }

        return a;
    }

    /**
     * This column order must match the order in which getSaveString writes; Machi boards have the
     * extra NRESOFST column after NRES.
     */
    static String getSaveFieldOrderString(V2CBoardItem board)
    {
        return board.getBBS().isMachiBBS() ? "BOARDURL,DATNAME,NUMBER,STATE,NRESGET,INEWRES,TLASTGET,TLASTWRITE,NRES,NRESOFST,NLASTNRES,TFIRST,TLAST,NLOGSIZE,DATE,LABEL,TITLE,TITLEALIAS" : "BOARDURL,DATNAME,NUMBER,STATE,NRESGET,INEWRES,TLASTGET,TLASTWRITE,NRES,NLASTNRES,TFIRST,TLAST,NLOGSIZE,DATE,LABEL,TITLE,TITLEALIAS";
    }

    /**
     * Writes this item as one saved line in the order of getSaveFieldOrderString, clearing buf
     * first. Empty columns stand for defaults the parser restores: no number (-1), state 0, no
     * unread marker, no last-write time, offset 0 and no label; the alias column stays empty when
     * missing or equal to the title.
     */
    void getSaveString(StringBuffer buf)
    {
        buf.setLength(0);
        buf.append(sBoardURL);
        buf.append(',');
        buf.append(sDatName);
        buf.append(',');
        int t = nNum;
        if(t >= 0)
            buf.append(t);
        buf.append(',');
        // Only the over-limit (1) and stopped (16) bits come from bLastState; the fetch-state bit
        // is rebuilt from nGetState, e.g. stopped and KAKO give 16|4 = 20.
        int state = bLastState & 0x11;
        switch(nGetState)
        {
        case 3: // '\003'
            state |= 2;
            break;

        case 4: // '\004'
            state |= 4;
            break;

        case 2: // '\002'
            state |= 8;
            break;
        }
        if(state > 0)
            buf.append(state);
        buf.append(',');
        int resGet = nResGet;
        buf.append(resGet);
        buf.append(',');
        if((t = iNewThreshold) != 0x80000000)
            buf.append(t);
        buf.append(',');
        buf.append(tLastGet);
        buf.append(',');
        OptInfoHolder optInfo = vOptInfoHolder;
        if(optInfo != null)
        {
            long tLastWrite;
            if((tLastWrite = optInfo.tLastWrite) > 0L)
                buf.append(tLastWrite);
        }
        buf.append(',');
        t = nRes;
        buf.append(t);
        buf.append(',');
        if(getBBS().isMachiBBS())
        {
            if(nResOffset != 0)
                buf.append(nResOffset);
            buf.append(',');
        }
        t = nLastNRes;
        buf.append(t);
        buf.append(',');
        buf.append(tFirst);
        buf.append(',');
        buf.append(tLast);
        buf.append(',');
        t = nLogSize;
        buf.append(t);
        buf.append(',');
        buf.append(tDate);
        buf.append(',');
        // A label is saved only for threads with a log, so a label on a thread without log isn't
        // kept in the line.
        if(resGet > 0 && (t = bLabelIndex) > 0)
            buf.append(t);
        buf.append(',');
        // Title and alias are escaped so commas inside them don't split columns.
        buf.append(escapeComma(sTitle));
        buf.append(',');
        if(optInfo == null)
            return;
        String sAlias;
        if((sAlias = optInfo.sAlias) == null || sAlias.equals(sTitle))
            return;
        buf.append(escapeComma(sAlias));
    }

    /**
     * Board URL and dat name, with a trailing comma.
     */
    String getFavoriteSaveString()
    {
        return (new StringBuilder(String.valueOf(sBoardURL))).append(',').append(sDatName).append(',').toString();
    }

    /**
     * Builds a tooltip: board text, creation time in the write-preview time zone, response count,
     * then either the title or NG text plus the fetched count, or for a state-unknown item a
     * message based on the board's last check time.
     */
    String getPopupString()
    {
        StringBuffer str = new StringBuffer(vBoardItem.getPopupString());
        str.append("  [");
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        df.setTimeZone(V2CBBS.tzWritePreview);
        str.append(df.format(new Date(tBirthday)));
        str.append(" (");
        str.append(Integer.toString(nRes));
        str.append(")]\n");
        if(!bStateUnknown)
        {
            if(getThreadVisibility())
                str.append(sTitle);
            else
                str.append(getNGDisplayString());
            str.append('\n');
            if(nResGet > 0)
            {
                str.append("\u65E2\u5F97");
                str.append(" (");
                str.append(Integer.toString(nResGet));
                str.append(')');
            } else
            {
                str.append("\u672A\u53D6\u5F97");
            }
        } else
        {
            // One of three messages is chosen: board never checked (time 0), thread born after the
            // last check, or born at or before it.
            long tLastModified = vBoardItem.getLastCheckTime();
            if(tLastModified == 0L)
                str.append("\u60C5\u5831\u306A\u3057");
            else
            if(tBirthday > tLastModified)
                str.append("\uFF1F\u65B0\u30B9\u30EC\u30C3\u30C9\uFF1F");
            else
                str.append("\uFF1FDAT\u843D\u3061\u307E\u305F\u306F\u904E\u53BB\u30B9\u30EC\u30C3\u30C9\uFF1F");
        }
        return str.toString();
    }

    /**
     * Derives the creation time from the dat name's leading digits taken as seconds, e.g.
     * "1234567890.dat" gives 1234567890000 ms. A positive result below 500000000000 gets
     * 1000000000000 added, so "123456789.dat" becomes 1123456789000; a name without '.' leaves
     * tBirthday unchanged.
     */
    void calcBirthday()
    {
        int point = sDatName.indexOf('.');
        if(point < 0)
            return;
        tBirthday = V2CMiscUtil.parseLong(sDatName.substring(0, point)) * 1000L;
        if(tBirthday > 0L && tBirthday < 500000000000L)
            tBirthday += 1000000000000L;
    }

    /**
     * Passes board directory, key without extension and post time to the BBS-specific formatter.
     */
    String getBBSKeyTime()
    {
        String sBoard = getBoardString();
        String sThread = getThreadKey();
        long tThread = getTimeForPost();
        return getBBS().getBBSKeyTime(sBoard, sThread, tThread);
    }

    String getBoardString()
    {
        return vBoardItem.getBoardDir();
    }

    /**
     * Dat name without extension, e.g. "1234567890.dat" gives "1234567890"; a name without '.' is
     * returned whole.
     */
    String getThreadKey()
    {
        if(sDatName == null)
            return null;
        int point;
        if((point = sDatName.indexOf('.')) < 0)
            return sDatName;
        else
            return sDatName.substring(0, point);
    }

    /**
     * Uses the last server Date header time when a dat name exists, otherwise the board's last
     * check time.
     */
    long getTimeForPost()
    {
        if(sDatName != null)
            return tDate;
        else
            return vBoardItem.getRealLastCheckTime(false);
    }

    static void open(V2CThreadItem til[], boolean tryCached, boolean active)
    {
        open(til, tryCached, active, ((V2CThreadOpenRequest) (null)));
    }

    static void open(V2CThreadItem til[], boolean tryCached, boolean active, boolean openBG)
    {
        V2CThreadOpenRequest rmap = null;
        if(openBG)
        {
            rmap = new V2CThreadOpenRequest();
            rmap.setOpenBackground(true);
        }
        open(til, tryCached, active, rmap);
    }

    /**
     * Opens at most 100 (nMaxOpenThreads) threads. Null entries are removed by moving later items
     * forward in the caller's array, which this changes. The first thread is opened at once with
     * the caller's request, and the rest later on the event queue, in the background, sharing one
     * request.
     */
    static void open(V2CThreadItem til[], boolean tryCached, boolean active, V2CThreadOpenRequest rmap)
    {
        int nt;
        if(til == null || til.length == 0)
            return;
        nt = 0;
        for(int i = 0; i < til.length; i++)
        {
            V2CThreadItem thread;
            if((thread = til[i]) == null)
                continue;
            if(nt < i)
                til[nt] = thread;
            nt++;
        }

        if(nt == 0)
            return;
        if(nt > 100)
            nt = 100;
        // tor is rmap itself when one was given, so setOpenBackground below also changes the
        // caller's object; this is why til[0] is opened before that call.
        final V2CThreadOpenRequest tor = rmap == null ? new V2CThreadOpenRequest() : rmap;
        final boolean bux = tor.getForceUpdate();
        til[0].open(tryCached, active, rmap);
        final int ntf = nt;
        if(nt <= 1)
            return;
        final boolean bua = tor.getUpdateAll();
        tor.setOpenBackground(true);
        EventQueue.invokeLater(new Runnable() {

            public void run()
            {
                if(bua)
                {
                    for(int i = 1; i < ntf; i++)
                    {
                        V2CThreadOpenRequest thisTor = null;
                        // With a forced update each thread gets its own duplicate with force set
                        // instead of the shared request.
                        if(bux)
                        {
                            thisTor = tor.duplicate();
                            thisTor.setForceUpdate(true);
                        } else
                        {
                            thisTor = tor;
                        }
                        til[i].open(true, true, thisTor);
                    }

                    return;
                } else
                {
                    // Without update-all the panels are opened without loading, and
                    // requestLoadThread is called once afterwards.
                    tor.setLoad(false);
                    for(int i = 1; i < ntf; i++)
                        til[i].open(false, true, tor);

                    V2CThreadPanel.requestLoadThread();
                    return;
                }
            }

        });
    }

    public void open(boolean tryCached)
    {
        open(tryCached, false, ((V2CThreadOpenRequest) (null)));
    }

    public void open(boolean tryCached, boolean active)
    {
        open(tryCached, active, ((V2CThreadOpenRequest) (null)));
    }

    /**
     * ON opens active, BN opens active in the background, any other modifier opens inactive, and
     * null does nothing.
     */
    public void open(boolean tryCached, String sModifier)
    {
        if(sModifier == null)
            return;
        V2CThreadOpenRequest rmap = null;
        boolean active;
        if(sModifier.equals("ON"))
            active = true;
        else
        if(sModifier.equals("BN"))
        {
            active = true;
            rmap = new V2CThreadOpenRequest();
            rmap.setOpenBackground(true);
        } else
        {
            active = false;
        }
        open(tryCached, active, rmap);
    }

    public void open(boolean tryCached, boolean active, int nResToGo)
    {
        open(tryCached, active, false, nResToGo);
    }

    public void open(boolean tryCached, boolean active, boolean openBG)
    {
        open(tryCached, active, openBG, -1);
    }

    /**
     * A request object is passed only when a response number (>= 0) or background opening was
     * asked for; otherwise null is passed.
     */
    public void open(boolean tryCached, boolean active, boolean openBG, int nResToGo)
    {
        V2CThreadOpenRequest rmap = new V2CThreadOpenRequest();
        boolean added = false;
        if(nResToGo >= 0)
        {
            added = true;
            rmap.setResNumToGo(nResToGo);
        }
        if(openBG)
        {
            added = true;
            rmap.setOpenBackground(true);
        }
        open(tryCached, active, added ? rmap : null);
    }

    /**
     * Unless the request forces an update, a cached open becomes a fetching open when no new
     * responses are known to fetch and the thread has an unread marker.
     */
    public void open(boolean tryCached, boolean active, V2CThreadOpenRequest rmap)
    {
        if(tryCached && (rmap == null || !rmap.getForceUpdate()))
            if(getNResNotCached(false) <= 0 && getUnread())
                tryCached = false;
        V2CThreadPanel.open(this, tryCached, active, rmap);
    }

    /**
     * Deletes this thread's log after confirmations: a locked open panel, a local thread and a
     * protected label each ask, and when isTwitter is false so do markers, notes and favorite
     * entries; any answer but OK or YES cancels the whole delete. Favorite entries are removed
     * after the log when some were counted.
     */
    void tryDeleteLog(boolean favDelete)
    {
        boolean twitter = isTwitter();
        V2CThreadPanel panel = V2CThreadPanel.getOpenPanel(this, true);
        if(panel != null && panel.isLocked() && !V2CSwingUtil.showOKCancelDialog((new StringBuilder("\u30EC\u30B9\u8868\u793A\u6B04\u3067\u30ED\u30C3\u30AF\u3055\u308C\u305F\u30B9\u30EC\u30C3\u30C9 ")).append(getTitle()).append(" \u3092\u524A\u9664\u3057\u3088\u3046\u3068\u3057\u3066\u3044\u307E\u3059\u3002\n\u30ED\u30B0\u3092\u524A\u9664\u3057\u3066\u3082\u3044\u3044\u3067\u3059\u304B\uFF1F").toString(), "\u30ED\u30B0\u306E\u524A\u9664", 2))
            return;
        int i;
        if(isLocalThread() && !V2CSwingUtil.showOKCancelDialog((new StringBuilder("\u30ED\u30FC\u30AB\u30EB\u30B9\u30EC\u30C3\u30C9 ")).append(getTitle()).append(" \u3092\u524A\u9664\u3057\u3088\u3046\u3068\u3057\u3066\u3044\u307E\u3059\u3002\n\u30ED\u30B0\u3092\u524A\u9664\u3057\u3066\u3082\u3044\u3044\u3067\u3059\u304B\uFF1F").toString(), "\u30ED\u30B0\u306E\u524A\u9664", 2))
            return;
        V2CThreadLabel label = getThreadLabel();
        if(label != null && label.isProtected())
        {
            // Option type 0 is YES_NO and message type 2 WARNING; only YES (0) continues.
            i = JOptionPane.showConfirmDialog(V2CMain.v2cMain, V2CSwingUtil.wrapString((new StringBuilder("\u30B9\u30EC\u30C3\u30C9\u300C")).append(getTitle()).append("\u300D\u306B\u306F").append("\u4FDD\u8B77\u3055\u308C\u305F\u30E9\u30D9\u30EB\u304C\u8A2D\u5B9A\u3055\u308C\u3066\u3044\u307E\u3059\u3002\n").append("\u30ED\u30B0\u3092\u524A\u9664\u3057\u3066\u3082\u3044\u3044\u3067\u3059\u304B\uFF1F").toString()), "\u30ED\u30B0\u306E\u524A\u9664", 0, 2, null);
            if(i != 0)
                return;
        }
        int vCount = 0;
        int favCount = 0;
        if(!twitter)
        {
            V2CTextMarker taglist = new V2CTextMarker(this);
            if((i = taglist.getMarkerCount()) > 0)
            {
                vCount = JOptionPane.showConfirmDialog(V2CMain.v2cMain, V2CSwingUtil.wrapString((new StringBuilder("\u30B9\u30EC\u30C3\u30C9\u300C")).append(getTitle()).append("\u300D\u306B\u306F\u30DE\u30FC\u30AB\u30FC\u304C\u5F15\u304B\u308C\u3066\u3044\u307E\u3059\u3002\n\u30ED\u30B0\u3092\u524A\u9664\u3057\u3066\u3082\u3044\u3044\u3067\u3059\u304B\uFF1F").toString()), "\u30ED\u30B0\u306E\u524A\u9664", 0, 2, null);
                if(vCount != 0)
                    return;
            }
            V2CResNote notelist = new V2CResNote(this);
            if((i = notelist.getNoteCount()) > 0)
            {
                vCount = JOptionPane.showConfirmDialog(V2CMain.v2cMain, V2CSwingUtil.wrapString((new StringBuilder("\u30B9\u30EC\u30C3\u30C9\u300C")).append(getTitle()).append("\u300D\u306B\u306F\u4ED8\u7B8B\u304C\u8CBC\u3089\u308C\u3066\u3044\u307E\u3059\u3002\n\u30ED\u30B0\u3092\u524A\u9664\u3057\u3066\u3082\u3044\u3044\u3067\u3059\u304B\uFF1F").toString()), "\u30ED\u30B0\u306E\u524A\u9664", 0, 2, null);
                if(vCount != 0)
                    return;
            }
            favCount = V2CFavoritePanel.numFavoriteRegister(this);
            if(favCount > 0)
            {
                vCount = JOptionPane.showConfirmDialog(V2CMain.v2cMain, V2CSwingUtil.wrapString(V2CJStr.getDeleteLogInFavoriteConfirmMessage(this)), "\u30ED\u30B0\u306E\u524A\u9664", 0, 2, null);
                if(vCount != 0)
                    return;
            }
        }
        deleteLog(favDelete);
        if(!twitter && favCount > 0)
            V2CFavoritePanel.removeThreadItem(this);
    }

    /**
     * Clears counters, state bits, unread marker and label, deletes the dat or, when isTwitter is
     * true, the log via V2CTwitterBBS, then notifies panels, history, markers and image downloads.
     * V2CThreadPanel hears of it before anything is reset and again after. A non-local thread is
     * recorded in V2CDeletedThread; a local one is dropped from the board map and the local
     * subject file rebuilt.
     */
    void deleteLog(boolean favDelete)
    {
        boolean twitter = isTwitter();
        V2CThreadPanel.threadLogWillBeDeleted(this);
        nGetState = 0;
        nResGet = 0;
        if(twitter)
            nRes = 0;
        tFirst = tLast = tLastGet = 0L;
        OptInfoHolder optInfo = vOptInfoHolder;
        if(optInfo != null)
            optInfo.tLastWrite = 0L;
        nLogSize = 0;
        bLastState = 0;
        bLabelIndex = 0;
        iNewThreshold = 0x80000000;
        boolean localDat = isLocalThread();
        File datFile;
        if(twitter)
            V2CTwitterBBS.deleteLocalLog(this);
        else
        if((datFile = getLocalFile()) != null)
            datFile.delete();
        if(!localDat)
            V2CDeletedThread.add(this);
        // Refreshes list entries, moving the item to the top (changeToTop true) without
        // reselecting (reselect false).
        registerLocalThreadStatus(true, false, true);
        if(localDat)
        {
            removeFromBoardHashMap();
            vBoardItem.createLocalSubjectFile();
        }
        threadStatusChanged();
        V2CThreadPanel.threadLogDeleted(this, favDelete);
        V2CThreadViewHistory.deleteFromHistory(this);
        V2CTextMarker.threadLogDeleted(this);
        V2CLink.cancelAutoDownloadImage(this);
        if(!twitter)
            deletePropertyFile();
        if(localDat)
        {
            V2CBoardList threadlist = V2CBoardList.getBoardList(vBoardItem);
            if(threadlist != null)
                threadlist.displayList(false);
        }
    }

    /**
     * Removes by dat name under the map's lock, the same lock registerLocalThreadStatus takes.
     */
    private void removeFromBoardHashMap()
    {
        String datName;
        if((datName = sDatName) == null)
            return;
        V2CThreadHashMap boardMap = vBoardItem.getBoardHashMap();
        synchronized(boardMap)
        {
            boardMap.remove(datName);
        }
    }

    /**
     * When the cached V2CProperty is still reachable it deletes itself and the reference is
     * dropped; otherwise the property file is deleted directly.
     */
    private void deletePropertyFile()
    {
        V2CProperty property;
        if((property = getPropertyIfExists()) != null)
        {
            property.delete();
            refProperty = null;
            return;
        }
        File file = getPropertyFile();
        if(file != null)
            file.delete();
    }

    /**
     * Uses the option flags last set on V2CPropertyImportPanel.
     */
    void importThreadPropertyFrom(V2CThreadItem threaditem)
    {
        importThreadPropertyFrom(threaditem, V2CPropertyImportPanel.bNGWord, V2CPropertyImportPanel.bKeyword, V2CPropertyImportPanel.bWrite, V2CPropertyImportPanel.bBGImage, V2CPropertyImportPanel.bImageSaveDir, V2CPropertyImportPanel.bThreadLabel, V2CPropertyImportPanel.bTabTitle, V2CPropertyImportPanel.bThreadAlias);
    }

    /**
     * Copies chosen settings from another thread's properties into this one's. NG keys start with
     * ThreadView.NG, keywords are two exact keys, write settings start with WritePanel.,
     * background covers BackgroundImage keys and ThreadView.Style, and the image save directory is
     * one key. Label, tab title and alias go through their setters so the stored fields and open
     * panels follow.
     */
    void importThreadPropertyFrom(V2CThreadItem threaditem, boolean bNGWord, boolean bKeyword, boolean bWrite, boolean bBGImage, boolean bImageSaveDir, boolean bThreadLabel, boolean bTabTitle, boolean bThreadAlias)
    {
        if(!bNGWord && !bKeyword && !bWrite && !bBGImage && !bImageSaveDir && !bThreadLabel && !bTabTitle && !bThreadAlias)
            return;
        V2CProperty thisInfo = getProperty();
        V2CProperty thatInfo = threaditem.getProperty();
        String keys[] = thatInfo.keys();
        for(int i = 0; i < keys.length; i++)
        {
            String key = keys[i];
            if(bNGWord && key.startsWith("ThreadView.NG") || bKeyword && (key.equals("ThreadView.KeywordHighlight:") || key.equals("ThreadView.NameKeyword:")) || bWrite && key.startsWith("WritePanel.") || bBGImage && (key.startsWith("ThreadView.BackgroundImage") || key.equals("ThreadView.Style")) || bImageSaveDir && key.equals("Link.ImageSaveDir"))
                thisInfo.put(key, thatInfo.get(key));
        }

        if(bThreadLabel)
        {
            V2CThreadLabel threadlabel;
            if((threadlabel = threaditem.getThreadLabel()) != null)
                setThreadLabel(threadlabel, true);
        }
        if(bTabTitle)
        {
            String title = null;
            V2CPackedPropValue ppv;
            int n;
            // When the source used a format, its sequence number is advanced by one before
            // formatting, e.g. a stored n of 2 gives a title built with 3, and the advanced config
            // is stored for this thread.
            if((ppv = thatInfo.getPackedValue("Thread.TabTitleConf:")) != null)
            {
                n = ppv.getInt('n');
                ppv.setInt('n', ++n);
                thisInfo.putPackedValue("Thread.TabTitleConf:", ppv);
                title = ppv.getString('W');
                title = replaceTabTitleString(title, n);
            } else
                title = thatInfo.get("Thread.TabTitle:");
            if(title != null)
            {
                thisInfo.put("Thread.TabTitle:", title);
                V2CThreadPanel threadpanel = V2CThreadPanel.getOpenPanel(this);
                if(threadpanel != null)
                    V2CMain.getDisplayPane().titleChanged(threadpanel);
            }
        }
        if(bThreadAlias)
        {
            String alias = null;
            V2CPackedPropValue packed;
            if((packed = thatInfo.getPackedValue("Thread.TitleAliasConf:")) != null)
            {
                int n = packed.getInt('n');
                packed.setInt('n', ++n);
                thisInfo.putPackedValue("Thread.TitleAliasConf:", packed);
                alias = packed.getString('W');
                alias = replaceTabTitleString(alias, n);
            } else
                alias = thatInfo.get("Thread.TitleAlias:");
            // An empty alias is ignored, so a source without alias doesn't clear this thread's
            // own.
            if(alias != null && alias.length() > 0)
                setTitleAlias(alias, thisInfo);
        }
    }

    void setInactive()
    {
        nNum = -1;
    }

    /**
     * Keeps the optional V2CThreadRefHolder in step, as setNRes and setTitle also do.
     */
    void setNumber(int num)
    {
        nNum = num;
        if(vtRefHolder != null)
            vtRefHolder.setNumber(num);
    }

    /**
     * For Machi boards with a log, the offset is raised to at least nResGet - num, but that floor
     * is no lower than -2; e.g. nResGet 50 and num 48 raise an offset of 0 to 2, while num 60
     * gives a floor of -2 and leaves 0 alone.
     */
    void setNRes(int num)
    {
        nRes = num;
        if(vtRefHolder != null)
            vtRefHolder.setNRes(num);
        if(getBBS().isMachiBBS() && nResGet > 0)
        {
            int minOfst;
            if((minOfst = nResGet - num) < -2)
                minOfst = -2;
            if(nResOffset < minOfst)
                nResOffset = (short)minOfst;
        }
    }

    /**
     * When the first log appears (0 to a positive count) the ref holder is dropped and the board
     * map is told of the new log. For Machi boards the offset is capped at num - nRes, but not
     * below -2, and rev recomputes nRes as num - offset, e.g. num 50 with offset 2 gives nRes 48.
     */
    void setNResGet(int num, boolean rev)
    {
        int last = nResGet;
        nResGet = num;
        if(last == 0 && num > 0)
        {
            vtRefHolder = null;
            vBoardItem.getBoardHashMap().newLogCreated(this);
        }
        if(getBBS().isMachiBBS() && nRes > 0)
        {
            int maxOfst = num - nRes;
            if(maxOfst < -2)
                maxOfst = -2;
            if(nResOffset > maxOfst)
                nResOffset = (short)maxOfst;
        }
        if(rev)
            nRes = num - nResOffset;
    }

    /**
     * Acts only on timeline items (isTwitter) that already had a log: both counts take num, and
     * when it shrank the unread marker moves down by the same amount. E.g. last 100 and num 80
     * turn a marker of 50 into 30, and the shown form -51 (meaning 50) into -31; a shown form that
     * would reach 0 or more becomes -1.
     */
    void setNResGet(int num)
    {
        int last;
        if((last = nResGet) != 0 && isTwitter())
        {
            nResGet = num;
            nRes = num;
            if(num < last)
            {
                int nt = iNewThreshold;
                if(nt != 0x80000000)
                {
                    if(nt >= 0)
                    {
                        nt -= last - num;
                        if(nt < 0)
                            nt = 0;
                    } else
                    {
                        nt += last - num;
                        if(nt >= 0)
                            nt = -1;
                    }
                    iNewThreshold = nt;
                }
            }
        }
    }

    /**
     * null is stored as an empty title.
     */
    void setTitle(String s)
    {
        if(s == null)
            s = "";
        sTitle = s;
        if(vtRefHolder != null)
            vtRefHolder.setTitle(s);
    }

    /**
     * Only local threads or those with isTwitter true can be renamed; an empty or unchanged title
     * is ignored, and the subject file is rebuilt after screens are updated.
     */
    void changeTitle(String title)
    {
        boolean local = isLocalThread();
        boolean twitter = isTwitter();
        if(!local && !twitter)
            return;
        String last = getTitle();
        if(title == null || title.length() == 0 || title.equals(last))
            return;
        setTitle(title);
        registerLocalThreadStatus();
        threadStatusChanged();
        V2CThreadPanel panel = V2CThreadPanel.getOpenPanel(this, true);
        if(panel != null)
            V2CMain.getDisplayPane().titleChanged(panel);
        getBoardItem().createLocalSubjectFile();
    }

    void setNRes(String s)
    {
        setNRes(V2CMiscUtil.parseInt(s));
    }

    void setLastNRes(int num)
    {
        nLastNRes = num;
    }

    /**
     * Changing either time recomputes the cached speed.
     */
    public void setTFirst(long time)
    {
        tFirst = time;
        calcSpeed();
    }

    public void setTLast(long time)
    {
        tLast = time;
        calcSpeed();
    }

    /**
     * Copies the last server date into tLastGet and stores it in the properties.
     */
    void setTLastGet()
    {
        tLastGet = tDate;
        getProperty().putLong("Thread.TLastGet:", tLastGet);
    }

    void setTLastGet(long time)
    {
        tLastGet = tDate = time;
        getProperty().putLong("Thread.TLastGet:", time);
    }

    /**
     * The holder isn't created just to store 0 or less.
     */
    private void setTLastWriteVar(long time)
    {
        OptInfoHolder optInfo;
        if((optInfo = vOptInfoHolder) != null)
            optInfo.tLastWrite = time;
        else
        if(time > 0L)
        {
            optInfo = vOptInfoHolder = new OptInfoHolder();
            optInfo.tLastWrite = time;
        }
    }

    /**
     * A time of 0 or less removes the key, so restoreFromProperty then leaves the field untouched.
     */
    void setTLastWrite(long time)
    {
        setTLastWriteVar(time);
        V2CProperty props = getProperty();
        if(time > 0L)
            props.putLong("Thread.TLastWrite:", time);
        else
            props.remove("Thread.TLastWrite:");
    }

    void setPostTime(boolean useMakeTime)
    {
        setPostTime(useMakeTime ? tBirthday : tDate);
    }

    /**
     * Also adds the thread to hsPostThreads, which makes the next getTLastModifiedForUpdate return
     * 0 once.
     */
    void setPostTime(long postTime)
    {
        setTLastWrite(postTime);
        synchronized(hsPostThreads)
        {
            hsPostThreads.add(this);
        }
    }

    /**
     * Only positive stored times are applied; the TLastGet value also sets tDate.
     */
    void restoreFromProperty()
    {
        V2CProperty info;
        long time;
        if((time = (info = getProperty()).getLong("Thread.TLastGet:")) > 0L)
            tLastGet = tDate = time;
        if((time = info.getLong("Thread.TLastWrite:")) > 0L)
            setTLastWriteVar(time);
    }

    /**
     * First step of a board refresh: listed threads and those born after the last check become -2
     * (checking); restoreNumberForBoardUpdate then turns any item still at -2 into -1, inactive.
     */
    void resetNumberForBoardUpdate()
    {
        long tLastCheckTime = vBoardItem.getRealLastCheckTime(false);
        if(nNum >= 0 || tBirthday > tLastCheckTime)
            nNum = -2;
    }

    void restoreNumberForBoardUpdate()
    {
        if(nNum == -2)
            nNum = -1;
    }

    void setFavoriteRegistered(boolean b)
    {
        bFavoriteRegistered = b;
    }

    /**
     * Stores the Date header as tDate, and Last-Modified and ETag in the properties when present;
     * missing headers leave stored values as they were.
     */
    void setHeaderFields(HttpURLConnection conn)
    {
        tDate = conn.getDate();
        V2CProperty props = getProperty();
        long time;
        if((time = conn.getLastModified()) > 0L)
            props.putLong("Thread.TLastModified:", time);
        String etag;
        if((etag = conn.getHeaderField("ETag")) != null && etag.length() > 0)
            props.put("Thread.ETag:", etag);
    }

    /**
     * Returns the Last-Modified time for a conditional update, or 0 for a full request: after an
     * interrupted fetch, once after a post (the hsPostThreads entry is removed here), when more
     * responses are known than fetched, or when no time is stored.
     */
    long getTLastModifiedForUpdate()
    {
        V2CProperty props = getProperty();
        if(props.getBoolean("Thread.Interrupted:"))
            return 0L;
        synchronized(hsPostThreads)
        {
            if(hsPostThreads.contains(this))
            {
                hsPostThreads.remove(this);
                return 0L;
            }
        }
        if(nRes > nResGet)
            return 0L;
        long time;
        if((time = props.getLong("Thread.TLastModified:")) <= 0L)
            return 0L;
        else
            return time;
    }

    String getETag()
    {
        V2CProperty props = getProperty();
        return props.get("Thread.ETag:");
    }

    void registerKakoDir(String dirName)
    {
        V2CProperty props = getProperty();
        props.put("Thread.KakoDir:", dirName);
    }

    /**
     * false removes the key instead of storing false.
     */
    void setInterrupted(boolean b)
    {
        V2CProperty props = getProperty();
        if(b)
            props.putBoolean("Thread.Interrupted:", true);
        else
            props.remove("Thread.Interrupted:");
    }

    /**
     * Runs the registration on the event dispatch thread and waits; EventQueue.invokeAndWait
     * throws an Error when called from that thread, so callers must be on another. An interrupt or
     * an exception in the task is swallowed.
     */
    void registerLocalThreadStatusAndWait()
    {
        try
        {
            EventQueue.invokeAndWait(new Runnable() {

                public void run()
                {
                    registerLocalThreadStatus(true, true, true);
                }

            });
        }
        catch(InvocationTargetException ex) { }
        catch(InterruptedException ex) { }
    }

    void registerLocalThreadStatus()
    {
        registerLocalThreadStatus(true, true, true);
    }

    /**
     * Puts this item into the board map under its dat name unless that exact instance is already
     * there, then optionally refreshes the lists and, with reselect, favorites, history, panels
     * and toolbar.
     */
    void registerLocalThreadStatus(boolean changeToTop, boolean reselect, boolean updateScreen)
    {
        V2CThreadHashMap boardMap = vBoardItem.getBoardHashMap();
        String datName = sDatName;
        synchronized(boardMap)
        {
            if(boardMap.get(datName) != this)
                boardMap.put(datName, this);
        }
        if(updateScreen)
            updateLocalThreadStatus(changeToTop, reselect);
    }

    void updateLocalThreadStatusLater()
    {
        EventQueue.invokeLater(new Runnable() {

            public void run()
            {
                updateLocalThreadStatus(true, true);
            }

        });
    }

    void updateLocalThreadStatus(boolean changeToTop, boolean reselect)
    {
        V2CThreadList.notifyUpdateThread(this, changeToTop);
        if(reselect)
        {
            V2CFavoritePanel.notifyUpdateThread(this);
            V2CThreadViewHistory.notifyUpdateThread(this);
            V2CThreadPanel.notifyUpdateThread(this);
            V2CToolBarButtonPanel.notifyUpdateThread(this);
        }
    }

    void threadStatusChanged()
    {
        vBoardItem.threadStatusChanged();
    }

    /**
     * Acts only when isTwitter is true; for other threads the call does nothing.
     */
    void removeLocalThreadStatus()
    {
        if(!isTwitter())
        {
            return;
        } else
        {
            removeFromBoardHashMap();
            V2CFavoritePanel.removeThreadItem(this);
            V2CToolBarButtonPanel.deleteThreadButton(this);
            V2CThreadPanel.threadLogDeleted(this, true);
            V2CThreadViewHistory.deleteFromHistory(this);
            V2CLink.cancelAutoDownloadImage(this);
            deletePropertyFile();
            return;
        }
    }

    void setLogSize(int num)
    {
        nLogSize = num;
    }

    public void setBoardURL(String url)
    {
        sBoardURL = url;
    }

    void setRefHolder(V2CThreadRefHolder vRefHolder)
    {
        vtRefHolder = vRefHolder;
    }

    public int getNumber()
    {
        return nNum;
    }

    public int getNRes()
    {
        return nRes;
    }

    public int getLastNRes()
    {
        return nLastNRes;
    }

    public int getNResGet()
    {
        return nResGet;
    }

    /**
     * Low-priority threads report 0 fetched responses here.
     */
    public int getNResGetP()
    {
        int i;
        return (i = nResGet) > 0 && !isLowPriority() ? i : 0;
    }

    public String getTitle()
    {
        return sTitle;
    }

    /**
     * Falls back to the title when no tab title is stored or it is empty.
     */
    String getTabTitle()
    {
        String tabTitle = getProperty().get("Thread.TabTitle:");
        return tabTitle == null || tabTitle.length() <= 0 ? sTitle : tabTitle;
    }

    // "%%" becomes "%", "%n" becomes the sequence number, other "%" escapes are dropped
    static String replaceTabTitleString(String conf, int n)
    {
        if(conf == null)
            return null;
        String title = conf;
        boolean escaped = false;
        for(int i = 0; i < title.length(); i++)
        {
            char c = title.charAt(i);
            if(!escaped)
            {
                if(c == '%')
                    escaped = true;
                continue;
            }
            escaped = false;
            if(c == '%')
            {
                // Removes the second '%' and steps back, so "100%%" becomes "100%".
                title = (new StringBuilder(String.valueOf(title.substring(0, i)))).append(title.substring(i + 1)).toString();
                i--;
                continue;
            }
            if(c == 'n')
            {
                // Replaces the two characters "%n" with the number, e.g. "Part %n" with n 12 gives
                // "Part 12".
                title = (new StringBuilder(String.valueOf(title.substring(0, i - 1)))).append(n).append(title.substring(i + 1)).toString();
            } else
            {
                // Any other character after '%' is kept and the '%' dropped, e.g. "a%xb" gives
                // "axb".
                title = (new StringBuilder(String.valueOf(title.substring(0, i - 1)))).append(title.substring(i)).toString();
                i--;
            }
        }

        return title;
    }

    /**
     * Reads the dialog: with a format the text is expanded with the dialog's sequence number, and
     * format and number are saved so imports can continue the sequence; without one any saved
     * format is removed. An empty result shows an error and returns false.
     */
    boolean setTabTitle(V2CTabTitleSP panel)
    {
        V2CProperty info = getProperty();
        boolean useFormat = panel.getUseFormat();
        String title = null;
        int n = 0;
        String conf = null;
        if(useFormat)
        {
            conf = panel.getFormatText();
            title = conf;
            n = panel.getSeqNum();
            title = replaceTabTitleString(title, n);
        } else
        {
            title = panel.getTabText();
        }
        if(title.length() == 0)
        {
            V2CSwingUtil.showErrorMessage("\u7A7A\u306E\u6587\u5B57\u5217\u306F\u8A2D\u5B9A\u3067\u304D\u307E\u305B\u3093\u3002");
            return false;
        }
        if(useFormat)
        {
            V2CPackedPropValue ppv = new V2CPackedPropValue();
            ppv.setInt('n', n);
            ppv.setString('W', conf);
            info.putPackedValue("Thread.TabTitleConf:", ppv);
        } else
        {
            info.remove("Thread.TabTitleConf:");
        }
        setTabTitle(title);
        return true;
    }

    /**
     * A tab title equal to the thread title is removed rather than stored, so getTabTitle follows
     * later title changes.
     */
    void setTabTitle(String title)
    {
        if(title == null || title.length() == 0)
            return;
        V2CProperty info = getProperty();
        if(!title.equals(sTitle))
            info.put("Thread.TabTitle:", title);
        else
            info.remove("Thread.TabTitle:");
    }

    /**
     * Writes the current title into the properties when it isn't null.
     */
    void checkTitleProperty()
    {
        if(sTitle == null)
            return;
        V2CProperty info = getProperty();
        info.put("Thread.Title:", sTitle);
    }

    String getTitleAlias()
    {
        OptInfoHolder optInfo;
        if((optInfo = vOptInfoHolder) == null)
            return null;
        else
            return optInfo.sAlias;
    }

    String getTitleOrAlias()
    {
        String alias = getTitleAlias();
        return alias != null && alias.length() > 0 ? alias : sTitle;
    }

    boolean setTitleAlias(V2CThreadAliasSP panel)
    {
        V2CProperty info = getProperty();
        boolean useFormat = panel.getUseFormat();
        String alias = null;
        int n = 0;
        String conf = null;
        if(useFormat)
        {
            conf = panel.getFormatText();
            alias = conf;
            n = panel.getSeqNum();
            alias = replaceTabTitleString(alias, n);
        } else
        {
            alias = panel.getTitleText();
        }
        if(alias.length() == 0)
        {
            V2CSwingUtil.showErrorMessage("\u7A7A\u306E\u6587\u5B57\u5217\u306F\u8A2D\u5B9A\u3067\u304D\u307E\u305B\u3093\u3002");
            return false;
        }
        if(useFormat)
        {
            V2CPackedPropValue ppv = new V2CPackedPropValue();
            ppv.setInt('n', n);
            ppv.setString('W', conf);
            info.putPackedValue("Thread.TitleAliasConf:", ppv);
        } else
        {
            info.remove("Thread.TitleAliasConf:");
        }
        setTitleAlias(alias, info);
        threadStatusChanged();
        return true;
    }

    /**
     * An empty alias, or one equal to the title, counts as none; the holder is created only to
     * store a non-null alias.
     */
    private void setTitleAlias(String alias, V2CProperty info)
    {
        if(alias != null && (alias.length() == 0 || alias.equals(sTitle)))
            alias = null;
        OptInfoHolder optInfo;
        if((optInfo = vOptInfoHolder) != null)
            optInfo.sAlias = alias;
        else
        if(alias != null)
        {
            optInfo = vOptInfoHolder = new OptInfoHolder();
            optInfo.sAlias = alias;
        }
        if(alias != null)
            info.put("Thread.TitleAlias:", alias);
        else
            info.remove("Thread.TitleAlias:");
    }

    public long getTLastGet()
    {
        return tLastGet;
    }

    long getTLastWrite()
    {
        OptInfoHolder optInfo;
        if((optInfo = vOptInfoHolder) != null)
            return optInfo.tLastWrite;
        else
            return 0L;
    }

    long getBirthday()
    {
        return tBirthday;
    }

    /**
     * Integer division by 1,000,000,000 groups birthdays into blocks; the test matches blocks 9240
     * to 9249, and block 924 itself only with at most two responses.
     */
    boolean isThread924()
    {
        int i = (int)(tBirthday / 0x3b9aca00L);
        return i / 10 == 924 || i == 924 && nRes <= 2;
    }

    long getTFirst()
    {
        return tFirst;
    }

    public long getTLast()
    {
        return tLast;
    }

    public String getDatName()
    {
        return sDatName;
    }

    /**
     * Returns a ten-zero text when the dat name is null.
     */
    String getDatNameAnyway()
    {
        String datName;
        return (datName = sDatName) == null ? "0000000000" : datName;
    }

    long getDate()
    {
        return tDate;
    }

    public String getBoardName()
    {
        return vBoardItem.getName();
    }

    public V2CBoardItem getBoardItem()
    {
        return vBoardItem;
    }

    public String getBoardURLString()
    {
        return sBoardURL;
    }

    /**
     * bLabelIndex holds the label index plus one, so 0 asks getLabel for -1.
     */
    V2CThreadLabel getThreadLabel()
    {
        return V2CThreadLabel.getLabel(bLabelIndex - 1);
    }

    /**
     * Without force only threads with a log can get a label. The stored value is index + 1, 0
     * meaning none, and false is returned when nothing changed.
     */
    boolean setThreadLabel(V2CThreadLabel label, boolean force)
    {
        if(!force && nResGet <= 0)
            return false;
        int labelIndex = label != null ? label.getIndex() + 1 : 0;
        if(labelIndex == bLabelIndex)
            return false;
        bLabelIndex = (byte)labelIndex;
        V2CProperty info = getProperty();
        if(labelIndex > 0)
            info.putInt("Thread.Label:", labelIndex);
        else
            info.remove("Thread.Label:");
        threadStatusChanged();
        return true;
    }

    void showThreadProperty()
    {
        V2CThreadPropertyPanel.showThreadPropertyPanel(this);
    }

    boolean is2ch()
    {
        return getBBS().is2ch();
    }

    boolean isLocalThread()
    {
        return vBoardItem.isLocalBoard();
    }

    boolean isTwitter()
    {
        return getBBS().isTwitter();
    }

    void show2chKeyword(boolean reload)
    {
        if(!is2ch())
            return;
        String keywords[] = getKeywordArray(reload);
        if(keywords == null || keywords.length == 0)
            V2CSwingUtil.showErrorMessage("\u30AD\u30FC\u30EF\u30FC\u30C9\u306E\u53D6\u5F97\u306B\u5931\u6557\u3057\u307E\u3057\u305F\u3002");
        else
            V2CWebThreadSearchPanel.showPanel(keywords, this);
    }

    /**
     * Returns the cached keywords unless reload is set; otherwise requests them, passing the
     * cached Last-Modified time. Code 304 returns the cached words, any other non-200 code gives
     * null, and a parsed 200 response updates or creates the entry in hm2chKeywords, keyed by this
     * item.
     */
    private String[] getKeywordArray(boolean reload)
    {
        String host = null;
        try
        {
            host = (new URL(getURLString())).getHost();
        }
        catch(MalformedURLException ex) { }
        if(host == null)
            return null;
        // The query is the host, board directory and birthday in seconds joined by '+'.
        String reqURL = (new StringBuilder("http://p2.2ch.io/getf.cgi?")).append(host).append('+').append(vBoardItem.getBoardDir()).append('+').append(String.valueOf(tBirthday / 1000L)).toString();
        String keywords[] = null;
        long ltLastModified = 0L;
        Keyword2chHolder keyw2ch = (Keyword2chHolder)hm2chKeywords.get(this);
        if(keyw2ch != null)
        {
            keywords = keyw2ch.sKeywords;
            if(!reload && keywords != null)
                return keywords;
            ltLastModified = keyw2ch.ltLastModified;
        }
        V2CHttpUtil.CAndC cc;
        if((cc = V2CHttpUtil.getHTTPFileBG("\u30AD\u30FC\u30EF\u30FC\u30C9\u53D6\u5F97\u4E2D\u2026", reqURL, vBoardItem.getCharsetString(), "application/x-javascript", ltLastModified)) == null)
            return null;
        int code = cc.getResponseCode();
        HttpURLConnection conn;
        if(code == 304)
            return keywords;
        if(code != 200)
            return null;
        ltLastModified = (conn = cc.getConnection()).getLastModified();
        if((keywords = parseKeyword2ch(cc.getContents())) != null)
            if(keyw2ch != null)
            {
                keyw2ch.ltLastModified = ltLastModified;
                keyw2ch.sKeywords = keywords;
            } else
            {
                keyw2ch = new Keyword2chHolder(keywords, ltLastModified);
                hm2chKeywords.put(this, keyw2ch);
            }
        return keywords;
    }

    /**
     * Finds the object literal after "var keywords =" (flag 32 is DOTALL, so it may span lines)
     * and returns the keys of its "key":"value" pairs in order; no pair gives null.
     */
    private String[] parseKeyword2ch(String res)
    {
        if(res == null)
            return null;
        Pattern pat = Pattern.compile("var\\s+keywords\\s*=\\s*\\{([^}]+)\\}", 32);
        Matcher mat = pat.matcher(res);
        if(!mat.find())
            return null;
        pat = Pattern.compile("\\s*\"([^\"]+)\"\\s*:\\s*\"([^\"]+)\"");
        mat = pat.matcher(mat.group(1));
        ArrayList word = new ArrayList();
        for(int pos = 0; mat.find(pos); pos = mat.end())
            word.add(mat.group(1));

        return word.size() > 0 ? (String[])word.toArray(new String[word.size()]) : null;
    }

    void setUpdating(boolean updating)
    {
        bUpdating = updating;
    }

    boolean getAutoNewThreshold()
    {
        return true;
    }

    void setNewThreshold(int newThreshold)
    {
        iNewThreshold = newThreshold;
    }

    /**
     * Decodes iNewThreshold: MIN_VALUE means none (-1), a value of 0 or more is returned as is,
     * and a negative -t-1 stands for t after the thread was shown, e.g. -6 gives 5, unless
     * bResetUnreadWhenShown makes shown markers count as none.
     */
    int getNewThreshold()
    {
        int t;
        if((t = iNewThreshold) == 0x80000000)
            return -1;
        if(t >= 0)
            return t;
        else
            return V2CAbstractThreadPanel.bResetUnreadWhenShown ? -1 : -t - 1;
    }

    boolean getUnread()
    {
        if(getNewThreshold() >= 0)
            return true;
        else
            return false;
    }

    /**
     * Turns a pending marker into its shown form, e.g. 5 into -6, and reports whether it did.
     */
    boolean checkNewThreshold()
    {
        if(iNewThreshold >= 0)
        {
            iNewThreshold = -iNewThreshold - 1;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Notifies the board only when a marker existed.
     */
    void resetNewThreshold()
    {
        if(iNewThreshold != 0x80000000)
        {
            threadStatusChanged();
            iNewThreshold = 0x80000000;
        }
    }

    boolean notDisplayedAll()
    {
        if(iNewThreshold != 0x80000000)
            return true;
        else
            return false;
    }

    boolean getUnreadAndUndisplayed()
    {
        if(iNewThreshold >= 0)
            return true;
        else
            return false;
    }

    static V2CThreadStateColorSP createThreadStateColorSP()
    {
        return new V2CThreadStateColorSP(cUpdatingStateColor, clStateColors);
    }

    static void setStateColor()
    {
        V2CThreadStateColorSP panel = createThreadStateColorSP();
        if(!panel.showDialog())
        {
            return;
        } else
        {
            postConfigStateColor(panel);
            return;
        }
    }

    /**
     * Stores the updating color and the current state color table as one packed user property,
     * then repaints.
     */
    static void postConfigStateColor(V2CThreadStateColorSP panel)
    {
        Color updatingColor = panel.postConfig();
        cUpdatingStateColor = updatingColor;
        V2CApp.getUserProperty().putPackedValue("Thread.StateColor", V2CThreadStateColorSP.getSaveValue(updatingColor, clStateColors));
        V2CMain.getDisplayPane().repaint();
    }

    Color getStateColor()
    {
        if(bUpdating)
            return cUpdatingStateColor;
        else
            return getStateColor0();
    }

    /**
     * Builds a 4-bit index into clStateColors: 1 inactive or fetch state at least 2 for local
     * threads and 3 for others, 2 finished, 4 unread, 8 new responses to fetch. E.g. an inactive
     * unread thread gives 5, which the default table maps to entry 0, BLUE; index 0 maps to null
     * by default.
     */
    Color getStateColor0()
    {
        int state;
        if(isActive() && nGetState < (byte)(isLocalThread() ? 2 : 3))
            state = 0;
        else
            state = 1;
        if(isFinished())
            state |= 2;
        if(getUnread())
            state |= 4;
        if(nResGet > 0 && getNResToGet() > 0)
            state |= 8;
        return clStateColors[state];
    }

    Icon getIconForFP()
    {
        return getIcon(false);
    }

    Icon getIcon()
    {
        return getIcon(bFavoriteRegistered);
    }

    /**
     * Priority order: updating, unread, then for active threads an inactive-state icon, new
     * responses (finished or not), finished, default; inactive threads get the inactive icon, and
     * fav picks the favorite variant.
     */
    private Icon getIcon(boolean fav)
    {
        if(bUpdating)
            return fav ? iUpdatingIconF : iUpdatingIcon;
        if(getUnread())
            return fav ? iUnreadIconF : iUnreadIcon;
        if(isActive())
        {
            if(nGetState >= (byte)(isLocalThread() ? 2 : 3))
                return fav ? iInactiveIconF : iInactiveIcon;
            boolean fini = isFinished();
            if(nResGet > 0 && getNResToGet() > 0)
                return fini ? fav ? iFinishedNewResIconF : iFinishedNewResIcon : fav ? iNewResIconF : iNewResIcon;
            if(fini)
                return fav ? iFinishedIconF : iFinishedIcon;
            else
                return fav ? iDefIconF : iDefIcon;
        } else
        {
            return fav ? iInactiveIconF : iInactiveIcon;
        }
    }

    /**
     * Responses per second over the first-to-last span, e.g. 100 responses over 50,000 ms give
     * 2.0; fewer than two responses, a missing time or a span not above zero gives 0.
     */
    void calcSpeed()
    {
        if(nResGet < 2 || tFirst == 0L || tLast == 0L || tLast <= tFirst)
            fSpeed = 0.0F;
        else
            fSpeed = (float)nResGet / (float)(tLast - tFirst) * 1000F;
    }

    /**
     * Listed threads use nRes over the time from birth to the later of subject time and tLast, at
     * least 1000 ms. Others use the cached speed, computing it when zero with two or more fetched,
     * or else nRes over the time since birth.
     */
    float getSpeed()
    {
        if(nNum >= 0)
            return ((float)nRes / (float)Math.max(Math.max(vBoardItem.getSubjectTime(), tLast) - tBirthday, 1000L)) * 1000F;
        if(fSpeed == 0.0F && nResGet >= 2)
            calcSpeed();
        else
        if(fSpeed == 0.0F && nRes > 0)
        {
            long ltItoLs = System.currentTimeMillis();
            ltItoLs -= tBirthday;
            ltItoLs = Math.max(1000L, ltItoLs);
            float fvalue = ((float)nRes / (float)ltItoLs) * 1000F;
            return fvalue;
        }
        return fSpeed;
    }

    int getLogSize()
    {
        return nLogSize;
    }

    BufferedInputStream getLocalInputStream()
    {
        File file = getLocalFile();
        return file != null ? V2CLocalFileHandler.getBufferedInputStream(file) : null;
    }

    /**
     * 0xffffffef clears bit 16 (stopped); an unchanged value skips the notification.
     */
    void setStopped(boolean stopped)
    {
        if(stopped == isStopped())
            return;
        if(stopped)
            bLastState |= 0x10;
        else
            bLastState &= 0xffffffef;
        threadStatusChanged();
    }

    /**
     * Sets or clears the given bits of bLastState (1 over limit, 16 stopped), like setStopped.
     */
    void setExState(int mask, boolean flag)
    {
        // Compares against all mask bits being set, so a partly set mask counts as off and setting
        // it fills in the rest.
        if(flag == ((bLastState & mask) == mask))
            return;
        if(flag)
            bLastState |= mask;
        else
            bLastState &= ~mask;
        threadStatusChanged();
    }

    /**
     * Sets the over-limit bit once; a thread already flagged isn't notified again.
     */
    void setOverResLimit(int nResLimit)
    {
        if(isOverNThread())
            return;
        bLastState |= 1;
        threadStatusChanged();
    }

    boolean isOverOrStopped()
    {
        if((bLastState & 0x11) != 0)
            return true;
        else
            return false;
    }

    boolean isStopped()
    {
        if((bLastState & 0x10) != 0)
            return true;
        else
            return false;
    }

    boolean isOverNThread()
    {
        if((bLastState & 1) != 0)
            return true;
        else
            return false;
    }

    boolean isFinished()
    {
        return getBBS().isFinished(this);
    }

    void clearGetState()
    {
        if(nGetState >= 3)
            setGetState(1);
    }

    /**
     * true moves a thread with a log from UNKNOWN to LOWPRIORITY; false moves LOWPRIORITY back to
     * UNKNOWN. Returns whether the state changed.
     */
    boolean setDatOchi(boolean flag)
    {
        if(flag)
        {
            if(nResGet > 0 && getState() == 1)
                return setGetState(2);
        } else
        if(isLowPriority())
            return setGetState(1);
        return false;
    }

    /**
     * States 2, 3 and 4 are saved as L, F and K, and any other state removes the key; returns true
     * when the in-memory state changed.
     */
    boolean setGetState(int newState)
    {
        int last = nGetState;
        nGetState = (byte)newState;
        V2CProperty info = getProperty();
        String stateChr = null;
        if(newState == 2)
            stateChr = "L";
        else
        if(newState == 3)
            stateChr = "F";
        else
        if(newState == 4)
            stateChr = "K";
        if(stateChr != null)
            info.put("Thread.GetState:", stateChr);
        else
            info.remove("Thread.GetState:");
        return newState != last;
    }

    void setState(int newState)
    {
        setGetState(newState);
    }

    /**
     * Back to UNKNOWN, and flagged as not yet confirmed until setOK.
     */
    void setStateToUnknown()
    {
        setGetState(1);
        bStateUnknown = true;
    }

    /**
     * nGetState 0 means not loaded yet: the letter saved by setGetState is read back, a missing or
     * unknown letter gives 1, and the result is cached.
     */
    int getState()
    {
        int state;
        if((state = nGetState) == 0)
        {
            String stateChr = getProperty().get("Thread.GetState:");
            if(stateChr != null && stateChr.length() == 1)
            {
                char c = stateChr.charAt(0);
                if(c == 'L')
                    state = 2;
                else
                if(c == 'F')
                    state = 3;
                else
                if(c == 'K')
                    state = 4;
            }
            if(state == 0)
                state = 1;
            nGetState = (byte)state;
        }
        return state;
    }

    boolean isKakoLog()
    {
        if(getState() == 4)
            return true;
        else
            return false;
    }

    boolean isDatOchi()
    {
        if(getState() == 3)
            return true;
        else
            return false;
    }

    boolean isLowPriority()
    {
        if(getState() == 2)
            return true;
        else
            return false;
    }

    boolean isLocalDatOchi()
    {
        if(getState() >= 2)
            return true;
        else
            return false;
    }

    boolean isStateUnknown()
    {
        return bStateUnknown;
    }

    void setOK()
    {
        if(bStateUnknown)
            bStateUnknown = false;
    }

    /**
     * Active, with fetch state below 2 for local threads or below 3 for others.
     */
    boolean isActiveScr()
    {
        if(isActive())
            if(nGetState >= (byte)(isLocalThread() ? 2 : 3))
                return false;
            else
                return true;
        else
            return false;
    }

    /**
     * Only -1 can be inactive, and then only when the thread is dropped or archived (state 3 or
     * more) or was born no later than the last check; -2 and listing numbers count as active.
     * nGetState is read directly, so an unloaded 0 counts as below 3.
     */
    boolean isActive()
    {
        if(nNum == -1)
            if(nGetState >= 3 || tBirthday <= vBoardItem.getRealLastCheckTime(false))
                return false;
        return true;
    }

    /**
     * True unless the thread is inactive and born no later than the last check.
     */
    boolean maybeActive()
    {
        if(!isActive() && tBirthday <= vBoardItem.getRealLastCheckTime(false))
            return false;
        else
            return true;
    }

    boolean mayBeNotDatOchi()
    {
        if(getState() < 3)
            return true;
        else
            return false;
    }

    /**
     * requireCached limits the count to threads that already have a log.
     */
    int getNResNotCached(boolean requireCached)
    {
        if(isActive() && (!requireCached || nResGet > 0))
        {
            int resToGet;
            if((resToGet = getNResToGet()) > 0)
                return resToGet;
        }
        return 0;
    }

    /**
     * nResOffset is set only by the Machi paths of setNRes and setNResGet and by the saved
     * NRESOFST column.
     */
    int getNResToGet()
    {
        return (nRes + nResOffset) - nResGet;
    }

    boolean newResToGetExists()
    {
        if(isActive() && nResGet > 0 && nRes + nResOffset > nResGet)
            return true;
        else
            return false;
    }

    boolean resToGetExists()
    {
        return getBBS().resToGetExists(this);
    }

    boolean isWritable()
    {
        return getBBS().isWritable(this);
    }

    V2CBBS getBBS()
    {
        return vBoardItem.getBBS();
    }

    URL getURL()
    {
        return getBBS().getThreadURL(this);
    }

    String createURLString()
    {
        URL url = getURL();
        String urlString = url == null ? null : url.toString();
        return urlString;
    }

    public String getURLString()
    {
        return createURLString();
    }

    public String getFormalURLString()
    {
        return getBBS().getFormalThreadURLString(this);
    }

    String getMobileURLString(boolean useNewThreshold)
    {
        return getBBS().getMobileThreadURLString(this, useNewThreshold);
    }

    public URL getRealURL()
    {
        return getRealURL(0, 0, 0);
    }

    public URL getRealURL(int resNumber)
    {
        return getRealURL(resNumber, 0, 0);
    }

    public URL getRealURL(int resNumber, int popup)
    {
        return getRealURL(resNumber, 0, popup);
    }

    public URL getRealURL(int resNumber, int tailNResToGet, int popup)
    {
        return getBBS().getRealThreadURL(this, resNumber, tailNResToGet, popup);
    }

    String getAddressBarString()
    {
        return getBBS().getAddressBarString(this);
    }

    /**
     * Increments the last run of digits followed only by non-digits and drops whatever followed
     * it, e.g. "Topic Part9 [x]" gives "Topic Part10"; a title without digits gives null.
     */
    static String guessNextThreadTitle(String title)
    {
        if(title == null)
            return null;
        Pattern p1 = Pattern.compile("(\\d+)[^\\d]*$");
        Matcher m1 = p1.matcher(title);
        if(!m1.find())
            return null;
        int loc = m1.start(1);
        String prefix = title.substring(0, loc);
        int num = V2CMiscUtil.parseInt(m1.group(1)) + 1;
        return (new StringBuilder(String.valueOf(prefix))).append(num).toString();
    }

    String guessNextThreadTitle()
    {
        return guessNextThreadTitle(sTitle);
    }

    V2CThreadItem getNextThread()
    {
        String title = guessNextThreadTitle(sTitle);
        if(title == null)
            return null;
        else
            return vBoardItem.getThreadOfTitle(title, true);
    }

    String getReferer()
    {
        return vBoardItem.getReferer();
    }

    public File getLocalFile()
    {
        return vBoardItem.getLocalFile(sDatName);
    }

    /**
     * Joins titles and/or formal URLs one per line, skipping null entries, and copies the text
     * without its final newline.
     */
    static void copyTitleAndURL(V2CThreadItem til[], boolean title, boolean url)
    {
        if(til == null)
            return;
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < til.length; i++)
        {
            V2CThreadItem thread;
            if((thread = til[i]) == null)
                continue;
            if(title)
            {
                sb.append(thread.getTitle());
                sb.append('\n');
            }
            if(url)
            {
                sb.append(thread.getFormalURLString());
                sb.append('\n');
            }
        }

        if(sb.length() > 0)
        {
            V2CMain.copyString(sb.substring(0, sb.length() - 1));
            return;
        } else
        {
            return;
        }
    }

    /**
     * Copies the absolute paths of logs whose file is non-empty, one per line.
     */
    static void copyLocalDatPath(V2CThreadItem til[])
    {
        if(til == null)
            return;
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < til.length; i++)
        {
            File file = til[i].getLocalFile();
            if(file.length() != 0L)
            {
                sb.append(file.getAbsolutePath());
                sb.append('\n');
            }
        }

        int len = sb.length();
        if(len > 0)
        {
            V2CMain.copyString(sb.substring(0, len - 1));
            return;
        } else
        {
            return;
        }
    }

    /**
     * File copying runs only on Windows-type systems; empty logs are left out.
     */
    static void copyLocalDatFile(V2CThreadItem til[])
    {
        if(til == null)
            return;
        if(!V2CApp.isWinType())
        {
            V2CSwingUtil.showErrorMessage("\u73FE\u5728Windows\u4EE5\u5916\u3067\u306F\u30ED\u30B0\u30D5\u30A1\u30A4\u30EB\u3092\u30B3\u30D4\u30FC\u3059\u308B\u3053\u3068\u306F\u3067\u304D\u307E\u305B\u3093\u3002");
            return;
        }
        ArrayList files = new ArrayList();
        for(int i = 0; i < til.length; i++)
        {
            File file = til[i].getLocalFile();
            if(file.length() != 0L)
                files.add(file);
        }

        if(files.size() > 0)
            V2CMain.copyFile(files);
    }

    /**
     * New means born after the board's second-to-last check, except when isTwitter or isThread924
     * is true.
     */
    boolean isNewThread()
    {
        if(!isTwitter() && tBirthday > vBoardItem.getSecondLastCheckTime() && !isThread924())
            return true;
        else
            return false;
    }

    boolean isInCreation()
    {
        return false;
    }

    /**
     * Checks NG once: a dat name in the board's NG thread map marks the item NG_THREAD, otherwise
     * the board's NG word set decides.
     */
    boolean getThreadVisibility()
    {
        if(!isNGChecked())
            if(vBoardItem.getNGThreads().containsKey(getDatName()))
                setNGThread();
            else
                vBoardItem.getThreadNGWordSet().check(this, 0);
        return isNotNG();
    }

    /**
     * Same check with the sets passed in, so a whole list can be checked without looking them up
     * per item; the title keyword result is handed to the NG word check.
     */
    boolean getThreadVisibility(HashMap NGThreads, V2CThreadNGWordSet threadNGWordSet, V2CThreadTitleKeywordSet threadTitleKeywordSet)
    {
        if(!isNGChecked())
            if(NGThreads.containsKey(getDatName()))
                setNGThread();
            else
                threadNGWordSet.check(this, threadTitleKeywordSet.check(this));
        return isNotNG();
    }

    /**
     * Items with a log count as checked, as isNotNG shows them in any case.
     */
    boolean isNGChecked()
    {
        if(nResGet <= 0 && iNGState == 0)
            return false;
        else
            return true;
    }

    void clearNGState()
    {
        iNGState = 0;
        OptInfoHolder optInfo = vOptInfoHolder;
        if(optInfo != null)
            optInfo.vNGWordItem = null;
    }

    void setNGChecked()
    {
        iNGState = 1;
        OptInfoHolder optInfo = vOptInfoHolder;
        if(optInfo != null)
            optInfo.vNGWordItem = null;
    }

    void setNGThread()
    {
        iNGState = 2;
    }

    void setNGWordItem(V2CKeywordItem keyItem)
    {
        iNGState = 3;
        OptInfoHolder optInfo;
        if((optInfo = vOptInfoHolder) == null)
            optInfo = vOptInfoHolder = new OptInfoHolder();
        optInfo.vNGWordItem = keyItem;
    }

    /**
     * Items with a log are always shown; others only when the check ended NG_OK (1).
     */
    boolean isNotNG()
    {
        if(nResGet <= 0 && iNGState != 1)
            return false;
        else
            return true;
    }

    /**
     * For an NG word match the word's label is used when it is a V2CNGWordItem with one; for an NG
     * thread, the reason stored in the board's map.
     */
    private String getNGReasonString()
    {
        if(iNGState == 3)
        {
            V2CKeywordItem ngWordItem = null;
            OptInfoHolder optInfo;
            if((optInfo = vOptInfoHolder) != null)
                ngWordItem = optInfo.vNGWordItem;
            String ngLabel = null;
            if(ngWordItem instanceof V2CNGWordItem)
                ngLabel = ((V2CNGWordItem)ngWordItem).getLabel();
            return ngLabel != null ? ngLabel : "NG\u30EF\u30FC\u30C9";
        } else
        if(iNGState == 2)
            return (String)vBoardItem.getNGThreads().get(getDatName());
        else
            return null;
    }

    String getNGDisplayString()
    {
        String reason;
        if((reason = getNGReasonString()) == null)
            return "\u975E\u8868\u793A";
        else
            return (new StringBuilder("\u975E\u8868\u793A [")).append(reason).append(']').toString();
    }

    boolean containedInLevel(char level, V2CThreadItem other)
    {
        if(other == null)
            return true;
        if(level == 'T')
        {
            if(other == this)
                return true;
            else
                return false;
        }
        if(level == 'I')
        {
            if(vBoardItem == other.getBoardItem())
                return true;
            else
                return false;
        }
        if(level == 'B')
            if(getBBS() == other.getBBS())
                return true;
            else
                return false;
        else
            return true;
    }

    /**
     * Negative positions are ignored; position 0 with response 0 removes the key, otherwise
     * "pos,resnum" is stored.
     */
    void setViewPos(int pos, int resnum)
    {
        if(pos < 0)
            return;
        V2CProperty info = getProperty();
        if(pos <= 0 && resnum == 0)
        {
            info.remove("ThreadView.ViewPosition:");
            return;
        } else
        {
            info.put("ThreadView.ViewPosition:", (new StringBuilder(String.valueOf(pos))).append(",").append(resnum).toString());
            return;
        }
    }

    /**
     * Parses "pos,resnum"; unparsable parts default to -1 and 0, and a value without a comma gives
     * null.
     */
    int[] getViewPos()
    {
        V2CProperty info = getProperty();
        String s = info.get("ThreadView.ViewPosition:");
        if(s == null || s.length() == 0)
            return null;
        int i;
        if((i = s.indexOf(",")) < 0)
            return null;
        int pos = V2CMiscUtil.parseInt(s, 0, i, -1);
        int resNum = V2CMiscUtil.parseInt(s, i + 1, s.length(), 0);
        int point[] = {
            pos, resNum
        };
        return point;
    }

    V2CResLabel getAutoPostResLabel()
    {
        V2CProperty props = getProperty();
        String label = props.get("ThreadView.AutoPostLabel");
        return label != null ? V2CResLabel.get(label) : null;
    }

    V2CProperty getPropertyIfExists()
    {
        return refProperty == null ? null : (V2CProperty)refProperty.get();
    }

    /**
     * The property is held through a SoftReference so it can be reclaimed under memory pressure
     * and rebuilt from its file on the next call; without a file a new, uncached object is
     * returned each time.
     */
    public V2CProperty getProperty()
    {
        V2CProperty ret;
        if(refProperty != null)
        {
            if((ret = (V2CProperty)refProperty.get()) != null)
                return ret;
            refProperty = null;
        }
        File file = getPropertyFile();
        ret = new V2CProperty(file, this, vBoardItem);
        if(file != null)
            refProperty = new SoftReference(ret);
        return ret;
    }

    /**
     * The property file sits beside the dat with .txt in place of the extension, e.g.
     * "1234567890.txt"; no dat name or no '.' gives null.
     */
    File getPropertyFile()
    {
        int point = -1;
        if(sDatName == null || (point = sDatName.indexOf('.')) < 0)
            return null;
        else
            return vBoardItem.getLocalFile((new StringBuilder(String.valueOf(sDatName.substring(0, point)))).append(".txt").toString());
    }

    public String getLevelString(boolean prefix)
    {
        if(isTwitter())
            return prefix ? (new StringBuilder("TL [ ")).append(sTitle).append(" ]").toString() : "TimeLine";
        else
            return prefix ? (new StringBuilder("\u30B9\u30EC [ ")).append(sTitle).append(" ]").toString() : "\u30B9\u30EC\u30C3\u30C9";
    }

    public String getPropertyClassString()
    {
        return "Thread";
    }

    /**
     * For an active thread shows the count still to fetch in brackets; otherwise the unread count
     * in parentheses when it is positive; else null.
     */
    String getResNumToGetForLabel()
    {
        int resToGet;
        if((resToGet = getNResToGet()) > 0 && isActive())
            return (new StringBuilder(String.valueOf('\uFF3B'))).append(String.valueOf(resToGet)).append('\uFF3D').toString();
        int newThreshold;
        if((newThreshold = getNewThreshold()) >= 0)
        {
            int unreadNum;
            if((unreadNum = getNResGet() - newThreshold) > 0)
                return (new StringBuilder(String.valueOf('\uFF08'))).append(String.valueOf(unreadNum)).append('\uFF09').toString();
        }
        return null;
    }

    public String toString()
    {
        return sTitle;
    }

    /**
     * Column names; their positions are the codes in the parsing constructor's switch, so entries
     * can't be reordered, while getSaveFieldOrderString sets the column order in files.
     */
    static final String slSaveFields[] = {
        "BOARDURL", "DATNAME", "NUMBER", "STATE", "NRESGET", "TLASTGET", "TLASTWRITE", "NRES", "NRESOFST", "NLASTNRES", 
        "TFIRST", "TLAST", "NLOGSIZE", "DATE", "TITLE", "INEWRES", "LABEL", "TITLEALIAS"
    };
    /**
     * Values of nNum besides listing numbers of 0 or more.
     */
    static final int STATE_INACTIVE = -1;
    static final int STATE_CHECKING = -2;
    /**
     * Values of nGetState; 0 is the not-yet-loaded marker handled in getState.
     */
    static final int GETSTATE_UNKNOWN = 1;
    static final int GETSTATE_LOWPRIORITY = 2;
    static final int GETSTATE_DATOCHI = 3;
    static final int GETSTATE_KAKO = 4;
    /**
     * Bits of bLastState as saved in the STATE column.
     */
    private static final int STATEMASK_OVER = 1;
    private static final int STATEMASK_DATOCHI = 2;
    private static final int STATEMASK_KAKO = 4;
    private static final int STATEMASK_LOWPRIORITY = 8;
    private static final int STATEMASK_STOP = 16;
    /**
     * Values of iNGState.
     */
    static final int NG_NOTCHECKED = 0;
    static final int NG_OK = 1;
    static final int NG_THREAD = 2;
    static final int NG_NGWORD = 3;
    /**
     * The ASCII codes of 'A', 'B', 'I' and 'T', the letters used by containedInLevel.
     */
    static final char LEVELCHAR_ALL = 65;
    static final char LEVELCHAR_BBS = 66;
    static final char LEVELCHAR_BOARD = 73;
    static final char LEVELCHAR_THREAD = 84;
    /**
     * Integer.MIN_VALUE, the no-unread sentinel of iNewThreshold.
     */
    private static final int NOUNREAD = 0x80000000;
    /**
     * Threads posted to since their last update; static, and read and written only while holding
     * its own lock.
     */
    private static final HashSet hsPostThreads = new HashSet();
    static Pattern pBBS = Pattern.compile("/([^/]+)/$");
    static ImageIcon iDefIcon;
    static ImageIcon iNewResIcon;
    static ImageIcon iFinishedNewResIcon;
    static ImageIcon iFinishedIcon;
    static ImageIcon iInactiveIcon;
    static ImageIcon iUpdatingIcon;
    static ImageIcon iUnreadIcon;
    static ImageIcon iDefIconF;
    static ImageIcon iNewResIconF;
    static ImageIcon iFinishedNewResIconF;
    static ImageIcon iFinishedIconF;
    static ImageIcon iInactiveIconF;
    static ImageIcon iUpdatingIconF;
    static ImageIcon iUnreadIconF;
    V2CBoardItem vBoardItem;
    /**
     * Soft reference to the V2CProperty built by getProperty.
     */
    Reference refProperty;
    String sTitle;
    String sBoardURL;
    String sDatName;
    String sMapKey;
    /**
     * Position in the board listing, or STATE_INACTIVE or STATE_CHECKING.
     */
    int nNum;
    int nRes;
    /**
     * Correction between server and fetched counts on Machi boards; the setters keep it at -2 or
     * more.
     */
    short nResOffset;
    int nLastNRes;
    long tFirst;
    long tLast;
    int nResGet;
    /**
     * Creation time in ms from calcBirthday.
     */
    long tBirthday;
    long tLastGet;
    long tDate;
    private float fSpeed;
    int nLogSize;
    /**
     * GETSTATE value, 0 until getState loads it.
     */
    byte nGetState;
    /**
     * STATEMASK bits; the setters here change bits 1 and 16, and bits 2, 4 and 8 come from the
     * saved line.
     */
    byte bLastState;
    boolean bStateUnknown;
    /**
     * volatile, so a write made on one thread is seen by others that read it for icons and colors.
     */
    volatile boolean bUpdating;
    /**
     * NOUNREAD, a pending marker of 0 or more, or a shown marker -t-1.
     */
    int iNewThreshold = 0x80000000;
    boolean bFavoriteRegistered;
    /**
     * One of the NG_ values; 0 means not yet checked.
     */
    byte iNGState;
    V2CThreadRefHolder vtRefHolder;
    /**
     * Label index plus one; 0 means no label.
     */
    byte bLabelIndex;
    OptInfoHolder vOptInfoHolder;
    static File fImportDir;
    static File fImportFile;
    static final int nMaxOpenThreads = 100;
    /**
     * Keyword cache keyed by thread item.
     */
    static HashMap hm2chKeywords = new HashMap();
    private static final String sStateColorKey = "Thread.StateColor";
    static Color cUpdatingStateColor;
    /**
     * 16 colors indexed by the bits from getStateColor0.
     */
    static Color clStateColors[];

    /**
     * Loads the icons and their favorite variants, then the state color table from the user
     * property Thread.StateColor.
     */
    static 
    {
        iDefIcon = V2CSwingUtil.getItemIcon("Thread");
        iFinishedNewResIcon = V2CSwingUtil.getItemIcon("ThreadE_N");
        iFinishedIcon = V2CSwingUtil.getItemIcon("ThreadE");
        iInactiveIcon = V2CSwingUtil.getItemIcon("ThreadX");
        iUnreadIcon = V2CSwingUtil.getItemIcon("Thread_R");
        iNewResIcon = V2CSwingUtil.getItemIcon("Thread", 'N');
        iUpdatingIcon = V2CSwingUtil.getItemIcon("Thread", 'U');
        iDefIconF = V2CSwingUtil.createFavoriteIcon(iDefIcon);
        iFinishedNewResIconF = V2CSwingUtil.createFavoriteIcon(iFinishedNewResIcon);
        iFinishedIconF = V2CSwingUtil.createFavoriteIcon(iFinishedIcon);
        iInactiveIconF = V2CSwingUtil.createFavoriteIcon(iInactiveIcon);
        iUnreadIconF = V2CSwingUtil.createFavoriteIcon(iUnreadIcon);
        iNewResIconF = V2CSwingUtil.createFavoriteIcon(iNewResIcon);
        iUpdatingIconF = V2CSwingUtil.createFavoriteIcon(iUpdatingIcon);
        Color txColor = null;
        Color stateColors[] = null;
        int stateColorIndexes[] = null;
        V2CPackedPropValue ppv = V2CApp.getUserProperty().getPackedValue("Thread.StateColor");
        if(ppv != null)
        {
            txColor = ppv.getColor('u');
            stateColors = ppv.getColorArray('C');
            // 'I' holds 16 indexes into the 'C' color list; a missing 'u' color falls back to
            // yellow.
            stateColorIndexes = ppv.getIntArray('I', 16);
        }
        if(txColor == null)
            txColor = Color.YELLOW;
        cUpdatingStateColor = txColor;
        // Without saved indexes the built-in five colors and table are used; -1 or an out-of-range
        // index gives null, as for index 0 by default.
        if(stateColorIndexes == null)
        {
            stateColors = (new Color[] {
                Color.BLUE, Color.GRAY, Color.MAGENTA, Color.RED, Color.BLACK
            });
            stateColorIndexes = (new int[] {
                -1, 1, 4, 1, 0, 0, 0, 0, 
                3, 1, 2, 1, 0, 0, 0, 0
            });
        }
        if(stateColors == null)
            stateColors = new Color[0];
        int stateColorCount = stateColors.length;
        Color stateColorArray[] = new Color[16];
        for(int i = 15; i >= 0; i--)
        {
            int sci = stateColorIndexes[i];
            stateColorArray[i] = sci >= 0 && sci < stateColorCount ? stateColors[sci] : null;
        }

        clStateColors = stateColorArray;
    }

}
