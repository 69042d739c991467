package com.privenix.addokuplus;

import android.os.Handler;
import android.os.Message;

import java.util.Arrays;
import java.util.Random;

/**
 * Sudoku puzzle generator.
 *
 * Creates up to 10 full grids and, for each grid, 10 puzzles made by removing
 * clues (symmetrically) while the solution stays unique.
 * Each puzzle is solved 10 times and the total number of search nodes is
 * compared with levels[] for the required difficulty.
 * The puzzle whose total is closest to that target is kept; the search stops
 * early once a puzzle is within 100 nodes of it.
 */

public class SudokuBuilder implements Runnable {
	
	private int nodes; // the number of nodes for the current solve
	private int min;
	private int cols[], Col[][];
	private int rows[], row[][];
	private int row1[];
	private int col1[];
	private int rowcol1[];
	private int rowcol2[];
	private int index[], choose[]; // tracking info for the solver
	private char pick[]; // random order of cells for ReduceGrid
	private int clues;
	private SudokuGrid grid;
	private Random rand;
	private Handler mainHandler;
	
	public SudokuBuilder(SudokuGrid grid, Handler handler)
	{
		this.grid = grid;
		// Seeded from the grid number and adjustment, so the same pair always rebuilds the same
		// puzzle.
		this.rand = new Random(grid.gridNumber+grid.gridAdjust);
		this.mainHandler = handler;
	}

	/**
	 * Always posts a message with what = BUILDER_MSG to the handler; obj carries the exception if
	 * building failed and is null otherwise.
	 */
	public void run()
	{
		Message message = mainHandler.obtainMessage();
		message.what = AddokuPlus.BUILDER_MSG;
		try {
			runUnlessAbort();
		} catch (Exception e) {
			message.obj = e;
			}
		mainHandler.sendMessage(message);
	}

	private void runUnlessAbort()
	{
		// Indexed by grid.difficulty, so it needs one entry for each level 0 to 9.
		final int[] levels = { 450, 480, 520, 560, 600, 640, 680, 720, 760, 900 }; // nodes for each level of difficulty
		
		int i, j, puzzle;
		byte[] bestpuzzle = null, bestsolution = null;
		int bestdiff, bestmax;

		bestdiff = 999999;
		bestmax = 0;
		Initialize();
		for (i=0; i < 10; i++)
		{ // do 10 grids
			CreateGrid();
			for (puzzle = 0; puzzle < 10; puzzle++)
			{	// make 10 removals
				byte[] newsquare = ReduceGrid(true);
				int difficulty = 0;
				int min = 999999, max = 0;
				// solve() breaks ties between columns with rand, so repeated solves of one puzzle
				// give different node counts; min and max record how widely they spread.
				for (j=0; j < 10; j++)
				{	// solve the same puzzle 10 times, and count number of nodes
					solve(newsquare, false);
					if (nodes < min) min = nodes;
					if (nodes > max) max = nodes;
					difficulty += nodes;
				}
				difficulty = Math.abs(difficulty - levels[grid.difficulty]);
				if (difficulty < bestdiff)
				{ // if "closest" to req difficulty, save the puzzle and its solution
					// grid.solution is copied because the next CreateGrid() refills it in place;
					// newsquare is already a fresh array from ReduceGrid.
					bestmax = max - min; bestsolution = Arrays.copyOf(grid.solution, grid.solution.length); bestdiff = difficulty; bestpuzzle = newsquare;
				}			
			}
			// Only checked after all 10 puzzles of a grid have been tried.
			if (bestdiff < 100) break;
		}
		
		this.grid.solution = bestsolution;
		// Cells run from 1 to 81; index 0 is unused.
		for (i = 1; i <= 81; i++)
		{
			if (bestpuzzle[i] != 0)
			{
				grid.state[i] = (short) Grid.NumToMask(bestpuzzle[i]);
				grid.clues[i] = true;
			}
		}
		
		// Packs the spread into the upper digits. For example, a spread of 35 and a difference of
		// 42 give 350042. This only splits back cleanly while bestdiff is below 10000.
		grid.maxLevel = bestmax * 10000 + bestdiff;
	}

	/**
	 * Each of the 729 candidates (cell and digit) covers exactly 4 of the 324 constraints, and
	 * each constraint is covered by exactly 9 candidates. Index 0 of every array is unused, which
	 * explains the sizes.
	 */
	private void Initialize()
	{
		// initialize data for the solver (using exact cover method)
	
		int i, j, k, pos;	
		cols = new int[730];
		Col = new int[730] [5];
		rows = new int[325];
		row = new int[325] [10];
		row1 = new int[730];
		col1 = new int[325];
		rowcol1 = new int[325];
		rowcol2 = new int[325];
		index = new int[88];
		choose = new int[88];
		pick = new char[82];
		
		// generate the Col array (possible options for each row)
		// columns 1 to 81 are cell constraints
		// columns 82 to 162 are block-number constraints
		// columns 163 to 243 are row-number constraints
		// columns 244 to 324 are column-number constraints
		k=0;
		for (i=1; i <= 9; i++)
		{
			for (j=1; j <= 9; j++)
			{
				for (pos=1; pos <= 9; pos++)
				{
					k++;
					cols[k] = 4;
					// For example, row 2, column 3, digit 5 is candidate 104, covering constraints
					// 12, 86, 176 and 266.
					Col[k] [1] = (i-1)*9 + j;
					Col[k] [2] = ((i-1)/3*3 + (j-1)/3)*9 + pos + 81;
					Col[k] [3] = (i-1)*9 + pos + 162;
					Col[k] [4] = (j-1)*9 + pos + 243;
				}
			}
		}
		// generate the row data with the possible nodes for each column
		Arrays.fill(rows, 0);
		for (i=1; i < 730; i++)
		{
			for (j=1; j <= cols[i]; j++)
			{
				k= Col[i] [j];
				rows[k]++;
				row[k] [rows[k]] = i;
			}
		}
	}

	private void CreateGrid()
	{
		// clear the grid and fill it with a random solution
		Arrays.fill(grid.solution, (byte) 0);
	
		solve(grid.solution, true);
	}

	/**
	 * square holds digits for cells 1 to 81, with 0 meaning empty. Returns 0 if the clues clash.
	 * Otherwise it returns the number of solutions, stopping at 2. In SolveGrid mode it returns 1
	 * as soon as it has written one solution into square.
	 */
	private int solve(byte[] square, boolean SolveGrid)
	{
		int r, level, k, rc, rp, cc, cp, cpp, qq, qqq;
		Arrays.fill(row1, 0);
		Arrays.fill(col1, 0);
		// count the number of clues in the square
		clues = 0;
		for (cc=1; cc <= 81; cc++)
		{
			if (square[cc] != 0)
			{
				clues++;
				// add the constraints for this clue to col1
				r = (cc-1)*9+square[cc];
				for (k=1; k<=cols[r]; k++)
				{							
					cp = Col[r] [k];
					if (col1[cp] != 0) return 0; // square can't be solved (duplicate digit)
					col1[cp]++;
					// add the nodes for this constraint to row1
					for (rp=1; rp <= rows[cp]; rp++)
						row1[row[cp] [rp]]++;
				}
			}
		}
		
		// count the number of nodes for each column which would be valid given the clues
		for (cc=1; cc < 325; cc++)
		{
			// Counts the candidates for column cc that no chosen constraint has yet excluded. A
			// candidate is excluded while its row1 is nonzero.
			rowcol1[cc] = 0;
			for (rc=1; rc <= rows[cc]; rc++)
			{
				if (row1[row[cc] [rc]] == 0)
				{
					rowcol1[cc]++;
				}
			}
		}		
		
		int singlet = 0, need_backup = 0, success = 0;
		// tries is the search depth. Each node fills one cell, so depth 81 means the grid is full.
		short tries = (short) clues;
		nodes = level = 0;
		while (true) {
			switch (level) {
			case 0: // new level
				tries++; index[tries] = 0;
				
				min = 730;
				
				// follow the most constraining columns first, or if there are singlets - use them
				// if a column can no longer be satisfied, back up
				if (tries > 81 || need_backup != 0)
					level = 1;
				else {
					if (singlet != 0) // always follow singlets
						choose[tries] = singlet;
					else {
						// choose the column which has the least number of nodes
						// and store all the columns which have that many choices
						qq=0;
						for (qqq=1; qqq < 325; qqq++)
						{						
							if ( col1[qqq] != 0 ) continue;
							if (rowcol1[qqq] < 2)
							{
								// found a column with at most one node
								choose[tries] = qqq;
								break;
							}
							else if (rowcol1[qqq] <= min)
							{
								qq++;
								rowcol2[qq] = qqq;
								
							}
							if (rowcol1[qqq] < min)
							{
								rowcol2[1] = qqq;
								qq = 1;
								min = rowcol1[qqq];
							}
						}
						
						// qqq reaches 325 only when the loop ended without breaking. In that case
						// qq is at least 1, because min starts above any count.
						if (qqq == 325) // no singlet found
						{
							// choose a random column from the list which have that many choices
							r = rand.nextInt() & 0x7FFFFFFF;
							r = r % qq;
							choose[tries] = rowcol2[r+1];
						}
					}
					
					level = 2;
				}
				break;
			case 1: // backup level
				tries--;
				// Backing up past the first free choice means every branch has been tried.
				if (tries == clues) // finished search
					return success;

				r = choose[tries];
				k = row[r] [index[tries]];
				// update col1 and undo the update to row1 (see below)
				for (cc=1; cc <= cols[k]; cc++)
				{							
					cp = Col[k] [cc];
					col1[cp]--;
					// take the nodes which impose constraint cp back out of row1 and
					// add them back to rowcol1
					for (rp=1; rp <= rows[cp]; rp++)
					{
						rc=row[cp] [rp];
						row1[rc]--;
						if (row1[rc] == 0)
							for (cpp=1; cpp <= cols[rc]; cpp++)
								rowcol1[Col[rc] [cpp]]++;
					}
				}				
				
				if (tries > clues)
					level = 2;
				else return success;
				break;
			case 2: // forward level
				r = choose[tries];
				index[tries]++;
	
				if (index[tries] > rows[r]) // no more possible nodes to follow
					level = 1; // so backup
				else {
					r = row[r] [index[tries]];
	
					// check planned node
					if (row1[r] != 0) continue; // invalid node, so continue							
					nodes++;

					// add node to square
					if (SolveGrid) square[((r-1)/81)*9 + ((r-1)%81)/9+1] = (byte) ((r-1) % 9+1);
					// add node's constraints to col1
					for (cc=1; cc <= cols[r]; cc++)
						col1[Col[r] [cc]]++;

					need_backup = 0; singlet = 0;
					for (cc=1; cc <= cols[r]; cc++)
					{
						cp = Col[r] [cc];
						// add this to row1, and also remove the corresponding cols
						for (rc=1; rc <= rows[cp]; rc++)
						{
							k=row[cp] [rc]; row1[k]++;
							// The count went from 0 to 1, so candidate k has only just been
							// excluded.
							if (row1[k] == 1) // this is a new constraint, so remove it from rowcol1. If there are no nodes left, then we have to backup. If there is only one node left, then we can follow it with no branch
								for (qq=1; qq <= cols[k]; qq++)
								{
									qqq=Col[k] [qq];
									rowcol1[qqq]--;
									// An uncovered column with no remaining candidates cannot be
									// satisfied.
									if (col1[qqq] + rowcol1[qqq] < 1)
										need_backup = qqq;
									if (col1[qqq] == 0 && rowcol1[qqq] < 2)
										singlet = qqq;
								}
						}
					}

					if (tries == 81) // found a solution, so count it
					{
						success++;
						// A uniqueness check only needs to tell one solution from several.
						if (success > 1) return 2; // two solutions found, so done
						if (SolveGrid) return 1;
					}
					level = 0;
				}				
				break;
			}
		}
	}

	private byte[] ReduceGrid(boolean Symmetric)
	{
		int i, p2, ii, b1, b2;
		byte puzzle[];
	
		puzzle = Arrays.copyOf(grid.solution, grid.solution.length);

		// puzzle contains valid Sudoku grid
		
		// Initialize the order in which we try to remove digits
		for (i=1; i <= 81; i++)
			pick[i] = (char) i;
	
		// p2 falls in 1 to i, which swaps each position with a random earlier or equal one.
		for (i=81; i > 1; i--)
		{
			p2 = rand.nextInt() & 0x7F;
			p2 = p2 % i+1;
			b1 = pick[p2]; b2 = pick[i];
			pick[i] = (char) b1;
			pick[p2] = (char) b2;
		}

		// main loop, trying to remove 8 at a time
		for (i=1; i+8 <= 81; i+=8)
		{
			// take a copy of the square
			byte[] previous = Arrays.copyOf(puzzle, puzzle.length);
			for (ii=0; ii<8; ii++)
			{
				if (puzzle[pick[i+ii]] != 0)
				{
					puzzle[pick[i+ii]] = 0; // delete this digit
					// Cell 82-c is the mirror of c through the centre, so 1 pairs with 81. Cell 41
					// is its own mirror.
					if (Symmetric && pick[i+ii] != 41) // and its mirror cell, unless it is the centre
						puzzle[82-pick[i+ii]] = 0;
				}
			}

			// count how many solutions there are
			if (solve(puzzle, false) > 1)
			{
				// can't remove this many clues, so put them back
				puzzle = previous;
				// i is still at the start of the failed batch, so the loop below retries those
				// cells one by one.
				break;
			}
		}
	
		// remove the remaining clues one at a time
		for ( ;i <= 81; i++)
		{
			// The cell may already be empty after being cleared as a mirror.
			if (puzzle[pick[i]] != 0)
			{
				p2 = puzzle[pick[i]]; puzzle[pick[i]] = 0; // delete this clue

				// ii stays 0 when there is no mirror cell to restore.
				ii = 0;
				if (Symmetric && pick[i] != 41)
				{
					ii = puzzle[82-pick[i]]; puzzle[82-pick[i]] = 0;
				}

				if (solve(puzzle, false) > 1)
				{
					puzzle[pick[i]] = (byte) p2;
					if (ii != 0) puzzle[82-pick[i]] = (byte) ii;
				}
			}
		}					
		return puzzle;
	}

}
