/*
 * Holds a Sudoku puzzle as a Grid with a per-cell clue flag; it reports no groups, gives every
 * cell a blank total and colours cells by block.
 */
package com.privenix.addokuplus;

import android.app.Activity;

import java.io.Serializable;

/**
 * Sudoku puzzle representation, with extra information about
 * clues and colour of the cells.
 */
public class SudokuGrid extends Grid implements Serializable
{

	public static final long serialVersionUID = 1L;

	/**
	 * Indexed by cell number 1 to 81, with slot 0 unused; SudokuBuilder sets an entry true for
	 * each given digit it places.
	 */
	public boolean[] clues = new boolean[82];

	public static final int SUDOKU_FIRST_COLOUR = 0;
	public static final int SUDOKU_SECOND_COLOUR = 9;
	
	public SudokuGrid(int gridNumber, int difficulty, int gridAdjust, Activity context) {
		super(gridNumber, difficulty, gridAdjust);
	}
	
	@Override
	public boolean HasGroups() {
		return false;
	}

	@Override
	public boolean IsFirstCellInGroup(int cell) {
		return false;
	}

	@Override
	public boolean IsClue(int cell) {
		return clues[cell];
	}
	
	@Override
	public int GetCellColour(int cell) {
		// alternate colours by block
		return ((BaseGroupOf(cell, SQUARE)&1) == 0) ? SUDOKU_FIRST_COLOUR : SUDOKU_SECOND_COLOUR;
	}

	@Override
	public String GetTotalString(int cell) {
		return " ";
	}	
}
