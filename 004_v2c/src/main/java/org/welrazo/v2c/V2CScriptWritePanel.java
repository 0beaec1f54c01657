/*
 * Gives scripts a handle on a thread panel's reply form: its title, message, name and mail fields,
 * the preview toggle and the sage flag. The factory either wraps a given write panel or opens one
 * through a PrivilegedEDTAction, then keeps whatever panel the thread panel holds afterwards.
 * Getters read panel state directly. Each change to the window is sent as an integer action code
 * through V2CScriptApp.performPrivilegedEDTAction, and the matching switch case in run carries it
 * out.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.security.PrivilegedAction;

import javax.swing.ComboBoxEditor;
import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;

public final class V2CScriptWritePanel {

/**
 * Codes picked by the callers below and matched by the switch in PrivilegedEDTAction.run, so each
 * value must stay distinct.
 */
private static final int ACTION_INIT = 0;
private static final int ACTION_INITIFPOSSIBLE = 1;
private static final int ACTION_CLOSE = 2;
private static final int ACTION_SHOWPREVIEW = 3;
private static final int ACTION_HIDEPREVIEW = 4;
private static final int ACTION_SAGE = 5;
private static final int ACTION_NOTSAGE = 6;

private V2CThreadPanel vThreadPanel;
private V2CWritePanel vWritePanel;
private V2CScriptThread vScriptThread;

static V2CScriptWritePanel createScriptWritePanel(V2CThreadPanel tpThreadPanel, boolean bForce) {
  return createScriptWritePanel(tpThreadPanel, null, bForce);
}

/**
 * Returns null when no thread panel is given or when no write panel is available afterwards, so a
 * returned wrapper never starts with a null vWritePanel.
 */
static V2CScriptWritePanel createScriptWritePanel(V2CThreadPanel tpThreadPanel,
    V2CWritePanel     wpWritePanel, boolean bForce) {
  if (tpThreadPanel == null) return null;

  V2CScriptWritePanel scriptWriter = new V2CScriptWritePanel(tpThreadPanel);
  if (wpWritePanel != null) {
    scriptWriter.vWritePanel = wpWritePanel;
  } else {
    // bForce chooses openWritePanel over openWritePanelIfPossible; in both cases vWritePanel is
    // copied from the thread panel's vwpWritePanel, which may still be null.
    scriptWriter.performPrivilegedEDTAction(bForce ? ACTION_INIT : ACTION_INITIFPOSSIBLE);
  }
  return (scriptWriter.vWritePanel != null) ? scriptWriter : null;
}

private V2CScriptWritePanel(V2CThreadPanel tpThreadPanel) {
  vThreadPanel = tpThreadPanel;
}

/**
 * Created on first call and cached, so repeated calls return the same V2CScriptThread.
 */
public V2CScriptThread getThread() {
  if (vScriptThread == null) {
    vScriptThread = V2CScriptThread.createScriptThread(vThreadPanel);
  }
  return vScriptThread;
}

public void close() {
  performPrivilegedEDTAction(ACTION_CLOSE);
}

public boolean getPreview() {
  // Read straight from the thread panel without going through an action, unlike setPreview.
  return vThreadPanel.bDrawWritePreview;
}

public void setPreview(boolean bPreview) {
  performPrivilegedEDTAction(bPreview ? ACTION_SHOWPREVIEW : ACTION_HIDEPREVIEW);
}

public V2CScriptTextComp getTitle() {
  V2CWriteMessagePanel wmpWriteMessage = vWritePanel.getWriteMessagePanel();
  if (wmpWriteMessage == null) return null;
  return V2CScriptTextComp.createScriptTextComp(wmpWriteMessage.jtfTitle);
}

public V2CScriptTextComp getMessage() {
  V2CWriteMessagePanel wmpWriteMessage = vWritePanel.getWriteMessagePanel();
  if (wmpWriteMessage == null) return null;
  return V2CScriptTextComp.createScriptTextComp(wmpWriteMessage.jtaMessage);
}

public V2CScriptTextComp getName() {
  return getNameOrMail(true);
}

public V2CScriptTextComp getMail() {
  return getNameOrMail(false);
}

private V2CScriptTextComp getNameOrMail(boolean bGetName) {
  V2CNameAndMail napNameAndMailPanel = vWritePanel.vNameAndMail;
  if (napNameAndMailPanel == null) return null;
  // bGetName picks the name combo box, otherwise the mail one; each lookup step below returns null
  // when a piece is absent.
  JComboBox jcbNameOrMail = (bGetName) ? napNameAndMailPanel.jcbName : napNameAndMailPanel.jcbMail;
  if (jcbNameOrMail == null) return null;
  ComboBoxEditor cbeNameOrMail = jcbNameOrMail.getEditor();
  if (cbeNameOrMail == null) return null;
  Component cboNameOrMail = cbeNameOrMail.getEditorComponent();
  // Only a text editor can be wrapped; the wrapper also records its combo box in vParentComboBox.
  if (cboNameOrMail instanceof JTextComponent) {
    V2CScriptTextComp tcpNameOrMail
        = V2CScriptTextComp.createScriptTextComp((JTextComponent) cboNameOrMail);
    tcpNameOrMail.vParentComboBox = jcbNameOrMail;
    return tcpNameOrMail;
  }
  return null;
}

public boolean getSage() {
  V2CNameAndMail napNameAndMailPanel = vWritePanel.vNameAndMail;
  return (napNameAndMailPanel != null) ? napNameAndMailPanel.getSageCheck() : false;
}

public void setSage(boolean bSage) {
  V2CNameAndMail napNameAndMailPanel = vWritePanel.vNameAndMail;
  // Checked here because the ACTION_SAGE and ACTION_NOTSAGE cases use vWritePanel.vNameAndMail
  // without a null test.
  if (napNameAndMailPanel == null) return;
  performPrivilegedEDTAction(bSage ? ACTION_SAGE : ACTION_NOTSAGE);
}

/**
 * Returns whatever V2CScriptApp.performPrivilegedEDTAction returns; run itself always returns
 * null.
 */
private Object performPrivilegedEDTAction(int iAction) {
  return V2CScriptApp.performPrivilegedEDTAction(
      new PrivilegedEDTAction(iAction));
}

private class PrivilegedEDTAction implements PrivilegedAction {

final int iAction;

PrivilegedEDTAction(int iAction) {
  this.iAction = iAction;
}

public Object run() {
  switch (iAction) {
    case ACTION_INIT:
      vThreadPanel.openWritePanel();
      vWritePanel = vThreadPanel.vwpWritePanel;
      break;
    case ACTION_INITIFPOSSIBLE:
      vThreadPanel.openWritePanelIfPossible();
      vWritePanel = vThreadPanel.vwpWritePanel;
      break;
    case ACTION_CLOSE:
      vThreadPanel.closeWritePanel(false);
      break;
    case ACTION_SHOWPREVIEW:
      vThreadPanel.drawWritePreview(true);
      break;
    case ACTION_HIDEPREVIEW:
      vThreadPanel.drawWritePreview(false);
      break;
    case ACTION_SAGE:
      vWritePanel.vNameAndMail.setFixSage(true);
      break;
    case ACTION_NOTSAGE:
      vWritePanel.vNameAndMail.setFixSage(false);
      break;
  }
  return null;
}

}

}
