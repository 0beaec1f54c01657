/*
 * Collects the menu entries of one external command set, identified by a key character. Entries
 * are added flat (name and URI, or separators) or as a nested tree from packed records, where
 * addCommand keeps a folder stack and a current target list across calls, so records must arrive
 * in menu order. registerAction walks the finished tree and registers an action for each command
 * that has an ID. createCommand checks a new ID against the other commands in a tree enumeration
 * before building the command.
 */
package org.welrazo.v2c;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;

public class V2CExtCommandSet {

    final char cKey;
    final String sLabel;

    private final ArrayList alCommands = new ArrayList();

    public V2CExtCommandSet(char cKey, String sLabel) {
        this.cKey = cKey;
        this.sLabel = sLabel;

        // Start by adding to the top-level list, so records at depth 0 land in alCommands.
        alTemp = alCommands;
    }

    char getKeyChar() {
        return cKey;
    }

    int getCommandCount() {
        return alCommands.size();
    }

    /**
     * Rejects null or empty input and any $EXTBROWSER that is not at the very start. A string that
     * starts with $EXTBROWSER is also rejected if the token appears again or if it contains " ||
     * ". For example, "$EXTBROWSER a || b" fails, while "cmd || x" passes.
     */
    boolean checkCommand(String s) {
        if ((s == null) || (s.length() == 0)) {
            return false;
        } else {
            int index = s.indexOf("$EXTBROWSER");
            if (index > 0) {
                return false;
            } else if (index == 0) {
                if (s.indexOf("$EXTBROWSER", 1) > 0) {
                    return false;
                } else if (s.indexOf(" || ") >= 0) {
                    return false;
                }
            }
        }
        return true;
    }

    ArrayList alTemp; // temp command list for addCommand
    ArrayList alFolderStack; // stack for addCommand

    /**
     * The 'D' value is the nesting depth. A value longer than two characters counts as depth 0 and
     * is moved into 'F'.
     */
    void addCommand(V2CPackedPropValue rec, String label, boolean folder) {
        char cMnemonic = (folder) ? 0 : V2CSwingUtil.restrictMnemonic(rec.getChar('M'));

        int i;
        String s = (String) rec.getString('D');
        if (s == null) {
            i = 0;
        } else if (s.length() <= 2) {
            i = V2CMiscUtil.parseInt(s);
        } else {
            i = 0;
            rec.setString('F', s);
        }

        ArrayList al = alFolderStack;
        int n = (al != null) ? al.size() : 0;

        // A record deeper than the open folders is dropped. A shallower one pops levels, leaving
        // alTemp as the list saved at that depth. For example, with stack size 2 and depth 0,
        // entries 1 and then 0 are removed, so alTemp ends as alCommands.
        if (i > n) {
            return;
        } else if (i < n) {
            for (int j = n - 1; j >= i; --j) {
                alTemp = (ArrayList) al.remove(j);
            }
        }

        if (rec.getBoolean('f')) {
            V2CSubMenuFolder folderCmd = new V2CSubMenuFolder(label, cMnemonic);
            alTemp.add(folderCmd);
            if (al == null) {
                al = new ArrayList();
                alFolderStack = al;
            }
            // Save the enclosing list before descending, so a later shallower record can return to
            // it.
            al.add(alTemp);
            alTemp = ((V2CSubMenuFolder) folderCmd).alSubEntries;
        } else {
            // When folder is set but 'f' is not, the record becomes a key-only entry, the same
            // form addSeparator uses.
            alTemp.add(folder ? new V2CExtCommand(cKey) : new V2CExtCommand(cKey, rec, label, cMnemonic));
        }
    }

    void addSeparator() {
        alCommands.add(new V2CExtCommand(cKey));
    }

    /**
     * URIs that fail checkCommand are silently skipped.
     */
    void addCommand(String sName, String sURI) {
        if (checkCommand(sURI)) {
            alCommands.add(new V2CExtCommand(cKey, sName, null, null, sURI));
        }
    }

    ArrayList getCommandList() {
        return alCommands;
    }

    void replaceCommands(ArrayList al) {
        alCommands.clear();
        alCommands.addAll(al);
    }

    void registerAction() {
        registerAction(alCommands);
    }

    private void registerAction(ArrayList al) {
        int len = al.size();
        for (int i = 0; i < len; ++i) {
            Object obj = al.get(i);
            if (obj instanceof V2CSubMenuFolder) {
                registerAction(((V2CSubMenuFolder) obj).alSubEntries);
            } else if (obj instanceof V2CExtCommand) {
                V2CExtCommand cmd = (V2CExtCommand) obj;
                // Entries without an ID get no action.
                if (cmd.sID != null) {
                    //外部コマンド別にコマンドIDのプレフィクスが付く。
                    String key = cKey + "$" + cmd.sID;
                    V2CActionMap.putAction(key, new V2CExtCommandAction(cmd, key));
                }
            }
        }
    }

    /**
     * Skips the command being edited and separators, and returns the first other command with the
     * same ID, or null.
     */
    private V2CExtCommand checkID(String id, Enumeration enm, V2CExtCommand command) {
        while (enm.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) enm.nextElement();
            Object obj = node.getUserObject();
            if (obj instanceof V2CExtCommand) {
                V2CExtCommand target = (V2CExtCommand) obj;
                if (target == command) {
                    continue;
                } else if ((!target.bSeparator) && id.equals(target.sID)) {
                    return target;
                }
            }
        }
        return null;
    }

    V2CExtCommand createCommand(String sName, String sID, String sApplet, String sURI, char cMnemonic, Enumeration enm) {
        return createCommand(sName, sID, sApplet, sURI, cMnemonic, enm, null);
    }

    /**
     * A non-null command is the entry being edited and is left out of the duplicate check. The
     * variable is then reused to hold any clashing command. sID is replaced by the result of
     * checkAlnum.
     */
    V2CExtCommand createCommand(String sName, String sID, String sApplet, String sURI, char cMnemonic, Enumeration enm, V2CExtCommand command) {
        if ((sID != null) && (sID.length() > 0)) {
            if ((sID = V2CMiscUtil.checkAlnum(sID)) == null) {
                V2CSwingUtil.showErrorMessage("IDに半角英数字以外の文字が含まれています");
                return null;
            }
            if ((command = checkID(sID, enm, command)) != null) {
                V2CSwingUtil.showErrorMessage("IDが" + command.getLabel() + "と同じです");
                return null;
            }
        }

        //ここでsIDはnull、空文字列または英数字である
        return new V2CExtCommand(cKey, sName, sID, sApplet, sURI, cMnemonic);
    }

    V2CExtCommand createSeparator() {
        return new V2CExtCommand(cKey);
    }
}
