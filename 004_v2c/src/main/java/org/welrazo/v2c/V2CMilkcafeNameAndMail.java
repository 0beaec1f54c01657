/*
 * Relabels the sage check box and detaches the base listener, so its state is read only when
 * posting.
 */
package org.welrazo.v2c;

public class V2CMilkcafeNameAndMail extends V2CNameAndMail {
    V2CMilkcafeNameAndMail(V2CWritePanel v) {
        super(v);
        jcbSageCheck.setText("上にあげない");
        jcbSageCheck.removeItemListener(this);
    }

    boolean isSageChecked() { return jcbSageCheck.isSelected(); }
}
