/*
 * Plain JUnit tests with no Android host. They call the game classes directly: the grid filler's
 * seeding, the digit-mask helpers, the operator state tables, ordered arrays, undo and
 * checkpoints, and the elapsed-time text.
 */
package com.privenix.addokuplus;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.Arrays;

/** The rules that the builders, solvers and the grid screen rest on. */
public class RulesTest {

	/**
	 * ORs the masks of the given digits. For example, digits(2, 5, 9) sets three bits, which
	 * bitCount reports as 3.
	 */
	private static int digits(int... digits) {
		int mask = 0;
		for (int digit : digits)
			mask |= Grid.NumToMask(digit);
		return mask;
	}

	@Test
	public void gridBuilderFillsAValidSudokuThatItsSeedReplays() {
		AddokuGrid grid = new AddokuGrid(7, 0, 0, null);
		AddokuBuilder builder = new AddokuBuilder(grid, null);
		for (long seed = 1; seed <= 20; seed++) {
			builder.rand.setSeed(seed);
			builder.BuildGrid();
			Screens.assertValidSudoku(grid);
			byte[] built = grid.solution.clone();
			// Overwriting the solution with 9s shows that a replay with the same seed gives the
			// same grid, whatever the cells held before. A seed 100 higher must give a different
			// grid.
			Arrays.fill(grid.solution, 1, 82, (byte) 9);
			builder.rand.setSeed(seed);
			builder.BuildGrid();
			assertArrayEquals(built, grid.solution);
			builder.rand.setSeed(seed + 100);
			builder.BuildGrid();
			assertFalse(Arrays.equals(built, grid.solution));
		}
	}

	@Test
	public void chooseNthValueGivesTheDigitOfTheNthSetBit() {
		int mask = digits(2, 5, 9);
		assertEquals(2, Solver.ChooseNthValue(mask, 0));
		assertEquals(5, Solver.ChooseNthValue(mask, 1));
		assertEquals(9, Solver.ChooseNthValue(mask, 2));
		// An index past the last set bit, or an empty mask, gives 0.
		assertEquals(0, Solver.ChooseNthValue(mask, 3));
		assertEquals(0, Solver.ChooseNthValue(0, 0));
		assertEquals(3, GridBuilder.bitCount[mask]);
	}

	@Test
	public void stateTablesHoldTheDigitSetsOfEachOperator() {
		short[][][] states = StateInitializer.SetInitialStates(Solver.maxTotal);
		// The tables are indexed by operator, cage size and total. Two cells that add to 3 can
		// only be 1 and 2, and two cells whose product is 72 can only be 8 and 9.
		assertEquals(digits(1, 2), states[0][2][3]);
		assertEquals(digits(7, 8, 9), states[0][3][24]);
		assertEquals(digits(2, 5, 9), states[1][3][2] & digits(2, 5, 9));
		assertEquals(digits(8, 9), states[2][2][72]);
		assertEquals(digits(1, 2, 3, 6, 9), states[3][2][3]);
		assertEquals(digits(2, 3, 4, 6, 8), states[3][3][1]); // 6/2/3 and 8/2/4; 8/2/3 does not divide
	}

	@Test
	public void orderedArraysRemoveARangeUpToTheirEnd() {
		OrderedByteArray cells = new OrderedByteArray(new byte[] {3, 5, 8, 13});
		cells.removeRange(1, cells.size());
		assertArrayEquals(new byte[] {3}, cells.toArray());
		OrderedShortArray groups = new OrderedShortArray(new short[] {2, 7, 9});
		groups.removeRange(0, groups.size());
		assertTrue(groups.isEmpty());
	}

	@Test
	public void undoKeepsTheLatest64EntriesAndCheckpointsRestoreInTurn() {
		Grid grid = new SudokuGrid(1, 0, 0, null);
		for (int cell = 1; cell <= 70; cell++)
			grid.NewUndo(cell, 0, false, false);
		// Of 70 entries, only cells 70 down to 7 pop back, which is the latest 64. After that the
		// stack is empty.
		for (int cell = 70; cell > 6; cell--)
			assertEquals(cell, grid.PopUndo().cell);
		assertNull(grid.PopUndo());

		grid.state[1] = 1;
		grid.SetCheckpoint();
		grid.state[1] = 2;
		grid.SetCheckpoint();
		grid.state[1] = 4;
		// Checkpoints restore newest first, returning the masks 2 and then 1, and report false
		// once none are left.
		assertTrue(grid.RestoreCheckpoint());
		assertEquals(2, grid.state[1]);
		assertTrue(grid.RestoreCheckpoint());
		assertEquals(1, grid.state[1]);
		assertFalse(grid.RestoreCheckpoint());
	}

	@Test
	public void elapsedTimeReadsInHoursMinutesAndSeconds() {
		Grid grid = new SudokuGrid(1, 0, 0, null);
		// With the flag set, the field is read as elapsed milliseconds: 3725000 ms is 3725 s,
		// which is 3600 + 120 + 5, or 1 hour, 2 minutes and 5 seconds.
		grid.startTime = 3725000;
		StringBuffer text = new StringBuffer();
		grid.GetElapsedTime(text, true);
		assertEquals("1 hours, 2 minutes, 5 seconds", text.toString());
	}
}
