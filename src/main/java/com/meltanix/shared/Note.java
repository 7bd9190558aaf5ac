/*
 * Edits the notes text of one row held by native code: onCreate loads a JSON record through
 * loadNotes and fills the field, header and choice list, a TextWatcher marks edits dirty, and save
 * hands the text to saveNotes only when dirty. Saving happens on back and on the Save item; the
 * Scan item starts a barcode scanner whose result is appended to the text.
 */
package com.meltanix.shared;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.DialogActionListener;

import com.meltanix.dtrack.R;

import geo.AndroidUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class Note extends Activity implements TextWatcher, android.view.View.OnClickListener{
	static{
		System.loadLibrary("dTrack");
		}//static
	
	public int rowId;
	public boolean dirty;
	public EditText notesField;
	public TextView headerLabel;
	public Button chooseButton;
	public String[] items;
	
	public void onActivityResult(int requestCode, int resultCode, Intent intent){
		// Request code 1 is the one the Scan item uses; both scanners report the code in the
		// "SCAN_RESULT" extra.
		if (requestCode==1 && resultCode==RESULT_OK){
			String str=(intent!=null ? intent.getStringExtra("SCAN_RESULT") : "");
			// Scans are joined with a comma, e.g. "A1" then "B2" gives "A1, B2".
			if (notesField.getText().length()>0)
				notesField.append(", ");
			notesField.append(str);
		}else
			super.onActivityResult(requestCode, resultCode, intent);
		}//onActivityResult
	
	public boolean onOptionsItemSelected(MenuItem mi){
		if (mi.getItemId()==android.R.id.home){
			onBackPressed();
		}else
			if (mi.getItemId()==R.id.mnuClear){
				notesField.setText("");
			}else
				if (mi.getItemId()==R.id.mnuSave){
					save();
					finish();
				}else
					if (mi.getItemId()==R.id.mnuScan){
						String man=Build.MANUFACTURER+" "+Build.MODEL;
						// on these models the ZXing scanner is used even if dgbarcode is installed
						boolean samsung=(man.equalsIgnoreCase("samsung SM-G388F") || man.equalsIgnoreCase("samsung SM-G389F"));
						boolean barcode=AndroidUtils.isPackageInstalled(Note.this, "com.meltanix.dgbarcode");
						try{
							Intent i=(barcode && !samsung ? new Intent()
										.setAction(Intent.ACTION_MAIN)
										.setClassName("com.meltanix.dgbarcode", "com.meltanix.dgbarcode.BarcodeActivity")
										.putExtra("scan", true)
									:
										new Intent("com.google.zxing.client.android.SCAN")
											.setPackage("com.google.zxing.client.android")
											.putExtra("SAVE_HISTORY", false));
							startActivityForResult(i, 1);							
						}catch (Exception e){
							// Starting an absent scanner throws, and the message is shown as a
							// toast instead of leaving the screen.
							Toast.makeText(Note.this, e.getMessage(), Toast.LENGTH_LONG).show();
							}//catch
						}//elseif
			return(true);
		}//onOptionsItemSelected
	
	public void save(){
		// Unchanged notes skip the native call, so the result stays RESULT_CANCELED from onCreate.
		if (!dirty)
			return;
		String buff=saveNotes(rowId, notesField.getText().toString());
		// Replies of one character or less give no toast.
		if (buff!=null && buff.length()>1)
			Toast.makeText(this, buff, Toast.LENGTH_SHORT).show();
		setResult(RESULT_OK);
		// A later save without new edits then does nothing.
		dirty=false;
		}//save
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.note);
		setTitle(R.string.notes);
		if (getActionBar()!=null)
			getActionBar().setDisplayHomeAsUpEnabled(true);
		rowId=getIntent().getIntExtra("rowid", 0);
		headerLabel=(TextView)findViewById(R.id.textLbl);
		notesField=(EditText)findViewById(R.id.editDesc);
		chooseButton=(Button)findViewById(R.id.btnChoose);
		notesField.addTextChangedListener(this);
		chooseButton.setOnClickListener(this);
		// rowid defaults to 0, which loads nothing and leaves items null.
		if (rowId>0){
			try{
				String buff=loadNotes(rowId);
				JSONObject json=new JSONObject(buff);
				notesField.setText(json.getString("notes"));
				headerLabel.setText(getResources().getString(R.string.KdNr)+": "+json.getString("kdnr")+"\n"+getResources().getString(R.string.ZNr)+": "+json.getString("znr"));
				JSONArray itemArray=json.getJSONArray("items");
				items=new String[itemArray.length()];
				for (int i=0; i<itemArray.length(); i++)
					items[i]=itemArray.getString(i);
			}catch (Exception e){
				// Any failure, including a missing JSON key, is shown in a dialog and the screen
				// keeps whatever was filled so far.
				JNI.showException(this, e);
				}//catch
			}//if
		// setText above fires onTextChanged and marks the notes dirty, so the flag is reset here
		// to count only the user's edits.
		dirty=false;
		setResult(RESULT_CANCELED);
		}//onCreate
	
	public void onClick(View v){
		if (v==chooseButton){
			new AlertDialog.Builder(Note.this)
				.setTitle(R.string.select)
				.setItems(items, new DialogActionListener(this))
				.show();
			}//if
		}//onClick
	
	public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.menu_note, menu);
		return(true);
		}//onCreateOptionsMenu
	
	public static native String loadNotes(int rowId);
	public static native String saveNotes(int rowId, String buff);

	public void beforeTextChanged(CharSequence txt, int start, int before, int count){
		}//beforeTextChanged

	public void onBackPressed(){
		save();
		super.onBackPressed();
		}//onBackPressed

	public void afterTextChanged(Editable txt){
		}//afterTextChanged

	public void onTextChanged(CharSequence txt, int start, int before, int count){
		// Any change, including Clear from the menu, marks the notes for saving.
		dirty=true;
		}//onTextChanged
		
	}//class Note
