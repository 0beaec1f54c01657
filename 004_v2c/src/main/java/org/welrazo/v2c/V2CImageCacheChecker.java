/*
 * Cross-checks link-history entries that claim an image cache against the image, thumbnail and
 * property cache files on disk, restoring history where possible and optionally deleting what has
 * no counterpart. check() asks for confirmation, then runs this object on a worker thread while a
 * progress panel is shown. The worker fills hmLinksToRemove, alFilesToDelete and the counters,
 * which check() reads only after showPanel returns. If anything is left unmatched, a second
 * anonymous worker deletes the stale history entries and orphan files under its own progress
 * panel.
 */
package org.welrazo.v2c;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class V2CImageCacheChecker implements Runnable {

    /**
     * Lock held while the history array is read, so the scan sees the links under the same monitor
     * as the code guarding hmLinks.
     */
    final HashMap hmLinks;
    /**
     * Only the first nSHA1Info entries are scanned; the rest of the array is ignored.
     */
    final V2CLink[] vllSHA1Info;
    final int nSHA1Info;
    /**
     * Starts as every distinct history link with an image cache, keyed by its SHA1 value; entries
     * are removed as matching files are found, so what remains is history without a file.
     */
    final HashMap hmLinksToRemove;
    final ArrayList alFilesToDelete;
    /**
     * One mutable key, overwritten by each parse call and used for lookups; it is copied before
     * being stored as a map key.
     */
    V2CSHA1Value vSHA1Value;
    V2CProgressPanel vProgressPanel;
    /**
     * Set once deletion starts; run() then returns at once.
     */
    boolean bChecked;
    /**
     * Written by the worker thread and read by check() after the progress panel closes.
     */
    int nCacheInHistory;
    int nImageCache;
    int nThumbnailCache;
    int nImageProperty;
    int nSalvegedCache;

    static void checkImageFolder(HashMap hm, V2CLink[] vll, int n) {
        (new V2CImageCacheChecker(hm, vll, n)).check();
    }

    private V2CImageCacheChecker(HashMap hm, V2CLink[] vll, int n) {
        hmLinksToRemove = new HashMap();
        alFilesToDelete = new ArrayList();
        hmLinks = hm;
        vllSHA1Info = vll;
        nSHA1Info = n;
    }

    void check() {
        if (!V2CSwingUtil.showOKCancelWarningDialog("・リンク履歴と画像キャッシュファイルとの対応をチェックします。\n・履歴の存在しない画像キャッシュのうち\n　履歴を復元可能なものは自動的に復元します。\n\n・安全のため、V2C起動直後等リンク履歴が変更されない状況で\n　実行してください。"))
        {
            return;
        }
        HashMap hm = hmLinksToRemove;
        ArrayList al = alFilesToDelete;
        int counts[] = new int[3];
        // If no SHA1 helper can be created, the check ends silently.
        V2CSHA1Value sha1Value = V2CSHA1Value.createInstance();
        if (sha1Value == null)
        {
            return;
        }
        vSHA1Value = sha1Value;
        V2CProgressPanel checkPanel = new V2CProgressPanel("リンク履歴のチェック中…", "画像キャッシュのチェック");
        vProgressPanel = checkPanel;
        Thread thread = new Thread(this);
        thread.start();
        // The worker hides this panel in its finally block; if showPanel returns false, the worker
        // is interrupted and its partial results are discarded.
        if (!checkPanel.showPanel())
        {
            thread.interrupt();
            return;
        }
        int cacheInHistory = nCacheInHistory;
        int imageCache = nImageCache;
        int thumbnailCache = nThumbnailCache;
        int imageProperty = nImageProperty;
        int salvagedCache = nSalvegedCache;
        final int nhx = hm.size();
        final int nfix = al.size();
        // Deletion is offered only when there is stale history or an orphan file; otherwise a
        // summary is shown instead.
        if (nhx != 0 || nfix != 0)
        {
            if (!V2CSwingUtil.showOKCancelWarningDialog((new StringBuffer()).append("・リンク履歴中の画像キャッシュ総数： ").append(cacheInHistory).append("\n").append("・画像キャッシュファイル総数： ").append(imageCache).append("\n").append("・サムネイルキャッシュファイル総数： ").append(thumbnailCache).append("\n").append("・画像プロパティファイル総数： ").append(imageProperty).append("\n").append("・自動的に復元した履歴数： ").append(salvagedCache).append("\n").append("\n").append("・ファイルが存在しないリンク履歴数： ").append(nhx).append("\n").append("・リンク履歴の存在しないキャッシュファイル数： ").append(nfix).append("\n").append("\n").append("対応するものの無いリンク履歴及び画像キャッシュファイルを\n").append("削除しますか？\n").append("（注意：保護されているリンク履歴も削除されます。）").toString()))
            {
                return;
            }
            bChecked = true;
            // The maximum is the combined number of links and files, because one counter runs
            // across both deletion loops.
            final V2CProgressPanel vpp = new V2CProgressPanel("不要リンク履歴の削除中…", nhx + nfix, "不要リンク履歴削除");
            Thread thread1 = new Thread(new Runnable() {

                public void run()
                {
                    try
                    {
                        Thread.currentThread();
                        Thread.sleep(250L);
                    }
                    catch (InterruptedException interruptedexception) { }
                    try
                    {
                        int count = 0;
                        if (nhx > 0)
                        {
                            V2CLink link;
                            // deleteHistory is the loop's update step, so it runs after each body,
                            // once bProtectCache has been cleared; this is how protected history
                            // gets deleted too.
                            for (Iterator iterator = hm.values().iterator(); iterator.hasNext(); link.deleteHistory())
                            {
                                Thread.currentThread();
                                if (Thread.interrupted())
                                {
                                    return;
                                }
                                // Progress is pushed only on every 17th item; for example, with 40
                                // items the bar is set at 17 and 34 only.
                                if (++count % 17 == 0)
                                {
                                    vpp.setValue(count);
                                }
                                link = (V2CLink)iterator.next();
                                link.bProtectCache = false;
                            }
                        }
                        // count is not reset here, so file deletions continue the progress value
                        // from where the history loop stopped.
                        vpp.setMessage("不要キャッシュファイルの削除中…");
                        for (int index = 0; index < nfix; index++)
                        {
                            Thread.currentThread();
                            if (Thread.interrupted())
                            {
                                return;
                            }
                            if (++count % 17 == 0)
                            {
                                vpp.setValue(count);
                            }
                            ((File)al.get(index)).delete();
                        }
                    }
                    finally
                    {
                        // The panel is hidden even on an interrupted return, which lets showPanel
                        // in check() return.
                        vpp.hidePanel();
                    }
                }
            });
            thread1.start();
            if (!vpp.showPanel())
            {
                thread1.interrupt();
                return;
            }
            V2CSwingUtil.showPlainMessage("削除を完了しました。", "画像キャッシュのチェック");
            return;
        }
        // Reached only when nothing is unmatched.
        V2CSwingUtil.showMessage((new StringBuffer()).append("リンク履歴に問題は見つかりませんでした。\n\n").append("・リンク履歴中の画像キャッシュ総数： ").append(cacheInHistory).append("\n").append("・サムネイルキャッシュファイル総数： ").append(thumbnailCache).append("\n").append("・画像プロパティファイル総数： ").append(imageProperty).append("\n").append("・自動的に復元した履歴数： ").append(salvagedCache).append("\n ").toString(), "結果", -1);
    }

    public void run()
    {
        if (bChecked)
        {
            return;
        }
        try
        {
            doCheckImageFolder();
        }
        finally
        {
            vProgressPanel.hidePanel();
        }
    }

    /**
     * Runs in three passes: image files, then thumbnails, then property files. The later two
     * passes keep only files whose hash was matched or salvaged in the first pass.
     */
    void doCheckImageFolder() {
        try
        {
            Thread.currentThread();
            Thread.sleep(250L);
        }
        catch (InterruptedException interruptedexception) { }
        final HashMap hmLinksToRemove = this.hmLinksToRemove;
        synchronized (hmLinks)
        {
            V2CLink prevLink = null;
            V2CLink[] vll = vllSHA1Info;
            int nSHA1Info = this.nSHA1Info;
            // Only a link equal to the immediately preceding cache-bearing link is skipped; equal
            // links that are not adjacent are each put, and a later put with the same key replaces
            // the earlier one.
            for (int k = 0; k < nSHA1Info; k++)
            {
                V2CLink link = vll[k];
                if (link.hasImageCache())
                {
                    // a link equal to the previous one is not registered again
                    if (prevLink == null || link.compareTo(prevLink) != 0)
                    {
                        V2CSHA1Value key = link.createSHA1Value();
                        hmLinksToRemove.put(key, link);
                    }
                    prevLink = link;
                }
            }

        }
        // The number of distinct history entries with an image cache, counted before any are
        // removed below.
        nCacheInHistory = hmLinksToRemove.size();
        ArrayList al = alFilesToDelete;
        V2CProgressPanel progressPanel = vProgressPanel;
        V2CSHA1Value sha1Value = vSHA1Value;
        // Collects hashes confirmed by an existing image file, whether matched or salvaged; the
        // thumbnail and property passes look them up here.
        HashMap hm = new HashMap();
        progressPanel.setMessage("キャッシュファイルのチェック中…");
        // Image folders report i, while thumbnail and property folders both report 16 plus i,
        // against this maximum of 48.
        progressPanel.setMaximum(48);
        // Accepts 40 lowercase hex digits optionally followed by a dot and three or four lowercase
        // letters, such as the digits plus ".jpeg"; uppercase hex does not match.
        Pattern pattern = Pattern.compile("[0-9a-f]{40}(?:\\.[a-z]{3,4})?");
        Matcher matcher = pattern.matcher("");
        File[] folders = V2CLocalFileHandler.getImageSubFolders();
        int salvaged = 0;
        int imageCount = 0;
        for (int i = 0; i < folders.length; i++)
        {
            Thread.currentThread();
            if (Thread.interrupted())
            {
                return;
            }
            progressPanel.setValue(i);
            File files[] = folders[i].listFiles();
            if (files != null && files.length != 0)
            {
                for (int j = 0; j < files.length; j++)
                {
                    Thread.currentThread();
                    if (Thread.interrupted())
                    {
                        return;
                    }
                    File file = files[j];
                    String name = file.getName();
                    if (name.equals(".DS_Store"))
                    {
                        continue;
                    }
                    matcher.reset(name);
                    // Names that fail the pattern or the parse are neither counted nor deleted.
                    if (!matcher.matches() || !sha1Value.parse(name.substring(0, 40)))
                    {
                        continue;
                    }
                    imageCount++;
                    // The lookup works on sha1Value's current contents, which parse has just set
                    // from this file name.
                    V2CLink link = (V2CLink)hmLinksToRemove.get(sha1Value);
                    if (link != null)
                    {
                        boolean matched = false;
                        // The extension is compared with everything after the 40 digits, dot
                        // included; a link without an extension matches only a bare 40-character
                        // name.
                        String extension = link.getImageExtension();
                        if (extension != null)
                        {
                            matched = extension.equals(name.substring(40));
                        } else
                        {
                            matched = name.length() == 40;
                        }
                        if (matched)
                        {
                            hmLinksToRemove.remove(sha1Value);
                            // A copy is stored because sha1Value is overwritten by the next file
                            // name.
                            hm.put(new V2CSHA1Value(sha1Value), link);
                            continue;
                        }
                    } else
                    if ((link = V2CLink.salvageImageCacheFile(file, name, sha1Value)) != null)
                    {
                        salvaged++;
                        hm.put(new V2CSHA1Value(sha1Value), link);
                        continue;
                    }
                    // Reached for an extension mismatch or a file that could not be salvaged.
                    al.add(file);
                }

            }
        }

        nImageCache = imageCount;
        nSalvegedCache = salvaged;
        // Thumbnail names are 32 characters of the base-32 hex alphabet; 32 such characters carry
        // 160 bits, the size of a SHA1 value, decoded here by parseB32H.
        pattern = Pattern.compile("[0-9A-V]{32}");
        matcher = pattern.matcher("");
        folders = V2CLocalFileHandler.getThumbnailCacheSubFolders();
        int thumbnailCount = 0;
        for (int i = 0; i < folders.length; i++)
        {
            Thread.currentThread();
            if (Thread.interrupted())
            {
                return;
            }
            progressPanel.setValue(16 + i);
            File files[] = folders[i].listFiles();
            if (files != null && files.length != 0)
            {
                for (int j = 0; j < files.length; j++)
                {
                    Thread.currentThread();
                    if (Thread.interrupted())
                    {
                        return;
                    }
                    File file = files[j];
                    String name = file.getName();
                    if (name.equals(".DS_Store"))
                    {
                        continue;
                    }
                    matcher.reset(name);
                    if (matcher.matches() && sha1Value.parseB32H(name))
                    {
                        thumbnailCount++;
                        V2CLink link = (V2CLink)hm.get(sha1Value);
                        // Thumbnails with no confirmed image in hm are queued for deletion, even
                        // when history for them exists.
                        if (link == null)
                        {
                            al.add(file);
                        }
                    }
                }

            }
        }

        nThumbnailCache = thumbnailCount;
        // Property files are 40 lowercase hex digits plus ".txt" and follow the same rule as
        // thumbnails.
        pattern = Pattern.compile("[0-9a-f]{40}\\.txt");
        matcher = pattern.matcher("");
        folders = V2CLocalFileHandler.getImagePropertySubFolders();
        int propertyCount = 0;
        for (int i = 0; i < folders.length; i++)
        {
            Thread.currentThread();
            if (Thread.interrupted())
            {
                return;
            }
            progressPanel.setValue(16 + i);
            File files[] = folders[i].listFiles();
            if (files != null && files.length != 0)
            {
                for (int j = 0; j < files.length; j++)
                {
                    Thread.currentThread();
                    if (Thread.interrupted())
                    {
                        return;
                    }
                    File file = files[j];
                    String name = file.getName();
                    if (name.equals(".DS_Store"))
                    {
                        continue;
                    }
                    matcher.reset(name);
                    if (matcher.matches() && sha1Value.parse(name.substring(0, 40)))
                    {
                        propertyCount++;
                        V2CLink link = (V2CLink)hm.get(sha1Value);
                        if (link == null)
                        {
                            al.add(file);
                        }
                    }
                }

            }
        }

        nImageProperty = propertyCount;
    }

}
