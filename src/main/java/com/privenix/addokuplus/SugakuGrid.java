/*
 * Extends the Addoku grid so that each group also carries an arithmetic operator, which is stored
 * per group and shown as a symbol.
 */
package com.privenix.addokuplus;

import android.app.Activity;

public class SugakuGrid extends AddokuGrid {

	public static final long serialVersionUID = 6L;
	
	public static final int OP_ADD = 0;
	public static final int OP_SUB = 1;	
	public static final int OP_MUL = 2;	
	public static final int OP_DIV = 3;
	
	/**
	 * Indexed by group number and holding one of the OP_ constants; GetOperatorString uses the
	 * value as an index into opChar, so it must be 0 to 3.
	 */
	public byte[] operator;	
	
    /**
     * Rows follow the order OP_ADD to OP_DIV: plus, minus, multiplication sign and division sign.
     */
    private static final char[][] opChar = { {'+'}, {'-'}, {'\u00D7'}, {'\u00F7'}};
    
	public SugakuGrid(int gridNumber, int difficulty, int gridAdjust, Activity context) {
		super(gridNumber, difficulty, gridAdjust, context);
	}

	@Override
	public String GetOperatorString(int cell) {
		int group = GroupOfCell(cell);
		return new String(opChar[operator[group]]);
	}
	
	@Override
	public int GroupOperator(int group) { return operator[group]; }
	
	@Override
	public boolean NeedsOperators() { return true; }
	
	@Override
	public boolean isSugaku() { return true; }
	
}
