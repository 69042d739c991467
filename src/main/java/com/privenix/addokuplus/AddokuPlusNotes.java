/*
 * Edits a free-text note held in the notes field of the grid shown by the grid activity. onStart
 * loads that note into the editor and wires the close button. A text watcher raises a flag on any
 * edit, and SaveText copies the editor text back to the grid only when that flag is set. finish,
 * onStop and onDestroy all call SaveText, and each call clears the flag. Exceptions are swallowed
 * throughout, so a missing view or grid leaves the stored note as it was.
 */
package com.privenix.addokuplus;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/*******************************************************************************
 * Dispays an activity in which an EditText view provides text capabilities.
 *****************************************************************************/
public class AddokuPlusNotes extends Activity implements View.OnClickListener {

	/**
	 * Captured once in onCreate; later reads go through this reference to reach the grid and its
	 * resources.
	 */
	private AddokuPlusGrid app;
	
	private Button closeButton;
	private EditText editor;
	private boolean textChanged;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		app = AddokuPlusGrid.myself;
		
		setContentView(getLayoutInflater().inflate(R.layout.notes, null)); 
		try {
			editor = (EditText) findViewById(R.id.notetext);
			closeButton = (Button) findViewById(R.id.notes_close);
		} catch (Exception e) {	
			
		}
	}
	
	/**************************************************************************
	 * Configure text editing area.
	 *************************************************************************/
	@Override
	public void onStart() {
		super.onStart();
		
		try {
			// The watcher is attached before setText, so loading the saved note itself raises the
			// changed flag. That is why the flag is cleared at the end of this method.
			editor.addTextChangedListener(new MyTextWatcher());
			closeButton.setOnClickListener(this);
			
			String note = app.grid.notes; 
			if ( note != null ) {
				editor.setText(note, TextView.BufferType.EDITABLE);
				Spannable str = editor.getText();
				// Puts the cursor after the last character so that typing appends to the loaded
				// note.
				Selection.setSelection(str, str.length());
				editor.setCursorVisible(true);
			}
			editor.setHint(app.resources.getString(R.string.note_hint));
			editor.setMovementMethod(new ScrollingMovementMethod());
			// ORs the flag into the current input type so the existing text class is kept.
			editor.setInputType(editor.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		} catch (Exception e) {
			// do nothing
		}
		
		textChanged = false;
	}
	
	/**************************************************************************
	 * Respond to user button click.
	 *************************************************************************/
	public void onClick(View srcView) {
		try {
			if ( srcView == closeButton ) {
				finish();		
			}
		} catch (Exception e) {
			// return to caller...
		}
	}
	
	private void SaveText() {
		try {
			// Writes only if the user typed since onStart, so an untouched note stays exactly as
			// stored.
			if ( textChanged ) {
				Spannable str = editor.getText();
				if ( str != null) {
					app.grid.notes = str.toString();
				} else {
					app.grid.notes = null;
				}
			}
		} catch (Exception e) {
			// do nothing - preserve anybody's earlier saved note
		}			
		// Clearing the flag here means finish, then onStop, then onDestroy write the note at most
		// once per round of edits.
		textChanged = false;
	}
	
	private class MyTextWatcher implements TextWatcher {

		public void afterTextChanged(Editable s) {
			// nothing to do
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// nothing to do
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			textChanged = true;
		}

	}
	
	/**************************************************************************
	 * Save the note text before closing.
	 *************************************************************************/
	@Override
	public void finish() {
		SaveText();
		super.finish();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		SaveText();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		SaveText();
	}

}
