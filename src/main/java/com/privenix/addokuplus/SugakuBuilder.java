package com.privenix.addokuplus;

import android.os.Handler;

/**
 * Builds Sugaku puzzles, using a SugakuSolver.
 * 
 * @see AddokuBuilder
 *
 */
public class SugakuBuilder extends AddokuBuilder {

	private SugakuGrid sGrid;
	
	public SugakuBuilder(SugakuGrid grid, Handler handler) {
		super(grid, handler);
		sGrid = grid;
	}
	
	/**
	 * This is the only difference from AddokuBuilder: the solver works with operators.
	 */
	@Override
	protected AddokuSolver CreateSolver() {
		return new SugakuSolver(sGrid);
	}

}
