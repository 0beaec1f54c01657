/*
 * Text field that attaches a "TextComponent" popup listener in every construction path, since the
 * shorter constructors delegate with null text and zero columns.
 */
package org.welrazo.v2c;

@SuppressWarnings({"serial"})
public class V2CTextField extends V2CNoBeepTextField {
        public V2CTextField () {
            this(null, 0);
        }
        
        public V2CTextField (int nColumns) {
            this(null, nColumns);
        }

        public V2CTextField (String sText, int nColumns) {
            super(sText, nColumns);
            addPopupListener();
        }
        
        void addPopupListener () {
            V2CPopupListener rightClickListener = new V2CPopupListener(
                    "TextComponent");
            rightClickListener.setRequestFocus(true);
            addMouseListener(rightClickListener);
        }
    }
