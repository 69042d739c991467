/*
 * Runs the main screen under Robolectric, reading and writing its preference file directly. Tests
 * check how stored type, level and saved-grid state set the screen, how picks move the red frame
 * and the pressed level button, and the rules and help popups. They also build puzzles of each
 * type, checked with the Screens helpers, abort a build, rebuild by puzzle number, resume a saved
 * grid, and store settings on pause.
 */
package com.privenix.addokuplus;

import static com.privenix.addokuplus.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

	/**
	 * The chosen type shows as a red frame colour behind its button; the others are colour 0.
	 */
	private static int frameColour(AddokuPlus main, int frame) {
		return ((ColorDrawable) main.findViewById(frame).getBackground()).getColor();
	}

	/**
	 * Returns the resource that the level button's background came from: btn_down for the chosen
	 * level, btn_up for the rest.
	 */
	private static int levelImage(AddokuPlus main, int level) {
		return shadowOf(main.findViewById(level).getBackground()).getCreatedFromResId();
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("AddokuPlusPrefs", Context.MODE_PRIVATE);
	}

	@Test
	public void startShowsStoredTypeAndLevelAndResumeOnlyWithASavedGrid() throws Exception {
		// Stored values are zero-based. Type 2 shows as Sugaku and level 4 presses button Five, as
		// the settings test also shows with Addoku as type 1 and Nine as level 8. An empty save
		// file with state unfinished is enough to turn on Resume.
		prefs().edit().putInt("version", 2).putInt("type", 2).putInt("level", 4)
				.putInt("state", AddokuPlus.PUZZLE_UNFINISHED).commit();
		RuntimeEnvironment.getApplication().openFileOutput(AddokuPlus.savedGridFile, 0).close();
		AddokuPlus main = startMain();
		assertEquals(0xffff0000, frameColour(main, R.id.sugaku_button_bg));
		assertEquals(0, frameColour(main, R.id.sudoku_button_bg));
		assertEquals(R.drawable.btn_down, levelImage(main, R.id.buttonFive));
		assertTrue(main.findViewById(R.id.resume_button).isEnabled());

		RuntimeEnvironment.getApplication().deleteFile(AddokuPlus.savedGridFile);
		// With the save file gone, a fresh start leaves Resume off even though the stored state
		// still says unfinished.
		assertFalse(startMain().findViewById(R.id.resume_button).isEnabled());
	}

	@Test
	public void pickingATypeMovesTheRedFrame() {
		AddokuPlus main = startMain();
		main.findViewById(R.id.addoku_button).performClick();
		assertEquals(0xffff0000, frameColour(main, R.id.addoku_button_bg));
		assertEquals(0, frameColour(main, R.id.sudoku_button_bg));
	}

	@Test
	public void pickingALevelPressesItsButtonAndRaisesTheOldOne() {
		AddokuPlus main = startMain();
		main.findViewById(R.id.buttonSeven).performClick();
		assertEquals(R.drawable.btn_down, levelImage(main, R.id.buttonSeven));
		// Choosing Seven leaves button One raised.
		assertEquals(R.drawable.btn_up, levelImage(main, R.id.buttonOne));
	}

	@Test
	public void longPressOnATypeShowsItsRulesUntilClosed() {
		AddokuPlus main = startMain();
		main.findViewById(R.id.sugaku_button).performLongClick();
		PopupWindow popup = latestPopup();
		View content = popup.getContentView();
		assertEquals(main.getString(R.string.sugaku_rules),
				((TextView) content.findViewById(R.id.simpletexttext)).getText().toString());
		content.findViewById(R.id.simpletext_close).performClick();
		// The rules stay on screen until the popup's own close button is pressed.
		assertFalse(popup.isShowing());
	}

	@Test
	public void helpPopupOpensTheTutorialOrCloses() {
		AddokuPlus main = startMain();
		main.findViewById(R.id.help_button).performClick();
		PopupWindow popup = latestPopup();
		popup.getContentView().findViewById(R.id.main_help_tutorial).performClick();
		assertFalse(popup.isShowing());
		assertEquals(AddokuPlusHelp.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		main.findViewById(R.id.help_button).performClick();
		popup = latestPopup();
		popup.getContentView().findViewById(R.id.main_help_close).performClick();
		assertFalse(popup.isShowing());
		// Closing the help starts no activity.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void newSudokuOpensTheGridWithItsClues() throws Exception {
		AddokuPlus main = startMain();
		SudokuGrid grid = (SudokuGrid) newPuzzle(main, R.id.sudoku_button, R.id.buttonOne);
		AddokuPlusGrid screen = openGrid(main).get();
		// The grid screen shows the same Grid object that the build left in curGrid.
		assertSame(grid, screen.grid);
		assertValidSudoku(grid);
		int clues = 0;
		for (int cell = 1; cell <= 81; cell++) {
			if (!grid.IsClue(cell))
				continue;
			clues++;
			assertEquals(Grid.NumToMask(grid.solution[cell]), grid.state[cell]);
			// Each clue is shown in opaque blue, with its solution already in the cell.
			assertEquals(0xff0000ff, ((Button) screen.findViewById(cell)).getCurrentTextColor());
		}
		// At least 17 clues are needed for a Sudoku with a single solution, and fewer than 81
		// leaves something to fill. Each clue counts as a single.
		assertTrue(clues >= 17 && clues < 81);
		assertEquals(clues, grid.numSingles);
	}

	/**
	 * Builds a cage puzzle of the given type and level, then checks it is the grid on screen, has
	 * a valid Sudoku solution and has cages that fit it.
	 */
	private static AddokuGrid newCagePuzzleOnTheGridScreen(int typeButton, int levelButton) throws Exception {
		AddokuPlus main = startMain();
		AddokuGrid grid = (AddokuGrid) newPuzzle(main, typeButton, levelButton);
		assertSame(grid, openGrid(main).get().grid);
		assertValidSudoku(grid);
		assertCagesMet(grid);
		return grid;
	}

	@Test
	public void newAddokuOpensTheGridWithCagesThatMeetTheSolution() throws Exception {
		assertFalse(newCagePuzzleOnTheGridScreen(R.id.addoku_button, R.id.buttonFive) instanceof SugakuGrid);
	}

	@Test
	public void newSugakuOpensTheGridWithOperatorCagesThatMeetTheSolution() throws Exception {
		assertTrue(newCagePuzzleOnTheGridScreen(R.id.sugaku_button, R.id.buttonTen) instanceof SugakuGrid);
	}

	@Test
	public void aClickWhileBuildingOffersToAbortTheBuild() throws Exception {
		AddokuPlus main = startMain();
		main.findViewById(R.id.addoku_button).performClick();
		main.findViewById(R.id.buttonTen).performClick();
		main.findViewById(R.id.new_button).performClick();
		// A click while the level Ten build is running opens the abort dialog instead of choosing
		// Two.
		main.findViewById(R.id.buttonTwo).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Abort build?", shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitBuild(main);
		assertNull(AddokuPlus.curGrid);
		assertNull(shadowOf(main).getNextStartedActivity());
		// Confirming leaves no grid, starts no grid screen and leaves Two raised.
		assertEquals(R.drawable.btn_up, levelImage(main, R.id.buttonTwo));

		// an aborted attempt that ends in an exception is not built again
		AddokuPlus.curGrid = new AddokuGrid(1, 9, 0, main);
		// A builder message carrying an exception for a grid flagged abortMe drops the grid and
		// hides the spinner. No new build and no grid screen follow.
		AddokuPlus.curGrid.abortMe = true;
		main.messageHandler.obtainMessage(AddokuPlus.BUILDER_MSG, new RuntimeException()).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(AddokuPlus.curGrid);
		assertEquals(View.INVISIBLE, main.findViewById(R.id.spinner).getVisibility());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	private static void askFor(AddokuPlus main, String number) throws InterruptedException {
		main.findViewById(R.id.number_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Which puzzle?", shadowOf(dialog).getTitle());
		((EditText) shadowOf(dialog).getView()).setText(number);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		awaitBuild(main);
	}

	@Test
	public void aPuzzleNumberBuildsThatPuzzleAgainAndTextThatIsNoNumberBuildsNone() throws Exception {
		AddokuPlus main = startMain();
		main.findViewById(R.id.sugaku_button).performClick();
		main.findViewById(R.id.buttonThree).performClick();
		askFor(main, "4321");
		SugakuGrid first = (SugakuGrid) AddokuPlus.curGrid;
		assertEquals(4321, first.gridNumber);
		// Each openGrid takes the started intent, so the check at the end sees only what the last
		// request started.
		openGrid(main);

		askFor(main, "4321");
		SugakuGrid again = (SugakuGrid) AddokuPlus.curGrid;
		assertNotSame(first, again);
		// Asking for the same number again builds a new Grid with the same solution, cage totals
		// and operators, so the number replays the whole puzzle.
		assertArrayEquals(first.solution, again.solution);
		assertArrayEquals(first.groupResult, again.groupResult);
		assertArrayEquals(first.operator, again.operator);
		openGrid(main);

		// 8388609 is 2^23 + 1, so its low 23 bits give puzzle 1.
		askFor(main, "8388609"); // only the low 23 bits count
		assertEquals(1, AddokuPlus.curGrid.gridNumber);
		openGrid(main);

		askFor(main, "puzzle");
		// Text that is not a number leaves the last grid, number 1, in place and starts nothing.
		assertEquals(1, AddokuPlus.curGrid.gridNumber);
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void anAddokuBuildTakesItsFirstAttemptAndFallsBackOnItsBestLayout() throws Exception {
		AddokuPlus main = startMain();
		main.findViewById(R.id.addoku_button).performClick();
		main.findViewById(R.id.buttonOne).performClick();
		askFor(main, "3"); // a later try sets up its solver on a cell state that its cages rule out
		// GridBuilder seeds its Random with gridNumber + gridAdjust, so an adjust of 0 means
		// puzzle 3 came from its first seed.
		assertEquals(0, AddokuPlus.curGrid.gridAdjust);
		openGrid(main);

		main.findViewById(R.id.buttonTen).performClick();
		askFor(main, "9"); // the best try is the last of sixty
		assertCagesMet((AddokuGrid) AddokuPlus.curGrid);
	}

	@Test
	public void resumeReopensTheUnfinishedGridAsItWasLeft() throws Exception {
		AddokuPlus main = startMain();
		newPuzzle(main, R.id.sugaku_button, R.id.buttonOne);
		ActivityController<AddokuPlusGrid> controller = openGrid(main);
		Grid grid = controller.get().grid;
		enter(controller.get(), 5, 7);
		// Destroying the grid screen with an entry made saves the grid, and the idle lets the main
		// screen turn on Resume.
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.findViewById(R.id.resume_button).isEnabled());

		main.findViewById(R.id.resume_button).performClick();
		Grid resumed = openGrid(main).get().grid;
		assertNotSame(grid, resumed);
		assertArrayEquals(grid.solution, resumed.solution);
		assertEquals(Grid.NumToMask(7), resumed.state[5]);
		assertTrue(resumed.IsSingleDigit(5));
		// Resume reads the file into a new Grid with the same solution and entries, and deletes
		// the file.
		assertFalse(Arrays.asList(main.fileList()).contains(AddokuPlus.savedGridFile));
	}

	@Test
	public void settingsAreWrittenOnPauseAndReadAtStart() {
		ActivityController<AddokuPlus> controller =
				Robolectric.buildActivity(AddokuPlus.class).setup().windowFocusChanged(true);
		AddokuPlus main = controller.get();
		main.findViewById(R.id.addoku_button).performClick();
		main.findViewById(R.id.buttonNine).performClick();
		main.colourScheme = 0;
		main.switchNumPadVertical = true;
		// Pausing writes the type and level as zero-based values, Addoku as 1 and Nine as 8. The
		// restart then shows the colour scheme and pad orientation set here.
		controller.pause();
		SharedPreferences prefs = prefs();
		assertEquals(1, prefs.getInt("type", -1));
		assertEquals(8, prefs.getInt("level", -1));

		AddokuPlus restarted = startMain();
		assertEquals(0xffff0000, frameColour(restarted, R.id.addoku_button_bg));
		assertEquals(R.drawable.btn_down, levelImage(restarted, R.id.buttonNine));
		assertEquals(0, restarted.colourScheme);
		assertTrue(restarted.switchNumPadVertical);

		prefs.edit().putBoolean("hasAds", false).putInt("number", 41).commit();
		// With hasAds false and a stored number of 41, the New button offers puzzle 42.
		assertEquals("New # 42", ((Button) startMain().findViewById(R.id.new_button)).getText().toString());
	}
}
