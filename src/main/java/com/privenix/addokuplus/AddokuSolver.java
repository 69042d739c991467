package com.privenix.addokuplus;

/**
 * Builds the solver's groups for an Addoku grid. Real groups come first, numbered from 1 to the
 * group count, then the 27 base groups, then groups of leftover cells.
 */
public class AddokuSolver extends Solver {

  /**
   * One entry per level, indexes 0-9. Each entry of minGuessLevel is no greater than the entry at
   * the same index here.
   */
  private static final int maxGuessLevel[] = { 0, 1, 2, 3, 3, 4, 5, 6, 7, 8 };
  private static final int minGuessLevel[] = { 0, 0, 0, 1, 1, 1, 2, 2, 3, 5 };

  //
  // Each cell that is in a group is in a singly linked list of cells (for the group). The links are kept in these
  // arrays, indexed by cell and group.
  //
  public byte nextInGroup[];                   // 'next' pointer in linked list of cells
  public byte firstInGroup[];                  // pointer to cell in group that is closest to start of grid
  private AddokuGrid addokuGrid;              // The grid that the calling Solver is for. (Should be the same as 'grid'.)

  public AddokuSolver ( AddokuGrid agrid ) {
    super(agrid);
    addokuGrid = agrid;
  }

  @Override
  public int[] MaxGuessLevels() {
    return maxGuessLevel;
  }
  @Override
  public int[] MinGuessLevels() {
    return minGuessLevel;
  }


  //
  // Initialise the grid's groups.
  // groupCount is the number of REAL groups in the grid. This will be the total number of 'blobs' besides the rows, columns
  // and 3x3's.
  //
  public void InitializeGroups ( byte maxGroupSize[], int groupCount ) {
    InitializeRealGroups( maxGroupSize, groupCount );
    InitializeBaseGroups();
  }


  //
  // Create the grid's REAL groups (and the cells in them, of course). We also need to add the groups to solveInfo so it can keep track of them.
  //
  protected void InitializeRealGroups ( byte maxGroupSize[], int groupCount ) {
    int group;

    addokuGrid.numGroups = groupCount;
    // Indexed by cell 1-81. A link of 0 ends a list, since there is no cell 0.
    nextInGroup = new byte[82];
    // Group numbers start at 1, so slot 0 is unused.
    firstInGroup = new byte[groupCount+1];
    solveInfo = new SolveInfo( groupCount );
    // Keeps each list index equal to its group number.
    solveInfo.groups.add( null );       // make element 0 null, meaning no group.

    //
    // Create a group for each real group in the grid, and then add the cells.
    // Each cellInfo records the groups it's in, so we add each group to the cells.
    //
    for ( group = 1 ; group <= addokuGrid.numGroups ; ++ group ) {
      GroupInfo groupInfo = new GroupInfo( group );
      solveInfo.groups.add( groupInfo );
    }
    // Cells are visited in ascending order. So the first cell seen for a group is its lowest, and
    // each later cell is larger than every cell already in the group.
    for ( int cell = 1 ; cell <= 81 ; ++ cell ) {
      CellInfo cellInfo = new CellInfo();
      solveInfo.cells[cell] = cellInfo;
      group = addokuGrid.GroupOfCell( cell );
      cellInfo.AddGroup( group );
      GroupInfo groupInfo = solveInfo.GetModifiableGroupInfo( group );
      if ( groupInfo.cells == null ) {
        // This is only a starting capacity; the array grows if the group has more cells.
        groupInfo.cells = new OrderedByteArray(maxGroupSize[group]);
        firstInGroup[group] = (byte) cell;
        addokuGrid.SetFirstInGroup(group, cell);
        addokuGrid.groupResult[group] = addokuGrid.solution[cell];
        groupInfo.typeFlags = REAL_GROUP_TYPE;
      } else {
        addokuGrid.groupResult[group] += addokuGrid.solution[cell];
        // Because of that order, the last element of the ordered cell array is the current tail of
        // the list. The link must be made before the add below, or the tail would be the new cell
        // itself.
        nextInGroup[groupInfo.cells.peekArray()[groupInfo.cells.size()-1]] = (byte) cell;
      }
      groupInfo.cells.add( (byte) cell );
      groupInfo.total += addokuGrid.solution[cell];
    }
  }

  //
  // Create the grid's BASE groups (rows, columns and 3x3's) and the cells in them. We also need to add the groups to solveInfo
  // so it can keep track of them.
  //
  protected void InitializeBaseGroups () {
    int cell;
    GroupInfo groupInfo;
    int group;

    //
    // Set the Addoku totals of the real groups.
    //
    for ( group = solveInfo.groups.size()-1 ; group > 0 ; -- group )
      SetAddTotal( group );

    //
    // Create a group for each of the 3x9 base groups (rows, columns, 3x3's). While doing so, build a mask of the base group's
    // cells that excludes the cells of unresolved REAL groups lying entirely inside this base group.
    //
    firstBaseGroup = solveInfo.groups.size();
    for ( int groupType = 0 ; groupType < 3 ; ++ groupType ) {               // 0=row, 1=column, 2=3x3
      for ( int baseGroup = 0 ; baseGroup < 9 ; ++ baseGroup ) {
        // 9 cells whose digits 1-9 add up to 45.
        groupInfo = new GroupInfo( solveInfo.groups.size(), 9, 45,
            0, groupType, BASE_GROUP_TYPE );
        solveInfo.groups.add( groupInfo );
        byte cellsInBaseGroup[] = Grid.CellsInBaseGroup( baseGroup, groupType );
        // One bit per position 0-8 in cellsInBaseGroup. A cleared bit excludes that cell.
        int mask = 511;
        for ( int cellIndex = 0 ; cellIndex < 9 ; ++ cellIndex ) {
          cell = cellsInBaseGroup[cellIndex];
          groupInfo.cells.add( (byte) cell );
          solveInfo.cells[cell].AddGroup( solveInfo.groups.size()-1 );
          // A cleared bit means the cell's group was already excluded, so it is not walked again.
          if ( ( ( 1 << cellIndex ) & mask ) != 0 ) {
            group = addokuGrid.GroupOfCell( cell );
            // An addTotal of 0 marks a resolved group, whose cells stay in the mask.
            if ( solveInfo.groups.get(group).addTotal > 0 ) {
              byte groupCell = firstInGroup[group];
              // Walks the group's list until it finds a cell outside this base group. Reaching 0
              // means every cell of the group lies inside.
              while ( groupCell != 0 && Grid.BaseGroupOf( groupCell, groupType ) == baseGroup )
                groupCell = nextInGroup[groupCell];
              if ( groupCell == 0 ) {
                for ( int index = 0 ; index < 9 ; ++ index ) {
                  if ( addokuGrid.GroupOfCell( cellsInBaseGroup[index] ) == group )
                    mask &= ~(1<<index);
                }
              }
            }
          }
        }

        //
        // If some but not all cells were excluded, create a group of the remaining cells.
        //

        if ( mask != 0 && mask != 511 ) {
          // Example: a row holding a whole unresolved 3-cell group keeps 6 bits. The new group
          // then has 6 cells, and its addTotal is the sum of their solution digits.
          byte pop = GridBuilder.bitCount[mask];
          GroupInfo outie = new GroupInfo( solveInfo.groups.size(), pop, 0, 0, 0, INNIE_GROUP_TYPE );
          solveInfo.groups.add( outie );
          group = solveInfo.groups.size()-1;
          for ( int index = 0 ; index < 9 ; ++ index ) {
            int cellIndex = ChooseNthValue( mask, index ) - 1;
            if ( cellIndex < 0 )
              break;
            cell = cellsInBaseGroup[cellIndex];
            outie.cells.add( (byte) cell );
            outie.total += grid.solution[cell];
            solveInfo.cells[cell].AddGroup( group );
          }
          outie.addTotal = outie.total;
        }
      }
    }

    //
    // Now we create outies from innies.
    //
    int lastBaseGroup = solveInfo.groups.size()-1;
    for ( int index = firstBaseGroup ; index <= lastBaseGroup ; ++ index ) {
      groupInfo = solveInfo.groups.get( index );
      // INNIE_GROUP_TYPE selects the leftover groups made above; real groups carry
      // REAL_GROUP_TYPE and base groups carry BASE_GROUP_TYPE.
      if ( groupInfo.typeFlags == INNIE_GROUP_TYPE )
        CreateOutieFromInnie( addokuGrid, groupInfo );
    }
  }

  //
  // See if an outie group can be made from an innie group.
  //
  private void CreateOutieFromInnie ( AddokuGrid addokuGrid, GroupInfo innie ) {

    short innieGroup = innie.group;                 // the group we're working on

    // Each pass adds at most one group. The loop repeats only while RemoveFromInnieGroup reports a
    // change to the innie.
    while ( true ) {

      //
      // Compare the innie with the first group of the innie's first cell.
      //
      byte innieCells[] = innie.cells.peekArray();
      byte cell = innieCells[0];
      // This is the cell's real group: it was added to the cell first and has a lower number than
      // any base or leftover group.
      int group = solveInfo.cells[cell].groups.get( 0 );
      GroupInfo sameMinion = solveInfo.groups.get( group );
      int contains = IsContainedOrEqual( innie, sameMinion );
      if ( contains == 2 )
        return;
      if ( contains == 1 ) {

        //
        // Create a copy of sameMinion and remove the innie's cells from it.
        //
        GroupInfo reducedMinion = sameMinion.clone( solveInfo.groups.size() );
        // A resolved group yields nothing, so the clone is dropped before it is added.
        if ( reducedMinion.addTotal == 0 )
          return;                                    // the group is already resolved
        solveInfo.groups.add( reducedMinion );
        group = reducedMinion.group;
        AddGroupToItsCells( reducedMinion );
        try {
          RemoveContainedGroup( innie, group, 0 );    // a failure here is ignored
        } catch ( GuessFailedException dum ) {}
        if ( RemoveFromInnieGroup( reducedMinion ) > 0 )
          continue;                                 // try to create another outie.
        return;
      }

      //
      // Collect the real group of each of the innie's cells.
      //
      OrderedShortArray groupNums = new OrderedShortArray( innie.cells.size() );
      for ( int index = innie.cells.size()-1 ; index >= 0 ; -- index ) {
        cell = innieCells[index];
        group = addokuGrid.GroupOfCell( cell );
        groupNums.add( (short) group );
      }

      //
      // The 'outie' group's cells are the union of those groups, minus the innie's cells.
      //
      int size = 0;
      int total = 0;
      int minion = groupNums.size()-1;
      for ( ; minion >= 0 ; -- minion ) {
        GroupInfo groupInfo = solveInfo.groups.get( groupNums.get( minion ) );
        // A resolved group has an addTotal of 0, which would leave the outie's total short.
        if ( groupInfo.addTotal == 0 )
          return;                             // a 'minion' group already resolved, which our 'outie' relies upon
        total += groupInfo.addTotal;
        size += groupInfo.cells.size();
      }
      // Example: an innie of 4 cells with addTotal 20 lies in real groups of 3 cells (addTotal 10)
      // and 4 cells (addTotal 17). The outie then has 7 - 4 = 3 cells adding up to 27 - 20 = 7.
      GroupInfo outie = new GroupInfo( solveInfo.groups.size(), size - innie.cells.size(), total - innie.addTotal, 0, 0,
          INNIE_GROUP_TYPE );
      for ( minion = groupNums.size()-1 ; minion >= 0 ; -- minion ) {
        byte cells[] = solveInfo.groups.get( groupNums.get( minion ) ).cells.peekArray();
        for ( int index = solveInfo.groups.get( groupNums.get( minion ) ).cells.size()-1 ; index >= 0 ; -- index ) {
          if ( !innie.cells.contains( cells[index] ) )
            outie.cells.add( cells[index] );
        }
      }
      byte outieCells[] = outie.cells.peekArray();

      //
      // Only keep the outie if all of its cells lie in a single row, column or 3x3.
      //
      int groupType;
      // groupType runs over ROW, COLUMN and SQUARE. Breaking out early means every outie cell
      // shares that base group.
      for ( groupType = 0 ; groupType < 3 ; ++ groupType ) {
        int baseGroup = Grid.BaseGroupOf( outieCells[0], groupType );
        int cellNum;
        for ( cellNum = outie.cells.size()-1 ; cellNum >= 0 ; -- cellNum ) {
          if ( Grid.BaseGroupOf( outieCells[cellNum], groupType ) != baseGroup )
            break;
        }
        if ( cellNum < 0 )
          break;
      }
      // groupType reaches 3 only when no row, column or square holds all of the outie's cells, and
      // then nothing is added.
      if ( groupType >= 3 )
        return;
      solveInfo.groups.add( outie );
      AddGroupToItsCells( outie );
      if ( RemoveFromInnieGroup( outie ) == 0 )
        return;
    }
  }

}
