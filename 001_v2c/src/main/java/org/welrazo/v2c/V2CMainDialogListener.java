package org.welrazo.v2c;

/**
 * Owner of the transient dialogs that DisposeOnFocusListener disposes. No caller uses a member
 * of it.
 */
class V2CMainDialogListener {
}
