/*
 * Shows two drawing pads, one for the customer and one for the employee, for the record given by
 * the "rowid" extra. It fills a header table and both pads from native code. On Back it saves both
 * pads through native code if either one was drawn on. The result starts as RESULT_CANCELED and
 * only becomes RESULT_OK when the native save answers "ok". The Up arrow goes through the same
 * save path, because it calls onBackPressed.
 */
package com.meltanix.shared;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.meltanix.dtrack.R;

import geo.SketchView;

import org.json.JSONArray;
import org.json.JSONObject;

public class Signature extends Activity {

    static {
        System.loadLibrary("dTrack");
    }


    public SketchView monteurPad, kundePad;
    /**
     * Taken from the intent, and 0 when the "rowid" extra is missing. The same id is used for
     * loading and for saving.
     */
    public int rowId;

    @Override
    public void onBackPressed() {
        // Both encodings are sent together if either pad changed, so the unchanged pad's current
        // value is saved again as well.
        if (kundePad.modified || monteurPad.modified) {
            String result = setSignature(rowId, monteurPad.encoded, kundePad.encoded);
            // Any answer other than "ok" (case ignored) is shown as a toast. The activity still
            // closes, with the cancelled result set in onCreate.
            if (result.equalsIgnoreCase("ok")) setResult(RESULT_OK);
            else Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so closing without changes, or after a loading error, reports cancelled.
        setResult(RESULT_CANCELED);
        if (getActionBar() != null) {
            getActionBar().setTitle("Unterschrift");
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } else setTitle(" :: Unterschrift");
        setContentView(R.layout.signature);
        rowId = getIntent().getIntExtra("rowid", 0);
        kundePad = new SketchView(this, null);
        monteurPad = new SketchView(this, null);
        ((FrameLayout)findViewById(R.id.frameKunde)).addView(kundePad);
        ((FrameLayout)findViewById(R.id.frameMonteur)).addView(monteurPad);
        kundePad.setTitle("Kunde");
        monteurPad.setTitle("Mitarbeiter");

        TableRow tr;
        TableLayout tl = findViewById(R.id.tblTitle);
        tl.setStretchAllColumns(true);
        tl.setBackgroundColor(getResources().getColor(R.color.colorBG2));
        TextView tv;
        String title;
        try {
            // The header is a JSON array of rows, each of which is an array of cell strings. For
            // example, [["a","b"]] gives one row with "a" as a padded label and "b" centred.
            title = getSignatureTitle(rowId);
            JSONArray rows = new JSONArray(title);
            for (int row = 0; row < rows.length(); row++) {
                tr = new TableRow(this);
                tl.addView(tr);

                for (int col = 0; col < rows.getJSONArray(row).length(); col++) {
                    tv = new TextView(this);
                    tv.setText(rows.getJSONArray(row).getString(col));
                    tv.setTextColor(getResources().getColor(R.color.colorText));
                    tv.setTextSize(16f);
                    // The first column is a left label with 4 pixels of side padding. Every later
                    // column is centred.
                    if (col > 0)
                        tv.setGravity(Gravity.CENTER_HORIZONTAL);
                    else tv.setPadding(4, 0, 4, 0);
                    tr.addView(tv);
                }
            }

            title = getSignature(rowId);
            // Needs the keys "kunde" and "monteur". A missing key throws, and any pad not yet
            // loaded stays empty.
            JSONObject sigs = new JSONObject(title);
            kundePad.loadData(sigs.getString("kunde"));
            monteurPad.loadData(sigs.getString("monteur"));
        } catch (Exception ex)
        {
            // Errors in the header or the signatures are reported in a dialog, but the pads stay
            // usable and can still be saved.
            JNI.showException(this, ex);
        }

        // Ignore the orientation sensor
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_signature, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Besides the Up arrow, the two menu items clear only their own pad.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        else if (item.getItemId() == R.id.mnuClearMonteur)
            monteurPad.clear();
        else if (item.getItemId() == R.id.mnuClearKunde)
            kundePad.clear();
        return true;
    }

    public native static String getSignatureTitle(int id);
    public native static String getSignature(int id);
    public native static String setSignature(int id, String monteur, String kunde);
}
