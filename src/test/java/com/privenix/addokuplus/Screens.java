package com.privenix.addokuplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives the screens as the app joins them: the main screen, its builder thread, the grid screen.
 */
class Screens {

	static AddokuPlus startMain() {
		return Robolectric.buildActivity(AddokuPlus.class).setup().windowFocusChanged(true).get();
	}

	/** Lets the builder threads finish and the main looper deliver their messages. */
	static void awaitBuild(AddokuPlus main) throws InterruptedException {
		View spinner = main.findViewById(R.id.spinner);
		// The build runs on its own thread: poll for up to 60 s, letting the main looper run what
		// it posts, until the spinner hides. A timeout does not fail here.
		long end = System.currentTimeMillis() + 60000;
		do {
			// The loop runs at least once, so messages already queued are delivered even if the
			// spinner is hidden.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		} while (spinner.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end);
	}

	/** Picks the type and level on the main screen and presses New. */
	static Grid newPuzzle(AddokuPlus main, int typeButton, int levelButton) throws InterruptedException {
		main.findViewById(typeButton).performClick();
		main.findViewById(levelButton).performClick();
		main.findViewById(R.id.new_button).performClick();
		awaitBuild(main);
		// Null when the build was aborted.
		return AddokuPlus.curGrid;
	}

	/** Opens the grid screen that the main screen started. */
	static ActivityController<AddokuPlusGrid> openGrid(AddokuPlus main) {
		// Takes the started intent off Robolectric's queue, so each open needs a new start.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertNotNull("the grid screen was started", intent);
		assertEquals(AddokuPlusGrid.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(AddokuPlusGrid.class, intent).setup().windowFocusChanged(true);
	}

	/** A fast puzzle (Sugaku, level 1) on the grid screen. */
	static AddokuPlusGrid sugakuGrid() throws InterruptedException {
		AddokuPlus main = startMain();
		newPuzzle(main, R.id.sugaku_button, R.id.buttonOne);
		return openGrid(main).get();
	}

	static void click(AddokuPlusGrid screen, int id) {
		screen.findViewById(id).performClick();
	}

	/** Taps the cell, then the digit on the number pad. */
	static void enter(AddokuPlusGrid screen, int cell, int digit) {
		click(screen, cell);
		// Pad digit buttons have ids 100 plus the digit.
		click(screen, 100 + digit);
	}

	static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	static void assertValidSudoku(Grid grid) {
		// Relies on ROW to SQUARE being consecutive.
		for (int type = Grid.ROW; type <= Grid.SQUARE; type++)
			for (int group = 0; group < 9; group++) {
				int digits = 0;
				for (byte cell : Grid.CellsInBaseGroup(group, type))
					digits |= Grid.NumToMask(grid.solution[cell]);
				// 511 has all nine digit bits set.
				assertEquals("every row, column and square holds 1 to 9", 511, digits);
			}
	}

	/** Every cell is in a cage with one first cell; no digit repeats; the total meets the operator. */
	static void assertCagesMet(AddokuGrid grid) {
		for (int group = 1; group <= grid.numGroups; group++) {
			int digits = 0, sum = 0, product = 1, largest = 0, firsts = 0;
			for (int cell = 1; cell <= 81; cell++) {
				if (grid.GroupOfCell(cell) != group)
					continue;
				int digit = grid.solution[cell];
				assertEquals("no digit repeats in a cage", 0, digits & Grid.NumToMask(digit));
				digits |= Grid.NumToMask(digit);
				sum += digit;
				product *= digit;
				largest = Math.max(largest, digit);
				if (grid.IsFirstCellInGroup(cell))
					firsts++;
			}
			assertEquals(1, firsts);
			int operator = grid.GroupOperator(group);
			// Subtract is the largest less the rest, 2 * largest - sum; divide is the largest over
			// the rest, largest squared over the product. e.g. 8, 4, 2: 16 - 14 = 2; 64 / 64 = 1.
			int total = operator == SugakuGrid.OP_ADD ? sum
					: operator == SugakuGrid.OP_SUB ? 2 * largest - sum
					: operator == SugakuGrid.OP_MUL ? product
					: largest * largest / product;
			assertEquals("cage " + group + " with operator " + operator, total, grid.groupResult[group]);
		}
		// A group of 0 means no cage.
		for (int cell = 1; cell <= 81; cell++)
			assertTrue("every cell is in a cage", grid.GroupOfCell(cell) > 0);
	}
}
