/*
 * Drives a place-search screen: typed text goes to a SearchThread, and tapping a row's icon drills
 * into its street or city through loadByStreetOrCity, which fetches JSON and has parseResults
 * append to found before posting back to the UI thread. The adapter copies found into results when
 * notified, so the list reads its own snapshot. A stack of earlier queries and "street=N"/"city=N"
 * markers lets back retrace drill-downs. A tap reruns a suggestion, hands an entry without
 * coordinates to a ResultThread, or returns lat, lon and zoom 18 to the caller.
 */
package com.meltanix.dtrack;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.ChoiceDialogListener;
import app.ui.ResultRunnable;
import app.ui.SearchEditorListener;
import app.ui.SearchThread;
import app.ui.UiRunnable;

import geo.AndroidUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class dlgFind extends ListActivity implements View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener {
	public static final int DEFAULT_FLAGS=0;
	public EditText searchField;
	public CheckBox cityStreetCheck,poiCheck;
	public ImageButton searchButton;
	public MenuItem backItem;
	public TextView emptyText;
	/**
	 * Start point from the caller's float extras, 0 when absent; loadPoi sends both with each
	 * query.
	 */
	public float lat,lon;
	public int regionId=0;
	public ArrayList<FindResult> results=new ArrayList<FindResult>();
	// Filled by the search threads; the list shows results, which only the UI thread changes.
	public ArrayList<FindResult> found=new ArrayList<FindResult>();
	/**
	 * lastQuery holds the typed text or a "street=N"/"city=N" marker set by loadByStreetOrCity,
	 * and is what gets pushed before a drill-down.
	 */
	public String lastQuery, historyKey="findHistory";
	public Stack<String> history=new Stack<String>();
	/**
	 * Set by parseResults when a response carries a "chars" array; the list then holds bare
	 * suggestions and a tap searches for them.
	 */
	public boolean showingChars;
	
	public class ResultAdapter extends BaseAdapter{

		public int getCount(){
			return(results!=null ? results.size() : 0);
		}//adapter::getCount

		public Object getItem(int position){
			return(results.get(position));
		}//adapter::getItem

		public long getItemId(int position){
			return(position);
		}//adapter::getItemId

		public View getView(int position, View convert, ViewGroup parent){
			// Recycled rows keep their old views, so visibility, tag and background are reset for
			// every position.
			if (convert==null)
				convert=getLayoutInflater().inflate(R.layout.find_item, null, true);
			FindResult res=results.get(position);
			((TextView)convert.findViewById(R.id.tv)).setText(Html.fromHtml(res.text));
			ImageView img=(ImageView)convert.findViewById(R.id.img);
			// The icon is the drill-down control; the result rides in its tag so onClick can read
			// the ids back.
			if (res.cityId>0 || res.streetId>0){
				img.setVisibility(View.VISIBLE);
				img.setTag(res);
				img.setOnClickListener(dlgFind.this);
			}else{
				img.setVisibility(View.GONE);
				}//else
			// Faint tints by kind: blue with coordinates, otherwise green for a street, red for a
			// city only, none else; alpha is 20 of 255.
			convert.setBackgroundColor(
					res.lat==0 && res.lon==0 ? (res.streetId>0 ? Color.argb(20, 0, 255, 0) : (res.cityId>0 ? Color.argb(20, 255, 0, 0) : Color.argb(0, 0, 0, 0))) : Color.argb(20, 0, 0, 255)
					);
			return(convert);
		}//adapter::getView

		/**
		 * Called on the UI thread once a search thread is done: the list takes what it found.
		 */
		public void notifyDataSetChanged(){
			// Copying lets a worker thread clear and fill found without touching what is drawn
			// until the next notify.
			results=new ArrayList<FindResult>(found);
			super.notifyDataSetChanged();
		}//adapter::notifyDataSetChanged

		}//class ResultAdapter
	
	public void search(){
		emptyText.setText(R.string.no_hits);
		// A new search starts a fresh trail, so earlier drill-down levels can no longer be
		// revisited.
		history.clear();
		// backItem is only set in onCreateOptionsMenu, so this needs the options menu to exist.
		backItem.setVisible(!history.empty());
		lastQuery=searchField.getText().toString().trim();
		new SearchThread(this, lastQuery).start();
		}//search
	
	public void goBack(){
		// Stack.pop throws EmptyStackException when empty. Example: search "main", drill into city
		// 12, then street 7; the stack holds "main", "city=12", and one back reloads city 12 via
		// substring(5).
		String txt=history.pop();
		if (txt.startsWith("street=")){
			loadByStreetOrCity(Long.parseLong(txt.substring(7)), 0);
		}else
			if (txt.startsWith("city=")){
				loadByStreetOrCity(0, Long.parseLong(txt.substring(5)));
			}else{
				// Plain text is rerun and shown but not pushed again, so each back step pops
				// exactly one level.
				lastQuery=txt;
				new SearchThread(this, lastQuery).start();
				searchField.setText(lastQuery);
				}//else
		backItem.setVisible(!history.empty());
		}//goBack
	
	public void onClick(View v){
		if (v==searchButton){
			search();
		}else{
			// Any other clicked view is a row icon carrying its FindResult; lastQuery is saved
			// first so back can return to it.
			FindResult res=(FindResult)v.getTag();
			if (res!=null){
				history.push(lastQuery);
				backItem.setVisible(!history.empty());
				loadByStreetOrCity(res.streetId, res.cityId);
				}//if
			}//else
		}//onClick
	
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id){
		// The suggestion replaces the field and runs through the same path as the search button.
		if (showingChars){
			searchField.setText(results.get(position).text);
			onClick(searchButton);
		}else{
			FindResult res=results.get(position);
			if (res!=null){
				// Both coordinates at 0 mean the entry has no position yet; anything with one is
				// returned directly.
				if (res.lat==0 && res.lon==0)
					new ResultThread(dlgFind.this, res).start();
				else{
					setResult(RESULT_OK, new Intent()
					.putExtra("lat", res.lat)
					.putExtra("lon", res.lon)
					.putExtra("zoom", 18));
					finish();
					}//else
				}//if
			}//else
		}//onItemClick

	public boolean onLongClick(View view){
		if (view==searchField){
			AndroidUtils.hideKeyboard(this);
			// The saved history is one preference string with tab-separated entries, each becoming
			// a dialog choice.
			String[] items=PreferenceManager.getDefaultSharedPreferences(this).getString(historyKey, "").split("\t");
			new android.app.AlertDialog.Builder(this)
				.setItems(items, new ChoiceDialogListener(dlgFind.this, items))
				.show();
			return(true);
		}else{
			return(false);
			}//else
		}//onLongClick
	
	/**
	 * Runs off the UI thread. streetId takes precedence over cityId, and with both at 0 the
	 * found results are cleared and nothing is fetched or redrawn.
	 */
	public void loadByStreetOrCity(final long streetId, final long cityId){
		new FindThread(){
			public void run(){
				try{
					// Clearing first makes this a replacement, because parseResults only appends.
					found.clear();
					String str="https://maps.example/map?act=findStr&c="+regionId;
					if (streetId>0){
						str+="&street="+streetId;
						// Rewriting lastQuery to the marker lets a later drill-down push this
						// level so goBack can reload it by id.
						lastQuery="street="+streetId;
					}else
						if (cityId>0){
							str+="&city="+cityId;
							lastQuery="city="+cityId;
						}else
							return;
					String buff=AndroidUtils.fetchText(str);
					parseResults(buff);
					// A failed fetch or parse posts a ResultRunnable with the exception instead.
					searchField.post(new UiRunnable(this));
				}catch (Exception e){
					searchField.post(new ResultRunnable(dlgFind.this, e));
					}//catch
				}//run
			}.start();
		}//loadByStreetOrCity

	/**
	 * Appends to found without clearing it. A "chars" array means suggestion mode, otherwise
	 * each of "objects" is a house (with coordinates), a street or a city. Missing "t" throws.
	 */
	public double parseResults(String buff) throws JSONException{
		JSONObject jres=new JSONObject(buff);
		// The assignment inside the condition updates showingChars for every response; onItemClick
		// reads it.
		if (showingChars=jres.has("chars")){
			JSONArray jc=jres.getJSONArray("chars");
			for (int i=0; i<jc.length(); i++){
				FindResult fr=new FindResult();
				fr.text=jc.getString(i);
				found.add(fr);
				}//foreach
		}else{
			JSONArray items=jres.getJSONArray("objects");
			for (int i=0; i<items.length(); i++){
				FindResult fr=new FindResult();
				JSONObject jr=items.getJSONObject(i);
				// The first key present decides: houseName, then streetId, then cityId; an object
				// with none is still added with null text and zero ids.
				if (jr.has("houseName")){
					// HOUSE
					fr.lat=jr.getDouble("lat");
					fr.lon=jr.getDouble("lon");
					fr.text=jr.getString("houseName");
				}else
					if (jr.has("streetId")){
						// STR
						fr.streetId=jr.getLong("streetId");
						String label=jr.getString("streetName"),
							city=jr.optString("cityName");
						fr.setLabel(label, city);
					}else
						if (jr.has("cityId")){
							// CITY
							fr.cityId=jr.getLong("cityId");
							String 	label=jr.getString("cityName"),
									city=jr.getString("relationName");
							fr.setLabel(label, city);
							}//elseif
				found.add(fr);
				}//for
			}//else
		// Posted to the UI thread because loadByStreetOrCity calls this on a worker thread.
		if (jres.has("str")){
			final String txt=jres.getString("str");
			searchField.post(new ResultRunnable(dlgFind.this, txt));
			}//if
		return(jres.getDouble("t"));
		}//parseResults
	
	/**
	 * Appends points of interest near lat and lon to found without clearing it; a missing poi,
	 * lat, lon, dist, name or t key throws JSONException.
	 */
	public double loadPoi(String str) throws IOException, JSONException{
		// The query text is URL-encoded as UTF-8, as in the street search.
		String buff=AndroidUtils.fetchText("https://maps.example/map?act=findPOI&str="+URLEncoder.encode(str, "UTF-8")+"&lat="+lat+"&lon="+lon+"&c="+regionId);
		JSONObject json=new JSONObject(buff);
		JSONArray jpoi=json.getJSONArray("poi");
		for (int i=0; i<jpoi.length(); i++){
			JSONObject jpoint=jpoi.getJSONObject(i);
			FindResult fr=new FindResult();
			fr.lat=jpoint.getDouble("lat");
			fr.lon=jpoint.getDouble("lon");
			double dist=jpoint.getDouble("dist");
			String label=jpoint.getString("name"),
			t=jpoint.optString("type");
			if (!AndroidUtils.isBlank(t))
				label+=" <i>("+t+")</i>";
			// Example: name "Cafe", type "bar", dist 1.234 gives "Cafe <i>(bar)</i> <font
			// color='grey'>in</font> 1.23km"; String.format uses the default locale, so the
			// separator may be a comma.
			fr.setLabel(label, String.format("%.2f", dist)+"km");
			found.add(fr);
			}//foreach
		return(json.getDouble("t"));
		}//loadPoi
	
	public void onBackPressed(){
		// Back first unwinds drill-down levels and only leaves the screen once history is empty.
		if (!history.empty())
			goBack();
		else
			super.onBackPressed();
		}//onBackPressed
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find);
		if (getActionBar()!=null)
			getActionBar().setDisplayHomeAsUpEnabled(true);
		searchField=(EditText)findViewById(R.id.edFind);
		searchButton=(ImageButton)findViewById(R.id.btnFind);
		ListView lv=(ListView)findViewById(R.id.list);
		emptyText=(TextView)findViewById(android.R.id.empty);
		cityStreetCheck=(CheckBox)findViewById(R.id.chkCityStreet);
		poiCheck=(CheckBox)findViewById(R.id.chkPOI);
		searchField.setOnEditorActionListener(new SearchEditorListener(this));
		searchField.setOnLongClickListener(this);
		searchButton.setOnClickListener(this);
		emptyText.setText(R.string.findHint);
		setListAdapter(new ResultAdapter());
		getListView().setOnItemClickListener(this);
		lat=getIntent().getFloatExtra("lat", 0);
		lon=getIntent().getFloatExtra("lon", 0);
		regionId=Settings.getRegionId(this);		
		}//onCreate

	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater mi=getMenuInflater();
		mi.inflate(R.menu.find, menu);
		backItem=menu.findItem(R.id.mnuBack);
		return(super.onCreateOptionsMenu(menu));
		}//onCreateOptionsMenu

	public boolean onOptionsItemSelected(final MenuItem mi){
		if (mi.getItemId()==android.R.id.home){
			// Home also steps back through history first; the menu's back item pops directly.
			onBackPressed();
		}else
			if (mi.getItemId()==R.id.mnuBack){
				goBack();
				}//elseif
		return(true);
		}//onOptionsItemSelected
	
	public class FindThread extends Thread{
		/**
		 * Handing the thread to other code, as loadByStreetOrCity does with UiRunnable, carries
		 * the activity along in outer.
		 */
		public final dlgFind outer=dlgFind.this;
		}//class FindThread
	
	public static class FindResult{
		/**
		 * Zero means absent for each id and coordinate; getView and onItemClick pick a result's
		 * kind from these zeros.
		 */
		public long cityId=0,streetId=0;
		public double lon=0,lat=0;
		public String text;
		
		public void setLabel(String title, String txt){
			text=title;
			// The suffix is HTML, rendered by Html.fromHtml in getView; an empty txt leaves just
			// the title.
			if (!txt.isEmpty())
				text+=" <font color='grey'>in</font> "+txt;
			}//setLabel
		
		}//class FindResult
	
	}//dlgFind
