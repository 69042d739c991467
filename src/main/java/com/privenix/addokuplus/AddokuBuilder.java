package com.privenix.addokuplus;

import android.os.Handler;
import android.os.Message;

public class AddokuBuilder extends GridBuilder implements Runnable {

    private class BuildInfo {
        public byte[] groupLength = new byte[42];
        public int[] groupDigits = new int[42];        // digits already taken by group
        public int[] count = new int[10];        // # of groups with a given length
        public int numDone;        // # of cells assigned to a group so far
    }

    private BuildInfo buildInfo;
    protected byte[] firstInGroup;
    private int nextGroup;
    protected byte[] nextInGroup;
    private Handler mainHandler;
    protected AddokuGrid aGrid;
    private int[] maxCount = new int[10];    // max allowed group sizes

    private final static int[][] levelToMax = {
            //3,4,5,6,7,8,9
            {2, 0},
            {4, 0},
            {6, 0},
            {8, 0},
            {8, 2, 0},
            {9, 3, 0},
            {10, 4, 0},
            {10, 6, 0},
            {8, 8, 0},
            {10, 8, 0}
    };

    public AddokuBuilder(AddokuGrid grid, Handler handler) {
        super(grid);
        aGrid = grid;
        mainHandler = handler;
        work = new Work();
    }

    @Override
    public void run() {
        Message msg = mainHandler.obtainMessage();
        msg.what = AddokuPlus.BUILDER_MSG;

        try {
            BuildLoop();
        } catch (Exception e) {
            msg.obj = e;
        }

        for (int i = 1; i <= 81; i++)
            grid.state[i] = 0;

        mainHandler.sendMessage(msg);
    }

    private void BuildLoop() {
        // Get levels and set array of max group size.
        int[] maxArr = levelToMax[grid.difficulty];
        int lastMaxInd;
        // Copies per-level limits into maxCount starting at group size 3; a zero entry ends the
        // row, so every level sets at least size 3 and size 4 only from level 4 up.
        for (lastMaxInd = 0; lastMaxInd < 7; lastMaxInd++) {
            if (maxArr[lastMaxInd] > 0)
                maxCount[lastMaxInd + 3] = maxArr[lastMaxInd];
            else
                break;
        }
        // On exit lastMaxInd is the count of nonzero limits; adding 2 turns it into the largest
        // group size that got a limit, e.g. row {8, 2, 0} leaves 2, so 4.
        lastMaxInd += 2;    // point to the largest group size set by maxArr
        int numRelaxations = 0, solutionLevel = 0;

        while (true) {
            if (grid.abortMe) return;
            long bestRandSeed = 0, randSeed = 0;
            int bestMaxLevel = -1;
            int k;
            for (k = 0; k < 60; k++) {
                // The seed is stored and set back so the best layout can be rebuilt exactly by
                // replaying BuildGrid and CreateSums from it.
                randSeed = rand.nextLong() + grid.difficulty;
                rand.setSeed(randSeed);
                BuildGrid();
                CreateSums();
                byte[] groupLength = buildInfo.groupLength;
                // buildInfo is dropped here; the group lengths survive only through the local
                // reference passed to the solver.
                buildInfo = null;
                if (grid.abortMe) return;

                AddokuSolver aSolver = CreateSolver();
                aSolver.InitializeGroups(groupLength, nextGroup - 1);
                int[] minGL = aSolver.MinGuessLevels();
                solutionLevel = aSolver.Solve();
                firstInGroup = aSolver.firstInGroup;
                nextInGroup = aSolver.nextInGroup;

                if (solutionLevel < 0) {
                    aGrid.ClearGroupOfCellInfo();
                    continue;
                }
                // Stops the search once the grid reaches the minimum guess level for its
                // difficulty.
                if (aGrid.maxLevel >= minGL[aGrid.difficulty])
                    break;
                // The best layout so far keeps its groups, so that it stands when it is the last
                // try; CreateSums clears them for the next one.
                if (aGrid.maxLevel > bestMaxLevel) {
                    bestMaxLevel = aGrid.maxLevel;
                    bestRandSeed = randSeed;
                } else
                    aGrid.ClearGroupOfCellInfo();
            }

            if (k < 60)
                break;    // found a puzzle of the wanted level
            // No unique solution in 60 tries: lower the largest nonzero size limit by one and
            // count it as a relaxation.
            if (bestMaxLevel < 0) {
                for (k = lastMaxInd; k >= 0 && maxCount[k] == 0; k--)
                    ;    // find the highest limit that's still > 0
                if (k >= 0) {    // loosen restriction
                    maxCount[k]--;
                    numRelaxations++;
                }
            } else if (bestRandSeed != randSeed) {
                rand.setSeed(bestRandSeed);
                BuildGrid();
                CreateSums();
                byte[] groupLength = buildInfo.groupLength;
                buildInfo = null;

                AddokuSolver aSolver = CreateSolver();
                aSolver.InitializeGroups(groupLength, nextGroup - 1);
                solutionLevel = aSolver.Solve();
                firstInGroup = aSolver.firstInGroup;
                nextInGroup = aSolver.nextInGroup;
                break;
            } else
                break;
        }
        // Packs three figures into one value: level times a million, relaxations times a thousand,
        // plus the solver result, e.g. level 3, 1 relaxation, result 12 gives 3001012.
        grid.maxLevel = grid.maxLevel * 1000000 + numRelaxations * 1000 + solutionLevel;
        AssignColours();
    }

    protected AddokuSolver CreateSolver() {
        return new AddokuSolver(aGrid);
    }

    private void CreateSums() {
        boolean gotTotal;
        do {
            // Starts over with fresh BuildInfo and no groups whenever a group cannot be completed,
            // until all 81 cells belong to a group.
            aGrid.ClearGroupOfCellInfo();
            for (nextGroup = 1, buildInfo = new BuildInfo(); createGroup() && buildInfo.numDone < 81; )
                ;
            gotTotal = buildInfo.numDone >= 81;
        } while (!gotTotal);
    }

    private boolean createGroup() {
        int maxAllowedSize;
        // Picks the largest size whose quota is not used up; when every quota is full it falls to
        // 2.
        for (maxAllowedSize = 9; maxAllowedSize > 2; maxAllowedSize--) {
            if (buildInfo.count[maxAllowedSize] < maxCount[maxAllowedSize]) {
                break;
            }
        }

        int firstEmptyCell = FindEmptyCell();
        if (!AddCellToGroup(firstEmptyCell, 0)) {
            return false;
        }

        if (!HandleAdjacentStrandedCells(firstEmptyCell))
            return false;

        if (!AddToGroup(maxAllowedSize, firstEmptyCell))
            return false;

        nextGroup++;
        return true;
    }

    // Find the nth empty cell, where n is a random number from 0 to (81 - buildInfo.numDone - 1)
    private int FindEmptyCell() {
        int n, i;
        // Takes a uniform choice among the cells not yet in any group, so numDone must stay below
        // 81 when this runs.
        n = rand.nextInt(81 - buildInfo.numDone);
        for (i = 1; i <= 81; i++) {
            if (aGrid.GroupOfCell(i) != 0)
                continue;
            if (n == 0)
                break;
            n--;
        }
        return i;
    }

    private boolean AddToGroup(int maxAllowedSize, int cellInGroup) {
        int group = aGrid.GroupOfCell(cellInGroup);
        while (buildInfo.groupLength[group] < maxAllowedSize) {
            int cellToAdd = FindAdjacentEmptyCell(cellInGroup, false);
            if (cellToAdd == 0)
                break;
            if (!AddCellToGroup(cellToAdd, cellInGroup))
                return false;
            int lengthAfterAdd = buildInfo.groupLength[group];
            if (!HandleAdjacentStrandedCells(cellToAdd)) {
                return false;
            }
            // A shrink means the stranded-cell check took cellToAdd back out, so growing stops.
            if (buildInfo.groupLength[group] < lengthAfterAdd) {
                break;
            }
            cellInGroup = cellToAdd;
        }    // while group can be grown
        return true;
    }

    // if prevCell == 0, add new cell to a new group, otherwise to prevCell's group
    private boolean AddCellToGroup(int newCell, int prevCell) {
        int group;
        if (prevCell == 0) {
            group = nextGroup;
        } else
            group = aGrid.GroupOfCell(prevCell);
        int newCellMask = Grid.NumToMask(aGrid.solution[newCell]);
        // A group may hold each digit only once.
        if ((buildInfo.groupDigits[group] & newCellMask) != 0)
            return false;    // new digit conflicts with some taken digit in group

        byte size = buildInfo.groupLength[group];
        if (size > 0)
            buildInfo.count[size]--;    // group one smaller than before
        buildInfo.count[size + 1]++;    // group one bigger than before
        aGrid.SetGroupOfCell(newCell, group);
        buildInfo.groupDigits[group] |= newCellMask;
        buildInfo.groupLength[group]++;
        buildInfo.numDone++;
        return true;
    }

    // a cell is "stranded" if it is empty and has no empty neighbours
    private boolean HandleAdjacentStrandedCells(int cellInGroup) {
        int numAdjacent = NumAdjacentStrandedCells(cellInGroup);
        int group = aGrid.GroupOfCell(cellInGroup);
        int groupLen = buildInfo.groupLength[group];
        int adjacentCell;
        int i;
        if (numAdjacent == 0) {
            return true;
        }
        // Stranded cells would form groups of one, so a short group takes them in. Those that
        // clash on digits are attached to any neighbouring group that lacks their digit.
        if (groupLen <= 2) {    // group is short: pull stranded neighbours into it where the digits allow
            while ((adjacentCell = FindAdjacentStrandedCell(cellInGroup, false)) != 0) {
                if (!AddCellToGroup(adjacentCell, cellInGroup)) {
                    return false;
                }
                numAdjacent--;
            }
            while (numAdjacent > 0)    // we have to add this cell to an adjacent group
            {
                if ((adjacentCell = FindAdjacentStrandedCell(cellInGroup, true)) == 0) {
                    return true;    // stop here, this is the end of the line for this group
                }
                for (i = 0; i < 4; i++) {
                    int neighbour = aGrid.NextCell(adjacentCell, i * 2);
                    // NextCell returns 0 beyond the grid edge.
                    if (neighbour <= 0) {
                        continue;
                    }
                    int neighbourGroup = aGrid.GroupOfCell(neighbour);
                    int digitBit = Grid.NumToMask(aGrid.solution[adjacentCell]);
                    if ((buildInfo.groupDigits[neighbourGroup] & digitBit) != 0) { // this digit is taken by neighbour's group
                        continue;
                    }
                    if (!AddCellToGroup(adjacentCell, neighbour)) {
                        return false;
                    }
                    break;    // neighbour found
                }
                if (i >= 4) {    // no neighbour had okay digit
                    return false;
                }
                numAdjacent--;
            }

        } else    // group is long enough, take the newly added cell back out
            RemoveCellFromGroup(cellInGroup);
        return true;
    }

    // count the empty neighbours of <cell> that have no empty neighbours themselves
    private int NumAdjacentStrandedCells(int cell) {
        int count = 0;
        for (int i = 0; i < 4; i++) {
            int adjacentCell = aGrid.NextCell(cell, i * 2);
            if (adjacentCell <= 0)
                continue;
            if ((aGrid.GroupOfCell(adjacentCell) == 0 && FindAdjacentEmptyCell(adjacentCell, true) == 0))
                count++;
        }
        return count;
    }

    // find a cell:
    //    (1) empty
    //    (2) adjacent to one already in group
    //    (3) no empty adjacent cells
    //    (4) Cell has not-taken digit (ignore if <ignoreDigitConflict>==true)
    private int FindAdjacentStrandedCell(int cellInGroup, boolean ignoreDigitConflict) {
        int groupDigits = buildInfo.groupDigits[aGrid.GroupOfCell(cellInGroup)]; // digits already taken by group

        for (int j = 0; j < 4; j++) {
            int stranded = aGrid.NextCell(cellInGroup, j * 2);
            if (stranded <= 0 || aGrid.GroupOfCell(stranded) != 0)
                continue;
            if (FindAdjacentEmptyCell(stranded, true) != 0)
                continue;
            if (ignoreDigitConflict || (Grid.NumToMask(aGrid.solution[stranded]) & groupDigits) == 0) {
                return stranded;
            }
        }
        return 0;
    }

    // find adjacent empty cell with a non-conflicting digit
    // the digit check is skipped if ignoreDigitConflict==true
    private int FindAdjacentEmptyCell(int cellInGroup, boolean ignoreDigitConflict) {
        int group = aGrid.GroupOfCell(cellInGroup);
        int groupDigits = buildInfo.groupDigits[group]; // digits already taken by group
        // try the 4 orthogonal neighbours, starting at a random one
        for (int i = rand.nextInt(4) * 2, j = 0; j < 4; i = (i + 2) % 8, j++) {
            int neighbour = aGrid.NextCell(cellInGroup, i);
            if (neighbour == 0)
                continue;
            if (aGrid.GroupOfCell(neighbour) != 0)
                continue;
            if (!ignoreDigitConflict && (Grid.NumToMask(aGrid.solution[neighbour]) & groupDigits) != 0)
                continue;// adjacent cell has taken digit
            return neighbour;
        }
        return 0;
    }

    // remove <cell> from its group, updating counts and digits
    private void RemoveCellFromGroup(int cell) {
        int group = aGrid.GroupOfCell(cell);
        int groupLen = buildInfo.groupLength[group];
        buildInfo.count[groupLen]--;    // take count of old group length
        buildInfo.count[groupLen - 1]++;    // .. put count on new group length
        aGrid.SetGroupOfCell(cell, 0);
        // XOR clears the bit only because AddCellToGroup ensures each digit appears once per
        // group.
        buildInfo.groupDigits[group] ^= Grid.NumToMask(aGrid.solution[cell]);
        buildInfo.groupLength[group]--;
        buildInfo.numDone--;
    }

    // assign colours to groups, so no adjacent groups have the same colour where possible
    private void AssignColours() {
        int groupColour = 1;
        for (int group = 1; group < nextGroup; group++) {
            int neighbourColours = 0;
            for (int cell = firstInGroup[group]; cell != 0; cell = nextInGroup[cell]) {
                for (int i = 0; i < 4; i++) {
                    int neighbourCell = aGrid.NextCell(cell, i * 2);
                    if (neighbourCell == 0)
                        continue;
                    int neighbourGroup = aGrid.GroupOfCell(neighbourCell);
                    int neighbourColour = aGrid.groupColour[neighbourGroup];
                    if (neighbourColour <= 0)
                        continue;
                    neighbourColours |= Grid.NumToMask(neighbourColour);
                }
            }
            int colour = groupColour;
            // 0xff means all eight colours appear among neighbours; the colour is then reused as
            // it stands.
            if (neighbourColours != 0xff) {    // at least one colour not taken by neighbour
                for (int i = 0; i < AddokuGrid.NUMCOLOURS; i++) {
                    if ((Grid.NumToMask(colour) & neighbourColours) == 0)
                        break;
                    colour++;
                    if (colour > AddokuGrid.NUMCOLOURS) colour = 1;
                }
            }
            aGrid.groupColour[group] = (byte) colour;
            // Rotates the preferred colour so that groups without neighbour clashes are still
            // spread over all colours.
            groupColour++;
            if (groupColour > AddokuGrid.NUMCOLOURS) groupColour = 1;
        }
    }
}
