/*
 * Limits the inherited thread-list table model to six visible columns. nlColDisp maps each display
 * column to a source column, and nlColDispR maps back, holding -1 for hidden columns.
 */
package org.welrazo.v2c;

import java.util.Arrays;

public class V2CDialogBoardListTableModel extends V2CThreadListTableModel{

	private static final int nColDisp = 6;
	private static final int[] nlColDisp = new int[sllColn.length],
	                           nlColDispR = new int[sllColn.length];
	static{
		final int[] l = nlColDisp;
		l[0] = 0; l[1] = 3; l[2] = 4;
		l[3] = 9; l[4] = 13; l[5] = 2;
		// 逆引き表（表示しない列は -1）
		Arrays.fill(nlColDispR, -1);
		for(int i = 0; i < nColDisp; i++){
			// For example, display column 1 shows source column 3, so nlColDispR[3] is 1.
			nlColDispR[l[i]] = i;
		}
	}//static

	public V2CDialogBoardListTableModel(){
		super(true);
	}//new V2CDialogBoardListTableModel

	@Override
	int[] getDispColumns(){
		return nlColDisp;
	}

	@Override
	int[] getDispColumnsR(){
		return nlColDispR;
	}

	@Override
	public int getColumnCount(){
		return nColDisp;
	}

}//class V2CDialogBoardListTableModel
