package com.privenix.addokuplus;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Base for the game's popups. Each subclass constructor inflates its layout, records itself in the
 * activity's current-popup field (0 means none), and shows itself.
 */
public class Popup implements View.OnClickListener, PopupWindow.OnDismissListener
{
	static final int INFO_POPUP = 2;
	static final int NOTES_POPUP = 1;
	static final int CONGRATS_POPUP = 3;
	static final int MAIN_HELP_POPUP = 6;
	static final int GRID_HELP_POPUP = 7;
	static final int RETURN_AD_POPUP = 5;

	PopupWindow popup;
	LinearLayout layout;
	private LinearLayout popupLayout;
	private short outerWidth, outerHeight;
	private short left, top;

	Popup(int layoutID, Activity app, View gridAnchor)
	{
		Initialize(layoutID, app, gridAnchor);
	}

	void ShowPopup(View gridAnchor)
	{
		// Now actually display the popup.  We specify the outer width and height
		// which includes the border.
		popup = new PopupWindow(popupLayout,
			outerWidth, outerHeight, true);
		// Every subclass's onDismiss runs however the window closes, not only from a button.
		popup.setOnDismissListener(this);
		popup.showAtLocation(gridAnchor, Gravity.START | Gravity.TOP,
			left, top);
	}

	public void onClick(View arg0) { }
	public void onDismiss() { }

	private void Initialize(int layoutID, Activity app, View gridAnchor)
	{
		// In portrait, the popup height is at most 1.5 times the width;
		// otherwise the popup is square.
		// Always work out width and height based on the outer measurements,
		// since the linear layout takes care of the inner dimensions.
		short outerBorder = (short)Integer.parseInt(
			app.getResources().getString(R.string.outer_border_width));
		int[] location = new int[2];

		outerWidth = (short)gridAnchor.getWidth();
		outerHeight = (short)gridAnchor.getHeight();
		short popupWidth = outerWidth, popupHeight = outerHeight;
		if (outerWidth < outerHeight)
		{
			// In portrait, a 600x1000 grid gives a 600x900 popup. In landscape, 1000x600 gives
			// 600x600.
			popupHeight = (short)(outerWidth * 1.5f);
			if (popupHeight > outerHeight)
				popupHeight = outerHeight;
		}
		else
		{
			popupWidth = outerHeight;
		}

		// With a border of 5 this takes 20 off each side, so 600x900 becomes 580x880. The margins
		// below then take 2 * border per axis.
		popupHeight -= 4 * outerBorder;
		popupWidth -= 4 * outerBorder;

		// Get the absolute coordinates of the top left corner of the grid.
		gridAnchor.getLocationOnScreen(location);
		left = (short)location[0];
		top = (short)location[1];

		// First we inflate the main outer popup layout:
		LayoutInflater inflater = app.getLayoutInflater();
		// Inflated with no parent, so the inner layout gets its size only from the params added
		// below.
		popupLayout = (LinearLayout)inflater.inflate(R.layout.popup, null);

		// Now we inflate the inner contents for this particular popup.
		LinearLayout container = (LinearLayout)
			popupLayout.findViewById(R.id.popupcontainer);
		layout = (LinearLayout)inflater.inflate(layoutID, null);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			popupWidth, popupHeight);
		params.gravity = Gravity.CENTER;
		params.setMargins(outerBorder, outerBorder, outerBorder, outerBorder);
		container.addView(layout, params);
	}

	static void Show(int popupID, Activity app, View gridAnchor)
	{
		Show(popupID, app, gridAnchor, null);
	}

	static void Show(int popupID, Activity app, View gridAnchor, PopupWindow.OnDismissListener dsl)
	{
		switch (popupID)
		{
		case NOTES_POPUP:
			new NotesPopup(app, gridAnchor);
			break;
		case INFO_POPUP:
			new InfoPopup(app, gridAnchor);
			break;
		case CONGRATS_POPUP:
			new CongratulationsPopup(app, gridAnchor);
			break;
		case MAIN_HELP_POPUP:
			new MainHelpPopup(app, gridAnchor);
			break;
		case GRID_HELP_POPUP:
			new GridHelpPopup(app, gridAnchor);
			break;
		// Any other id is passed to SimpleTextPopup, which uses it as a string resource id for the
		// text.
		default:
			new SimpleTextPopup(app, gridAnchor, popupID);
			break;
		}
	}

	private static class NotesPopup extends Popup
	{
		private AddokuPlusGrid app;

		NotesPopup(Activity a, View gridAnchor)
		{
			super(R.layout.notes, a, gridAnchor);
			app = (AddokuPlusGrid)a;

			Button savebutton = (Button)layout.findViewById(R.id.notes_close);
			EditText e = (EditText)layout.findViewById(R.id.notetext);

			// With no saved notes, only the hint shows.
			if (app.grid.notes != null)
			{
				e.setText(app.grid.notes, TextView.BufferType.EDITABLE);
				Editable t = e.getText();
				// Puts the cursor after the existing text so typing appends.
				Selection.setSelection(t, t.length());
				e.setCursorVisible(true);
			}
			e.setHint(app.resources.getString(R.string.note_hint));

			e.setMovementMethod(new ScrollingMovementMethod());
			e.setInputType(e.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			// Kept on the activity so its SaveNotes, called from onDismiss, has the edit box.
			app.notesText = e;
			savebutton.setOnClickListener(this);
			app.grid.currentPopup = NOTES_POPUP;

			// Now actually display the popup.  If there's an exception,
			// we just swallow it.
			try {
				ShowPopup(gridAnchor);
			}
			catch (Exception e2)
			{
			}
		}

		// Handles clicking on the close button.
		public void onClick(View v)
		{
			// Just close this window.
			app.grid.currentPopup = 0;
			popup.dismiss();
		}

		// When the popup is dismissed by any method, make sure we save
		// the notes.
		public void onDismiss()
		{
			// Runs on every dismissal path, including the close button.
			app.SaveNotes();
		}
	}

	private static class MainHelpPopup extends Popup
	{
		private AddokuPlus app;
		private Button tutorialButton;

		MainHelpPopup(Activity a, View gridAnchor)
		{
			super(R.layout.main_help, a, gridAnchor);
			app = (AddokuPlus)a;

			// Now setup the rest of the buttons.
			Button button = (Button)layout.findViewById(R.id.main_help_close);
			button.setOnClickListener(this);
			tutorialButton = (Button)layout.findViewById(R.id.main_help_tutorial);
			tutorialButton.setOnClickListener(this);

			app.SetCurrentPopup(MAIN_HELP_POPUP);
			ShowPopup(gridAnchor);
		}

		// Handles clicking on the close button.
		public void onClick(View v)
		{
			// The tutorial button opens help and then falls through, so every button also closes
			// the popup.
			if (v == tutorialButton)
			{
				// Launch the AddokuPlusHelp activity.
				app.startActivity(new Intent(app, AddokuPlusHelp.class));
			}
			app.SetCurrentPopup(0);
			popup.dismiss();
		}
	}

	private static class GridHelpPopup extends Popup
	{
		private AddokuPlusGrid app;
		private Button tutorialButton, switchButton, schemeButton;

		GridHelpPopup(Activity a, View gridAnchor)
		{
			super(R.layout.grid_help, a, gridAnchor);
			app = (AddokuPlusGrid)a;

			// Now setup the rest of the buttons.
			Button button = (Button)layout.findViewById(R.id.grid_help_close);
			button.setOnClickListener(this);
			schemeButton = (Button)layout.findViewById(R.id.grid_help_scheme);
			// colourScheme is toggled between 0 and 1 below. The label names the scheme a tap
			// would switch to.
			if (AddokuPlus.mainActivity.colourScheme > 0)
				schemeButton.setText(app.resources.getString(R.string.scheme1_button));
			schemeButton.setOnClickListener(this);
			tutorialButton = (Button)layout.findViewById(R.id.grid_help_tutorial);
			tutorialButton.setOnClickListener(this);
			switchButton = (Button)layout.findViewById(R.id.grid_help_switch);
			switchButton.setOnClickListener(this);

			app.grid.currentPopup = GRID_HELP_POPUP;
			ShowPopup(gridAnchor);
		}

		// Handles clicking on the close button.
		public void onClick(View v)
		{
			if (v == switchButton)
			{
				// Orientation 0 flips only the horizontal number-pad order; any other value flips
				// the vertical one.
				if (app.layoutOrientation == 0)
					AddokuPlus.mainActivity.switchNumPadHorizontal =
						!AddokuPlus.mainActivity.switchNumPadHorizontal;
				else
					AddokuPlus.mainActivity.switchNumPadVertical =
						!AddokuPlus.mainActivity.switchNumPadVertical;
				app.SetupNumPadOrder();
			}
			else if (v == schemeButton)
			{
				AddokuPlus.mainActivity.colourScheme =
					1 - AddokuPlus.mainActivity.colourScheme;
				// Drawing info is rebuilt first, then every cell is redrawn in the new colours.
				app.SetupDrawingInfo();
				app.MarkAllCellsChanged();
			}
			else if (v == tutorialButton)
			{
				// Launch the AddokuPlusHelp activity.
				app.startActivity(new Intent(app, AddokuPlusHelp.class));
			}
			app.grid.currentPopup = 0;
			popup.dismiss();
		}
	}

	private static class InfoPopup extends Popup
	{
		private AddokuPlusGrid app;
		private Button closeButton, removeButton, showButton;

		InfoPopup(Activity a, View gridAnchor)
		{
			super(R.layout.gridinfo, a, gridAnchor);
			app = (AddokuPlusGrid)a;

			// Setup the text view.
			TextView tv = (TextView)layout.findViewById(R.id.infotext);
			tv.setMovementMethod(new ScrollingMovementMethod());

			// Now setup the rest of the buttons.
			closeButton = (Button)layout.findViewById(R.id.info_close);
			closeButton.setOnClickListener(this);
			showButton = (Button)layout.findViewById(R.id.info_show);
			showButton.setOnClickListener(this);
			removeButton = (Button)layout.findViewById(R.id.info_remove);
			removeButton.setOnClickListener(this);

			// This must come after the buttons are found, because GetInfoText hides Show and
			// Remove.
			tv.setText(GetInfoText());
			app.grid.currentPopup = INFO_POPUP;

			// Now show the popup.
			ShowPopup(gridAnchor);
		}

		// Handles clicking on the buttons.
		public void onClick(View v)
		{
			Grid grid = app.grid;
			if (v == closeButton)
			{
				// Just close this window.
				grid.currentPopup = 0;
				popup.dismiss();
				return;
			}

			// The Show and Remove buttons do things with any incorrect cells.
			// In both cases, we simply iterate over all cells, and do something
			// with the incorrect cells as appropriate.
			for (int cell = 1; cell <= 81; ++cell)
			{
				if (!grid.IsSingleDigit(cell)) continue;
				if (grid.state[cell] == (1 << (grid.solution[cell] - 1)))
					continue;
				// This cell is incorrect.
				if (v == removeButton)
				{
					app.ClearCell(cell);
				}
				else
				{
					// Show button: turn on the error mark.
					grid.SetMarkedAsError(cell, true);
					app.MarkCellChanged(cell);
				}
			}
			grid.currentPopup = 0;
			popup.dismiss();
		}

		private String GetInfoText()
		{
			Grid grid = app.grid;

			// Work out the number of clues, and the number of incorrect cells.
			int numClues = 0, numUserCells = 0, numIncorrect = 0;
			for (int cell = 1; cell <= 81; ++cell)
			{
				if (grid.IsClue(cell))
					++numClues;
				else
					++numUserCells;
				if (!grid.IsSingleDigit(cell)) continue;
				if (grid.state[cell] != (1 << (grid.solution[cell] - 1)))
					++numIncorrect;
			}

			StringBuffer b = new StringBuffer(256);
			b.append(app.resources.getString(R.string.puzzle_number));
			b.append(grid.gridNumber);
			b.append(app.resources.getString(R.string.puzzle_level));
			// difficulty is stored from 0 and shown from 1.
			b.append(grid.difficulty + 1);
			b.append(app.resources.getString(R.string.puzzle_completed_1));
			// numSingles counts clues too, so subtracting them leaves the cells filled by the
			// player.
			b.append(grid.numSingles - numClues);
			b.append(app.resources.getString(R.string.puzzle_completed_2));
			b.append(numUserCells);
			b.append(app.resources.getString(R.string.puzzle_completed_3));
			if (numIncorrect > 0)
			{
				b.append(numIncorrect);
				if (numIncorrect == 1)
					b.append(app.resources.getString(R.string.puzzle_1_wrong));
				else
					b.append(app.resources.getString(R.string.puzzle_n_wrong));
			}
			else
			{
				b.append(app.resources.getString(R.string.puzzle_0_wrong));
			}
			b.append(app.resources.getString(R.string.puzzle_time));
			grid.GetElapsedTime(b, false);
			b.append(app.resources.getString(R.string.puzzle_info_1));
			b.append(app.resources.getString(R.string.puzzle_info_2));

			// If there are no incorrect entries, then hide the Show/Remove buttons.
			if (numIncorrect == 0)
			{
				showButton.setVisibility(View.INVISIBLE);
				removeButton.setVisibility(View.INVISIBLE);
			}

			return b.toString();
		}
	}

	private static class CongratulationsPopup extends Popup
	{
		private AddokuPlusGrid app;

		CongratulationsPopup(Activity a, View gridAnchor)
		{
			super(R.layout.congrats, a, gridAnchor);
			app = (AddokuPlusGrid)a;

			// Write the text into the textview.
			TextView tv = (TextView)layout.findViewById(R.id.congrats_part_1);
			tv.setText(GetText());

			// Add a handler for the close button.
			Button button = (Button)layout.findViewById(R.id.congrats_close);
			button.setOnClickListener(this);

			app.grid.currentPopup = CONGRATS_POPUP;
			ShowPopup(gridAnchor);
		}

		// This method returns the actual text of the info box.
		private String GetText()
		{
			// Build up the string from the different chunks.
			StringBuffer b = new StringBuffer(256);
			b.append(app.resources.getString(R.string.congrats_part_1));
			app.grid.GetElapsedTime(b, false);
			return b.toString();
		}

		// Handles clicking on the close button.
		public void onClick(View v)
		{
			// Just close this window.
			app.grid.currentPopup = 0;
			popup.dismiss();
			// The puzzle is marked finished before the grid activity closes.
			app.grid.finished = true;

			// Finish the AddokuPlusGrid activity: this will take the person
			// back to the main AddokuPlus screen.
			app.finish();
		}
	}

	private static class SimpleTextPopup extends Popup
	{
		private Button closeButton;
		private AddokuPlus apApp;
		private AddokuPlusGrid apgApp;

		SimpleTextPopup(Activity a, View gridAnchor, int popupType)
		{
			super(R.layout.simpletext, a, gridAnchor);

			// Setup the text view.
			TextView tv = (TextView)layout.findViewById(R.id.simpletexttext);
			tv.setMovementMethod(new ScrollingMovementMethod());
			closeButton = (Button)layout.findViewById(R.id.simpletext_close);
			closeButton.setOnClickListener(this);
			// popupType is used directly as a string resource id.
			tv.setText(popupType);

			// Now make a note of where we came from.
			if (a instanceof AddokuPlus)
			{
				apApp = (AddokuPlus)a;
				apApp.SetCurrentPopup(popupType);
			}
			else
			{
				apgApp = (AddokuPlusGrid)a;
				// grid can be null here, so the popup id is recorded only when a grid exists.
				if (apgApp.grid != null)
					apgApp.grid.currentPopup = popupType;
			}

			// Now show the popup.
			ShowPopup(gridAnchor);
		}

		// Handles clicking on the buttons.
		public void onClick(View v)
		{
			if (v == closeButton)
			{
				// Just close this window.
				if (apApp != null)
					apApp.SetCurrentPopup(0);
				else
				{
					// With no grid or a layout error, closing the message also ends the grid
					// activity.
					if ((apgApp.grid == null) || (apgApp.gridLayoutError))
						apgApp.finish();
					else
						apgApp.grid.currentPopup = 0;
				}
				popup.dismiss();
			}
		}
	}
}
