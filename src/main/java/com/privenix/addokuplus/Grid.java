package com.privenix.addokuplus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Cells are numbered 1-81. Every per-cell array has 82 entries, and index 0 is unused.
 */
public abstract class Grid implements Serializable {

  /**
   * Changing this value makes grids serialised earlier unreadable.
   */
  public static final long serialVersionUID = 4;             // version of serialised data

  //
  // The cell numbers (1-81) in each row, column and 3x3 square.
  //
  public static final byte rows [][] = { { 1,   2,   3,   4,   5,   6,   7,   8,   9 },
                                         { 10, 11,  12,  13,  14,  15,  16,  17,  18 },
                                         { 19, 20,  21,  22,  23,  24,  25,  26,  27 },
                                         { 28, 29,  30,  31,  32,  33,  34,  35,  36 },
                                         { 37, 38,  39,  40,  41,  42,  43,  44,  45 },
                                         { 46, 47,  48,  49,  50,  51,  52,  53,  54 },
                                         { 55, 56,  57,  58,  59,  60,  61,  62,  63 },
                                         { 64, 65,  66,  67,  68,  69,  70,  71,  72 },
                                         { 73, 74,  75,  76,  77,  78,  79,  80,  81 } };
  public static final byte columns [][] = { {  1, 10, 19, 28, 37, 46, 55, 64, 73 },
                                            {  2, 11, 20, 29, 38, 47, 56, 65, 74 },
                                            {  3, 12, 21, 30, 39, 48, 57, 66, 75 },
                                            {  4, 13, 22, 31, 40, 49, 58, 67, 76 },
                                            {  5, 14, 23, 32, 41, 50, 59, 68, 77 },
                                            {  6, 15, 24, 33, 42, 51, 60, 69, 78 },
                                            {  7, 16, 25, 34, 43, 52, 61, 70, 79 },
                                            {  8, 17, 26, 35, 44, 53, 62, 71, 80 },
                                            {  9, 18, 27, 36, 45, 54, 63, 72, 81 } };
  public static final byte squares[][] = { { 1,   2,  3,  10, 11, 12, 19, 20, 21 },
                                           { 4,   5,  6,  13, 14, 15, 22, 23, 24 },
                                           { 7,   8,  9,  16, 17, 18, 25, 26, 27 },
                                           { 28, 29, 30,  37, 38, 39, 46, 47, 48 },
                                           { 31, 32, 33,  40, 41, 42, 49, 50, 51 },
                                           { 34, 35, 36,  43, 44, 45, 52, 53, 54 },
                                           { 55, 56, 57,  64, 65, 66, 73, 74, 75 },
                                           { 58, 59, 60,  67, 68, 69, 76, 77, 78 },
                                           { 61, 62, 63,  70, 71, 72, 79, 80, 81 } };

  public final static int ROW = 0;
  public final static int COLUMN = 1;
  public final static int SQUARE = 2;
  private static char markerChars [ ] = null;

  //
  // These are used to maintain a list of undo-able actions to enable the undo/redo buttons.
  // At most MAX_UNDO_ENTRIES entries are kept; the oldest are dropped.
  //
  private static final int INIT_UNDO_ENTRIES = 16;
  private static final int MAX_UNDO_ENTRIES = 64;

  //
  // This grid's settings
  //
  public boolean isPadModeSingle;

  //
  // Game state info
  //
  public byte numSingles;
  public byte buttonWithFocus;                    // the number of the button with highlight/focus

  //
  // Snapshot of the grid's state, restored by RestoreCheckpoint()
  //
  public class Checkpoint implements Serializable {
    public static final long serialVersionUID = 5;                        // version of serialised data
    public short []  cpState;
    public byte [] cpFlags;
    public byte cpNumSingles;
    public byte focus;
    public Checkpoint () {
      cpState = Arrays.copyOf( state, 82 );
      cpFlags = Arrays.copyOf( flags, 82 );
      cpNumSingles = numSingles;
      focus = buttonWithFocus;
    }
  }

  /**
   * The cell number (1-81) fits in a byte; the state value is narrowed to a short.
   */
  public class UndoEntry implements Serializable {
    public static final long serialVersionUID = 7;                        // version of serialised data
    public byte cell;
    public short state;
    public boolean isSingle;
    public boolean isMarkedAsError;
    public UndoEntry ( int c, int s, boolean i, boolean isErr ) {
      cell = (byte) c;
      state = (short) s;
      isSingle = i;
      isMarkedAsError = isErr;
    }
  }
  /**
   * Independent bits within flags[cell].
   */
  private static final int IS_SINGLE_DIGIT = (1<<0);
  private static final int MARKED_AS_ERROR = (1<<1);
  private byte flags[];                                                   // extra cell info

  public boolean IsSingleDigit ( int cell ) {
    return ( flags[cell] & IS_SINGLE_DIGIT ) != 0;
  }
  public void SetSingleDigit ( int cell, boolean single ) {
    if ( single )
      flags[cell] |= IS_SINGLE_DIGIT;
    else
      flags[cell] &= ~IS_SINGLE_DIGIT;
  }

  public boolean IsMarkedAsError ( int cell ) {
    return ( flags[cell] & MARKED_AS_ERROR ) != 0;
  }
  public void SetMarkedAsError ( int cell, boolean marked ) {
    if ( marked )
      flags[cell] |= MARKED_AS_ERROR;
    else
      flags[cell] &= ~MARKED_AS_ERROR;
  }

  //
  // Public time-related data
  //
  public long startTime;              // when the player started working on this grid
  public boolean abortMe;
  public boolean finished;            // whether the game's solved or not

  public int maxLevel;

  //
  // things the puzzle builder fills in
  //
  public int gridAdjust;
  public int gridNumber;              // the grid number, if it's a stored grid
  public byte difficulty;             // the puzzle's rating
  public String notes;

  //
  // These are the fields that all grids must have.
  //
  public byte [ ] solution;           // solution for the grid
  public short [ ] state;             // current completion state for the grid
  public byte [ ] cellMarker;

  //
  // Stack of checkpoints
  //
  private ArrayList<Checkpoint> checkpoints;

  //
  // Undo stack
  //
  private ArrayList<UndoEntry> undoList;
  private ArrayList<UndoEntry> redoList;

  public int currentPopup;

  public abstract boolean HasGroups ();

  //
  // Display callbacks. (Abstract functions must be defined in the specific puzzle class.)
  //
  public abstract int GetCellColour ( int cell );
  public abstract boolean IsFirstCellInGroup( int cell );
  public abstract String GetTotalString ( int cell );

  //
  // These functions may be overridden in the specific puzzle class.
  //
  public boolean IsClue ( int cell ) {
    return false;
  }
  public String GetOperatorString ( int cell ) {
    return null;
  }
  public boolean NeedsOperators () {
    return false;
  }

  /**
   * The arrays are 82 long so that cells 1-81 index them directly.
   */
  public Grid ( int number, int difficultyLevel, int adjust ) {
    gridNumber = number;
    gridAdjust = adjust;
    difficulty = (byte) difficultyLevel;
    solution = new byte [ 82 ];
    state = new short [ 82 ];
    cellMarker = new byte [ 82 ];
    flags = new byte [ 82 ];

    isPadModeSingle = true;

    checkpoints = new ArrayList<Checkpoint>( 4 );

    undoList = new ArrayList<UndoEntry>( INIT_UNDO_ENTRIES );
    redoList = new ArrayList<UndoEntry>( INIT_UNDO_ENTRIES );
  }

  //
  // Set a checkpoint to which all changes can be undone. This saves the state, flags, numSingles and focus.
  //
  public void SetCheckpoint () {
    checkpoints.add( new Checkpoint() );
  }

  //
  // Get the elapsed time during the game (appending that time to the String). If the puzzle's just been
  // loaded, the elapsed time is the time stored in object. Otherwise, it's the time since the puzzle was started.
  //
  public void GetElapsedTime ( StringBuffer elapsedTime, boolean timeStored ) {
    long seconds;

    // When timeStored is set, startTime holds elapsed milliseconds rather than a start time.
    // Example: 3725 seconds appends "1 hours, 2 minutes, 5 seconds".
    if ( timeStored )
      seconds = startTime / 1000;
    else
      seconds = ( System.currentTimeMillis() - startTime ) / 1000;
    if ( seconds >= 3600 ) {
      elapsedTime.append( seconds / 3600 );
      seconds %= 3600;
      elapsedTime.append( " hours, " );
    }
    if ( seconds >= 60 ) {
      elapsedTime.append( seconds / 60 );
      seconds %= 60;
      elapsedTime.append( " minutes, " );
    }
    elapsedTime.append( seconds );
    elapsedTime.append( " seconds" );
  }


  //
  // Test whether a checkpoint has been set.
  //
  public boolean HasCheckpoint () {
    return !checkpoints.isEmpty();
  }

  //
  // Restore the last checkpoint. If none are set, return false.
  //
  public boolean RestoreCheckpoint () {

    int size = checkpoints.size();
    if ( size == 0 )
      return false;                                   // no checkpoint, don't mess with the grid
    // The checkpoint is removed from the stack, so the grid takes over its arrays without copying
    // and no other checkpoint shares them.
    Checkpoint checkpoint = checkpoints.remove( size - 1 );
    state = checkpoint.cpState;
    flags = checkpoint.cpFlags;
    numSingles = checkpoint.cpNumSingles;
    buttonWithFocus = checkpoint.focus;
    return true;
  }

  //
  // Generic Undo/Redo functions
  //
  public UndoEntry PopUndo () {                       // remove last undo-able action
    int size = undoList.size();
    if ( size <= 0 )
      return null;
    return undoList.remove( size - 1 );
  }
  public void PushUndo ( UndoEntry undoEntry ) {            // add undo entry
    // Once 64 entries are held, the oldest entry (index 0) is dropped, so the list never grows
    // past MAX_UNDO_ENTRIES.
    if ( undoList.size() >= MAX_UNDO_ENTRIES )
      undoList.remove( 0);
    undoList.add( undoEntry );
  }
  public void NewUndo ( int cell, int state, boolean isSingle, boolean isMarkedAsError ) {     // create and push an undo entry
    PushUndo( new UndoEntry( cell, state, isSingle, isMarkedAsError ) );
  }
  public boolean IsUndoListEmpty () {
    return undoList.isEmpty();
  }

  public UndoEntry PopRedo () {      // remove last redo-able action
    int size = redoList.size();
    if ( size <= 0 )
      return null;
    return redoList.remove( size - 1 );
  }
  public void PushRedo ( UndoEntry undoEntry ) {        // add redo entry
    // Same cap as the undo list.
    if ( redoList.size() >= MAX_UNDO_ENTRIES )
      redoList.remove( 0);
    redoList.add( undoEntry );
  }
  public boolean IsRedoListEmpty () {
    return redoList.isEmpty();
  }

  public void ClearUndoInfo () {
    undoList.clear();
    redoList.clear();
  }

  //
  // Convert a number to a String pencil marker (as a letter, not a number).
  //
  public static String GetCellMarker ( int value ) {
    int markerID;

    // Returns null for 0 or below. The character buffer is static and reused between calls.
    // Example: 1 gives 'A', 26 gives 'Z', 27 gives 'A','A' and 28 gives 'A','B'.
    if ( value <= 0 )
      return null;
    if ( markerChars == null )
      markerChars = new char[3];
    markerID = value - 1;
    if ( markerID < 26 ) {
      markerChars[0] = (char) ( markerID + 'A' );
      markerChars[1] = '\0';
    } else {
      // Two letters are used from 27 up. Example: markerID 27 gives 27/26 + 'A' - 1 = 'A', then 27
      // % 26 + 'A' = 'B'.
      markerChars[0] = (char) ( markerID / 26 + 'A' - 1 );
      markerChars[1] = (char) ( markerID % 26 + 'A' );
      markerChars[2] = '\0';
    }
    return new String( markerChars, 0, markerID < 26 ? 1 : 2 );
  }

  //
  // Return row index/column index/square index (starting from 0) that a cell is in
  //
  public static int BaseGroupOf ( int cell, int groupType ) {
    // Any other groupType gives 0.
    switch ( groupType ) {
      case ROW:
        return (cell - 1) / 9;
      case COLUMN:
        return (cell - 1) % 9;
      case SQUARE:
        // Square index is the band of three rows times 3, plus the stack of three columns.
        // Example: cell 41 gives (40/27)*3 + (40%9)/3 = 3 + 1 = 4, the middle square.
        return ( ( ( cell - 1 ) / 27 ) * 3 ) + ( ( ( cell - 1 ) % 9 ) / 3 );
    }
    return 0;
  }
  /**
   * Uses the same formulas as BaseGroupOf. An unknown groupType gives null.
   */
  public static byte [ ] CellsInBaseGroupOf( int cell, int groupType ) {
    switch ( groupType ) {
      case ROW:
        return rows[(cell - 1) / 9];
      case COLUMN:
        return columns[(cell - 1) % 9];
      case SQUARE:
        return squares[( ( ( cell - 1 ) / 27 ) * 3 ) + ( ( ( cell - 1 ) % 9 ) / 3 )];
    }
    return null;
  }
  public static byte [ ] CellsInBaseGroup( int baseGroup, int groupType ) {
    switch ( groupType ) {
      case ROW:
        return rows[baseGroup];
      case COLUMN:
        return columns[baseGroup];
      case SQUARE:
        return squares[baseGroup];
    }
    return null;
  }

  /**
   * Value 1 maps to bit 0 and value 9 to bit 8 (256), so the digits 1-9 fit within the 511 mask.
   */
  public static final int NumToMask ( int value ) {
    return ( 1 << ( value - 1 ) );
  }

}
