package com.privenix.addokuplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class AddokuPlusGrid extends Activity 
{
	public static AddokuPlusGrid myself;
	private ButtonHandler buttonHandler;
	
	// interstitial ad handling
	public boolean stopAds;
	public InterstitialAd mInterstitialAd;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
		myself = this;
		
		try
		{
			// Create the interstitial ad.
			mInterstitialAd = new InterstitialAd(this);
			// Insert the Ad Unit ID.
			mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			// Set an AdListener
			mInterstitialAd.setAdListener(new AdListener() 
			{
				@Override
				public void onAdClosed() 
				{
					requestNewInterstitial();
				}
			});
			requestNewInterstitial();
		}
		catch (Exception e)
		{
			mInterstitialAd = null;
		}
		
		try (FileInputStream fis = openFileInput(AddokuPlus.savedGridFile);	// can't set arbitrary filename when using openFileInput
			ObjectInputStream o = new ObjectInputStream(fis))
		{
			grid = (Grid)o.readObject();
			// The file is removed once it has been read, so a later launch without a fresh save
			// falls back to AddokuPlus.curGrid. If reading fails at any step, the catch uses that
			// shared grid, which may be null.
			deleteFile(AddokuPlus.savedGridFile); // so that grid isn't used again
			AddokuPlus.curGrid = grid; // store current grid
		}
		catch (Exception e){grid = AddokuPlus.curGrid;} // use the current grid that's already set
        
        resources = getResources();
        
		// create main layout that contains the grid and number pad layouts
		mainLayout = new LinearLayout(this);
		mainLayout.setBackgroundResource(R.drawable.bg);
		mainLayout.setBaselineAligned(false);
		mainLayout.setGravity(Gravity.CENTER);
		GetOrientation();
		mainLayout.setOrientation(layoutOrientation);
        setContentView(mainLayout);
    }
    
    // Load an interstitial ad
    private void requestNewInterstitial() 
    {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }
    
    @Override
    public void onStart()
    {
    	super.onStart();
    	// While a game is saved, startTime holds the elapsed play time in milliseconds, not a
    	// start instant. Subtracting it from now turns it back into a start instant: 90000 ms
    	// already played at now = T gives startTime = T - 90000, so a later "now - startTime"
    	// counts the old 90 s plus the new period. A zero value is taken to mean a fresh grid with
    	// no play time yet.
    	if (grid != null)
    		if (grid.startTime == 0) // not been read from stored grid 
        		grid.startTime = System.currentTimeMillis(); 
        	else
        		grid.startTime = System.currentTimeMillis() - grid.startTime; 
    	stateHasBeenSaved = false;
    }
    
    /*
	 * Saves the state of the grid, then shows an interstitial ad (if one is loaded) before finishing
	 */
    @Override
	public void finish() 
    {
    	SaveGridIfRequired();
		// The ad shown here is the main activity's interstitial, not mInterstitialAd. stopAds is
		// set on the error paths so that a failed grid does not lead to an ad. When an ad is
		// shown, super.finish is delayed until the ad is closed.
		if (AddokuPlus.mainActivity.ad_supported && AddokuPlus.mainActivity.interstitialAd != null && AddokuPlus.mainActivity.interstitialAd.isLoaded() && !stopAds) 
		{
			AdListener adCompletionListener = new AdListener()
			{
				@Override
				public void onAdClosed() 
				{
					// The grid has already been saved above. The activity only actually ends when
					// the user dismisses the ad.
					AddokuPlusGrid.super.finish();
				}
			};
			AddokuPlus.mainActivity.interstitialAd.setAdListener(adCompletionListener);
			AddokuPlus.mainActivity.interstitialAd.show();
		} 
		else 
		{
			super.finish();
		}
	}
    
    @Override
    public void onStop()
    {
    	super.onStop();
    	SaveGridIfRequired();
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	AddokuPlus.curGrid = grid;
    	SaveGridIfRequired(); // just in case onStop was skipped
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
    	super.onWindowFocusChanged(hasFocus);
    	// The layout is built on the first focus gain, because SetSizes reads mainLayout's width
    	// and height, which are only known after mainLayout has been laid out. A non-null
    	// gridLayout marks that setup has already been tried.
    	if (gridLayout == null)
    		if (grid == null)
    		{
    			// set up enough information for a popup to be displayed
    			gridLayout = new RelativeLayout(this);
    			stopAds = true;
    			Popup.Show(R.string.grid_read_error, this, mainLayout);
    		}
    		else
    		{
		    	try 
		    	{
		        	/*
		        	 * First need to set the sizes
		        	 */
		    		layoutInfo = SetSizes();
		    		
					SetupGridLayout();
					SetupNumPadLayout();
					SetupDrawingInfo();
					
					// Cells are invalidated only after SetupDrawingInfo, because drawing depends
					// on the sizes and paints it creates.
					MarkAllCellsChanged();
				
					// and finally set the number pad buttons to a proper state
					for (int i = 0; i < 9; i++)
						SetPadNumberButton(i);
		    	} 
		    	catch (Exception e) 
		    	{
					// set up enough information for a popup to be displayed
					gridLayout = new RelativeLayout(this);
					// gridLayoutError makes later focus changes show the setup error rather than
					// the read error. It also stops CellView drawing on a half-built grid.
					gridLayoutError = true;
		    		grid = null;
	    			stopAds = true;
					Popup.Show(R.string.grid_setup_error, this, mainLayout);
					return;
				}
				
		    	// show dialog if one is requested
		    	if (grid.currentPopup != 0) Popup.Show(grid.currentPopup, this, mainLayout);
    		}
    	else if (grid == null)
    	{
			stopAds = true;
	    	Popup.Show(gridLayoutError ? R.string.grid_setup_error : R.string.grid_read_error, this, mainLayout);
    	}
    }
    
    /*
     * saves the grid, unless it is finished or it has already been saved once
     */
    private void SaveGridIfRequired()
    {
    	// finish, onStop and onDestroy all call this, often one after another. A second pass would
    	// convert startTime a second time and send a second notification, so every call after the
    	// first returns here until onStart resets the flag.
    	if (stateHasBeenSaved) return; // save only once
    	SaveNotes();
    	if (grid != null)
    		grid.ClearUndoInfo();
    	int inplay = AddokuPlus.NO_PUZZLE;
    	if (grid != null && !grid.finished)
    	{
    		// This reverses the conversion done in onStart, so startTime holds total elapsed
    		// milliseconds when it is written. It must run only once per visible period, or
    		// elapsed time would be treated as an instant. The stateHasBeenSaved flag guards that,
    		// and onStart clears it again.
    		grid.startTime = System.currentTimeMillis() - grid.startTime; // add current time period to total game time
			/*
			 * save the current state of the game in progress
			 */
	    	try (FileOutputStream fos = openFileOutput(AddokuPlus.savedGridFile, MODE_PRIVATE);
	    		ObjectOutputStream o = new ObjectOutputStream(fos))
	    	{
	    		o.writeObject(grid);
	    		// PUZZLE_UNFINISHED tells the main activity that an unfinished game is on disk. It
	    		// stays NO_PUZZLE when the grid is finished, is null, or could not be written.
	    		inplay = AddokuPlus.PUZZLE_UNFINISHED;
	    	}
	    	catch (Exception e){inplay = AddokuPlus.NO_PUZZLE;} // don't have a game in play
    	}
    	// now notify mainActivity, if present
    	if (AddokuPlus.mainActivity != null)
    	{
			// notify mainActivity of whether there is a game left in progress, so that "Continue" option will be
			// available or not in the main menu
			Handler messageHandler = AddokuPlus.mainActivity.messageHandler;
	    	// SOLVE_MSG with arg1 = inplay is how the main activity learns whether a game is left
	    	// in progress.
	    	Message msg = messageHandler.obtainMessage(AddokuPlus.SOLVE_MSG);
	    	msg.arg1 = inplay;
	    	messageHandler.sendMessage(msg);
    	}
    	stateHasBeenSaved = true;
    }
    
    /*
     * stores any text in the notes field in the grid
     */
    public void SaveNotes()
    {
    	if (grid != null && notesText != null)
    	{
			grid.notes = notesText.getText().toString();
			notesText = null;
    	}
    }
    
    //-------- code to set up the layout ----------
    
    private final static int NUM_DASHES = 6;
    private final static int DASH_WIDTH = 1;
    // each row gives a minimum cell size and the dash indent to use for cells at least that big;
    // the first row that matches is used
    private final static int dashIndents[][] =
    {
        /* cellsize, indent */
        {50,         3},
        {38,         2},
        {0,          1},
    };
    private int dashIndent;
    private Paint dashPaint;
    
	public int layoutOrientation;
	public LinearLayout mainLayout;
    public Resources resources;
    
    private RelativeLayout gridLayout;
    private Button cellButtons[];
    private RelativeLayout padLayout;
    public EditText notesText;
    private Button padNumberButtons[];
    private ImageButton padActionButtons[];
    
    private class LayoutInfo
    {
    	public short innerBorder, middleBorder, outerBorder, shortSideSpacing, longSideSpacing,
						 padButtonSize, gridSize, padShortSize, padLongSize;
    	public int borderColour;
    }
    public LayoutInfo layoutInfo;
    
    public int cellSize;
	
	public Grid grid;
    public boolean gridLayoutError;
    
    // states for flags
    private boolean stateHasBeenSaved;
    
    private final static int FIRST_PAD_ID = 101; // number pad buttons take IDs from FIRST_PAD_ID to FIRST_PAD_ID + 8,
    										// the others take IDs from FIRST_PAD_ID + 9 to FIRST_PAD_ID + 17
    private final static int numpadQuery = 110;
    private final static int numpadMode = 111;
    private final static int numpadNote = 112;
    private final static int numpadUndo = 113;
    private final static int numpadRedo = 114;
    private final static int numpadClear = 115;
    private final static int numpadCheckpoint = 116;
    private final static int numpadRestore = 117;
    private final static int numpadRestart = 118;
    
    private final static int NUM_PAD_ACTION_BUTTONS = 9;
    
    private final static int numpadImages[] =
    {
    	R.drawable.questionmark, R.drawable.convertdown, R.drawable.notes,
    	R.drawable.undo, R.drawable.redo, R.drawable.clear,
    	R.drawable.checkpoint, R.drawable.restore, R.drawable.restart
    };
    private final static int numpadDisabledImages[] =
    {
    	0, R.drawable.convertup, 0, // convertdown shown in single digit mode; convertup shown in double digit mode
		R.drawable.undodisabled, R.drawable.redodisabled, R.drawable.cleardisabled,
		0, R.drawable.restoredisabled, 0 // restore enabled when a checkpoint exists
								// 0 indicates no separate "disabled" image
    };
    
	private final static int padActionHelpText[] =
	{
		Popup.GRID_HELP_POPUP, R.string.padupdownhelp, R.string.padnoteshelp, R.string.padundohelp, R.string.padredohelp,
		R.string.padclearhelp, R.string.padcheckpointhelp, R.string.padrestorehelp, R.string.padrestarthelp
	};
    
    private Paint focusBorderPaint; // for drawing the border around the current cell
    private int focusBorderWidth; // the width of the border around the current cell

	/*
	 * The values in the array defined below are indices of the number pad buttons: 0-8 are the number buttons
	 * 1-9, 9-17 are the action buttons. The order is:
	 * [layout][row][column]
	 * The layout is determined by the orientation and by user preference.
	 */
    private final static int[][][] numpadOrder =
    {
		{{15, 16, 17}, // horizontal with default button order
		 {12, 13, 14},
		 {9, 10, 11},
		 {0, 1, 2},
		 {3, 4, 5},
		 {6, 7, 8}},

		{{15, 12, 9, 0, 1, 2}, // vertical with default button order
		 {16, 13, 10, 3, 4, 5},
		 {17, 14, 11, 6, 7, 8}},

		{{0, 1, 2}, // horizontal with alternate button order 
		 {3, 4, 5},
		 {6, 7, 8},
		 {9, 10, 11},
		 {12, 13, 14},
		 {15, 16, 17}},

		{{0, 1, 2, 9, 12, 15}, // vertical with alternate button order
		 {3, 4, 5, 10, 13, 16},
		 {6, 7, 8, 11, 14, 17}}
    };
		
    private Rect bounds; // for use with GetTextBounds
    private float finalGuessPos[];
    private float interimGuessPos[];
    private float finalGuessTextSize;
    private Paint guessPaint;
    private Paint groupTotalPaint;
    private char guessDigits[];
    private int cellColour[] =
    {
    	0xFFFFFFFF,
		0xFFFAE6E6,
		0xFFC4C5FF,
		0xFF9FFFFF,
		0xFFFFCE9D,
		0xFFBDFDBD,
		0xFFD5EFFF,
		0xFFFDCCE1,
		0xFF92D0FE,
		0xFFE8E8E8
    };
    
    private int groupTotalHeight;
    
    private static int[][] groupOperatorRes =
    	{{R.drawable.add_5,  R.drawable.sub_5,  R.drawable.mult_5,  R.drawable.div_5},
    	{R.drawable.add_6,  R.drawable.sub_6,  R.drawable.mult_6,  R.drawable.div_6},
    	{R.drawable.add_7,  R.drawable.sub_7,  R.drawable.mult_7,  R.drawable.div_7},
    	{R.drawable.add_8,  R.drawable.sub_8,  R.drawable.mult_8,  R.drawable.div_8},
    	{R.drawable.add_9,  R.drawable.sub_9,  R.drawable.mult_9,  R.drawable.div_9},
    	{R.drawable.add_10,  R.drawable.sub_10,  R.drawable.mult_10,  R.drawable.slash_10}};// operators for group totals
    private Bitmap[] groupOperatorOriginalBitmaps;
    private Bitmap[] groupOperatorScaledBitmaps;

    // set/calculate the sizes of all the elements
    private LayoutInfo SetSizes()
    {
    	LayoutInfo layoutInfo = new LayoutInfo();
    	// get the dimensions of the entire client area
    	short clientWidth, clientHeight;
    	// Both sizes are kept in shorts. The lines below swap them so that clientWidth is always
    	// the long side and clientHeight the short side, whatever the orientation.
    	clientWidth = (short)mainLayout.getWidth();
    	clientHeight = (short)mainLayout.getHeight();
    	if (clientWidth < clientHeight)
    	{
    		// we are in portrait mode (client height is the big dimension)
    		clientWidth = clientHeight;
    		clientHeight = (short)mainLayout.getWidth();
    	}
    	// swap clientWidth and clientHeight, so that in all cases client width is the long side
    	// and client height is the short side

        // now determine the dimensions of the grid and pad layouts
    	// begin with the grid layout
    	
    	// get the border sizes from the strings.xml file
		layoutInfo.innerBorder = (short)Integer.parseInt(resources.getString(R.string.inner_border_width));
		layoutInfo.middleBorder = (short)Integer.parseInt(resources.getString(R.string.middle_border_width));		
		layoutInfo.outerBorder = (short)Integer.parseInt(resources.getString(R.string.outer_border_width));
		layoutInfo.borderColour = resources.getColor(R.color.black); // the colour behind the grid responsible
		// for producing a grid effect is black in all cell contents colour schemes
				
		int borderTotal = layoutInfo.innerBorder * (9 - 3) + layoutInfo.middleBorder * (3 - 1)
						  + layoutInfo.outerBorder * 2;
		// now, first fit the grid into the short side of the client area
		cellSize = (clientHeight - borderTotal - layoutInfo.outerBorder * 2) / 9; // integer division, and remember border at top and bottom
		layoutInfo.gridSize = (short)(cellSize * 9 + borderTotal);
		
		// now sort out the number pad dimensions
		// the long pad side has six buttons
		int longSpace = layoutInfo.outerBorder * 3 + layoutInfo.middleBorder * 4;
		// The pad's long side holds six buttons. Continuing the example, longSpace = 9 + 8 = 17
		// and padButtonSize = (466 - 17) / 6 = 74, so the button-to-cell ratio is 1.48.
		layoutInfo.padButtonSize = (short)((layoutInfo.gridSize - longSpace) / 6); // int division required
		float buttonScalefactor = (float)layoutInfo.padButtonSize / (float)cellSize;
		// the short pad side has three buttons
		int shortSpace = layoutInfo.outerBorder * 2 + layoutInfo.middleBorder * 2;
		// In the example, the short side is 3 * 74 + 6 + 4 = 232.
		layoutInfo.padShortSize = (short)(3 * layoutInfo.padButtonSize + shortSpace);
		
		// now check to see whether the pad short dimension and the grid fit into the long side of the client area
		if (layoutInfo.gridSize + layoutInfo.padShortSize > clientWidth - layoutInfo.outerBorder * 3)
		{
			// make grid and buttons smaller
			int stepsmaller = 0; // number of steps reduced from starting size
			int trialcellSize = cellSize;
			int trialbuttonSize = layoutInfo.padButtonSize;
			while (layoutInfo.gridSize + layoutInfo.padShortSize > clientWidth - layoutInfo.outerBorder * 3)
			{
				stepsmaller++;
				cellSize = trialcellSize - stepsmaller;
				// Each step is measured from the starting sizes, not the previous step, so
				// rounding does not build up across steps.
				layoutInfo.padButtonSize = (short)(trialbuttonSize - buttonScalefactor * stepsmaller);
				layoutInfo.gridSize = (short)(cellSize * 9 + borderTotal);
				layoutInfo.padShortSize = (short)(3 * layoutInfo.padButtonSize + shortSpace);
			}
		}
		
		layoutInfo.padLongSize = (short)(layoutInfo.padButtonSize * 6 + longSpace);
		// now it is easy to set the spacings
		// first, the short side spacings
		layoutInfo.shortSideSpacing = (short)((clientHeight - layoutInfo.gridSize) / 4); // divide into four sections
		// The space left on the long side is split into sixths. These are shared out as margins
		// around the grid and the pad in the layout methods.
		layoutInfo.longSideSpacing = (short)((clientWidth - layoutInfo.gridSize - layoutInfo.padShortSize) / 6); // divide into six sections
		
		// determine the size of the gap between cells
		dashIndent = 1;
        // Rows are checked from the largest cell size down. The last row has a minimum of 0, so it
        // always matches, and dashIndent is always set from the table. For example, a cell size of
        // 40 gives an indent of 2.
        for (int i=0; i < 3; i++)
            if (cellSize >= dashIndents[i][0]) 
            {
                dashIndent = dashIndents[i][1];
                break;
            }
        
        // calculate focus indicator border width
        focusBorderWidth = cellSize / 12;
        if (focusBorderWidth < 4) focusBorderWidth = 4;
        
    	return layoutInfo;
    }
    
	// get the orientation of the client area
	private void GetOrientation()
	{
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		layoutOrientation = width > height ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL;
	}
    
    @SuppressWarnings("deprecation")
	private void SetupGridLayout()
    {
    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(layoutInfo.gridSize, layoutInfo.gridSize);
		if (layoutOrientation == LinearLayout.VERTICAL) 
			// portrait mode
			params.setMargins(0, layoutInfo.longSideSpacing * 2, 0, layoutInfo.longSideSpacing);
		else
			// landscape mode
			params.setMargins(layoutInfo.shortSideSpacing * 2, 0, layoutInfo.shortSideSpacing, 0);
		// layout for the grid (the grid isn't divided by solid borders, it just has gaps to separate the blocks)
		gridLayout = new RelativeLayout(this);
		// background colour behind the grid is the correct border colour
		gridLayout.setBackgroundColor(layoutInfo.borderColour);
		mainLayout.addView(gridLayout, params); // fit the grid into the layout
		
		// set up buttons to go into the grid layout
		buttonHandler = new ButtonHandler();
		
		finalGuessColour = resources.getColor(R.color.black);
		interimGuessColour = resources.getColor(R.color.interim_guess);
		numpadInterimGuessColour = resources.getColor(R.color.numpad_interim_guess);
		clueColour = Color.BLUE;

        // There are 82 slots so that cell ids 1 to 81 index the array directly. Slot 0 is never
        // filled, and a buttonWithFocus of 0 means that no cell has focus.
        cellButtons = new CellView[82];
    	short topMargin = layoutInfo.outerBorder;
    	// This is read once, before any clue is counted. Clues are added to numSingles only for a
    	// grid that had no singles at all, so a restored grid that already counts its clues is not
    	// counted twice.
    	boolean noSingles = grid.numSingles == 0;
    	for (int row = 0, id = 1; row < 9; row++)
    	{
    		short leftMargin = layoutInfo.outerBorder;
    		for (int col = 0; col < 9; col++, id++)
    		{
    			cellButtons[id] = new CellView(this);
        		cellButtons[id].setTextColor(finalGuessColour);
        		cellButtons[id].setBackgroundColor(cellColour[grid.GetCellColour(id)]);
        		cellButtons[id].setTypeface(Typeface.MONOSPACE, Typeface.BOLD);   		
        		// The id must be set before later cells are added, because their RelativeLayout
        		// rules refer to the cell to the left (id - 1) or above (id - 9).
        		cellButtons[id].setId(id);
                cellButtons[id].setOnClickListener(buttonHandler);
                cellButtons[id].setOnLongClickListener(buttonHandler);
                
                cellButtons[id].setPadding(9, 7, 9, 7);
                cellButtons[id].setGravity(Gravity.CENTER);
                
        		if (grid.IsClue(id))
        		{
	        		if (noSingles)
	        		{
	        			// clue cells count as solved single digits
	        			grid.SetSingleDigit(id, true);
	        			grid.numSingles++;
	        		}
        			cellButtons[id].setTextColor(clueColour);
        			cellButtons[id].setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        		}
        		else
        			cellButtons[id].setTypeface(Typeface.MONOSPACE);
        		
        		// now add the button at the appropriate location in the gridLayout
        		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(cellSize, cellSize);
        		if (col == 0)
        		{
        			// at left edge
        			if (row == 0)
        			{
        				// top left corner
        				params1.setMargins(leftMargin, topMargin, 0, 0);
        				params1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        				params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        			}
        			else
        			{
        				params1.setMargins(0, topMargin, 0, 0);
        				params1.addRule(RelativeLayout.BELOW, id - 9); // width of grid is 9
        				params1.addRule(RelativeLayout.ALIGN_LEFT, id - 9);
        			}
        		}
        		else
        		{
        			params1.setMargins(leftMargin, 0, 0, 0);
        			params1.addRule(RelativeLayout.RIGHT_OF, id - 1);
        			params1.addRule(RelativeLayout.ALIGN_TOP, id - 1);
        		}
        		gridLayout.addView(cellButtons[id], params1);
        		
        		// finally, find appropriate new left/top margins
        		leftMargin = col % 3 == 2 ? layoutInfo.middleBorder : layoutInfo.innerBorder;
    		}
    		topMargin = row % 3 == 2 ? layoutInfo.middleBorder : layoutInfo.innerBorder;
    	}
    }
    
    // marks a cell within the view for redrawing
    public void MarkCellChanged(int cell)
    {
    	cellButtons[cell].invalidate(); // mark for re-drawing
    }
    
    // marks all cells within the view for redrawing
    public void MarkAllCellsChanged()
    {
    	for (int cell = 1; cell <= 81; cell++)
    		MarkCellChanged(cell);
    }
    
    private void SetupNumPadLayout()
    {
    	LinearLayout.LayoutParams params;
		View button;
		ImageButton imageButton;
    	// now create the number pad layout
		padLayout = new RelativeLayout(this);
		if (layoutOrientation == LinearLayout.VERTICAL)
		{
			params = new LinearLayout.LayoutParams(layoutInfo.padLongSize, layoutInfo.padShortSize);
			params.setMargins(0, layoutInfo.longSideSpacing, 0, layoutInfo.longSideSpacing * 2);
		}
		else
		{
			params = new LinearLayout.LayoutParams(layoutInfo.padShortSize, layoutInfo.padLongSize);
			params.setMargins(layoutInfo.shortSideSpacing, 0, layoutInfo.shortSideSpacing * 2, 0);
		}

		// it would be better if there was a colour specifically for the numberpad
		padLayout.setBackgroundColor(finalGuessColour);
		mainLayout.addView(padLayout, params);
		
		padNumberButtons = new Button[9];
		padActionButtons = new ImageButton[NUM_PAD_ACTION_BUTTONS];
		// Ids from 101 to 109 are the digits 1 to 9, and ids from 110 to 118 are the action
		// buttons, in the same order as numpadImages.
		for (int id = FIRST_PAD_ID; id < FIRST_PAD_ID + 9 + 9; id++)
		{
			// now set up and add the buttons to the layout
			// the number pad buttons have IDs FIRST_PAD_ID to FIRST_PAD_ID + 8
			// the action buttons have IDs numpadQuery to numpadRestart
			if (id >= FIRST_PAD_ID + 9)
			{
				imageButton = new ImageButton(this);
				// both kinds of button are Views
				button = imageButton; // alias
				padActionButtons[id - (FIRST_PAD_ID + 9)] = imageButton;
				imageButton.setImageResource(numpadImages[id - (FIRST_PAD_ID + 9)]);
				imageButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				// This needs padActionButtons to be filled in for this index, which is why it
				// comes after the assignment above.
				SetPadActionButton(id - (FIRST_PAD_ID + 9)); // set initial img
			}
			else
			{
	    		Button numberButton = new Button(this);
	    		button = numberButton;
	    		padNumberButtons[id - FIRST_PAD_ID] = numberButton;
	    		numberButton.setTypeface(null, Typeface.BOLD);
			}
    		
    		button.setBackgroundDrawable(resources.getDrawable(R.drawable.padbutton)); // caution: deprecated

    		button.setId(id);
    		button.setOnClickListener(buttonHandler);
    		button.setOnLongClickListener(buttonHandler);
    		padLayout.addView(button);
		}

		// fix the order of the pad buttons according to preference
		SetupNumPadOrder();

		// set the enabled status of the action buttons that can be disabled
		SetEnabledStatus(numpadUndo, !grid.IsUndoListEmpty());
		SetEnabledStatus(numpadRedo, !grid.IsRedoListEmpty());
		SetEnabledStatus(numpadClear, grid.buttonWithFocus > 0 && grid.state[grid.buttonWithFocus] != 0);
		SetEnabledStatus(numpadRestore, grid.HasCheckpoint());
    }
    
    public void SetupNumPadOrder()
    {
		// determine the order layout number identifier
		int layout = layoutOrientation == LinearLayout.VERTICAL
			? (AddokuPlus.mainActivity.switchNumPadVertical ? 3 : 1)
			: (AddokuPlus.mainActivity.switchNumPadHorizontal ? 2 : 0);
		int[][] order = numpadOrder[layout];
		for (int row = 0; row < order.length; row++)
		{
			for (int col = 0; col < order[row].length; col++)
			{
				int index = order[row][col];
				View button = index >= 9 ? padActionButtons[index - 9] : padNumberButtons[index];
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(layoutInfo.padButtonSize,
						layoutInfo.padButtonSize);
				if (col == 0)
				{
					// at left edge
					if (row == 0)
					{
						// top left corner
						params.setMargins(layoutInfo.outerBorder, layoutInfo.outerBorder, 0, 0);
						params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					}
					else
					{
						// In the six-row horizontal layouts, row 3 is where the number block and
						// the action block meet, so that gap is an outer border. The col == 3 test
						// below does the same for the six-column vertical layouts.
						params.setMargins(0, row == 3 ? layoutInfo.outerBorder : layoutInfo.middleBorder, 0, 0);
						// Button index i always has id FIRST_PAD_ID + i, so a neighbour's index
						// from the order table gives the id for the rule.
						params.addRule(RelativeLayout.BELOW, order[row - 1][col] + FIRST_PAD_ID);
						params.addRule(RelativeLayout.ALIGN_LEFT, order[row - 1][col] + FIRST_PAD_ID);
					}
				}
				else
				{
					params.setMargins(col == 3 ? layoutInfo.outerBorder : layoutInfo.middleBorder, 0, 0, 0);
					params.addRule(RelativeLayout.RIGHT_OF, order[row][col - 1] + FIRST_PAD_ID);
					params.addRule(RelativeLayout.ALIGN_TOP, order[row][col - 1] + FIRST_PAD_ID);
				}
				button.setLayoutParams(params);
			}
		}
    }
    
    private void SetPadNumberButton(int num)
    {
    	// numbers buttons are simple
    	int textcolour = finalGuessColour;
    	float textsize = padLargeTextSize;
    	if (!grid.isPadModeSingle)
    	{
    		// In double mode, a digit already set in the focused cell's bit mask is shown in the
    		// interim colour. Bit n stands for digit n + 1.
    		textcolour = (grid.buttonWithFocus > 0 && (grid.state[grid.buttonWithFocus] & (1 << num)) != 0)
    			? numpadInterimGuessColour : finalGuessColour;
    		textsize = padSmallTextSize;
    	}
    	
    	Button button = padNumberButtons[num];
    	button.setTextColor(textcolour);
    	button.setTextSize(textsize);
    	
    	button.setText(Integer.toString(num + 1));
    }
    
    private void SetPadActionButton(int which)
    {
    	// action buttons have a number of requirements
    	int image;
    	image = numpadImages[which];
    	// Only the mode button changes image with the mode. In double mode it uses the entry from
    	// numpadDisabledImages, even though the button stays enabled.
    	if (which == 1) // mode button requires that one of the modes is differentiated
    	{
    		if (!grid.isPadModeSingle)
    			image = numpadDisabledImages[which];
    	}
    	ImageButton button = padActionButtons[which];
    	button.setImageResource(image);
    }
    
    private void SetEnabledStatus(int id, boolean flag)
    {
    	// When there is no separate disabled image (0), the normal image is used, but the button
    	// is still disabled below.
    	int image = !flag ? numpadDisabledImages[id - numpadQuery] : 0;
    	if (image == 0)
    		image = numpadImages[id - numpadQuery];
    	
    	ImageButton button = padActionButtons[id - numpadQuery];
    	button.setImageResource(image);
    	button.setEnabled(flag);
    	button.invalidate();
    }
	
	/*
	 * Handling of button clicks
	 */
	
    private class ButtonHandler
    implements View.OnClickListener, View.OnLongClickListener
    {
    	public void onClick(View view)
    	{
    		try
    		{
    			HandleButtonClick(view);
    		}
    		catch (Exception e){}
    	}
    	public boolean onLongClick(View view)
    	{
    		try
    		{
    			return HandleButtonLongClick(view);
    		}
    		catch (Exception e){}
    		return false;
    	}
    }
    
    private void HandleButtonClick(View view)
    {
    	// this handler deals with the user's standard cell/number events
        // (instead, have long click handler for alternative single/double and selected cell approaches)
    	
    	int id = view.getId();
        if (id >= 1 && id <= 81)
        {
            byte oldbuttonWithFocus;

            oldbuttonWithFocus = grid.buttonWithFocus; 
            if (oldbuttonWithFocus > 0)
                cellButtons[oldbuttonWithFocus].invalidate();
            if (grid.IsClue(id))
            {
	            // Clicking a clue never gives it focus. If nothing had focus, nothing changes.
	            // Otherwise focus is cleared and recorded as a move to cell 0.
	            if (oldbuttonWithFocus == 0) 
        		    return;
                grid.buttonWithFocus = 0;
                id = 0;
            }
            else
            {
	            // Clicking the cell that already has focus is not recorded as a move.
	            if (oldbuttonWithFocus == id) 
        		    return;
	            
                grid.buttonWithFocus = (byte)id;

			    view.invalidate();
        		if (!grid.isPadModeSingle) // update the numpad buttons for the newly focused cell
        			for (int num = 0; num < 9; num++)
        				SetPadNumberButton(num);
            }	
		    
    		// if focus has newly been applied to a number square, ensure that those buttons, and no others, are
    		// correctly enabled
            SetEnabledStatus(numpadClear, id > 0 && grid.state[id] != 0);

    		// record the old and new focus cells in the undo list
    		grid.NewUndo(oldbuttonWithFocus, grid.state[oldbuttonWithFocus],
    				grid.IsSingleDigit(oldbuttonWithFocus), grid.IsMarkedAsError(oldbuttonWithFocus));
    		grid.NewUndo(id, grid.state[id], grid.IsSingleDigit(id), grid.IsMarkedAsError(id));
    		SetEnabledStatus(numpadUndo, !grid.IsUndoListEmpty());

    		// a new move ends the redo sequence
    		grid.PushRedo(null);
    		SetEnabledStatus(numpadRedo, false);
        }
        else if (id >= FIRST_PAD_ID && id < FIRST_PAD_ID + 9)
        {
            // changing state of the current cell
            if (grid.buttonWithFocus > 0)
            {
                int state, clickedNum, mask;

                clickedNum = id - FIRST_PAD_ID;
                mask = (1 << clickedNum);
                state = mask;
                // In single mode the new state is just this digit's bit, so any other digits in
                // the cell are replaced.
                if (grid.isPadModeSingle) // only want to set the bit, not toggle it, but do need to register
                	// the change of state of the cell as more than just setting the digit
                {
                	if (!grid.IsSingleDigit(grid.buttonWithFocus))
                	{
	                	grid.SetSingleDigit(grid.buttonWithFocus, true);   		
                		grid.numSingles++;
                	}
                }
                else
                {
                	/*
                	 * In double mode, clicking a number already in the cell's state will remove that number
                	 * If a number already in the cell's state has not been clicked, the number will be added
                	 * to the cell's state
                	 */
                	if (grid.IsSingleDigit(grid.buttonWithFocus))
                	{
                        grid.SetSingleDigit(grid.buttonWithFocus, false);                      		
                		grid.numSingles--;                		
                		state = grid.state[grid.buttonWithFocus] | mask;
                	}
	                else if ((grid.state[grid.buttonWithFocus] & mask) != 0) //  proposed removal
	                	state = grid.state[grid.buttonWithFocus] & ~mask;
	                else //  proposed addition
	                	state = grid.state[grid.buttonWithFocus] | mask;
                }
                // Any edit clears the error mark. CheckCorrectness can set it again.
                grid.state[grid.buttonWithFocus] = (short)state;
                grid.SetMarkedAsError(grid.buttonWithFocus, false);
                MarkCellChanged(grid.buttonWithFocus);
                SetEnabledStatus(numpadClear, state != 0);
                SetPadNumberButton(clickedNum); // update the colour of the clicked pad button
                // numSingles counts the cells that hold a single digit, clues included. Only when
                // all 81 are filled is the grid compared with the solution.
                if (grid.numSingles >= 81)
                	CheckCorrectness(); 
            }

    		// a new move ends the redo sequence
    		grid.PushRedo(null);
    		SetEnabledStatus(numpadRedo, false);
        }
        else switch (id)
		{
		case numpadQuery:
			// show the query popup
    		Popup.Show(Popup.INFO_POPUP, this, mainLayout);
			return;
		case numpadMode:
			if (grid.buttonWithFocus > 0)
			{
				SwitchPadMode();

    			// a new move ends the redo sequence
    			grid.PushRedo(null);
    			SetEnabledStatus(numpadRedo, false);
			}
			return;
		case numpadNote:
        	startActivity(new Intent(AddokuPlus.mainActivity, AddokuPlusNotes.class));
			return;
		case numpadUndo:
			DoUndo();
			return;
		case numpadRedo:
			DoRedo(); 
			return;
		case numpadClear:
			if (grid.buttonWithFocus > 0)
			{
				ClearCell(grid.buttonWithFocus);

    			// a new move ends the redo sequence
    			grid.PushRedo(null);
    			SetEnabledStatus(numpadRedo, false);
			}
			return;
		case numpadCheckpoint:
			DoSave();
			return;
		case numpadRestore:
			DoRestore();
			// a new move ends the redo sequence
			grid.PushRedo(null);
			SetEnabledStatus(numpadRedo, false);
			return;
		case numpadRestart:
			CheckReset();
			return;
		}
    }
    
    private void SwitchPadMode()
    {
    	if (grid.isPadModeSingle)
    		grid.isPadModeSingle = false; // switch to Double mode
    	else
    		grid.isPadModeSingle = true;
    	
    	// change button captions
		for (int i = 0; i < 9; i++)
			SetPadNumberButton(i);
		for (int i = 0; i < NUM_PAD_ACTION_BUTTONS; i++)
			SetPadActionButton(i);
    }
    
    public void ClearCell(int cell)
    {
    	if (grid.IsSingleDigit(cell))
    	{
    	    	grid.numSingles--;    		
	    	grid.SetSingleDigit(cell, false);
    	}
    	grid.state[cell] = 0;
    	if (!grid.isPadModeSingle)
    	{
    		for (int j = 0; j < 9; j++)
    			SetPadNumberButton(j);
    	}
    	grid.SetMarkedAsError(cell, false);
        MarkCellChanged(cell);
        SetEnabledStatus(numpadClear, false);
    }
    
    private boolean HandleButtonLongClick(View view)
    {
    	// this handler deals with the alternative single/double and cell marking events
    	
    	int id = view.getId();
        if (id >= numpadQuery && id < numpadRestart + 1)
        {
        	Popup.Show(padActionHelpText[id - FIRST_PAD_ID - 9], this, mainLayout);
        	return true;
        }
		else if (id >= 1 && id <= 81)
        {
            // cellMarker[0] is used as a running counter, so each newly marked cell gets the next
            // number in sequence.
            if (grid.cellMarker[id] != 0)
            	grid.cellMarker[id] = (byte)(255 - grid.cellMarker[id]); // mark with 255 once, then clear
            else 	
            	grid.cellMarker[id] = ++grid.cellMarker[0];
            view.invalidate(); // mark for re-drawing
            return true;
        }
		else
		{
			/*
			 * Long-clicking a number pad button switches the pad mode and then handles the button as a
			 * normal click.
			 */
			SwitchPadMode();
			HandleButtonClick(view);
			return true;
		}
    }
    
    private void DoUndo()
    {
    	// this is quite complex, because it has to deal with cell selection and cell state changes
        short state;
        boolean isSingle, isMarkedAsError;

        byte oldFocusCell = grid.buttonWithFocus;
        state = 0;
        if (oldFocusCell != 0)
        	state = grid.state[oldFocusCell];
        // These are read for the focused cell even when it is cell 0, so they can be compared with
        // undo entries that hold a cell of 0.
        isSingle = grid.IsSingleDigit(oldFocusCell);
        isMarkedAsError = grid.IsMarkedAsError(oldFocusCell);

        // empty the list of identical moves that may have resulted from a
        // single button press
        Grid.UndoEntry undoEntry = grid.PopUndo();
        // One click can leave entries identical to the current state, such as the "new focus"
        // entry from a focus change. These are discarded so that one undo step always changes
        // something.
        while (undoEntry != null && undoEntry.cell == oldFocusCell
        		&& undoEntry.state == state
        		&& undoEntry.isSingle == isSingle
        		&& undoEntry.isMarkedAsError == isMarkedAsError)
		{
            undoEntry = grid.PopUndo();
		}
        // If the list runs out, nothing is undone and the buttons are left as they were.
        if (undoEntry == null)
        {
        	return;
        }
        
        // An entry for the focused cell restores that cell's contents. An entry for any other cell
        // restores the earlier focus.
        if (undoEntry.cell == oldFocusCell)
        {
        	// this is a change to the state of a cell
            if (oldFocusCell > 0)
            {
            	// swap state
            	grid.state[oldFocusCell] = undoEntry.state;
            	undoEntry.state = state;
            	if (isSingle != undoEntry.isSingle)
            	{
            		grid.SetSingleDigit(oldFocusCell, undoEntry.isSingle);            		
		        	if (undoEntry.isSingle)
		        		grid.numSingles++;
		        	else
		        		grid.numSingles--;
            	}
        		// numSingles is adjusted only when the single-digit flag actually flips, so the
        		// count stays equal to the number of single cells.
        		undoEntry.isSingle = isSingle;
            	grid.SetMarkedAsError(oldFocusCell, undoEntry.isMarkedAsError);
            	undoEntry.isMarkedAsError = isMarkedAsError;
            	
	    		// also need to put same undo data into the redo list
	    		grid.PushRedo(undoEntry);
	    		
                MarkCellChanged(oldFocusCell); // set cell to be redrawn
            }
        }
        else
        {
        	// this is a change to the current cell focus
	    	grid.buttonWithFocus = undoEntry.cell; // change focus
			// The entry now holds the focus being left, so redo can move focus back to it.
			undoEntry.cell = oldFocusCell;
			undoEntry.state = state;
			undoEntry.isSingle = isSingle;
			grid.PushRedo(undoEntry);

    		if (grid.buttonWithFocus > 0)
    			cellButtons[grid.buttonWithFocus].invalidate(); // re-draw
    		if (oldFocusCell > 0) 
    			cellButtons[oldFocusCell].invalidate(); // re-draw
        }

        // now update the number pad and the undo/redo buttons
    	if (!grid.isPadModeSingle)
    		for (int num = 0; num < 9; num++)
    			SetPadNumberButton(num);
		SetEnabledStatus(numpadRedo, true);
		SetEnabledStatus(numpadUndo, !grid.IsUndoListEmpty());
    }
    
    private void DoRedo()
    {
    	// this is quite complex, because it has to deal with cell selection and cell state changes
        short state;
        boolean isSingle, isMarkedAsError;

        byte oldFocusCell = grid.buttonWithFocus;
        state = 0;
        if (oldFocusCell != 0)
        	state = grid.state[oldFocusCell];
        isSingle = grid.IsSingleDigit(oldFocusCell);
        isMarkedAsError = grid.IsMarkedAsError(oldFocusCell);

        // need to empty the list of identical moves that may have resulted from a
        // single button press
        Grid.UndoEntry redoEntry = grid.PopRedo();
        while (redoEntry != null && redoEntry.cell == oldFocusCell
        		&& redoEntry.state == state
        		&& redoEntry.isSingle == isSingle
        		&& redoEntry.isMarkedAsError == isMarkedAsError)
		{
            redoEntry = grid.PopRedo();
		}
        if (redoEntry == null) 
        	return;
        
        if (redoEntry.cell == oldFocusCell)
        {
        	// this is a change to the state of a cell
        	if (oldFocusCell > 0)
	    	{
	    		grid.state[oldFocusCell] = redoEntry.state;
                // The flags are set back from the entry, as DoUndo does, so numSingles changes
                // only when the single-digit flag flips.
                if (redoEntry.isSingle != isSingle)
                {
                	grid.SetSingleDigit(oldFocusCell, redoEntry.isSingle);                		
					if (redoEntry.isSingle)
						grid.numSingles++;
					else
						grid.numSingles--;
                }
                grid.SetMarkedAsError(oldFocusCell, redoEntry.isMarkedAsError);
	    		MarkCellChanged(oldFocusCell); // set cell to be redrawn
	    	}
        }
        else
        {
        	// this is a change to the current cell focus
        	grid.buttonWithFocus = redoEntry.cell; // change focus
    		if (redoEntry.cell > 0)
    			cellButtons[redoEntry.cell].invalidate(); // re-draw
    		if (oldFocusCell > 0) 
    			cellButtons[oldFocusCell].invalidate(); // re-draw
        }
        // The entry is reused for undo, loaded with the values from before this redo.
        redoEntry.cell = oldFocusCell;
        redoEntry.state = state;
        redoEntry.isSingle = isSingle;
        redoEntry.isMarkedAsError = isMarkedAsError;
		grid.PushUndo(redoEntry);

        // now update the undo/redo buttons
		SetEnabledStatus(numpadUndo, true);
		SetEnabledStatus(numpadRedo, !grid.IsRedoListEmpty());
    }
	
    private void DoSave()
	{
		grid.SetCheckpoint();
		SetEnabledStatus(numpadRestore, true);
	}
	
	private void DoRestore()
	{
		// Nothing changes when there is no checkpoint to restore. After a restore the undo and
		// redo lists are emptied, because their entries described the grid that was just replaced.
		if (grid.RestoreCheckpoint())
		{
			MarkAllCellsChanged();
			SetEnabledStatus(numpadRestore, grid.HasCheckpoint()); // darken restore button if needed
			// now restart undo and redo lists
			grid.ClearUndoInfo();
			SetEnabledStatus(numpadUndo, false);
			SetEnabledStatus(numpadRedo, false);
		}
	}
	
    /*
	 * Member variables shared by several methods follow
	 */
	private int finalGuessColour;
	private int interimGuessColour;
	private int numpadInterimGuessColour;
	private int clueColour;
	private float guessWidth, guessHeight; // sizes are of the allowed drawing area for guesses in cell
	private int guessLeft, guessTop;
	private float padLargeTextSize, padSmallTextSize; // for drawing the numbers on the number pad
    private float interimGuessTextSize;
	
	@SuppressWarnings("unused")
	public void SetupDrawingInfo()
	{
		float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
		// set variables (mostly text sizes) needed to make drawing fast
		bounds = new Rect();
		finalGuessPos = new float[2]; // only one
		interimGuessPos = new float[9 * 2]; // 9 drawable positions for interim guesses
		guessDigits = new char[9]; // only need one of them initially, used for information on font size
		
        // create Paint to draw the selected-cell border
        focusBorderPaint = new Paint();
        focusBorderPaint.setStyle(Paint.Style.STROKE);
        focusBorderPaint.setStrokeWidth(focusBorderWidth);

        dashPaint = new Paint();
        dashPaint.setColor(Color.BLACK);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setStrokeWidth(DASH_WIDTH);

        groupTotalPaint = new Paint();
        groupTotalPaint.setColor(Color.BLACK);
        groupTotalPaint.setTextAlign(Paint.Align.LEFT); 
        groupTotalPaint.setStyle(Paint.Style.FILL);
        groupTotalPaint.setTypeface(Typeface.DEFAULT_BOLD);
        
        guessPaint = new Paint();
        guessPaint.setColor(interimGuessColour);
        guessPaint.setTextAlign(Paint.Align.LEFT); 
        guessPaint.setStyle(Paint.Style.FILL);
        guessPaint.setTypeface(Typeface.DEFAULT_BOLD);
        
		// first, set the group total digit text size so that its width does not exceed a tenth
		// (or, with cell colours, an eighth) of a cell width
        float maxTotalWidth = cellSize / (AddokuPlus.mainActivity.colourScheme == 0 ? 10.f : 8.f);
		// The digit 8 is used as a wide sample digit for sizing all digit text.
		guessDigits[0] = (char)('0' + 8); // use a general digit of the maximum possible width
		// The size grows in steps of 0.1 starting at 6. The loop ends only when the digit becomes
		// too big, and then the inner loop steps back to the largest size that fits. The
		// "textSize > 1" test never ends the growing loop. For a 50 px cell with no cell colours,
		// the limit is 5 px of digit width.
		for (float textSize = 6; textSize > 1; textSize += 0.1f)
		{
	        groupTotalPaint.setTextSize(textSize);
	        groupTotalPaint.getTextBounds(guessDigits, 0, 1, bounds);
			if (bounds.right - bounds.left > maxTotalWidth)
			{
				// step back down until it fits
				for (textSize -= 0.1f; textSize > 1; textSize -= 0.1f)
				{
			        groupTotalPaint.setTextSize(textSize);
			        groupTotalPaint.getTextBounds(guessDigits, 0, 1, bounds);
					if (bounds.right - bounds.left <= maxTotalWidth)
						break;
				}
				break;
			}
		}
		
		// groupTotalHeight comes from the last size that fit. It sets how far the final guess is
		// pushed down and the height of the operator icons.
		groupTotalHeight = bounds.bottom - bounds.top;
		
        /*
         * For code below to set pad number button text size using maximum size that will fit
         */
		guessWidth = layoutInfo.padButtonSize / 2;
		guessHeight = guessWidth;
		float px;
		for (px = 6; px > 1; px += 0.1f)
		{
	        guessPaint.setTextSize(px);
	        guessPaint.getTextBounds(guessDigits, 0, 1, bounds);
			if (bounds.right - bounds.left > guessWidth || bounds.bottom - bounds.top > guessHeight)
			{
				// step back down until it fits
				for (px -= 0.1f; px > 1; px -= 0.1f)
				{
			        guessPaint.setTextSize(px);
			        guessPaint.getTextBounds(guessDigits, 0, 1, bounds);
					if (bounds.right - bounds.left <= guessWidth && bounds.bottom - bounds.top <= guessHeight)
						break;
				}
				break;
			}
		}
		padLargeTextSize = px;
		
    	// set allowed drawing area for the final guess digit
    	// taking total height of border and dash as being equal to dashIndent plus 1
		int totalDashHeight = dashIndent + 1;
		guessLeft = dashIndent + 1;
		guessTop = dashIndent + groupTotalHeight + 1;
		guessWidth = cellSize - guessLeft * 2;
		guessHeight = cellSize - guessTop * 2;
		for (px = 6; px > 1; px += 0.1f)
		{
	        guessPaint.setTextSize(px);
	        guessPaint.getTextBounds(guessDigits, 0, 1, bounds);
			if (bounds.right - bounds.left > guessWidth || bounds.bottom - bounds.top > guessHeight)
			{
				// step back down until it fits
				for (px -= 0.1f; px > 1; px -= 0.1f)
				{
			        guessPaint.setTextSize(px);
			        guessPaint.getTextBounds(guessDigits, 0, 1, bounds);
					if (bounds.right - bounds.left <= guessWidth && bounds.bottom - bounds.top <= guessHeight)
						break;
				}
				break;
			}
		}
		finalGuessTextSize = px;

		/*
		 * Now figure out the position at which the digit needs to be placed within the cell
		 * centre of drawing area is centre of cell
		 */
		finalGuessPos[0] = (cellSize - (bounds.right - bounds.left)) / 2;
		// drawPosText takes the baseline, so the text height is added to the top offset. This
		// centres the digit vertically in the cell, using the bounds of the last size that fit.
		finalGuessPos[1] = (cellSize - (bounds.bottom - bounds.top)) / 2 + bounds.bottom - bounds.top;

		// Pad digits are never larger than the digits in the cells.
		if (padLargeTextSize > finalGuessTextSize) padLargeTextSize = finalGuessTextSize;
		// Paint sizes are in pixels, but Button.setTextSize takes scaled pixels, so the value is
		// divided by the density.
		padLargeTextSize /= scaledDensity;
        
	    // Calculate the size for the interim guesses
		guessWidth = (cellSize - guessLeft * 2 - 4) / 3.f; // get three in horizontally
		guessHeight = (cellSize - guessTop - totalDashHeight - 4) / 3.f;
		for (px = 6; px > 1; px += 0.1f)
		{
	        guessPaint.setTextSize(px);
	        guessPaint.getTextBounds(guessDigits, 0, 1, bounds);
			if (bounds.right - bounds.left > guessWidth || bounds.bottom - bounds.top > guessHeight)
			{
				// step back down until it fits
				for (px -= 0.1f; px > 1; px -= 0.1f)
				{
			        guessPaint.setTextSize(px);
			        guessPaint.getTextBounds(guessDigits, 0, 1, bounds);
					if (bounds.right - bounds.left <= guessWidth && bounds.bottom - bounds.top <= guessHeight)
						break;
				}
				break;
			}
		}
		interimGuessTextSize = px;
		
		// now figure out co-ordinates to place the interim guesses within the correct area
		float horizontalGap = (cellSize - guessLeft * 2 - (bounds.right - bounds.left) * 3) / 4.f;
		if (horizontalGap < 0) horizontalGap = 0;
		float verticalGap = (cellSize - guessTop - totalDashHeight - (bounds.bottom - bounds.top) * 3) / 4.f;
		if (verticalGap < 0) verticalGap = 0;

		// small pad text size is half the final guess size, but no smaller than the interim guess size
		padSmallTextSize = finalGuessTextSize / 2;
		if (interimGuessTextSize > padSmallTextSize) padSmallTextSize = interimGuessTextSize;
		padSmallTextSize /= scaledDensity;

		for (int y = 0; y < 3; y++)
		{
			for (int x = 0; x < 3; x++)
			{
				// Positions are stored as x,y pairs, with row y taking six floats. Y is the
				// baseline, which is why each row adds (y + 1) digit heights.
				interimGuessPos[y * 6 + x * 2] = guessLeft + (x + 1) * horizontalGap + x * (bounds.right - bounds.left);
				interimGuessPos[y * 6 + x * 2 + 1] = guessTop + (y + 1) * verticalGap + (y + 1) * (bounds.bottom - bounds.top);
			}
		}
		
		// reset the allowed drawing area for guesses
		guessWidth = cellSize - guessLeft * 2;
		guessHeight = cellSize - guessTop - totalDashHeight;
	
        // get group operator images, if needed
		if (grid.NeedsOperators())
        {
			groupOperatorOriginalBitmaps = new Bitmap[4]; // four operator bitmaps
			for (int i = 0; i < 4; i++)
				groupOperatorOriginalBitmaps[i] = BitmapFactory.decodeResource(resources, groupOperatorRes[5][i]);
			groupOperatorScaledBitmaps = new Bitmap[4];
			// A single scale factor taken from the first operator image is used for all four
			// images.
			float scale = (float)groupTotalHeight / (float)groupOperatorOriginalBitmaps[0].getHeight();
			Matrix matrix = new Matrix();
	        matrix.postScale(scale, scale);
			for (int i = 0; i < 4; i++)
				groupOperatorScaledBitmaps[i] = Bitmap.createBitmap(groupOperatorOriginalBitmaps[i], 0, 0,
						groupOperatorOriginalBitmaps[i].getWidth(), groupOperatorOriginalBitmaps[i].getHeight(), matrix, true);
        }
	}

	private class CellView extends AppCompatButton 
	{
		public CellView(Context context) 
		{ 
			super(context); 
			// Software rendering is used for these cells below API level 16.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
				setLayerType(View.LAYER_TYPE_SOFTWARE, null); // use software rendering on older Android versions
			}
		}
		
		@Override
		public void onDraw(Canvas canvas)
		{
			// super.onDraw comes first so the custom drawing lands on top. Any exception is
			// swallowed so that one failed cell does not stop the redraw of the rest.
			super.onDraw(canvas); // for the background
			try
			{
				if (grid != null && !gridLayoutError)
					DrawGroupInfo(canvas, this);
			}
			catch (Exception e){} // to make sure that we return even in the case of failure
		}
	}
	
	private void DrawGroupInfo(Canvas canvas, CellView cell)
	{
		int state, id, colour, charCount;
		// In the worked example, group total text starts at x = 2 * 3 - 1 = 5 for an indent of 3.
		int groupTotalStringPos = dashIndent * 2 - 1;
        
		id = cell.getId();
		
		colour = cellColour[grid.GetCellColour(id)];
		guessPaint.setColor(colour);
		canvas.drawRect(0, 0, cellSize - 1, cellSize - 1, guessPaint);
        
        // deal with border around current cell
        if (id == grid.buttonWithFocus)
        {
            if (focusBorderPaint == null)
            {
                focusBorderPaint = new Paint();
                focusBorderPaint.setStyle(Paint.Style.STROKE);
                focusBorderPaint.setStrokeWidth(focusBorderWidth);
            }
            focusBorderPaint.setColor(Color.RED); 
            canvas.drawLine(0, focusBorderWidth / 2, cellSize, focusBorderWidth / 2, focusBorderPaint); // top
            canvas.drawLine(focusBorderWidth / 2, 0, focusBorderWidth / 2, cellSize, focusBorderPaint); // left 
            canvas.drawLine(0, cellSize - focusBorderWidth / 2, cellSize, cellSize - focusBorderWidth / 2, focusBorderPaint); // bottom
            canvas.drawLine(cellSize - focusBorderWidth / 2, 0, cellSize - focusBorderWidth / 2, cellSize, focusBorderPaint); // right
        }
		if (grid.HasGroups())
			DrawDashedLines(canvas, cell);
		
		// now find out whether there are any and draw the total if needed
        int totalDashHeight = dashIndent > 1 ? dashIndent - 1 : 1;
		if (grid.IsFirstCellInGroup(id))
		{
			String groupTotal = grid.GetTotalString(id);
			if (bounds == null) bounds = new Rect();
			groupTotalPaint.getTextBounds(groupTotal, 0, groupTotal.length(), bounds);
			groupTotalPaint.setColor(Color.BLACK);
			canvas.drawText(groupTotal, groupTotalStringPos, totalDashHeight - bounds.top, groupTotalPaint);
			
			grid.GetOperatorString(id);
            if (groupOperatorScaledBitmaps != null)
            {
            	groupTotalPaint.setColor(Color.BLACK);
                // The operator icon is drawn just right of the total text, using the bounds
                // measured for the total.
                canvas.drawBitmap(groupOperatorScaledBitmaps[((AddokuGrid)grid).GroupOperator(((AddokuGrid)grid).GroupOfCell(id))],
                		groupTotalStringPos + bounds.right, totalDashHeight, groupTotalPaint);
            }
		}
		
		// finally, draw the interim guess in an 9-box layout if applicable
		state = grid.state[id];
		if (grid.IsSingleDigit(id))
		{
			if (state != 0)
			{
				charCount = 0;
				// A single-digit cell has one bit set, and this counts up to it. A state of 4 (bit
				// 2) gives charCount 3, which is drawn as '3' (0x30 is '0').
				while (state != 0)
				{
					charCount++;
					state = state >> 1;
				}
				guessDigits[0] = (char)(charCount + 0x30);
				if (grid.IsMarkedAsError(id))
					guessPaint.setColor(Color.RED);
				else if (grid.IsClue(id))
					guessPaint.setColor(clueColour);
				else
					guessPaint.setColor(finalGuessColour);
			}
			// An empty single cell still draws whatever guessDigits[0] was left holding.
			guessPaint.setTextSize(finalGuessTextSize);
			canvas.drawPosText(guessDigits, 0, 1, finalGuessPos, guessPaint);
		}
		else
		{
			if (AddokuPlus.mainActivity.colourScheme > 0)
				guessPaint.setColor(finalGuessColour);
			else
				guessPaint.setColor(interimGuessColour);
			// Bit j is drawn as digit j + 1 (0x31 is '1'), and blanks keep empty slots in place so
			// the 3 by 3 positions line up.
			for (int j = 0; j < 9; j++)
			{
				if ((state & 1) == 0) 
					guessDigits[j] = ' ';
				else
					guessDigits[j] = (char)(j + 0x31);
				state = state >> 1;
			}
			
			guessPaint.setTextSize(interimGuessTextSize);
			canvas.drawPosText(guessDigits, 0, 9, interimGuessPos, guessPaint);
		}
		// Only markers from 1 to 254 are drawn. 0 means unmarked and 255 is a temporary mark.
		if (grid.cellMarker[id] > 0 && grid.cellMarker[id] < 255)
		{
			// draw on cell marker that is neither unmarked (0) nor temporary mark (255)
			String marker = Grid.GetCellMarker(grid.cellMarker[id]);
			if (bounds == null) bounds = new Rect();
			groupTotalPaint.getTextBounds(marker, 0, marker.length(), bounds);
			int markerPos = cell.getWidth() - totalDashHeight;
			groupTotalPaint.setColor(Color.BLACK);
			canvas.drawText(marker, groupTotalStringPos, markerPos, groupTotalPaint);
		}
	}
	
	private void DrawDashedLines(Canvas canvas, CellView cell)
	{
		int dashWidth = 0;
		int sameGroupNeighbours, id, nextcell;
        int lineIndent = dashIndent + 1;
        
        // find the largest number of dashes that gives a dash width of at least one pixel
        for (int numdashes = NUM_DASHES; numdashes >= 1 && dashWidth <= 0; numdashes--)
        	dashWidth = (cellSize - dashIndent * 2) / (numdashes * 3 - 1);
        int dashSpace = dashWidth * 2; // width of space between dashes

		id = cell.getId();
		int group = ((AddokuGrid)grid).GroupOfCell(id);
		// bit n is set when the neighbouring cell in direction n is in the same group
		sameGroupNeighbours = 0;
		// Direction 7 goes in first and is shifted up, so bit n ends up holding direction n. A
		// neighbour of 0 means off the grid and never counts as the same group.
		for (int dir = 7; dir >= 0; dir--)
		{
			nextcell = ((AddokuGrid)grid).NextCell(id, dir);
			sameGroupNeighbours = (sameGroupNeighbours << 1);
			if (nextcell != 0 && ((AddokuGrid)grid).GroupOfCell(nextcell) == group)
				sameGroupNeighbours |= 1;
		}
		// When the neighbour in direction 0 is in the same group, no top line is drawn. A corner
		// piece is drawn only where the cell to the side is in the group but the diagonal cell is
		// not.
		if ((sameGroupNeighbours & 0x01) != 0)
		{
			if ((sameGroupNeighbours & 0x40) != 0 && (sameGroupNeighbours & 0x80) == 0)
				// draw the top left corner
				DrawCorner(canvas, dashIndent, dashIndent, true, true, dashSpace);
			if ((sameGroupNeighbours & 0x04) != 0 && (sameGroupNeighbours & 0x02) == 0)
				// draw the top right corner
				DrawCorner(canvas, cellSize - lineIndent, dashIndent, true, false, dashSpace);
		}
		else
			// draw line across the top
			DrawDashedLine(canvas, dashIndent, dashIndent, true, dashWidth);
		if ((sameGroupNeighbours & 0x40) == 0)
			// draw line from the top down the left side
			DrawDashedLine(canvas, dashIndent, dashIndent, false, dashWidth);
		if ((sameGroupNeighbours & 0x04) == 0)
			// draw line from the top down the right side
			DrawDashedLine(canvas, cellSize - lineIndent, dashIndent, false, dashWidth);
		if ((sameGroupNeighbours & 0x10) != 0)
		{
			if ((sameGroupNeighbours & 0x40) != 0 && (sameGroupNeighbours & 0x20) == 0)
				// draw the bottom left corner
				DrawCorner(canvas, dashIndent, cellSize - lineIndent, false, true, dashSpace);
			if ((sameGroupNeighbours & 0x04) != 0 && (sameGroupNeighbours & 0x08) == 0)
				// draw the bottom right corner
				DrawCorner(canvas, cellSize - lineIndent, cellSize - lineIndent, false, false, dashSpace);
		}
		else
			// draw line across the bottom
			DrawDashedLine(canvas, dashIndent, cellSize - lineIndent, true, dashWidth);
	}
	
	private void DrawCorner(Canvas canvas, int x, int y, boolean verticalFirst, boolean toLeft, int dashSpace)
	{
		int ysurround = verticalFirst ? y - dashSpace : y + dashSpace;
		canvas.drawLine(x, ysurround < 0 ? 0 : ysurround, x, y, dashPaint);
		int xsurround = toLeft ? x - dashSpace : x + dashSpace;
		canvas.drawLine(xsurround < 0 ? 0 : xsurround, y, x, y, dashPaint);
	}
	
	private void DrawDashedLine(Canvas canvas, int x, int y, boolean horizontal, int dashWidth)
	{
		int xstride = horizontal ? dashWidth : 0;
		int ystride = horizontal ? 0 : dashWidth;
		
		// Dashes advance by three units and the last one is clipped at cellSize - dashIndent. In
		// the example with unit 2 and indent 3, the dashes run 3–7, 9–13, and so on up to 47.
		while (x <= cellSize - dashIndent && y <= cellSize - dashIndent)
		{
			int x1 = x + (xstride * 2); // a dash is two dash units long
			if (x1 > cellSize - dashIndent) x1 = cellSize - dashIndent;
			int y1 = y + (ystride * 2);
			if (y1 > cellSize - dashIndent) y1 = cellSize - dashIndent;
			canvas.drawLine(x, y, x1, y1, dashPaint);
			x += xstride * 3; // 3 dash unit separation between dashes
			y += ystride * 3;
		}
	}
	
    private void CheckReset()
	{
	    new AlertDialog.Builder(this)
	    .setTitle("Restart requested")
        .setPositiveButton("YES", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {DoRestart();}}
        )
        .setNegativeButton("NO", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {}}
        )
        .setMessage("Do you really want to start from the beginning?")
	    .show();
	}

    private void DoRestart()
    {
		// reset all non-clue cells, keeping the clues as single digits
		grid.numSingles = 0;
		for (int cell = 1; cell <= 81; cell++)
		{
			if (grid.IsClue(cell))
			{
	    		grid.numSingles++;
				grid.SetSingleDigit(cell, true);
			}
			else
			{
				grid.state[cell] = 0;
	    		grid.SetSingleDigit(cell, false);
	    		grid.SetMarkedAsError(cell, false);
				MarkCellChanged(cell);
			}
		}
		grid.buttonWithFocus = 0;
		// A restart always leaves the pad in single mode, and its buttons are redrawn by
		// SwitchPadMode.
		if (!grid.isPadModeSingle) SwitchPadMode();
		grid.ClearUndoInfo();
		SetEnabledStatus(numpadUndo, false);
		SetEnabledStatus(numpadRedo, false);
    }
    
    private void CheckCorrectness()
    {
    	// when all cells in the grid are occupied, do a check on whether just occupied correctly
    	for (int cell = 1; cell <= 81; cell++)
    	{
	    	// The solution holds digits and the cell state holds bit masks, so each digit is
	    	// converted before comparing. The first mismatch ends the check.
	    	if (grid.state[cell] !=  Grid.NumToMask(grid.solution[cell]))
	    	{
	    		ShowMessage("Errors", "Sorry, some of the values you have filled in are wrong.");
	    		return;
	    	}	    		
    	}
    	
    	Popup.Show(Popup.CONGRATS_POPUP, this, mainLayout, new PopupWindow.OnDismissListener()
		{
			public void onDismiss() 
			{
				// The activity closes only after the success popup is dismissed, which goes
				// through finish and saves the finished grid's state.
				finish(); 
			}
		});
    }

    private void ShowMessage(String title, String message)
    {
    	new AlertDialog.Builder(this)
		.setTitle(title)
		.setPositiveButton("OK", new AddokuPlus.NullOnClickListener() )
		.setMessage(message)
		.show();
    }
}
