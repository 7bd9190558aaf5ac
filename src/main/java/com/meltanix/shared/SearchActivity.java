/*
 * Sends a typed query to a native search, lists the JSON rows it returns, and hands the chosen
 * row's id back to the caller as the activity result. A tap on the search field while it is empty
 * shows the native search history in a dialog instead, and ChoiceDialogListener handles the
 * choice. The results field is shared by the click handler, the adapter and onItemClick. The click
 * handler only ever replaces it as a whole array, and the adapter reads it again on each redraw.
 */
package com.meltanix.shared;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.ui.ChoiceDialogListener;

import com.meltanix.dtrack.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends ListActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    static {
        // Runs once when the class is initialised, so the native search and history methods are
        // bound before any click can reach them.
        System.loadLibrary("dTrack");
    }

    public EditText searchInput;
    public Button goButton;

    public static class SearchResult
    {
        public int rowId;
        public String title;
        public String subtitle;
        public String detail;
    }
    /**
     * Stays null until the first successful search, and while it is null the adapter reports zero
     * rows.
     */
    public SearchResult[] results = null;

    @Override
    public void onClick(View v)
    {
        if (v == goButton)
        {
            String q = searchInput.getText().toString();
            // An empty query returns before the native call, so the list and the keyboard are left
            // as they were.
            if (q.isEmpty()) return;
            try
            {
                String searchResults = search(q);
                // The native search is expected to return a JSON array of objects with "rowid",
                // "text1", "text2" and "text3". A missing key throws and goes to the error dialog.
                // The rows are read into their own array, so a failing row leaves results as it was.
                JSONArray ar = new JSONArray(searchResults);
                SearchResult[] rows = new SearchResult[ar.length()];
                for (int i=0; i<ar.length(); i++)
                {
                    JSONObject ro = ar.getJSONObject(i);
                    rows[i] = new SearchResult();
                    rows[i].rowId = ro.getInt("rowid");
                    rows[i].title = ro.getString("text1");
                    rows[i].subtitle = ro.getString("text2");
                    rows[i].detail = ro.getString("text3");
                }
                results = rows;

            } catch (Exception ex)
            {
                JNI.showException(this, ex);
            }

            // A fresh adapter is set even after a failed search, so the list shows the previous
            // results, or nothing if none exist yet.
            setListAdapter(new SearchAdapter());

            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // Toggles the soft keyboard, which after typing in the search field normally closes it
            // so the result list can be seen.
            imm.toggleSoftInput(0, 0);
        }

        // an empty search field offers the search history
        if (v == searchInput && searchInput.getText().toString().isEmpty()) {

            // The history must be a JSON array. A parse failure is shown in the same error dialog
            // as a failed search, and no dialog is opened.
            try {
                JSONArray jresults = new JSONArray(getSearchHistory());
                String[] history = new String[jresults.length()];
                for (int i = 0; i < jresults.length(); i++)
                    history[i] = jresults.getString(i);

                new AlertDialog.Builder(this)
                        .setTitle(R.string.searchHistory)
                        .setItems(history, new ChoiceDialogListener(this, history))
                        .setNeutralButton(android.R.string.cancel, null)
                        .show();
            } catch (Exception ex) {
                JNI.showException(this, ex);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search);
        setTitle(R.string.search);
        if (getActionBar() != null)
            getActionBar().setDisplayHomeAsUpEnabled(true);

        searchInput = findViewById(R.id.etSearch);
        searchInput.setOnClickListener(this);
        goButton = findViewById(R.id.btnGo);
        goButton.setOnClickListener(this);
        getListView().setOnItemClickListener(this);
        // Hides the empty view, so the screen shows no placeholder before the first search.
        getListView().getEmptyView().setVisibility(View.GONE);
    }

    public class SearchAdapter extends BaseAdapter
    {
        @Override
        public int getCount() {
            int count = 0;
            if (results != null) count = results.length;
            return count;
        }
        @Override
        public Object getItem(int position)
        {
            // The list only asks for positions below getCount, so results is non-null whenever
            // this runs.
            return results[position];
        }
        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View oldView, ViewGroup parent)
        {
            // Recycled row views are reused, and only their three texts are replaced for the new
            // position.
            if (oldView == null)
                oldView = getLayoutInflater().inflate(R.layout.search_item, null, true);

            ((TextView)oldView.findViewById(R.id.text1)).setText(results[position].title);
            ((TextView)oldView.findViewById(R.id.text2)).setText(results[position].subtitle);
            ((TextView)oldView.findViewById(R.id.text3)).setText(results[position].detail);

            return oldView;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        Intent i = new Intent();
        // The id is returned under the "rowid" extra. This is the only place the result becomes
        // RESULT_OK, so leaving by Back gives the default cancelled result.
        i.putExtra("rowid", results[position].rowId);
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The Up arrow acts like Back. Every item is reported as handled.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return true;
    }

    /**
     * Returns the JSON text that onClick parses. An empty array gives an empty list.
     */
    public native static String search(String s);
    public native static String getSearchHistory();
}
