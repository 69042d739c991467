package com.privenix.addokuplus;

/**
 * Sugaku solver: each group carries an operator (add, subtract, multiply or divide) instead of
 * always adding, and the reduce and solve steps below are overridden per operator.
 */
public class SugakuSolver extends AddokuSolver {
    private SugakuGrid sGrid;
    
    // Operators: 0 = add, 1 = subtract, 2 = multiply, 3 = divide
    
    // Relative weights of add, subtract, multiply and divide groups
    // for each difficulty level
    private static final int levelToOps[][] = {
        {25, 25, 25, 25},
        {25, 25, 25, 25},
        {25, 25, 25, 25},
        {25, 25, 25, 25},
        {25, 25, 25, 25},
        {26, 26, 24, 24},
        {27, 27, 23, 23},
        {27, 28, 23, 22},
        {28, 29, 22, 21},
        {28, 30, 22, 20},
    };
    
    /**
     * Per-operator goal counts for the current grid, filled in by CreateOperators.
     */
    private int targetOp[] = new int[4];
    /**
     * Per-operator counts actually assigned so far. They are indexed by the operator finally
     * written, which may differ from the one first tried.
     */
    private int numOp[] = new int[4];
    
    public SugakuSolver(SugakuGrid g) {
        super(g);
        sGrid = g;
    }
    
    @Override
    public void InitializeGroups(byte maxGroupSize[], int groupCount) {
        // Real groups must exist before operators are chosen, since CreateOperators walks
        // firstInGroup and nextInGroup.
        InitializeRealGroups(maxGroupSize, groupCount);
        // Create operators and group results
        CreateOperators(sGrid);
        // Add base groups
        InitializeBaseGroups();
    }
    
    // Assign an operation to each real group
    private void CreateOperators(SugakuGrid g) {
        byte p, lastP;
        int group;
        int numGroups = g.numGroups;
        int groupVals[] = new int[10];
        int totalOp;
        // The difficulty value indexes levelToOps directly, so it must be between 0 and 9.
        int levelOps[] = levelToOps[this.grid.difficulty];
        
        // Sized numGroups + 1 because groups are numbered from 1; index 0 is unused.
        g.operator = new byte[numGroups + 1];
        
        // Target count of each operator, in proportion to the level's weights
        totalOp = 0;
        for (int i = 0; i < 4; i++)
            totalOp += levelOps[i];
        for (int i = 0; i < 4; i++) {
            // Integer division rounds each target down. Example: 10 groups at level 9 give targets
            // of 2, 3, 2 and 2 (28, 30, 22 and 20 of 100). The leftover group falls through to
            // add.
            targetOp[i] = (levelOps[i] * numGroups) / totalOp;
            numOp[i] = 0;
        }
        
        // Create the operators for each group
        for (group = 1; group <= numGroups; group++) {
            // Get the group values in descending order, ended by a 0
            GroupInfo info = solveInfo.GetModifiableGroupInfo(group);
            // Zero marks the end of the list, so cell values must be 1 or more. The array holds at
            // most 9 values plus the terminator.
            groupVals[0] = 0;
            p = firstInGroup[group];
            lastP = 0;
            while (p != 0) {
                int index = lastP;
                
                // Insertion sort: shift smaller values right so groupVals stays in descending
                // order. Example: 3, 9, 2 becomes 9, 3, 2, 0.
                while ((index >= 0) && (grid.solution[p] > groupVals[index])) {
                    groupVals[index + 1] = groupVals[index];
                    index--;
                }
                groupVals[index + 1] = grid.solution[p];
                // Next cell in group
                p = nextInGroup[p];
                lastP++;
            }
            
            // Potential operators are Add, Subtract, Multiply, and Divide
            // Choose the first one that hasn't reached its target count yet
            if (numOp[3] < targetOp[3]) {
                // Divide is tried first, then multiply, then subtract. Each Do method falls back
                // to a cheaper operator when its result would be invalid.
                DoDivide(group, groupVals);
            } else if (numOp[2] < targetOp[2]) {
                DoMultiply(group, groupVals);
            } else if (numOp[1] < targetOp[1]) {
                DoSubtract(group, groupVals);
            } else {
                DoAdd(group, groupVals);
            }
            
            // Count the operator that was actually stored, not the one tried, so fallbacks use up
            // the right quota.
            numOp[g.operator[group]]++;
            // Results stay small enough for a byte: products are capped at 99 and sums of up to
            // nine digits are at most 45.
            info.total = (byte)g.groupResult[group];
            info.SetOperator(g.operator[group]);
        }
    }
    
    // - - - Add - - -
    // Perform the Add operation
    private void DoAdd(int group, int groupVals[]) {
        int total;
        
        // Do the addition
        total = groupVals[0];
        // Sum of all values until the zero terminator.
        for (int i = 1; groupVals[i] != 0; i++)
            total += groupVals[i];
        sGrid.groupResult[group] = total;
        sGrid.operator[group] = SugakuGrid.OP_ADD;
    }
    
    // - - - Subtract - - -
    // Perform the Subtract operation
    private void DoSubtract(int group, int groupVals[]) {
        int total;
        
        // Do the subtraction
        total = groupVals[0];
        // Largest value minus all the others. Example: 9, 3, 2 gives 4. If the result goes
        // negative, the group falls back to add.
        for (int i = 1; groupVals[i] != 0; i++) {
            total -= groupVals[i];
            if (total < 0) {
                DoAdd(group, groupVals);
                return;
            }
        }
        sGrid.groupResult[group] = total;
        sGrid.operator[group] = SugakuGrid.OP_SUB;
    }
    
    // - - - Multiply - - -
    // Perform the multiply operation
    private void DoMultiply(int group, int groupVals[]) {
        int total;
        
        // Do the multiplication
        total = groupVals[0];
        for (int i = 1; groupVals[i] != 0; i++)
            total *= groupVals[i];
        // Products above 99 are rejected and fall back to subtract if its quota is open, otherwise
        // add. Example: 9, 8, 2 gives 144, which is too big.
        if (total <= 99) {
            sGrid.groupResult[group] = total;
            sGrid.operator[group] = SugakuGrid.OP_MUL;
        } else {
            // Too big, revert to Subtract or Adding
            if (numOp[1] < targetOp[1])
                DoSubtract(group, groupVals);
            else
                DoAdd(group, groupVals);
        }
    }
    
    // - - - Divide - - -
    // Perform the divide operation
    private void DoDivide(int group, int groupVals[]) {
        int total;
        
        // Do the division
        // Each value must divide the running quotient exactly
        total = groupVals[0];
        // Largest value divided successively by the others, and each step must be exact. Example:
        // 8, 4, 2 gives 8/4 = 2, then 2/2 = 1. A non-exact step such as 9/2 falls back.
        for (int i = 1; groupVals[i] != 0; i++) {
            int next = total / groupVals[i];
            if (groupVals[i] * next == total)
                total = next;
            else {
                // Not evenly divisible, revert to multiply, sub, or add
                if (numOp[2] < targetOp[2])
                    DoMultiply(group, groupVals);
                else if (numOp[1] < targetOp[1])
                    DoSubtract(group, groupVals);
                else
                    DoAdd(group, groupVals);
                // The fallback has already stored result and operator, so the divide result must
                // not overwrite them.
                return;
            }
        }
        sGrid.groupResult[group] = total;
        sGrid.operator[group] = SugakuGrid.OP_DIV;
    }
    
    // - - - ReduceGroupTotal - - -
    // Reduce the group total by the values in allowedMask
    @Override
    protected int ReduceGroupTotal(GroupInfo g, int allowedMask) throws GuessFailedException {
        int i, n, v;
        int total, op, groupSize, length;
        
        // Removes the values in allowedMask from the group target. The new target is returned, or
        // 0 when nothing can be reduced. Throws when no remaining reading fits.
        total = g.total;
        groupSize = g.cells.size();
        op = g.GetOperator();
        length = GridBuilder.bitCount[allowedMask];
        switch (op) {
            case SugakuGrid.OP_ADD:
                // This is an AddoKu Plus group here
                for (i = 0; i < length; i++) {
                    // Add: subtract each chosen value. A target of 0 or less means the other cells
                    // could not hold a positive sum, so the guess fails.
                    total -= ChooseNthValue(allowedMask, i);
                }
                if (total <= 0) {
                    throw new GuessFailedException(this);
                }
                return total;
                
            case SugakuGrid.OP_SUB:
                // Subtract group: see whether it can be read as an add group
                n = groupSize;
                v = 0;
                // Subtract has two readings. v tracks the reading checked against table 0 as value
                // - total. total tracks the one checked against table 1 as value + total. n counts
                // the cells left after each removal.
                for (i = 0; i < length; i++) {
                    int value = ChooseNthValue(allowedMask, i);
                    n--;
                    // Only the last removed value can form v, so v is 0 on every earlier step.
                    if (i == length - 1) {
                        // Last value, take the remaining difference
                        v = value - total;
                        if (v >= minTotal[0][n] && v <= maxTotal[0][n]) {
                            short states = initialStates[0][n][v];
                            // 511 means any value is possible, nothing to check
                            if (states != 511) {
                                // Check if target value is allowed by another cell
                                byte cells[] = g.cells.peekArray();
                                int j;
                                for (j = 0; j < groupSize; j++)
                                    if (((grid.state[cells[j]] & ~allowedMask) != 0) && ((grid.state[cells[j]] & states) == 0))
                                        break;
                                // Discard if not allowed
                                if (j < groupSize) {
                                    v = 0;
                                }
                            }
                        } else {
                            v = 0;
                        }
                    } else {
                        v = 0;
                    }
                    total = value + total;
                    if (total >= minTotal[1][n] && total <= maxTotal[1][n]) {
                        if (i == length - 1) {
                            // Last value, see if the sum is allowed
                            short states = initialStates[1][n][total];
                            if (states != 511) {
                                // Check if target value is allowed by another cell
                                byte cells[] = g.cells.peekArray();
                                int j;
                                for (j = 0; j < groupSize; j++)
                                    if (((grid.state[cells[j]] & ~allowedMask) != 0) && ((grid.state[cells[j]] & states) == 0))
                                        break;
                                // Discard if not allowed
                                if (j < groupSize) {
                                    total = 0;
                                }
                            }
                        }
                    } else {
                        total = 0;
                    }
                    // If neither reading survives, the guess fails. If both survive, the group is
                    // ambiguous and is left as is.
                    if (v == 0) {
                        if (total == 0) {
                            throw new GuessFailedException(this);
                        }
                    } else {
                        // Both readings possible, nothing to reduce
                        if (total != 0) {
                            return 0;
                        }
                        // Only the v reading survives. This runs on the last step only, so the
                        // loop ends here.
                        total = v;
                    }
                }
                if (v != 0) {
                    // The remaining cells are now an add group, so the stored operator is
                    // rewritten to match the returned total.
                    solveInfo.GetModifiableGroupInfo(g.group).SetOperator(SugakuGrid.OP_ADD);
                    return total;
                }
                return 0;
                
            case SugakuGrid.OP_MUL:
                // total is the product of the values
                for (i = 0; i < length; i++) {
                    // Multiply: each chosen value must divide the remaining product exactly and
                    // not exceed it. Example: 24 with 3 and 4 leaves 2.
                    if (((total % ChooseNthValue(allowedMask, i)) != 0) || (total < ChooseNthValue(allowedMask, i))) {
                        throw new GuessFailedException(this);
                    }
                    total /= ChooseNthValue(allowedMask, i);
                }
                return total;
                
            case SugakuGrid.OP_DIV:
                // Divide group: see whether it can be read as a multiply group
                n = groupSize;
                v = 0;
                for (i = 0; i < length; i++) {
                    int value = ChooseNthValue(allowedMask, i);
                    n--;
                    if (i == length - 1) {
                        // Last value, take the remaining quotient
                        v = value / total;
                        if (value == v * total && v >= minTotal[2][n] && v <= maxTotal[2][n]) {
                            short states = initialStates[2][n][v];
                            // 511 means any value is possible, nothing to check
                            if (states != 511) {
                                // Check if target value is allowed by another cell
                                byte cells[] = g.cells.peekArray();
                                int j;
                                for (j = 0; j < groupSize; j++) {
                                    if (((grid.state[cells[j]] & ~allowedMask) != 0) && ((grid.state[cells[j]] & states) == 0))
                                        break;
                                }
                                // Discard if not allowed
                                if (j < groupSize) {
                                    v = 0;
                                }
                            }
                        } else {
                            v = 0;
                        }
                    } else {
                        v = 0;
                    }
                    total = value * total;
                    if (total >= minTotal[3][n] && total <= maxTotal[3][n]) {
                        if (i == length - 1) {
                            // Last value, see if the product is allowed
                            short states = initialStates[3][n][total];
                            if (states != 511) {
                                // Check if target value is allowed by another cell
                                byte cells[] = g.cells.peekArray();
                                int j;
                                for (j = 0; j < groupSize; j++) {
                                    if (((grid.state[cells[j]] & ~allowedMask) != 0) && ((grid.state[cells[j]] & states) == 0))
                                        break;
                                }
                                // Discard if not allowed
                                if (j < groupSize) {
                                    total = 0;
                                }
                            }
                        }
                    } else {
                        total = 0;
                    }
                    if (v == 0) {
                        if (total == 0) {
                            throw new GuessFailedException(this);
                        }
                    } else {
                        // Both readings possible, nothing to reduce
                        if (total != 0) {
                            return 0;
                        }
                        total = v;
                    }
                }
                if (v != 0) {
                    // Only the quotient reading is left, so the group becomes a multiply group.
                    solveInfo.GetModifiableGroupInfo(g.group).SetOperator(SugakuGrid.OP_MUL);
                    return total;
                }
                return 0;
                
        }
        return 0;
    }
    
    // Non-standard solver for groups depending on operator
    @Override
    protected boolean SolveGroupByType(GroupInfo g) throws GuessFailedException {
        switch (g.GetOperator()) {
            case SugakuGrid.OP_ADD:
                // Add groups use the inherited solver unchanged.
                return super.SolveGroupByType(g);
            case SugakuGrid.OP_SUB:
                return SolveSubtractGroup(g, g.cells.size(), g.total);
            case SugakuGrid.OP_MUL:
                return SolveMultiplyGroup(g, g.cells.size(), g.total);
            case SugakuGrid.OP_DIV:
                return SolveDivideGroup(g, g.cells.size(), g.total);
            default:
                break;
        }
        return false;
    }
    
    // - - - SolveSubtractGroup - - -
    // Solver for a Subtract group
    // Table 0 = difference, table 1 = sum
    private boolean SolveSubtractGroup(GroupInfo g, int num_cells, int total) throws GuessFailedException {
        byte cells[] = g.cells.peekArray();
        int v;
        boolean changed = false;
        
        // For each cell in the group, loop through the remaining
        // possible values and eliminate possible values
        for (int i = 0; i < num_cells; i++) {
            byte cell = cells[i];
            int mask = grid.state[cell];
            int n = 0;
            // n only advances when a value is kept. A removed value shifts the next one into
            // position n of mask.
            while ((v = ChooseNthValue(mask, n)) != 0) {
                int add_sub = 0;
                int x;
                for (int j = 0; j < 2; j++) {
                    if (j == 0) {
                        // Difference, table 0
                        x = v - total;
                        if (x < minTotal[0][num_cells - 1] || x > maxTotal[0][num_cells - 1])
                            continue;
                        // The tables only cover groups of up to 6 cells. Larger groups keep every
                        // value in range.
                        if (num_cells > 6) {
                            // Too many cells for the tables, allow any value
                            add_sub = 511;
                            break;
                        }
                        add_sub = initialStates[0][num_cells - 1][x];
                    } else {
                        // Sum, table 1
                        x = total + v;
                        if (x < minTotal[1][num_cells - 1] || x > maxTotal[1][num_cells - 1])
                            continue;
                        if (num_cells > 6) {
                            // Too many cells for the tables, allow any value
                            add_sub = 511;
                            break;
                        }
                        // OR in the sum reading, so a value survives if either reading works.
                        add_sub |= initialStates[1][num_cells - 1][x];
                    }
                }
                
                // Values the other cells would need with this one
                int others = add_sub & ~Grid.NumToMask(v);
                // If no other values are needed, the value is removed without checking the other
                // cells.
                if (others != 0) {
                    // Keep the value if every other cell allows one of them
                    int j;
                    for (j = 0; j < num_cells; j++)
                        if (j != i && (grid.state[cells[j]] & others) == 0)
                            break;
                    if (j >= num_cells) {
                        n++;
                        continue;
                    }
                }
                mask &= ~Grid.NumToMask(v);
            }
            if (mask != grid.state[cell]) {
                // A cell left with no candidates means the current guess is impossible.
                if (mask == 0)
                    throw new GuessFailedException(this);
                grid.state[cell] = (short)mask;
                // Changed cells are marked so their neighbours are processed again.
                MarkChangedCell(cell);
                changed = true;
            }
        }
        return changed;
    }
    
    // - - - SolveMultiplyGroup - - -
    // Solver for a Multiply group
    // Table 2 = product
    private boolean SolveMultiplyGroup(GroupInfo g, int num_cells, int total) throws GuessFailedException {
        byte cells[] = g.cells.peekArray();
        int v;
        boolean changed = false;
        
        // For each cell in the group, loop through the remaining
        // possible values and eliminate possible values
        for (int i = 0; i < num_cells; i++) {
            byte cell = cells[i];
            int mask = grid.state[cell];
            int n = 0;
            while ((v = ChooseNthValue(mask, n)) != 0) {
                // v must divide the product exactly, and the quotient must be in the table range
                // for the remaining cells.
                int x = total / v;
                if (v * x == total && x >= minTotal[2][num_cells - 1] && x <= maxTotal[2][num_cells - 1]) {
                    // 511 keeps every value when the group is too big for the tables.
                    int add_sub = 511;
                    if (num_cells <= 6) {
                        add_sub = initialStates[2][num_cells - 1][x];
                    }
                    // Values the other cells would need with this one
                    int others = add_sub & ~Grid.NumToMask(v);
                    // Keep the value if every other cell allows one of them
                    int j;
                    for (j = 0; j < num_cells; j++)
                        if (j != i && (grid.state[cells[j]] & others) == 0)
                            break;
                    if (j >= num_cells) {
                        n++;
                        continue;
                    }
                }
                // Doesn't make it, discard
                mask &= ~Grid.NumToMask(v);
            }
            if (mask != grid.state[cell]) {
                if (mask == 0)
                    throw new GuessFailedException(this);
                grid.state[cell] = (short)mask;
                MarkChangedCell(cell);
                changed = true;
            }
        }
        return changed;
    }
    
    // - - - SolveDivideGroup - - -
    // Solver for a Divide group
    // Table 2 = quotient, table 3 = product
    private boolean SolveDivideGroup(GroupInfo g, int num_cells, int total) throws GuessFailedException {
        byte cells[] = g.cells.peekArray();
        int v;
        boolean changed = false;
        
        // For each cell in the group, loop through the remaining
        // possible values and eliminate possible values
        for (int i = 0; i < num_cells; i++) {
            byte cell = cells[i];
            int mask = grid.state[cell];
            int n = 0;
            while ((v = ChooseNthValue(mask, n)) != 0) {
                int add_sub = 0;
                int x;
                for (int j = 0; j < 2; j++) {
                    if (j == 0) {
                        // Quotient, table 2
                        x = v / total;
                        if (x * total != v || x < minTotal[2][num_cells - 1] || x > maxTotal[2][num_cells - 1])
                            continue;
                        if (num_cells > 6) {
                            // Too many cells for the tables, allow any value
                            add_sub = 511;
                            break;
                        }
                        add_sub = initialStates[2][num_cells - 1][x];
                    } else {
                        // Product, table 3
                        x = v * total;
                        if (x < minTotal[3][num_cells - 1] || x > maxTotal[3][num_cells - 1])
                            continue;
                        if (num_cells > 6) {
                            // Too many cells for the tables, allow any value
                            add_sub = 511;
                            break;
                        }
                        add_sub |= initialStates[3][num_cells - 1][x];
                    }
                }
                
                // Values the other cells would need with this one
                int others = add_sub & ~Grid.NumToMask(v);
                if (others != 0) {
                    // Keep the value if every other cell allows one of them
                    int j;
                    for (j = 0; j < num_cells; j++) {
                        if (j != i && (grid.state[cells[j]] & others) == 0) {
                            break;
                        }
                    }
                    if (j >= num_cells) {
                        n++;
                        continue;
                    }
                }
                mask &= ~Grid.NumToMask(v);
            }
            if (mask != grid.state[cell]) {
                if (mask == 0) {
                    throw new GuessFailedException(this);
                }
                grid.state[cell] = (short)mask;
                MarkChangedCell(cell);
                changed = true;
            }
        }
        return changed;
    }
}
