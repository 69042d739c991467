package com.privenix.addokuplus;

public class SudokuSolver extends Solver
{
	private SudokuGrid sGrid;
	
	/**
	 * Guess levels used by the solver for each level of difficulty.
	 */
	private static final int[] maxGuessLevel = { 0, 0, 1, 2, 3, 4, 5, 6, 7, 8 };
	/**
	 * Both tables are indexed by difficulty and need one entry for each of the 10 levels.
	 */
	private static final int[] minGuessLevel = { 0, 0, 0, 1, 2, 2, 3, 3, 4, 5 };

	public SudokuSolver(SudokuGrid grid)
	{
		super(grid);
		sGrid = grid;
	}

	@Override
	public int[] MaxGuessLevels() {
		return maxGuessLevel;
	}

	@Override
	public int[] MinGuessLevels() {
		return minGuessLevel;
	}

	/**
	 * Sets up the required clue and base GroupInfo objects in
	 * a SolveInfo.  Sets firstBaseGroup appropriately.
	 */
	public void InitializeGroups(int maxSize)
	{
		InitializeClueGroups(maxSize);
		InitializeBaseGroups();
	}

	private void InitializeClueGroups(int maxSize) {
		/*
			Order of groups is as follows:
			0. unused
			1+. one group per clue cell
		*/

		solveInfo = new SolveInfo(maxSize);

		int group = 1;
		// The placeholder at index 0 keeps each group number equal to its list index.
		solveInfo.groups.add(null);
		for (int iCell = 1; iCell <= 81; iCell++)
		{
			CellInfo cellInfo = new CellInfo();
			solveInfo.cells[iCell] = cellInfo;
			if (sGrid.IsClue(iCell))
			{
				cellInfo.AddGroup(group);
				GroupInfo gi = new GroupInfo(group);
				gi.cells = new OrderedByteArray(1);
				gi.typeFlags = REAL_GROUP_TYPE;
				gi.cells.add((byte) iCell);
				// A clue is a one-cell group whose total is its solution digit.
				gi.total = grid.solution[iCell];
				solveInfo.groups.add(gi);
				group++;
			}
		}
	}

	private void InitializeBaseGroups()
	{
		/*
			Order of groups is as follows:
			(Clue Groups - see above)
			then 9 groups for each of the 3 base group types
		 */
		int group =  firstBaseGroup = solveInfo.groups.size();
		for (int type = 0; type < 3; type++)
		{
			for (int num = 0; num < 9; num++, group++)
			{
				// The list size always equals group here, because each pass adds exactly one
				// group. 45 is the sum of digits 1 to 9.
				GroupInfo gi = new GroupInfo(solveInfo.groups.size(), 9, 45, 0, type, BASE_GROUP_TYPE);

				solveInfo.groups.add(gi);
				byte[] cells = Grid.CellsInBaseGroup(num, type);
				for (int i=0; i < 9; i++)
				{
					byte which = cells[i];
					gi.cells.add(which);
					CellInfo ci = solveInfo.cells[which];
					ci.AddGroup(group);
				}
			}
		}
	}
}
