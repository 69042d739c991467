package com.privenix.addokuplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Locale;

/*******************************************************************************
 * This is the first activity loaded.
 * This screen decides what type of puzzle to present to AddokuPlusGrid and the
 * difficulty level.
 *****************************************************************************/
public class AddokuPlus extends Activity implements View.OnClickListener, View.OnLongClickListener {

	/**
	 * Indexed by puzzleType (0 Sudoku, 1 Addoku, 2 Sugaku), so the order must match typeButtons
	 * and typeBgs.
	 */
	private static final int[] rulesHelp = { 
		R.string.sudoku_rules, R.string.addoku_rules, R.string.sugaku_rules };
	/**
	 * Indexed by level 0..9; the position in this array is the level number written to settings.
	 */
	private static final int[] levelButtons = { 
		R.id.buttonOne, R.id.buttonTwo, R.id.buttonThree, R.id.buttonFour, R.id.buttonFive,
		R.id.buttonSix, R.id.buttonSeven, R.id.buttonEight, R.id.buttonNine, R.id.buttonTen };

	// keys to phone settings storage
	private static final String prefsName = "AddokuPlusPrefs";
	/**
	 * Stored under "version" on every write; a stored value of 0 or no value makes ReadSettings
	 * fall back to the old serialized settings files.
	 */
	private static final int prefsVersion = 2;
	private static final String settingsFile = "settings";
	private static final String settingsV11File = "settings1";

	public static final int DEBUG = 0;

	// builder thread messages
	public static final int BUILDER_MSG = 1;
	public static final int SOLVE_MSG = 2;

	// puzzle states
	public static final int NO_PUZZLE = 0;
	/**
	 * Private because it is only set while a builder thread runs; clicks in this state offer to
	 * abort instead of acting.
	 */
	private static final int BUILDING_PUZZLE = 1;
	/**
	 * The grid activity reports a new state back through SOLVE_MSG, with the state in arg1.
	 */
	public static final int SOLVING_PUZZLE = 2;
	public static final int PUZZLE_UNFINISHED = 3;

	public static final String savedGridFile = "grid";

	// static data shared with other activities
	public static AddokuPlus mainActivity;
	/**
	 * Shared with the other activities; replaced on every BuildGrid and set to null on destroy, on
	 * abort, or when the builder thread fails.
	 */
	public static Grid curGrid;

	// state information - not saved on rotation
	public MessageHandler messageHandler; // only used in this activity

	InterstitialAd interstitialAd;

	// settings information - saved whenever state changes

	public boolean switchNumPadVertical;
	public boolean switchNumPadHorizontal;
	public int colourScheme;
	
	private int state;
	private int puzzleType; // Sudoku, Addoku or Sugaku
	private int level; // 0 through 9
	private int lastPuzzleNumber; // game number from last new game in level
	private int currentPopup;

	// views configured on window focus changed (all start null)
	private Button newButton;
	private Button[] typeButtons = new Button[3];
	private View[] typeBgs = new View[3];
	private View mainLayout;

	/**
	 * Settings are read before the layout is inflated, so puzzleType, level and currentPopup are
	 * known when onWindowFocusChanged first configures the buttons.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init state
		messageHandler = new MessageHandler();
		mainActivity = this;

		ReadSettings();

		// if the application theme spec does not already force portrait,
		// force it on small screens
		ActivityInfo ainfo = null;
		// If the activity info cannot be read, ainfo stays null and the orientation is left
		// unchanged.
		try {
			ainfo = this.getPackageManager().getActivityInfo(this.getComponentName(),
					PackageManager.GET_META_DATA);
		} catch (Exception e) {	
			
		}
		if (ainfo != null
				&& ainfo.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			Point point = new Point();
			getWindowManager().getDefaultDisplay().getSize(point);
			// A screen under 720 pixels on either side is locked to portrait, e.g. 720x1280 stays
			// free, 480x800 is forced.
			if (point.x < 720 || point.y < 720) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
		
		// preload main layout
		mainLayout = getLayoutInflater().inflate(R.layout.main, null);
		setContentView(mainLayout);
		
		// ad_supported has already been loaded by ReadSettings, so a stored false skips ad setup
		// entirely.
		if (ad_supported) {
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });

            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getResources().getString(R.string.admob_ad_unit_id));
		}
	}

	/**************************************************************************
	 * Save nondefault state variables.
	 *************************************************************************/
	@Override
	public void onPause() {
		super.onPause();
		// Settings are written on every pause, so the last selected type, level and state survive
		// the process being killed.
		WriteSettings();
	}
	
	
	/**************************************************************************
	 * Check existence of saved grid, enable/disable the Resume button if
	 * no saved grid.
	 *************************************************************************/
	@Override
	public void onResume() {
		super.onResume();
		// SetLastButton may downgrade PUZZLE_UNFINISHED to NO_PUZZLE if the saved grid file has
		// gone, so it runs before anything relies on state.
		SetLastButton();
		SetNewButton();
	}
	
	/**************************************************************************
	 *  At termination of any solve functions when destroy not normally called.
	 *************************************************************************/
	@Override
	public void onStop() {
		super.onStop();
		// Runs from both onStop and onDestroy; it only changes SOLVING_PUZZLE, so running it twice
		// gives the same result.
		SetStateOnExit();
}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		SetStateOnExit();
		mainActivity = null;
		curGrid = null;
	}

	/**************************************************************************
	 * Configure buttons when window ready for processing.
	 *************************************************************************/
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// If object not created, build main state and present main screen
		if (newButton != null) {
			// The button setup runs once per activity instance; newButton doubles as the "already
			// configured" flag.
			return; // callback does only window focus - overlays not changed
		}

		// Initialize main screen button properties
		newButton = (Button) findViewById(R.id.new_button);
		typeButtons[0] = (Button) findViewById(R.id.sudoku_button);
		typeButtons[1] = (Button) findViewById(R.id.addoku_button);
		typeButtons[2] = (Button) findViewById(R.id.sugaku_button);

		typeBgs[0] = findViewById(R.id.sudoku_button_bg);
		typeBgs[1] = findViewById(R.id.addoku_button_bg);
		typeBgs[2] = findViewById(R.id.sugaku_button_bg);

		for (int i = 0; i < 3; ++i) {
			typeButtons[i].setOnClickListener(this);
			typeButtons[i].setOnLongClickListener(this);

			if (i == puzzleType) { // set initial type
				typeBgs[i].setBackgroundColor(0xffff0000);
			} else {
				typeBgs[i].setBackgroundColor(0x00000000);
			}
		}

		// Set initial level and and all configurable buttons enabled
		for (int i = 0; i < 10; ++i) {
			Button button = (Button) findViewById(levelButtons[i]);
			button.setOnClickListener(this);

			if (i == level) { // set initial level
				button.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_down));
			}
		}
		// A popup still recorded in settings is shown again, so it reappears after a restart or
		// rotation until SetCurrentPopup(0) clears it.
		if ( currentPopup != 0 ) {
			Popup.Show(currentPopup, this, mainLayout);
		}
	}

	/**************************************************************************
	 * Change state of unfinished saved grid and settings when abandoning the
	 * activity, so we detect what the last active puzzle was.
	 *************************************************************************/
	private void SetStateOnExit() {
		// Only a puzzle being solved is reclassified: unfinished becomes resumable, finished or
		// missing becomes NO_PUZZLE.
		if ( state == SOLVING_PUZZLE ) {
			// an unfinished puzzle can be resumed later
			if ( curGrid != null && !curGrid.finished ) {
				state = PUZZLE_UNFINISHED;
			} else {
				state = NO_PUZZLE;
			}
		}
		WriteSettings();
	}

	/**************************************************************************
	 * Process button click events (see onCreate for setting of click listener).
	 *************************************************************************/
	public void onClick(View srcLayout) {
		int viewLayoutID;

		// While a build runs, every click, whatever the view, only opens the abort dialog.
		if (state == BUILDING_PUZZLE) {
			KillBuild();
			return;
		}

		viewLayoutID = srcLayout.getId();

		// if srcLayout is puzzle type selector
		for (int i = 0; i < 3; ++i) {
			if (srcLayout == typeButtons[i]) {
				if (i != puzzleType) {
					typeBgs[puzzleType].setBackgroundColor(0x00000000);
					typeBgs[i].setBackgroundColor(0xffff0000);
					puzzleType = i;
				}
				return;
			}
		}

		// if src layout is puzzle level selector
		for (int i = 0; i < 10; ++i) {
			if (viewLayoutID == levelButtons[i]) {
				if (viewLayoutID != level) {

					Button prevLevelButton = (Button) findViewById(levelButtons[level]);
					prevLevelButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_up));

					Button levelButton = (Button) findViewById(levelButtons[i]);
					levelButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_down));
					level = i;
				}
				return;
			}
		}

		if (viewLayoutID == R.id.help_button) {

			Popup.Show(Popup.MAIN_HELP_POPUP, this, mainLayout);
		} else if (viewLayoutID == R.id.resume_button) {
			if ( state == PUZZLE_UNFINISHED ) {
				// if this was a puzzle abandoned without fully solving then
				// put us back in a solving state
				state = SOLVING_PUZZLE;
				// if puzzle was incomplete present it to the solver
				StartGridActivity();
			}
		} else if (viewLayoutID == R.id.new_button) {
			// The counter is incremented and saved before building, so each New press gives the
			// next puzzle number even if the app is then closed.
			++lastPuzzleNumber;
			WriteSettings();
			BuildGrid(lastPuzzleNumber, 0);
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			
			alert.setTitle("Which puzzle?");
			alert.setMessage ("Enter the number of the puzzle you want to generate");

			// Set an EditText view to get user input 
			final EditText input = new EditText(this);
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
			alert.setView(input);

			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				long lval;
				try {
					// Text that is not a number returns without building; two specific entries
					// switch the ad flag instead of building a puzzle.
					lval = Long.parseLong(value);
					if ( lval == 19470731 ) {
						ad_supported = false; // remove ads
						WriteSettings();
						return;
					} else if ( lval == 19470505 ) {
						ad_supported = true; // return ads
						WriteSettings();
						return;
					}
				} catch (NumberFormatException e)  {
					return;
				}
				
				// Only the low 23 bits are kept, so numbers wrap into 0..8388607; e.g. 8388609
				// builds puzzle 1.
				BuildGrid((int)(lval & 0x7fffffL), 0);
			}
			});


			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		  	public void onClick(DialogInterface dialog, int whichButton) {
		    	// Canceled.
		  	}
			});

			alert.show();

		}
	}

	/**
	 * The interstitial load is started before the grid activity is launched, and only when ads are
	 * on and the ad object was created.
	 */
	private void StartGridActivity() {
		
		if ( ad_supported && interstitialAd != null)  {
	        AdRequest adRequest = new AdRequest.Builder().build();
			interstitialAd.loadAd(adRequest);
		}

		Intent gridIntent = new Intent(AddokuPlus.this, AddokuPlusGrid.class);
		startActivity(gridIntent);
	}

	/**************************************************************************
	 * Present the rules popup for the selected puzzle type.
	 *************************************************************************/
	public boolean onLongClick(View srcLayout) {
		// if srcLayout is puzzle type selector
		for (int i = 0; i < 3; ++i) {
			if (srcLayout == typeButtons[i]) {
				Popup.Show(rulesHelp[i], this, mainLayout);
				return true;
			}
		}
		return false;
	}
	
	
	/**************************************************************************
	 * Track whether a popup screen is active.  Call this function with
	 * zero whenever de-instantiating a popup screen.
	 * @param popup - popup content ID or 0 
	 *************************************************************************/
	public void SetCurrentPopup(int popup) {
		// Saved by WriteSettings, so a nonzero value makes the popup reopen on the next window
		// focus setup.
		currentPopup = popup;
	}

	/**************************************************************************
	 * Set state to retrieved or generated grid and display the grid activity.
	 *************************************************************************/
	public void BuildGrid(int gridNum, int gridAdjust) {
		findViewById(R.id.spinner).setVisibility(View.VISIBLE);
		state = BUILDING_PUZZLE;
		if (puzzleType == 0) {
			curGrid = new SudokuGrid(gridNum, level, gridAdjust, this);
			new Thread(new SudokuBuilder((SudokuGrid) curGrid, messageHandler)).start();
		} else if (puzzleType == 1) {
			curGrid = new AddokuGrid(gridNum, level, gridAdjust, this);
			new Thread(new AddokuBuilder((AddokuGrid) curGrid, messageHandler)).start();
		} else { // Sugaku
			curGrid = new SugakuGrid(gridNum, level, gridAdjust, this);
			new Thread(new SugakuBuilder((SugakuGrid) curGrid, messageHandler)).start();
		}
	}

	private void ReadSettings() {

		try {
			SharedPreferences settings = this.getSharedPreferences(prefsName, MODE_PRIVATE);
			// A version of 0 means this preference store has never been written by this code.
			int version = settings.getInt("version", 0);
			if ( version > 0 ) {
				puzzleType = settings.getInt("type", 0);
				level = settings.getInt("level", 0);
				lastPuzzleNumber = settings.getInt("number", 0);
				currentPopup = settings.getInt("popup", 0);
				state = settings.getInt("state", 0);
				switchNumPadVertical = settings.getBoolean("switchv", false);
				switchNumPadHorizontal = settings.getBoolean("switchh", false);
				colourScheme = settings.getInt("colourscheme", 1);
				ad_supported = settings.getBoolean("hasAds", true);
			} else { // check old settings files
				// The editor only records the version; the migrated values are stored by the next
				// WriteSettings, e.g. on pause.
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("version", prefsVersion);
				try (FileInputStream fis = this.openFileInput(settingsFile);
						ObjectInputStream ois = new ObjectInputStream(fis)) {
					// Each legacy file is read on its own, so a missing or unreadable one leaves
					// the defaults of its fields unchanged.
					Settings viewSettings = (Settings) ois.readObject();
					puzzleType = viewSettings.puzzleType;
					level = viewSettings.level;
					lastPuzzleNumber = viewSettings.lastPuzzleNumber;
					currentPopup = viewSettings.currentPopup;
					state = viewSettings.state;
				} catch (Exception e) {
					// initial install has no settings file 
				}
				try (FileInputStream fis = this.openFileInput(settingsV11File);
						ObjectInputStream ois = new ObjectInputStream(fis)) {
	
					SettingsV11 viewSettings = (SettingsV11) ois.readObject();
					switchNumPadVertical = viewSettings.switchNumPadVertical;
					switchNumPadHorizontal = viewSettings.switchNumPadHorizontal;
				} catch (Exception e) {
					// initial install has no settings file 
				}
				// defaults for default settings
				colourScheme = 1;
				ad_supported = true;
				// apply() writes asynchronously, so the stored version may not be visible
				// immediately.
				editor.apply();
			}
		} catch (Exception e) {
			// ignore exceptions - won't recover
		}
	}

	private void WriteSettings() {
		
		try {
			SharedPreferences settings = this.getSharedPreferences(prefsName, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			
			// Every field is written each time, so a partial earlier write is overwritten in full.
			editor.putInt("version", prefsVersion);
			editor.putInt("type", puzzleType);
			editor.putInt("level", level);
			editor.putInt("number", lastPuzzleNumber);
			editor.putInt("popup", currentPopup);
			editor.putInt("state", state);
			editor.putBoolean("switchv", switchNumPadVertical);
			editor.putBoolean("switchh", switchNumPadHorizontal);
			editor.putInt("colourscheme", colourScheme);
			editor.putBoolean("hasAds", ad_supported);
			
			editor.apply();
			
		} catch (Exception e) {
			// ignore exceptions
		}

	}
	
	/**
	 * A resume is only offered if the state is PUZZLE_UNFINISHED and the saved grid file is still
	 * present in the app's file list.
	 */
	private Button SetLastButton() {
		if ( state == PUZZLE_UNFINISHED ) {
			String files[] = fileList();
			int n = files.length-1;
			while ( n >= 0 && !files[n].equals(savedGridFile) ) --n;
			if ( n < 0 ) {
				state = NO_PUZZLE;
			}
		}
		Button btn = (Button) findViewById(R.id.resume_button);
		if ( state == PUZZLE_UNFINISHED ) {
			btn.setEnabled(true);
			btn.setTextColor(0xffffffff);
		} else {
			btn.setEnabled(false);
			btn.setTextColor(0xffc0c0c0);
		}

		btn.setEnabled(state == PUZZLE_UNFINISHED);
		btn.invalidate();
		return btn;	
	}

	boolean	ad_supported = true;
	/**
	 * With ads off, the New button shows the number the next press will build, e.g. "New # 6"
	 * after puzzle 5.
	 */
	private Button SetNewButton()
	{
		Button btn = (Button) findViewById(R.id.new_button);
		
		if ( !ad_supported ) {
			btn.setText(String.format(Locale.US, "New # %d", lastPuzzleNumber + 1));
			btn.invalidate();
		}
		
		return btn;	
	}

	private void KillBuild() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		alert.setTitle("Abort build?");
		alert.setMessage ("A puzzle is in the process of being created - do you want to stop this process?");

		alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// With a grid, the abort only sets a flag for the builder thread; the state is
				// reset when its BUILDER_MSG arrives.
				if ( AddokuPlus.curGrid != null ) {
					curGrid.abortMe = true;
				} else {
					state = NO_PUZZLE;
				}
			}
		});

		alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});

		alert.show();
	}

	/**************************************************************************
	 * Create the handling of asynchronous communication from threads running
	 * grid builds.
	 *************************************************************************/
	class MessageHandler extends Handler {
		@Override

		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case BUILDER_MSG:
					findViewById(R.id.spinner).setVisibility(View.INVISIBLE);

					// The build has ended either way; the state is moved on only in the branches
					// below.
					state = NO_PUZZLE;
					SetLastButton();

					if (curGrid != null) { // is null if builder thread crashed
						if (msg.obj != null && !curGrid.abortMe) {
							// A non-null msg.obj makes a fresh build of the same grid number with
							// gridAdjust raised by 95075, unless the player aborted the build.
							BuildGrid(curGrid.gridNumber, curGrid.gridAdjust + 95075);
						} else if (!curGrid.abortMe) {
							/*
							 * Delete any previously saved grid before solving
							 * the new one.
							 */
							deleteFile(savedGridFile);
							state = SOLVING_PUZZLE;
							StartGridActivity();
						} else {
							curGrid = null;
						}
					}
					break;
				case SOLVE_MSG:
					// arg1 carries one of the puzzle state constants from the grid activity.
					state = msg.arg1;
					SetLastButton();
					WriteSettings();
					break;
				// Unknown message codes drop the current grid.
				default:
					curGrid = null;
					break;
				}
			} catch (Exception e) {
				// ignore generic exceptions
				curGrid = null;
			}
		}

	}
/* ---------------------------------------------------------------------------
	Subclasses used for data storage.
 --------------------------------------------------------------------------- */
	private static class Settings implements Serializable {
		/**
		 * Fixed so settings serialized earlier can still be deserialized; changing it makes
		 * migration silently fall back to defaults.
		 */
		private static final long serialVersionUID = 3L;
		int puzzleType; // initialized as zero (Sudoku)
		int level; // initialized as zero (level 1, easiest)
		int lastPuzzleNumber; // initialized as zero
		int currentPopup;
		int state;
		boolean licenced;
	}

	@SuppressWarnings("unused")
	private static class SettingsV11 implements Serializable {
		/**
		 * Same constraint as Settings: the UID must match the stored file for migration to
		 * succeed.
		 */
		private static final long serialVersionUID = 9L;
		boolean switchNumPadHorizontal;
		boolean switchNumPadVertical;
	}

	public void DebugString ( CharSequence msg ) {
		AlertDialog.Builder dbg = new AlertDialog.Builder(this);
		dbg.setTitle("Error");
		dbg.setPositiveButton("OK", new AddokuPlus.NullOnClickListener());
		dbg.setMessage(msg);
		dbg.show();
	}

	
	/**
	 * Shared no-op handler for dialog buttons that only dismiss.
	 */
	public static class NullOnClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which){
		}
	}

}
