/*
 * A check box whose clicks cycle through three states: off, on, and on with its text drawn in the
 * given color. iState keeps the three-way state, while the selected flag only tells off from on.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/** 3状態CheckBox
 */
public class V2CTriStateCheckBox extends JCheckBox implements ActionListener {
    
    int iState;
    Color cColor;
    
    public V2CTriStateCheckBox(String text, int iState, Color cColor) {
	super(text, iState>0);
	this.iState=iState;
	this.cColor=cColor;
	if (iState>=2) setForeground(cColor);
	addActionListener(this);
    }
    
    /** 状態を取得 0:オフ、1:オン、2:色付きオン
     */
    int getState() {
	return iState;
    }

    // ActionListener
    public void actionPerformed(ActionEvent ae) {
	// Example: from state 2, (2+1)%3 gives 0, so the box turns off and a null foreground restores
	// its default color.
	int iState1=(iState+1)%3;
	setSelected(iState1>0);
	setForeground(iState1>=2?cColor:null);
    	iState=iState1;
    }
  
}
