/*
 * Runs the grid screen under Robolectric, mostly on a level-1 Sugaku that the Screens helpers
 * build through the main screen. Each test presses views by id as a player would, then checks the
 * Grid's cell masks, single-digit count, focus, undo and checkpoint state, markers and popups.
 * Cells are views 1 to 81, and pad digits are 100 plus the digit. A few tests go through the main
 * screen themselves, to get a Sudoku, to see the saved grid file or to check the main screen after
 * a finish. Steps that post work, such as dialogs and finishing, idle the main looper before the
 * asserts.
 */
package com.privenix.addokuplus;

import static com.privenix.addokuplus.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ObjectInputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GridScreenTest {

	/**
	 * Ids of the grid screen's action buttons. They sit just above the pad's digit range of 101 to
	 * 109.
	 */
	private static final int QUERY = 110, MODE = 111, NOTES = 112, UNDO = 113, REDO = 114, CLEAR = 115,
			CHECKPOINT = 116, RESTORE = 117, RESTART = 118;

	/** A digit that is not the cell's solution. */
	private static int wrongDigit(Grid grid, int cell) {
		// Sends 1 to 8 to the next digit and 9 to 1, so the result is always a digit from 1 to 9
		// other than the solution. For example, solution 4 gives 5 and solution 9 gives 9 % 9 + 1
		// = 1.
		return grid.solution[cell] % 9 + 1;
	}

	/**
	 * Reads a TextView in the most recent popup, so call it only after an action that opens one.
	 */
	private static String popupText(int textView) {
		return ((TextView) latestPopup().getContentView().findViewById(textView)).getText().toString();
	}

	@Test
	public void sugakuCagesAreDrawnWithColourDashedBorderTotalAndOperator() throws Exception {
		AddokuPlusGrid screen = sugakuGrid();
		SugakuGrid grid = (SugakuGrid) screen.grid;
		View cell = screen.findViewById(1); // always the first cell of its cage
		Bitmap bitmap = Bitmap.createBitmap(cell.getWidth(), cell.getHeight(), Bitmap.Config.ARGB_8888);
		cell.draw(new Canvas(bitmap));
		int[] cageColours = { 0xFFFFFFFF, 0xFFFAE6E6, 0xFFC4C5FF, 0xFF9FFFFF, 0xFFFFCE9D, 0xFFBDFDBD,
				0xFFD5EFFF, 0xFFFDCCE1, 0xFF92D0FE, 0xFFE8E8E8 };
		// The centre pixel is expected to be plain cage fill, away from the border, the total and
		// the operator image.
		assertEquals(cageColours[grid.GetCellColour(1)], bitmap.getPixel(cell.getWidth() / 2, cell.getHeight() / 2));
		int[] operatorColours = { 0xFF2E8B57, 0xFF1E60C0, 0xFFE07000, 0xFF8040A0 };
		// The operator of cell 1's cage indexes this four-entry table, so the tests take operators
		// to be 0 to 3.
		int operatorColour = operatorColours[grid.GroupOperator(grid.GroupOfCell(1))];
		int operatorPixels = 0, darkPixels = 0;
		for (int x = 0; x < bitmap.getWidth(); x++)
			for (int y = 0; y < bitmap.getHeight(); y++) {
				operatorPixels += bitmap.getPixel(x, y) == operatorColour ? 1 : 0;
				// Masking with 0x808080 keeps the top bit of red, green and blue, so a pixel
				// counts as dark when every channel is below 128. Alpha is ignored.
				darkPixels += (bitmap.getPixel(x, y) & 0x808080) == 0 ? 1 : 0;
			}
		assertTrue("the operator image is drawn", operatorPixels > 0);
		assertTrue("the dashed border and the total are drawn", darkPixels > 10);
	}

	@Test
	public void digitsAndPencilMarksGoIntoTheFocusedCellAndClearEmptiesIt() throws Exception {
		AddokuPlusGrid screen = sugakuGrid();
		Grid grid = screen.grid;
		enter(screen, 1, 5);
		assertEquals(Grid.NumToMask(5), grid.state[1]);
		assertTrue(grid.IsSingleDigit(1));
		assertEquals(1, grid.numSingles);

		// In pencil mode each digit press toggles that digit's bit. Presses of 2, 3, 2 leave the
		// earlier 5 plus the 3, so the cell holds two digits and numSingles drops from 1 to 0.
		click(screen, MODE);
		click(screen, 102);
		click(screen, 103);
		click(screen, 102);
		assertEquals(Grid.NumToMask(5) | Grid.NumToMask(3), grid.state[1]);
		assertFalse(grid.IsSingleDigit(1));
		assertEquals(0, grid.numSingles);

		screen.findViewById(107).performLongClick(); // back to single digits, and enters 7
		assertTrue(grid.isPadModeSingle);
		assertEquals(Grid.NumToMask(7), grid.state[1]);

		// Clearing empties the focused cell, and CLEAR turns off while that cell is empty.
		click(screen, CLEAR);
		assertEquals(0, grid.state[1]);
		assertEquals(0, grid.numSingles);
		assertFalse(screen.findViewById(CLEAR).isEnabled());
	}

	@Test
	public void undoAndRedoTakeBackAndRepeatEntriesAndFocusMoves() throws Exception {
		AddokuPlusGrid screen = sugakuGrid();
		Grid grid = screen.grid;
		enter(screen, 1, 5);
		assertTrue(screen.findViewById(UNDO).isEnabled());
		enter(screen, 2, 6);
		// Moving the focus from cell 1 to cell 2 is an undo entry of its own. Three undos take
		// back the 6, then that focus move, then the 5, and three redos replay them in the reverse
		// order.
		click(screen, UNDO);
		assertEquals(0, grid.state[2]);
		assertEquals(2, grid.buttonWithFocus);
		click(screen, UNDO);
		assertEquals(1, grid.buttonWithFocus);
		click(screen, UNDO);
		assertEquals(0, grid.state[1]);
		assertEquals(0, grid.numSingles);

		click(screen, REDO);
		assertEquals(Grid.NumToMask(5), grid.state[1]);
		click(screen, REDO);
		assertEquals(2, grid.buttonWithFocus);
		click(screen, REDO);
		assertEquals(Grid.NumToMask(6), grid.state[2]);
		assertTrue(grid.IsSingleDigit(2));
		assertEquals(2, grid.numSingles);
	}

	@Test
	public void restoreBringsBackTheCheckpoint() throws Exception {
		AddokuPlusGrid screen = sugakuGrid();
		Grid grid = screen.grid;
		assertFalse(screen.findViewById(RESTORE).isEnabled());
		enter(screen, 1, 5);
		click(screen, CHECKPOINT);
		enter(screen, 2, 6);
		click(screen, 1);
		click(screen, CLEAR);
		// Restore brings back the cells, the single count and the focus as they were at the
		// checkpoint. It uses up that checkpoint, so RESTORE turns off, and UNDO is off too.
		click(screen, RESTORE);
		assertEquals(Grid.NumToMask(5), grid.state[1]);
		assertEquals(0, grid.state[2]);
		assertEquals(1, grid.numSingles);
		assertEquals(1, grid.buttonWithFocus);
		assertFalse(screen.findViewById(RESTORE).isEnabled());
		assertFalse(screen.findViewById(UNDO).isEnabled());
	}

	@Test
	public void restartAsksThenEmptiesEveryCellButTheClues() throws Exception {
		AddokuPlus main = startMain();
		SudokuGrid grid = (SudokuGrid) newPuzzle(main, R.id.sudoku_button, R.id.buttonOne);
		AddokuPlusGrid screen = openGrid(main).get();
		int cell = 1;
		// Finds the first cell that is not a clue. MainScreenTest shows a Sudoku has fewer than 81
		// clues, so this loop stops within the grid.
		while (grid.IsClue(cell))
			cell++;
		enter(screen, cell, 4);
		click(screen, RESTART);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Restart requested", shadowOf(dialog).getTitle());
		// Confirms the "Restart requested" dialog. The idle call then lets the restart's posted
		// work run before the cells are checked.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		int clues = 0;
		for (int c = 1; c <= 81; c++) {
			assertEquals(grid.IsClue(c) ? Grid.NumToMask(grid.solution[c]) : 0, grid.state[c]);
			clues += grid.IsClue(c) ? 1 : 0;
		}
		// After a restart only the clues count as singles, and focus 0 means no cell has focus.
		assertEquals(clues, grid.numSingles);
		assertEquals(0, grid.buttonWithFocus);
	}

	@Test
	public void longPressOnACellSetsALetterMarkerAndAgainClearsIt() throws Exception {
		AddokuPlusGrid screen = sugakuGrid();
		Grid grid = screen.grid;
		screen.findViewById(5).performLongClick();
		screen.findViewById(9).performLongClick();
		// Markers are handed out in order, A to cell 5 and then B to cell 9. A second long press
		// on cell 5 clears its marker.
		assertEquals("A", Grid.GetCellMarker(grid.cellMarker[5]));
		assertEquals("B", Grid.GetCellMarker(grid.cellMarker[9]));
		screen.findViewById(5).performLongClick();
		assertNull(Grid.GetCellMarker(grid.cellMarker[5]));
	}

	@Test
	public void infoPopupCountsWrongEntriesAndShowMarksThemAndRemoveClearsThem() throws Exception {
		AddokuPlusGrid screen = sugakuGrid();
		Grid grid = screen.grid;
		click(screen, QUERY);
		// With nothing entered, the popup reports no wrong entries and keeps its Show button
		// invisible.
		assertTrue(popupText(R.id.infotext).contains("none of them is wrong"));
		assertEquals(View.INVISIBLE, latestPopup().getContentView().findViewById(R.id.info_show).getVisibility());
		latestPopup().getContentView().findViewById(R.id.info_close).performClick();

		enter(screen, 1, wrongDigit(grid, 1));
		enter(screen, 2, grid.solution[2]);
		click(screen, QUERY);
		String text = popupText(R.id.infotext);
		assertTrue(text, text.startsWith("Puzzle number " + grid.gridNumber + ", level 1."));
		assertTrue(text, text.contains("filled in 2 of 81 cells; 1 of them is wrong."));
		assertTrue(text, text.contains("seconds"));
		// Show marks only the wrong entry in cell 1, not the right one in cell 2.
		latestPopup().getContentView().findViewById(R.id.info_show).performClick();
		assertTrue(grid.IsMarkedAsError(1));
		assertFalse(grid.IsMarkedAsError(2));

		click(screen, QUERY);
		// Remove empties the wrong entries and keeps the right ones.
		latestPopup().getContentView().findViewById(R.id.info_remove).performClick();
		assertEquals(0, grid.state[1]);
		assertEquals(Grid.NumToMask(grid.solution[2]), grid.state[2]);
	}

	@Test
	public void longPressOnActionButtonsShowsTheirHelpAndTheGridHelpSwitchesPadAndScheme() throws Exception {
		AddokuPlusGrid screen = sugakuGrid();
		screen.findViewById(UNDO).performLongClick();
		// A long press on an action button shows that button's help string in the simple text
		// popup.
		assertEquals(screen.getString(R.string.padundohelp), popupText(R.id.simpletexttext));
		latestPopup().getContentView().findViewById(R.id.simpletext_close).performClick();

		View digitOne = screen.findViewById(101);
		int[] rulesBefore = ((RelativeLayout.LayoutParams) digitOne.getLayoutParams()).getRules();
		screen.findViewById(QUERY).performLongClick();
		// The switch flips the main activity's switchNumPadVertical. The RIGHT_OF rule on digit
		// 1's layout changes, which shows the pad was laid out again.
		latestPopup().getContentView().findViewById(R.id.grid_help_switch).performClick();
		assertTrue(AddokuPlus.mainActivity.switchNumPadVertical);
		assertNotEquals(rulesBefore[RelativeLayout.RIGHT_OF],
				((RelativeLayout.LayoutParams) digitOne.getLayoutParams()).getRules()[RelativeLayout.RIGHT_OF]);

		screen.findViewById(QUERY).performLongClick();
		// The scheme button in the grid help is labelled with scheme1_button, and pressing it sets
		// colourScheme to 0.
		assertEquals(screen.getString(R.string.scheme1_button), popupText(R.id.grid_help_scheme));
		latestPopup().getContentView().findViewById(R.id.grid_help_scheme).performClick();
		assertEquals(0, AddokuPlus.mainActivity.colourScheme);

		screen.findViewById(QUERY).performLongClick();
		PopupWindow help = latestPopup();
		// The tutorial button closes the help popup and starts AddokuPlusHelp.
		help.getContentView().findViewById(R.id.grid_help_tutorial).performClick();
		assertFalse(help.isShowing());
		assertEquals(AddokuPlusHelp.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void notesAreWrittenOnTheNotesScreenAndKeptWithTheGrid() throws Exception {
		AddokuPlus main = startMain();
		newPuzzle(main, R.id.sugaku_button, R.id.buttonOne);
		ActivityController<AddokuPlusGrid> controller = openGrid(main);
		AddokuPlusGrid screen = controller.get();
		click(screen, NOTES);
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(AddokuPlusNotes.class.getName(), intent.getComponent().getClassName());
		// The notes screen is built by hand from the intent that the grid screen recorded, because
		// Robolectric only records activity starts and does not run them.
		AddokuPlusNotes notes = Robolectric.buildActivity(AddokuPlusNotes.class, intent).setup().get();
		((EditText) notes.findViewById(R.id.notetext)).setText("7 goes in the corner");
		notes.findViewById(R.id.notes_close).performClick();
		assertTrue(notes.isFinishing());
		assertEquals("7 goes in the corner", screen.grid.notes);

		// Pausing and stopping the grid screen writes the grid to savedGridFile as a serialized
		// object. Reading it back shows the notes travel with the grid.
		controller.pause().stop();
		try (ObjectInputStream in = new ObjectInputStream(screen.openFileInput(AddokuPlus.savedGridFile))) {
			assertEquals("7 goes in the corner", ((Grid) in.readObject()).notes);
		}
	}

	/**
	 * Enters the solution in every non-clue cell, except wrongCell, which gets a wrong digit.
	 * Passing a cell number outside 1 to 81 fills the grid correctly.
	 */
	private static void fillAll(AddokuPlusGrid screen, int wrongCell) {
		Grid grid = screen.grid;
		for (int cell = 1; cell <= 81; cell++)
			if (!grid.IsClue(cell))
				enter(screen, cell, cell == wrongCell ? wrongDigit(grid, cell) : grid.solution[cell]);
	}

	@Test
	public void aRightGridIsCongratulatedAndFinishedAndAWrongOneGetsErrors() throws Exception {
		AddokuPlus main = startMain();
		newPuzzle(main, R.id.sugaku_button, R.id.buttonOne);
		AddokuPlusGrid screen = openGrid(main).get();
		// With cell 40 wrong, filling the last cell brings up the "Errors" dialog, and no
		// congratulations popup is shown.
		fillAll(screen, 40);
		assertEquals("Errors", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNull(latestPopup());

		enter(screen, 40, screen.grid.solution[40]);
		// (?s) lets the dot match line breaks, so the congratulations text may span several lines.
		assertTrue(popupText(R.id.congrats_part_1).matches("(?s)Congratulations.*Your time: .*seconds"));
		latestPopup().getContentView().findViewById(R.id.congrats_close).performClick();
		assertTrue(screen.grid.finished);
		assertTrue(screen.isFinishing());
		// After the idle, the main screen no longer offers Resume and the saved grid file is gone.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(main.findViewById(R.id.resume_button).isEnabled());
		assertFalse(java.util.Arrays.asList(main.fileList()).contains(AddokuPlus.savedGridFile));
	}

	@Test
	public void aGridThatCannotBeReadShowsAnErrorAndCloses() {
		startMain();
		// curGrid is cleared after the main screen starts, so the grid screen opens with no grid.
		// It then shows grid_read_error and finishes when that popup is closed.
		AddokuPlus.curGrid = null;
		AddokuPlusGrid screen = Robolectric.buildActivity(AddokuPlusGrid.class).setup().windowFocusChanged(true).get();
		assertEquals(screen.getString(R.string.grid_read_error), popupText(R.id.simpletexttext));
		latestPopup().getContentView().findViewById(R.id.simpletext_close).performClick();
		assertTrue(screen.isFinishing());
	}
}
