/*
 * Shows the questions of one query as a preference list and writes answers back through native
 * code. onCreate first has loadQValues load the row's values, then builds one preference per
 * question from the JSON listQuestions returns, filled from getQValue. Edits set changed;
 * onDestroy then passes each selectable answer to setQValue and commits with saveQValues, showing
 * its reply in a toast. Long-pressing a text field offers earlier answers from getQueryHistory,
 * and tapping a signature opens a sketch dialog.
 */
package com.meltanix.shared;

import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.InputFilter;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import app.ui.ChoiceDialogListener;

import com.meltanix.dtrack.R;

import geo.ConfirmListener;
import geo.SketchView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Query extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, View.OnLongClickListener{
	static{
		System.loadLibrary("dTrack");
		}//static
	
	public static final int DEFAULT_FLAGS=0;
	public static class QuestionItem{
		/**
		 * type selects the editor: 0 checkbox, 1 numeric, 2 list, 3 textarea, 4 signature, 99
		 * heading; queryId and historyKey are set only for types 1 and 3.
		 */
		public int questionId,type,queryId,historyKey;
		public Preference preference;
		}//class QuestionItem
	
	public class QueryAction extends Preference{
		/**
		 * Sketch data loaded into SketchView and written back by onDestroy; its length is what the
		 * summary shows.
		 */
		public String value;

		public QueryAction(Context ctx){
			super(ctx);
			}//constructor
		
		public void updateSummary(){
			// Example: a 340-character value shows the signatureLen label followed by ": 340".
			setSummary(getResources().getString(R.string.signatureLen)+": "+value.length());
			}//updateSummary

		}//class QueryAction

	public int rowId,queryId;

	public boolean changed=false;

	public List<QuestionItem> questions=new ArrayList<QuestionItem>();

	public boolean onPreferenceChange(Preference p, Object value){
		// Any accepted change makes onDestroy write answers back; checkbox summaries keep their
		// title.
		changed=true;
		if (p instanceof EditTextPreference)
			p.setSummary(value.toString());
		if (p instanceof ListPreference)
			p.setSummary(value.toString());
		return(true);
		}//onPreferenceChange
	
	public boolean onLongClick(View view){
		for (int i=0; i<questions.size(); i++){
			QuestionItem qi=questions.get(i);
			// The type test runs first so the cast is only tried on the two types built as
			// EditTextPreference; the match is by EditText instance.
			if ((qi.type==1 || qi.type==3) && ((EditTextPreference)qi.preference).getEditText()==view){
				try{
					// The reply is a JSON array of strings; ChoiceDialogListener gets them with
					// the long-pressed view.
					String buff=getQueryHistory(questions.get(i).queryId, questions.get(i).historyKey);
					JSONArray ja=new JSONArray(buff);
					String[] items=new String[ja.length()];
					for (int j=0; j<ja.length(); j++)
						items[j]=ja.getString(j);
					new android.app.AlertDialog.Builder(this)
						.setTitle(R.string.history)
						.setItems(items, new ChoiceDialogListener(view, items))
						.setNeutralButton(android.R.string.cancel, null)
						.show();
				}catch (Exception e){
					JNI.showException(this, e);
					}//catch
				// The event is consumed once the matching field is found, even if loading its
				// history failed.
				return(true);
				}//if
			}//for
		return(false);
		}//onLongClick
	
	public boolean onPreferenceClick(Preference p){
		boolean res=false;
		if (p instanceof QueryAction){
			res=true;
			final QueryAction qa=(QueryAction)p;
			final SketchView sv=new SketchView(this, null);
			// The SketchView starts from the stored value; OK goes to ConfirmListener and Delete
			// to ChoiceDialogListener, both given the same QueryAction.
			sv.loadData(qa.value);
			new android.app.AlertDialog.Builder(this)
				.setTitle(R.string.signature)
				.setView(sv)
				.setPositiveButton(android.R.string.ok, new ConfirmListener(this, sv, qa))
				.setNeutralButton(R.string.delete, new ChoiceDialogListener(this, qa))
				.setNegativeButton(android.R.string.cancel, null)
				.show();
			}//if
		return(res);
		}//onPreferenceClick
	
	public boolean onOptionsItemSelected(MenuItem mi){
		if (mi.getItemId()==android.R.id.home)
			onBackPressed();
		return(true);
		}//onOptionsItemSelected

	public static native void loadQValues(int rowId);
	public static native String listQuestions(int kfmId);
	public static native String getQValue(int sqmId, int questionId);
	public static native void setQValue(int sqmId, int questionId, String val);
	public static native String getQueryHistory(int questionId, int requestId);
	public static native String saveQValues(int rowId);

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setPreferenceScreen(getPreferenceManager().createPreferenceScreen(this));
		setTitle("Query :: "+getIntent().getStringExtra("title"));
		if (getActionBar()!=null)
			getActionBar().setDisplayHomeAsUpEnabled(true);
		rowId=getIntent().getIntExtra("rowid", 0);
		queryId=getIntent().getIntExtra("query", 0);
		// Values are loaded for the row before any getQValue call below reads them.
		loadQValues(rowId);
		questions.clear();
		try{
			String buff=listQuestions(queryId);
			JSONArray js=new JSONArray(buff);
			for (int i=0; i<js.length(); i++){
				JSONObject jq=js.getJSONObject(i);
				QuestionItem q=new QuestionItem();
				String val="";
				q.questionId=jq.getInt("id");
				q.type=jq.getInt("type");
				val=getQValue(queryId, q.questionId);
				switch(q.type){
					case 99:
						// Heading
						ListPreference pHead=new ListPreference(this);
						// Headings use an untappable ListPreference; onDestroy skips it because it
						// is not selectable.
						pHead.setSelectable(false);
						q.preference=pHead;
						break;
					case 1:
						// Numeric
						EditTextPreference pNumeric=new EditTextPreference(this);
						pNumeric.setText(val);
						InputFilter[] filters=new InputFilter[1];
						// Numeric answers are cut to 5 characters, e.g. "12345".
						filters[0]=new InputFilter.LengthFilter(5);
						pNumeric.getEditText().setFilters(filters);
						q.preference=pNumeric;
						pNumeric.getEditText().setHint(R.string.longPress4History);
						pNumeric.getEditText().setOnLongClickListener(this);
						q.queryId=queryId;
						// historyKey equals questionId, so history is fetched per question of this
						// query.
						q.historyKey=q.questionId;
						break;
					case 3:
						// Textarea
						EditTextPreference pText=new EditTextPreference(this);
						pText.setText(val);
						pText.getEditText().setLines(10);
						pText.getEditText().setGravity(android.view.Gravity.TOP);
						q.preference=pText;
						pText.getEditText().setHint(R.string.longPress4History);
						pText.getEditText().setOnLongClickListener(this);
						q.queryId=queryId;
						q.historyKey=q.questionId;
						break;
					case 0:
						// Checkbox (X)
						CheckBoxPreference pCheck=new CheckBoxPreference(this);
						// Checked is stored as "X"; any other value reads as unchecked.
						pCheck.setChecked(val.equals("X"));
						q.preference=pCheck;
						break;
					case 2:
						// List
						ListPreference pList=new ListPreference(this);
						// Items come as one ";"-separated string, e.g. "Yes;No" gives two entries
						// whose shown and stored values match.
						String[] items=jq.getString("items").split(";");
						pList.setEntryValues(items);
						pList.setEntries(items);
						pList.setValue(val);
						q.preference=pList;
						break;
					case 4:
						// Signature
						QueryAction qa=new QueryAction(this);
						qa.setOnPreferenceClickListener(this);
						qa.value=val;
						qa.updateSummary();
						q.preference=qa;
						break;
						}//switch
				Preference p=q.preference;
				// A type not handled above leaves preference null, so that question is neither
				// shown nor kept in questions.
				if (p!=null){
					p.setTitle(jq.getString("title"));
					switch(q.type){
						case 0:
						// Checkboxes and headings show the title, signatures keep their length
						// summary, others show the stored value.
						case 99: p.setSummary(jq.getString("title")); break;
						case 4: break;
						default: p.setSummary(val); break;
						}//switch
					p.setOnPreferenceChangeListener(this);
					getPreferenceScreen().addPreference(p);
					questions.add(q);
					}//if
				}//for
		}catch(Exception e){
			JNI.showException(this, e);
			}//catch
		}//onCreate
	
	public void onDestroy(){
		super.onDestroy();
		// Without an edit nothing is written, so neither saveQValues nor the toast runs.
		if (!changed)
			return;
		for (int i=0; i<questions.size(); i++){
			QuestionItem q=questions.get(i);
			// Headings are skipped, since only they were made unselectable.
			if (!q.preference.isSelectable())
				continue;
			String val=null;
			switch (q.type){
				case 0:
					// An unchecked box saves an empty string, which is still written, unlike null
					// below.
					val=(((CheckBoxPreference)q.preference).isChecked() ? "X" : "");
					break;
				case 1:
					val=(((EditTextPreference)q.preference).getText());
					break;
				case 3:
					val=(((EditTextPreference)q.preference).getText());
					break;
				case 4:
					QueryAction qa=(QueryAction)q.preference;
					val=qa.value;
					break;
				case 2:
					val=(((ListPreference)q.preference).getValue());
					break;
					}//switch
			// An unset text field or list gives null and is left out.
			if (val==null)
				continue;
			setQValue(queryId, q.questionId, val);
			}//for
		// Commits all values set above for the row and shows the native reply.
		String buff=saveQValues(rowId);
		Toast.makeText(this, buff, Toast.LENGTH_LONG).show();
		}//onDestroy
	
	}//class Query
