package com.privenix.addokuplus;

import java.util.Arrays;
import java.util.Random;

/**
 * Base of the cage puzzle builders: fills the grid's solution with a random, complete Sudoku.
 */
public class GridBuilder {

    /**
     * The number of bits set in each 9-bit digit mask.
     */
    public static final byte[] bitCount = new byte[512];

    static {
        // Each count is the count of the mask shifted right, plus its low bit; e.g. 5 (101) gets
        // bitCount[2] = 1, plus 1 = 2. Index 0 stays 0.
        for (int mask = 1; mask < 512; mask++)
            bitCount[mask] = (byte) (bitCount[mask >> 1] + (mask & 1));
    }

    protected Grid grid;
    // Seeded from the grid number and adjustment, so the same pair always rebuilds the same puzzle.
    protected Random rand;
    protected Work work;

    // digit masks taken so far in each row, column and 3x3 square, and the digits tried per cell
    protected class Work {
        public int[] rowDigits = new int[9];
        public int[] columnDigits = new int[9];
        public int[] squareDigits = new int[9];
        public int[] triedDigits = new int[82];
    }

    public GridBuilder(Grid grid) {
        this.grid = grid;
        rand = new Random(grid.gridNumber + grid.gridAdjust);
    }

    // Fill cells 1 to 81 in order with random digits, backing up when a cell has none left.
    protected void BuildGrid() {
        Arrays.fill(work.rowDigits, 0);
        Arrays.fill(work.columnDigits, 0);
        Arrays.fill(work.squareDigits, 0);
        // Only cell 1's tried set is cleared here; each later cell's set is cleared as the fill
        // steps onto it.
        work.triedDigits[1] = 0;
        int cell = 1;
        while (cell <= 81) {
            int row = Grid.BaseGroupOf(cell, Grid.ROW);
            int column = Grid.BaseGroupOf(cell, Grid.COLUMN);
            int square = Grid.BaseGroupOf(cell, Grid.SQUARE);
            // Digits still open here: not in the row, column or square, and not already tried at
            // this cell (511 is all nine bits).
            int free = 511 & ~(work.rowDigits[row] | work.columnDigits[column]
                    | work.squareDigits[square] | work.triedDigits[cell]);
            if (free == 0) {
                // no digit left here: take back the previous cell's digit and try another there
                cell--;
                int mask = Grid.NumToMask(grid.solution[cell]);
                work.rowDigits[Grid.BaseGroupOf(cell, Grid.ROW)] &= ~mask;
                work.columnDigits[Grid.BaseGroupOf(cell, Grid.COLUMN)] &= ~mask;
                work.squareDigits[Grid.BaseGroupOf(cell, Grid.SQUARE)] &= ~mask;
                continue;
            }
            // free is not 0 here, so nextInt gets a positive bound; the same seed always picks the
            // same digits.
            int digit = Solver.ChooseNthValue(free, rand.nextInt(bitCount[free]));
            int mask = Grid.NumToMask(digit);
            grid.solution[cell] = (byte) digit;
            work.triedDigits[cell] |= mask;
            work.rowDigits[row] |= mask;
            work.columnDigits[column] |= mask;
            work.squareDigits[square] |= mask;
            // The tried set is reset only on a forward step, so a cell backed into keeps its
            // record.
            if (++cell <= 81)
                work.triedDigits[cell] = 0;
        }
    }
}
