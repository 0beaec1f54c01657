/*
 * Writes a file by way of a sibling temporary file: getWriter opens the temporary file, or the
 * target itself when none is given, and replaceTmpFile moves it over the target only after setOK
 * has been called, so callers write, then mark success, then replace.
 */
package org.welrazo.v2c;

import java.io.BufferedWriter;
import java.io.File;

public class V2CSaveFile {
    final File fSaveFile;
    final File fTmpSaveFile;
    boolean bOK;
    public V2CSaveFile(String name) {
        this(V2CLocalFileHandler.getUserConfigFile(name));
    }
    public V2CSaveFile(File file) {
        fSaveFile = file;
        fTmpSaveFile = V2CLocalFileHandler.getTmpSaveFile(file);
    }
    void setOK() {
        bOK = true;
    }
    BufferedWriter getWriter() {
        return getWriter("UTF-8");
    }
    BufferedWriter getWriter(String encoding) {
        if (fSaveFile == null) return null;
        File f = fTmpSaveFile;
        if (f != null) {
            if (f.exists()) f.delete();
            if (f.exists()) return null;
        } else {
            f = fSaveFile;
        }
        return V2CLocalFileHandler.getBufferedWriter(f, false, encoding);
    }
    void replaceTmpFile() {
        // Without setOK the temporary file is left as it is and the target stays untouched.
        if (!bOK) return;
        File f = fTmpSaveFile;
        if (f != null) {
            File g = fSaveFile;
            if (g.exists()) g.delete();
            f.renameTo(g);
        }
    }
}
