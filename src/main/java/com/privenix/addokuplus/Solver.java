package com.privenix.addokuplus;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class Solver {
	private static short[][] statesForCount;
	protected static short[][][] initialStates;

	private boolean applyMultiples;

	private static final int NUM_SPECIAL_SIZES = 3;
	protected int firstBaseGroup;

	// Group types.
	protected static final int SOLVE_GROUP = 2;
	protected static final int FIND_COMMON_IMPLEMENTERS_FOR_GROUP = 4;
	protected static final int APPLY_MULTIPLES_TO_GROUP = 1;
	protected static final int INNIE_GROUP_TYPE = 2;
	protected static final int REAL_GROUP_TYPE = 3;
	protected static final int BASE_GROUP_TYPE = 5;

	/**
	 * The rows are indexed by operator and the columns by cell count. Row 0 (operator 0, addition)
	 * holds the sums of the smallest distinct digits, for example 3 cells give 1+2+3=6. Any total
	 * outside the min..max range for its operator makes the group impossible.
	 */
	protected static final int minTotal[][] = { {0, 1, 3, 6, 10, 15, 21, 28, 36, 45},
		{0, 1, 1, 0, 0, 0, 0, 0, 0, 0},
		{0, 1, 2, 6, 24, 0, 0, 0, 0, 0},
		{0, 1, 2, 1, 1, 0, 0, 0, 0, 0}
	};

	/**
	 * Row 0 holds the sums of the largest distinct digits, for example 3 cells give 7+8+9=24. In
	 * row 2, 2 cells give 72 = 8*9.
	 */
	protected static final int maxTotal[][] = { {0, 9, 17, 24, 30, 35, 39, 42, 44, 45},
		{0, 9, 8, 6, 3, 0, 0, 0, 0, 0},
		{0, 9, 72, 96, 96, 99, 99, 99, 99, 99},
		{0, 9, 9, 4, 1, 0, 0, 0, 0, 0}
	};

	protected Grid grid;
	protected SolveInfo solveInfo;

	private static class GuessLevel {
		short[] savedState;
		int cell;
		// Bitmap representing the correct digit
		int correctDigit;
		// Bitmap representing untried digits
		int untriedDigits;
	}

	private int maxGuessLevels[];
	private int numMultiples;

	public Solver(Grid grid) {
		if (initialStates == null) {
			initialStates = StateInitializer.SetInitialStates(maxTotal);
		}

		this.grid = grid;

		// Creates a look up table of board states for each count of 
		// possibilities in a state (1-9).  Used in the multiples routine.
		if (statesForCount == null) {
			statesForCount = new short[10][];
			for (int count = 0; count <= 9; count++) {
				int quantity = 0;
				// Cell states are 9-bit masks, one bit per digit, so 512 values cover every
				// possible set of candidates.
				for (int j = 0; j < 512; j++) {
					if (GridBuilder.bitCount[j] == count) {
						quantity++;
					}
				}
				statesForCount[count] = new short[quantity];
				int index = 0;
				for (int j = 0; j < 512; j++) {
					if (GridBuilder.bitCount[j] == count) {
						statesForCount[count][index] = (short) j;
						index++;
					}
				}
			}
		}
	}


	public int Solve() {
		return Solve(true);
	}

	public int Solve(boolean applyMultiples) {
		this.maxGuessLevels = MaxGuessLevels();
		this.applyMultiples = applyMultiples;
		this.numMultiples = 0;

		// Initialize the grid
		Arrays.fill(grid.state, (short) 511);
		grid.maxLevel = 0;

		try {
			for (int group = solveInfo.groups.size() - 1; group >= 0; group--) {
				GroupInfo groupInfo = solveInfo.groups.get(group);
				// Groups emptied by EmptyGroup keep their index but have no cells, so they are
				// skipped.
				if (groupInfo == null || groupInfo.cells.size() <= 0) {
					continue;
				}
				// Apply a single group's total to its cells
				ApplyGroupTotals(groupInfo);
			}
			ApplyChanges();
		} catch (GuessFailedException e) {
			;
		}
		// The result is -1 for unsolved or not uniquely settled, and otherwise the count of
		// multiples and common-implementer eliminations used.
		if (solveInfo.numSolved < 81) {
			if (maxGuessLevels[grid.difficulty] == 0) {
				return -1;
			}
			// Guess returns 1 for a unique solution. It returns 2 when another solution was
			// reached first, or when it ran out of levels.
			if (Guess() == 1) {
				return numMultiples;
			} else {
				return -1;
			}
		} else {
			return numMultiples;
		}
	}

	/**
	 * The digit (1 to 9) of the n-th set bit of mask, counted from bit 0 and from n = 0, or 0 when
	 * mask has no such bit.
	 */
	public static int ChooseNthValue(int mask, int n) {
		for (int digit = 1; mask != 0; digit++, mask >>= 1) {
			if ((mask & 1) != 0 && n-- == 0) {
				return digit;
			}
		}
		return 0;
	}

	public abstract int[] MinGuessLevels();
	public abstract int[] MaxGuessLevels();

	protected void AddGroupToItsCells(GroupInfo gi) {
		OrderedByteArray cells = gi.cells;
		byte[] cellArray = cells.peekArray();
		for (int j = cells.size() - 1; j >= 0; j--) {
			solveInfo.GetModifiableCellInfo(cellArray[j]).AddGroup(gi.group);
		}
	}

	private boolean IsEqual(GroupInfo gi1, GroupInfo gi2) {
		if (gi1.GetOperator() != gi2.GetOperator()) {
			return false;
		}
		if (gi1.total != gi2.total) {
			return false;
		}
		OrderedByteArray cells1 = gi1.cells;
		OrderedByteArray cells2 = gi2.cells;
		if (cells1.size() != cells2.size()) {
			return false;
		}
		byte[] cellArray1 = cells1.peekArray();
		byte[] cellArray2 = cells2.peekArray();
		for (int j = cells1.size() - 1; j >= 0; j--) {
			if (cellArray1[j] != cellArray2[j]) {
				return false;
			}
		}
		return true;
	}

	protected int IsContainedOrEqual(GroupInfo gi1, GroupInfo gi2) {
		// This method determines whether one group is contained in another.
		// Group1 and group2 must be sorted.
		boolean isEqual;
		OrderedByteArray cells1 = gi1.cells;
		OrderedByteArray cells2 = gi2.cells;
		byte[] cellArray1 = cells1.peekArray();
		byte[] cellArray2 = cells2.peekArray();

		// Both cell lists are sorted and are walked from their ends. The method returns 0 if some
		// cell of gi1 is missing from gi2, 2 if the two lists are equal, and 1 if gi1 is a proper
		// subset. For example, gi1 {3,5} against gi2 {1,3,5} returns 1.
		int k = cells1.size() - 1;
		int j = cells2.size() - 1;
		isEqual = true;
		while (k >= 0 && j >= 0) {
			while (j >= 0 && cellArray2[j] != cellArray1[k]) {
				j--;
				isEqual = false;
			}
			if (j < 0) {
				break;
			}
			k--;
			j--;
		}
		// Did we reach the end of either array?
		if (k >= 0) {
			return 0;
		} else if (j < 0) {
			if (isEqual) {
				return 2;
			} else {
				return 1;
			}
		}
		// gi1 was used up while gi2 still has cells, so gi1 is a proper subset.
		return 1;
	}

	protected void SetAddTotal(int group) {
		// Set addTotal for groups with missing or addition operators.
		int j;

		GroupInfo gi = solveInfo.groups.get(group);
		int numCells = gi.cells.size();
		if (numCells == 0) {
			return;
		}
		// A positive addTotal is already known, and it is not recomputed.
		if (gi.addTotal > 0) {
			return;
		}
		byte total = gi.total;
		int operator = gi.GetOperator();
		if (operator == 0) {
			// The addTotal will be the total if there is no operator.
			gi.addTotal = total;
		} else if (numCells > 0 && numCells <= 5) {
			// Does the CSN entry tell us if all the values are known?
			short numState = initialStates[operator][numCells][total];
			if (numCells == GridBuilder.bitCount[numState]) {
				// We can fill in the addTotal properly.
				int addTotal = 0;
				for (j = 0; j < numCells; j++) {
					addTotal += ChooseNthValue(numState, j);
				}
				gi.addTotal = (byte) addTotal;
			}
		}
	}

	protected void RemoveContainedGroup(GroupInfo gi1, int group2, int total2)
			throws GuessFailedException {
		// This is called to remove a smaller group from a larger, containing
		// group.  The larger group must not be equal to the smaller.
		// Results:	1. The new total is put into group2.
		//			2. The cells  which were in the smaller group are 
		//			removed from the larger group.
		//			If the smaller group has an operator other than 
		//			addition, group2 will become an addition group.  To 
		//			know the exact value of the added contribution of the
		//			cells of the smaller group, we must wait for the
		//			smaller group's contributing values to be known.

		GroupInfo gi2 = solveInfo.GetModifiableGroupInfo(group2);

		// Step through gi2 and remove any instances in gi1
		OrderedByteArray cells1 = gi1.cells;
		byte[] cellArray1 = cells1.peekArray();
		int size1 = cells1.size();
		OrderedByteArray cells2 = gi2.cells;
		byte[] cellArray2 = cells2.peekArray();
		// Sorted merge; every cell of gi1 must be in gi2, or k runs off the end. k is not advanced
		// after a removal because the remaining entries shift down into index k.
		for (int j = 0, k = 0; j < size1; ) {
			if (cellArray2[k] == cellArray1[j]) {
				cells2.removeIndex(k);
				solveInfo.GetModifiableCellInfo(cellArray1[j]).groups.remove((short) group2);
				j++;
			} else {
				k++;
			}
		}

		// gi1's known contribution leaves gi2 together with its cells, so gi2.addTotal keeps
		// covering only the cells that remain.
		gi2.addTotal -= gi1.addTotal;
		// Check if we know the exact total of gi2.  This was created by a call to 
		// ReduceGroupTotal, so having a new total means the contributing values 
		// are known.
		if (total2 > 0) {
			gi2.total = (byte) total2;
		} else {
			// We do not know the exact total and gi2 must be made into an addition
			// group.
			if (gi2.GetOperator() != 0) {
				gi2.SetOperator(0);
			}
			gi2.total = gi2.addTotal;
		}
		ApplyGroupTotals(gi2);
		solveInfo.changedGroups.add((short) group2);
	}

	private void EmptyGroup(int groupNum) {
		//  This routine effectively removes a group from the game by removing all
		//  of its cells' references to the group and setting the group's total to
		//  zero.
		GroupInfo groupInfo = solveInfo.GetModifiableGroupInfo(groupNum);
		// Each cell's link back to the group is dropped, so that later passes over that cell stop
		// visiting the group.
		for (int cellIdx = groupInfo.cells.size() - 1; cellIdx >= 0; cellIdx--) {
			byte cell = groupInfo.cells.get(cellIdx);
			CellInfo cellInfo = solveInfo.GetModifiableCellInfo(cell);
			cellInfo.RemoveGroup(groupNum);
		}
		groupInfo.cells.clear();
		groupInfo.total = 0;
		groupInfo.addTotal = 0;
	}

	protected int RemoveFromInnieGroup(GroupInfo gi) {
		// Step through each group of a cell in gi (any cell would
		// work, we simply pick the first in the array).  If an entry is an
		// innie group containing all of gi's cells, gi's cells are removed from it.

		byte firstCell = gi.cells.peekArray()[0];
		OrderedShortArray cellGroups = solveInfo.cells[firstCell].groups;
		short[] groupNumList = cellGroups.peekArray();
		for (int j = cellGroups.size() - 1; j >= 0; j--) {
			short groupNum = groupNumList[j];
			if (groupNum != gi.group) {
				GroupInfo gi2 = solveInfo.groups.get(groupNum);
				// The type is compared exactly here, while SolveGroups tests INNIE_GROUP_TYPE as a
				// flag bit.
				if (gi2.typeFlags != INNIE_GROUP_TYPE) {
					continue;
				}
				int contained = IsContainedOrEqual(gi, gi2);
				if (contained != 0) {
					// An identical innie group adds nothing, so it is emptied rather than reduced.
					if (contained == 2) {
						// They're identical groups, so the innie group can be nullified.
						EmptyGroup(groupNum);
						return 0;
					}
					try {
						RemoveContainedGroup(gi, groupNum, 0);
					} catch (GuessFailedException gfe) {
						;
					}
					return groupNum;
				}
			}
		}
		return 0;
	}

	protected void MarkChangedCell(int cell) throws GuessFailedException {
		// Assuming that all the impacted groups have been updated and are consistent...
		byte numPossibilities = GridBuilder.bitCount[grid.state[cell]];
		if (numPossibilities == 0) {
			throw new GuessFailedException(this);
		}

		// Add this cell to an array indicating cells with changed numbers of
		// numPossibilities possible digts.
		OrderedByteArray changedCells;
		// If a cell has more than three possibilities, we don't care exactly
		// how many more.
		if (numPossibilities > 3) {
			// The buckets are for 1, 2, 3 and 4 or more candidates. ApplyChanges works on the
			// smallest bucket first.
			changedCells = solveInfo.GetModifiableChangedCellsBySize(4);
		} else {
			if (numPossibilities == 1) {
				// numSolved counts each cell as it becomes single. A cell marked again while still
				// single would be counted twice.
				solveInfo.numSolved++;
			}
			changedCells = solveInfo.GetModifiableChangedCellsBySize(numPossibilities);
		}
		changedCells.add((byte) cell);

		// Segregate the groups into an ordered array if they are not already there.
		// They will need to be checked when the groups themselves are processed.
		CellInfo cellInfo = solveInfo.cells[cell];
		short[] groupNums = cellInfo.groups.peekArray();
		for (int j = cellInfo.groups.size() - 1; j >= 0; j--) {
			solveInfo.changedGroups.add(groupNums[j]);
		}
	}

	protected void ApplyChanges() throws GuessFailedException {
		// This routine applies the changes of the changed cells, starting with
		// those having the fewest possible numbers, then tries to solve the
		// changed groups.  It repeats as long as anything changes.

		boolean changed = true;
		changes:
		while (changed) {
			// The labelled continue restarts from the 1-candidate bucket after any change, so
			// singles always take priority over multiples.
			for (int cellState = 1; cellState <= 4; cellState++) {
				// Work out any cells which have changed
				OrderedByteArray cells = solveInfo.GetChangedCellsBySize(cellState);
				while (cells.size() > 0) {
					byte cell = cells.get(cells.size() - 1);
					cells.removeIndex(cells.size() - 1);
					changed = ApplyCellChanges(cell, cellState);
					if (solveInfo.numSolved >= 81) {
						// That may have solved the board
						return;
					}
					if (changed == true) {
						// Start again with the cells having the fewest possibilities.
						continue changes;
					}
				}
			}
			// We check if we can solve any groups by process of elimination.
			changed = SolveGroups();
			if (solveInfo.numSolved >= 81) {
				break;
			}
		}
	}

	private boolean ApplyCellChanges(int cell, int cellState) throws GuessFailedException {
		byte numPossibilities = GridBuilder.bitCount[grid.state[cell]];
		if (numPossibilities == 0) {
			throw new GuessFailedException(this);
		}
		// The cell has since been reduced further, so it is also queued in the list for fewer
		// possibilities. Its entry here is out of date.
		if (numPossibilities < cellState) {
			// The cell has since been reduced further, so it is also queued in the
			// list for fewer possibilities.  Just ignore it here.
			return false;
		}

		boolean change = false;
		CellInfo cellInfo = solveInfo.cells[cell];
		short[] groupNums = cellInfo.groups.peekArray();
		for (int j = cellInfo.groups.size() - 1; j >= 0; j--) {
			short groupNum = groupNums[j];
			GroupInfo gi = solveInfo.groups.get(groupNum);
			if (numPossibilities == 1) {
				if (ApplySingle(cell, gi) == true) {
					change = true;
				}
				if (solveInfo.numSolved >= 81) {
					// This may have finished the grid
					break;
				}
			} else if (applyMultiples && (gi.typeFlags & APPLY_MULTIPLES_TO_GROUP) != 0) {
				// We are dealing with a cell having several possible values AND a 
				// group containing the cell to which multiples apply.
				if (ApplyMultiples(cell, gi) == true) {
					change = true;
				}
				if (solveInfo.numSolved >= 81) {
					// This may have finished the grid
					break;
				}
			}
		}
		return change;
	}

	protected boolean ApplyGroupTotals(GroupInfo gi) throws GuessFailedException {
		// Find a group's total.  Then reduce the possible values in each
		// cell of the group based on their respective total.  If any cells
		// are reduced, flag those cells as changed.
		int j;
		boolean change = false;

		int numCells = gi.cells.size();
		if (numCells == 0) {
			return false;
		}
		byte total = gi.total;
		int operator = gi.GetOperator();
		if (operator == 0) {
			gi.addTotal = gi.total;
		}
		// The range check runs before the table lookup. An out-of-range total is therefore
		// rejected here, before it can index past the table row.
		if (total < minTotal[operator][numCells] || total > maxTotal[operator][numCells]) {
			// A group cannot satisfy its total.  This state will only occur if the previous
			// number is incorrect.
			throw new GuessFailedException(this);
		}
		if (numCells > 0 && numCells <= 5) {
			// First option for total is a lookup table up to 5 cells
			short numState = initialStates[operator][numCells][total];
			byte[] cellArray = gi.cells.peekArray();
			// A table entry of 511 carries no restriction, so nothing can be removed.
			if (numState != 511) {
				// Yep, table values can be reduced
				for (j = 0; j < numCells; j++) {
					byte cell = cellArray[j];
					if ((grid.state[cell] & ~numState) != 0) {
						grid.state[cell] &= numState;
						MarkChangedCell(cell);
						change = true;
					}
				}
			}
			// When a lookup leaves exactly as many digits as there are cells, each digit is used
			// once and their sum is the addition contribution. For example, mask {1,2} on 2 cells
			// gives 3.
			if (gi.addTotal == 0 && GridBuilder.bitCount[numState] == numCells) {
				// We can fill in the addTotal properly.
				int addTotal = 0;
				for (j = 0; j < numCells; j++) {
					addTotal += ChooseNthValue(numState, j);
				}
				gi.addTotal = (byte) addTotal;
			}
		}
		return change;
	}

	private boolean ApplySingle(int cell, GroupInfo gi) throws GuessFailedException {
		// If a cell has only one possible number, then any cell in 
		// its group can be reduced by removing that number.  If the group has
		// more than one cell, a smaller group is effectively created.
		int j;

		int numCells = gi.cells.size();
		byte[] cellArray = gi.cells.peekArray();

		boolean change = false;
		for (j = 0; j < numCells; j++) {
			byte groupCell = cellArray[j];
			// Cells already lacking this digit are skipped, so only real reductions are marked.
			if (groupCell == cell || (grid.state[groupCell] & grid.state[cell]) == 0) {
				continue;
			}
			grid.state[groupCell] &= ~grid.state[cell];
			MarkChangedCell(groupCell);
			change = true;
		}

		// If the only cell of the group has been removed, then no reduction of the group is needed, but
		// it will be wiped out anyway.
		int newTotal = 0;
		if (numCells > 1) {
			// The known cell's value is subtracted from the total. Only a single-cell group skips
			// this and is emptied instead.
			newTotal = ReduceGroupTotal(gi, grid.state[cell]);
		}
		// newTotal is 0 only for a single-cell group. Larger groups either get a positive total or
		// throw.
		if (newTotal != 0 || numCells == 1) {
			// The group was reduced (or went down to one cell, in which case 
			// the group must be deleted).  This cell can be removed from it, it's
			// total changed, and the same procedure as above will be applied.
			GroupInfo modGi = solveInfo.GetModifiableGroupInfo(gi.group);
			modGi.cells.remove((byte) cell);
			modGi.total = (byte) newTotal;
			// Keep the addTotal value in sync
			if (modGi.addTotal > 0) {
				// A solved cell's state has one bit, so its 0th value is the digit being removed
				// from the contribution.
				modGi.addTotal -= ChooseNthValue(grid.state[cell], 0);
			}

			solveInfo.GetModifiableCellInfo(cell).RemoveGroup(modGi.group);

			// After the cell is removed, the reduced group's new total narrows its remaining
			// cells.
			if (numCells > 1 && ApplyGroupTotals(modGi) == true) {
				change = true;
			}
		}
		return change;
	}

	protected int ReduceGroupTotal(GroupInfo gi, int val) throws GuessFailedException {
		// Given a group and a value known to be in that group, 
		// reduce the total by the value's contribution into the group's total.
		byte numPossibilities = GridBuilder.bitCount[val];
		int total = gi.total;
		for (int j = 0; j < numPossibilities; j++) {
			total -= ChooseNthValue(val, j);
		}
		// A result of zero or less means the remaining cells would have to contribute nothing. For
		// example, a total of 5 with a known 7 throws.
		if (total <= 0) {
			throw new GuessFailedException(this);
		}
		return total;
	}

	private boolean ApplyMultiples(int cell, GroupInfo gi) throws GuessFailedException {
		// Find out if the number of digits in the state exactly equals the number 
		// of cells in the group not containing the state as a subset.  If so, 
		// we can reduce the other group cells by deleting those values from their
		// list of possibles.
		int j, k;

		short cellState = grid.state[cell];
		byte stateNumPossibilities = GridBuilder.bitCount[cellState];
		int numCells = gi.cells.size();
		// The search needs at least one cell outside the subset. With as many digits as cells
		// there is nothing to cancel out.
		if (stateNumPossibilities >= numCells) {
			// Static multiples do not apply
			return false;
		}
		int numPossibilities = stateNumPossibilities;
		// Collect all states of at least the current number of possibilities which are a superset 
		// of cellState and see if the bitCount of any equals (# group cells - current). 
		// If one is found and canceled out, we exit the loop.
		short newState = 0;
		byte[] cellArray = gi.cells.peekArray();
		// Supersets of the cell's candidates are tried at increasing size. The search stops at the
		// first mask whose bit count equals the number of group cells lying fully inside it. For
		// example, two cells of {2,5} in a 4-cell group strip 2 and 5 from the other two cells.
		while (numPossibilities < numCells) {
			for (j = statesForCount[numPossibilities].length - 1; j >= 0; j--) {
				newState = statesForCount[numPossibilities][j];
				if ((newState & cellState) != cellState) {
					continue;
				}

				// So far so good.  cellState is a subset of newState.  Now check
				// if any group cells can be canceled out.
				int foundMultiple = 0;
				for (k = 0; k < numCells; k++) {
					if ((grid.state[cellArray[k]] & ~newState) == 0) {
						foundMultiple++;
					}
				}

				if (foundMultiple == numPossibilities)  {
					// We've deleted out as many matches as number of digits in newState.
					// This eliminates multiples.  We break out of the loop.
					break;
				}
			}
			// If j is still at or above zero, the inner loop broke on a match and newState holds
			// it.
			if (j >= 0) {
				break;
			}
			numPossibilities++;
		}

		if (numPossibilities >= numCells) {
			return false;
		}
		numMultiples++;

		// cellState has all been canceled from the group.  We'll recursively
		// process this way.  First build a new group containing all the 
		// group cells with multiples cancel out and also cancel out those
		// values from all the group's cells.  If it doesn't match the original
		// exactly (which means it would have been flagged), apply the
		// cell changes routine recursively, which will recurse group changes
		// needing to be applied.  The whole set of changes will then be flagged.
		int newGroupTotal = 0;
		for (j = 0; j < numPossibilities; j++) {
			newGroupTotal += ChooseNthValue(newState, j);
		}
		GroupInfo newGi = new GroupInfo(solveInfo.groups.size(), numPossibilities, 
				newGroupTotal, 0, gi.GetBaseType(), gi.typeFlags);

		// Build a group from multiples first.
		for (j = 0; j < numCells; j++) {
			byte cell2 = cellArray[j];
			// Cells inside newState move to the new group. The others lose newState's digits.
			int singleCell = grid.state[cell2] & ~newState;
			if (singleCell == 0) {
				// All the removed numbers were cancelled out of this cell, so it
				// should be added to the new (multiples) group.
				newGi.cells.add(cell2);
			} else if (singleCell != grid.state[cell2]) {
				grid.state[cell2] = (short) singleCell;
				MarkChangedCell(cell2);
			}
		}

		solveInfo.groups.add(newGi);
		AddGroupToItsCells(newGi);
		solveInfo.changedGroups.add(newGi.group);

		// The digits of newState are subtracted from gi's total, since the new group now supplies
		// them.
		int reducedTotal = ReduceGroupTotal(gi, newState);
		if (reducedTotal > 0) {	// Meaning gi did not go down to empty
			// A smaller group was created and some cells were removed
			// from gi, so we have to remove newGi (unless it's equal
			// to gi, which wouldn't matter) from gi
			RemoveContainedGroup(newGi, gi.group, reducedTotal);
		}
		return true;
	}

	private boolean SolveGroups() throws GuessFailedException{
		//  This routine attempts to resolve single groups of 4 digits
		//  or less by process of elimination.  If an exclusive group
		//  is changed, returns true.

		while (!solveInfo.changedGroups.isEmpty()) {
			short groupNum = solveInfo.changedGroups.get(0);
			solveInfo.changedGroups.removeIndex(0);
			GroupInfo gi = solveInfo.GetGroupInfo(groupNum);

			// First check for common implementers of the current base type.
			if (applyMultiples && (gi.typeFlags & FIND_COMMON_IMPLEMENTERS_FOR_GROUP) != 0) {
				if (FindCommonImplementer(gi) == true) {
					return true;
				}
			}

			// Only groups of at most four cells are tried, and the lookup table covers counts up
			// to five cells.
			if ((gi.typeFlags & INNIE_GROUP_TYPE) != 0 && gi.cells.size() <= 4) {
				// Can we solve a group of four by process of elimination?
				if (SolveGroup(gi) == true) {
					return true;
				}
				if (solveInfo.numSolved >= 81) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean SolveGroup(GroupInfo gi) throws GuessFailedException {
		int numCells = gi.cells.size();
		if (numCells <= 1) {
			return false;
		}
		byte total = gi.total;
		int operator = gi.GetOperator();
		if (total < minTotal[operator][numCells] || total > maxTotal[operator][numCells]) {
			// A group cannot satisfy its total.  This state will only occur if the previous
			// number is incorrect.
			throw new GuessFailedException(this);
		}

		return SolveGroupByType(gi);
	}

	protected boolean SolveGroupByType(GroupInfo solveGroup)
		throws GuessFailedException {
		// This group is only solved when subtraction can uniquely cause the values
		// in the group to be specified. If the total-value would allow any other group
		// values, they are eliminated.

		int i, j, k;

		byte[] cellArray = solveGroup.cells.peekArray();
		byte groupTotal = solveGroup.total;
		int numCells = solveGroup.cells.size();
		int operator = solveGroup.GetOperator();
		boolean groupChanged = false;
		for (i = 0; i < numCells; i++) {
			byte cell = cellArray[i];
			int cellState = grid.state[cell];
			j = 0;
			while (true) {
				k = ChooseNthValue(cellState, j);
				if (k == 0) {
					break;
				}
				int remainingTotal = groupTotal - k;
				// The value k is only possible if the other cells can still reach the remainder
				// within their count's min..max range.
				if (remainingTotal >= minTotal[operator][numCells - 1] && remainingTotal <= maxTotal[operator][numCells - 1]) {
					int intersectState = 0;
					if (numCells <= 6) {
						intersectState = initialStates[operator][numCells - 1][remainingTotal];
					} else {
						// Assume all possibilities.   This case should rarely apply.
						intersectState = 511;
					}
					// Digits in a group are distinct, so k cannot appear among the other cells.
					intersectState &= ~Grid.NumToMask(k);

					// Test each other cell to see if it can take any of intersectState.
					// If one cannot, then k can be eliminated from i's possiblities.
					int m;
					for (m = 0; m < numCells; m++) {
						if (m == i) {
							continue;
						}
						if ((grid.state[cellArray[m]] & intersectState) == 0)  {
							// This cell cannot make up the remaining total
							break;
						}
					}
					if (m >= numCells)  {
						// Every other cell fits, so k stays; move on to the next value.
						j++;
						continue;
					}
					// k must be eliminated
					cellState &= ~Grid.NumToMask(k);
				} else {
					// The remaining total won't work for the other possibilities, so clear the value.
					cellState &= ~Grid.NumToMask(k);
				}
			}
			if (cellState != grid.state[cell]) {
				if (cellState == 0) {
					throw new GuessFailedException(this);
				}
				grid.state[cell] = (short) cellState;
				MarkChangedCell(cell);
				groupChanged = true;
			}
		}
		return groupChanged;
	}

	private boolean FindCommonImplementer(GroupInfo gi) throws GuessFailedException {
		int baseType = gi.GetBaseType();

		boolean change;
		// Base types 0 and 1 are rows and columns, which only cross subgrids. A subgrid, type 2,
		// is checked against both rows and columns.
		if (baseType < Grid.SQUARE) {
			// A row or column: we are looking for potential common implementers in subgrids only.
			change = FindCommonImplementer(gi.cells, baseType, Grid.SQUARE);
		} else {
			change = FindCommonImplementer(gi.cells, Grid.SQUARE, Grid.ROW);
			change |= FindCommonImplementer(gi.cells, Grid.SQUARE, Grid.COLUMN);
		}

		return change;
	}

	private boolean FindCommonImplementer(OrderedByteArray cells, 
			int groupType, int commonImplementerType) throws GuessFailedException {
		// This method finds common implementer cells  for any single digit in a "base group".  
		// cells may represent a subgrid. 
		// Then cells may represent a row or column inside of the subgrid (groupType is
		// subgrid, commonImplementerType is rows or columns).
		// The passed cell array is sorted.
		int number, n, j;
		boolean change = false;
		byte[] cellArray = cells.peekArray();
		int size = cells.size();

		// One digit is checked per cell of the group.
		for (n = 0, number = 0x1; n < size; n++, number <<= 1) {
			int sharedGroup = -1;
			byte singleCell = 0;
			for (j = 0; j < size; j++) {
				byte cell = cellArray[j];

				if ((grid.state[cell] & number) == 0) {
					continue;
				}
				// After the loop, singleCell stays 0 when no cell has the digit, becomes -1 when
				// several do, and otherwise holds the only cell.
				if (singleCell == 0) {
					singleCell = cell;
				} else {
					singleCell = -1;
				}
				// If every candidate spot for the digit lies in one crossing row, column or
				// subgrid, the digit can be removed from the rest of that crossing group.
				int imp = Grid.BaseGroupOf(cell, commonImplementerType);
				if (sharedGroup < 0) {
					sharedGroup = imp;
				} else if (sharedGroup != imp) {
					// Not shared here
					break;
				}

			}

			if (sharedGroup < 0 || j < size) {
				// No shared group or not shared here
				continue;
			}
			// See if we can remove other occurrences of number from other groups 
			// containing all cells in the passed group. Our passed cells array 
			// will be one of the groups possibly containing the digit.
			int groupToClear = Grid.BaseGroupOf(cellArray[0], groupType);
			// Grab cells from the common implementer group intersecting us.
			byte[] cellArray2 = Grid.CellsInBaseGroup(
					sharedGroup, commonImplementerType);
			for (j = 0; j < 9; j++) {
				byte cell2 = cellArray2[j];
				if ((grid.state[cell2] & number) == 0) {
					continue;
				}
				if (Grid.BaseGroupOf(cell2, groupType) 
						!= groupToClear) {
					grid.state[cell2] &= ~number;
					MarkChangedCell(cell2);
					change = true;
				}
			}

			// With only one cell in the group able to take the digit, that cell is set to it.
			if (singleCell > 0 && grid.state[singleCell] != number) {
				grid.state[singleCell] = (short) number;
				MarkChangedCell(singleCell);
				change = true;
			}
			numMultiples++;
		}
		return change;
	}

	private int Guess() {
		// Solving the current puzzle requires  guessing.  The key to the 
		// algorithm is "divide and conquer".  We guess smartly and then
		// recursively solve.  At each depth level, we multiply the
		// number of possibilities that must be examined.
		GuessLevel[] gl = new GuessLevel[maxGuessLevels[grid.difficulty] + 1];
		int level = 1;
		int i, j;
		int currentLevel = 0;

		while (level <= maxGuessLevels[grid.difficulty]) {
			if (currentLevel == 0 && level > grid.maxLevel) {
				grid.maxLevel = level;
			}
			gl[level] = new GuessLevel();
			gl[level].savedState = grid.state;

			// Choose a good cell to guess.  Try first for bivalue cell(s).
			int fewest = 99;
			j = 0;
			// Cells are numbered 1..81, and index 0 of the state array is unused, hence the length
			// of 82.
			for (i = 1; i <= 81; i++) {
				int bitCount = GridBuilder.bitCount[grid.state[i]];
				if (bitCount == 1) {
					continue;
				}
				if (bitCount == 2) {
					// The first two-candidate cell is taken, since it leaves the fewest branches.
					break;
				}
				if (bitCount < fewest) {
					j = i;
					fewest = bitCount;
				}
			}
			// The loop ran through without finding a two-candidate cell, so the cell with the
			// fewest candidates, in j, is used instead.
			if (i > 81) {
				// We are dealing with no bivariate and desperation mode.
				// Try cell with fewest possibilities.
				i = j;
			}

			gl[level].cell = i;
			// The guess at each level deliberately tries the wrong digits first and the solution's
			// digit last. currentLevel counts the levels whose correct digit has not yet been
			// tried, so finishing the grid while it is above zero means a second solution exists.
			gl[level].correctDigit = (1 << (grid.solution[i] - 1));
			gl[level].untriedDigits = 
				grid.state[i] & ~gl[level].correctDigit;
			currentLevel++;
			while(true) {
				if (gl[level].correctDigit == 0) {
					// We've tried each possibility.  Backtrack
					while (gl[level].correctDigit == 0) {
						// Every digit at level 1 has failed, so no solution is reachable within
						// the guess limit.
						if (level == 1) {
							// We've tried everything and Have been unsuccessful
							return 0;
						}
						gl[level] = null;
						level--;
						// Use a saved solveInfo copy to avoid any reconstruction here.
						solveInfo = solveInfo.prev;
						grid.state = gl[level].savedState;
					}
				}
				// savedState is left untouched so that every retry at this level starts from the
				// same cell states. Only this copy is changed by the guess.
				grid.state = Arrays.copyOf(gl[level].savedState, 82);
				// Easiest way to clone the groups for each cell.
				solveInfo = CopySolveInfo(solveInfo);
				int guessDigit;
				if (gl[level].untriedDigits != 0) {
					// We will try the untried digits.  Since we are doing a depth search,
					// picking the first one should be ok, but we'll allow checking in case
					// the solution of there being only one remaining value is wrong.
					guessDigit = ChooseNthValue(gl[level].untriedDigits, 0);
					guessDigit = Grid.NumToMask(guessDigit);
					gl[level].untriedDigits &= ~guessDigit;
				} else {
					// Try the "correct" digit for the cell.
					guessDigit = gl[level].correctDigit;
					// correctDigit 0 marks the level as exhausted, and this level no longer counts
					// toward currentLevel.
					gl[level].correctDigit = 0;	// Prevents future attempt
					currentLevel--;
				}
				grid.state[gl[level].cell] = (short) guessDigit;
				try {
					MarkChangedCell(gl[level].cell);
					ApplyChanges();
					if (solveInfo.numSolved >= 81) {
						// WE WIN!  But first, make sure we only found one solution!
						if (currentLevel > 0) {
							// Uh oh, we have to continue searching for results
							return 2;
						}
						return 1;
					}
					// Otherwise, we have to add a new level.
					level++;
					break;
				} catch (GuessFailedException gfe) {
					// This guess didn't work, so we go around and try again.
					solveInfo = solveInfo.prev;
					grid.state = gl[level].savedState;
				}
			}
		}
		return 2;
	}

	protected SolveInfo CopySolveInfo(SolveInfo priorSolveInfo) {
		return new SolveInfo(priorSolveInfo);
	}

	protected class CellInfo {
		public OrderedShortArray groups;	// We need to track all of a cell's groups

		public CellInfo() {}

		@Override
		public CellInfo clone() {
			CellInfo cellInfo = new CellInfo();
			if (this.groups != null) {
				cellInfo.groups = this.groups.clone();
			}
			return cellInfo;
		}

		public void AddGroup(int groupNum) {
			if (groups == null) {
				// A cell is typically in few groups, so the array starts short
				groups = new OrderedShortArray(4);
			}
			groups.add((short) groupNum);
		}

		public void RemoveGroup(int groupNum) {
			if (groups == null) {
				return;
			}
			groups.remove((short) groupNum);
		}
	}

	protected class GroupInfo {
		public short group;	// May have more than 9 groups
		public OrderedByteArray cells;
		public byte total;
		public byte addTotal;	// Track the total of known cell contributions to total
		public byte typeFlags;
		// OR'd flags of group types:
		//	 	APPLY_MULTIPLES_TO_GROUP, SOLVE_GROUP and
		//		FIND_COMMON_IMPLEMENTERS_FOR_GROUP
		private byte operator;
		// Bits 0-3 of operator represent the group's operator for this game type.
		// Bits 4-7 represent the base group type.

		public GroupInfo(int groupNum, int numCells, int groupTotal, int groupOperator,
				int baseGroup, int groupType) {
			cells = new OrderedByteArray(numCells);
			total = (byte) groupTotal;
			group = (short) groupNum;
			if (groupOperator == 0) {
				// Value will be known when group contents are determined
				addTotal = (byte) groupTotal;
			}
			// The base group type sits in the high nibble and the operator in the low nibble. For
			// example, base 2 with operator 1 gives 0x21, so GetOperator returns 1 and GetBaseType
			// returns 2.
			operator = (byte) ((baseGroup << 4) | groupOperator);
			this.typeFlags = (byte) groupType;
		}

		public GroupInfo clone(int groupNum) {
			GroupInfo groupInfo = new GroupInfo(groupNum);
			groupInfo.cells = this.cells.clone();
			groupInfo.total = this.total;
			groupInfo.addTotal = this.addTotal;
			groupInfo.operator = this.operator;
			groupInfo.typeFlags = this.typeFlags;
			return groupInfo;
		}

		public GroupInfo(int groupNum) {
			group = (short) groupNum;
			operator = 0;
		}

		public int GetOperator() {
			return operator & 0xF;
		}

		public void SetOperator(int newOp) {
			operator = (byte) ((operator & 0xF0) | newOp);
		}

		public int GetBaseType() {
			return operator >> 4;
		}
		public void SetBaseType(int newBaseType) {
			operator = (byte) ((operator & 0xF) | (newBaseType << 4));
		}
	}

	protected static class GuessFailedException extends Exception {
		public static final long serialVersionUID = 8L;

		public GuessFailedException(Solver solverInstance) {
			if (solverInstance.solveInfo.prev == null) {
				solverInstance.solveInfo.numSolved = 0;
			}
		}
	}

	// Used to store lists of groups changed (by cell, total, or elimination) and ordered
	// groups within a sudoku grid, as well as cells.
	protected class SolveInfo {
		public ArrayList<GroupInfo> groups;
		public CellInfo[] cells;
		public OrderedShortArray changedGroups;	// groups which were changed and need to be solved
		private OrderedByteArray[] changedCellsBySize;
		// Changed cells by number of possibilities (1, 2, 3, or 4 and more).
		public SolveInfo prev;
		public int numSolved;

		public SolveInfo(int maxSize) {
			// Room for 81 more groups is reserved, since multiples add new groups as solving goes
			// on.
			int arraySize = maxSize + 81;
			groups = new ArrayList<>(arraySize);
			cells = new CellInfo[82];
			changedGroups = new OrderedShortArray(arraySize);
			changedCellsBySize = new OrderedByteArray[4];
		}

		public SolveInfo(SolveInfo prev) {
			this.prev = prev;
			// A shallow copy: the entries are shared with prev until GetModifiableGroupInfo clones
			// them.
			groups = (ArrayList<GroupInfo>) prev.groups.clone();
			cells = Arrays.copyOf(prev.cells, 82);
			changedGroups = prev.changedGroups.clone();
			this.numSolved = prev.numSolved;

			// Copy the pending changed cells.
			this.changedCellsBySize = new OrderedByteArray[4];
			for (int j = 0; j <= 3; j++) {
				if (prev.changedCellsBySize[j] != null) {
					this.changedCellsBySize[j] = prev.changedCellsBySize[j].clone();
				}
			}
		}

		/**
		 * Copy-on-write: the CellInfo is cloned only while it is still the same object as the one
		 * in prev. This keeps changes in the current level from leaking into the saved level that
		 * backtracking returns to.
		 */
		public CellInfo GetModifiableCellInfo(int cellNum) {
			if (this.prev != null && this.prev.cells[cellNum] == this.cells[cellNum]) {
				this.cells[cellNum] = this.cells[cellNum].clone();
			}
			return this.cells[cellNum];
		}

		public final GroupInfo GetGroupInfo(int groupNum) {
			return this.groups.get(groupNum);
		}

		/**
		 * Copy-on-write, as with cells. Groups that were added after prev was copied (index >=
		 * prev size) belong only to this level and are returned unchanged.
		 */
		public GroupInfo GetModifiableGroupInfo(int groupNum) {
			if (this.prev != null && this.prev.groups.size() > groupNum && 
					this.prev.GetGroupInfo(groupNum) == this.groups.get(groupNum)) {
				GroupInfo groupInfo = this.prev.GetGroupInfo(groupNum);
				groups.set(groupNum, groupInfo.clone(groupInfo.group));
			}
			return this.groups.get(groupNum);
		}

		public int AddGroupInfo(GroupInfo groupInfo) {
			int groupNum = groups.size();
			groups.add(groupInfo);
			return groupNum;
		}

		public OrderedByteArray GetChangedCellsBySize(int cellState) {
			if (changedCellsBySize[cellState - 1] == null) {
				changedCellsBySize[cellState - 1] = new OrderedByteArray();
			}
			return changedCellsBySize[cellState - 1];
		}
		/**
		 * The queue is cloned if it is still shared with prev, so that adding cells here cannot
		 * change the saved level's pending work. GetChangedCellsBySize has no such copy, because
		 * its caller only removes entries.
		 */
		public OrderedByteArray GetModifiableChangedCellsBySize(int cellState) {
			if (changedCellsBySize[cellState - 1] == null) {
				changedCellsBySize[cellState - 1] = new OrderedByteArray();
			} else if (this.prev != null 
					&& this.changedCellsBySize[cellState - 1] == this.prev.changedCellsBySize[cellState - 1]) {
				changedCellsBySize[cellState - 1] = this.prev.changedCellsBySize[cellState - 1].clone();
			}
			return changedCellsBySize[cellState - 1];
		}
	}
}
