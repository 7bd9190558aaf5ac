package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.meltanix.dtrack.Settings;
import com.meltanix.dtrack.dlgFind;
import com.meltanix.shared.Query;
import com.meltanix.shared.SearchActivity;

import java.io.File;

/**
 * The constructor fixes the type: 0 deletes a file, 1 reruns a find, 2 clears a query, 3 fills a
 * text field, 4 runs a SearchActivity search.
 */
public final class ChoiceDialogListener implements DialogInterface.OnClickListener
{
    public final int type;
    public final Object oa, ob;

    public ChoiceDialogListener (Query q, Query.QueryAction qa)
    {
        type = 2;
        oa = q;
        ob = qa;
    }
    /**
     * Type 3 casts holder to EditText, so the View passed here must be one.
     */
    public ChoiceDialogListener (View holder, String[] items)
    {
        type = 3;
        oa = holder;
        ob = items;
    }

    public ChoiceDialogListener (Settings settings, File[] fs)
    {
        type = 0;
        oa = settings;
        ob = fs;
    }

    public ChoiceDialogListener(SearchActivity sa, String[] items)
    {
        type = 4;
        oa = sa;
        ob = items;
    }

    public ChoiceDialogListener(dlgFind d, String[] items)
    {
        type = 1;
        oa = d;
        ob = items;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        switch (type)
        {
            case 0:
                Settings s = (Settings)oa;
                ((File[])ob)[which].delete();
                Toast.makeText (s, ((File[])ob)[which].getName() + " deleted.", Toast.LENGTH_LONG).show();
                Settings.filesChanged = true;
                break;
            case 1:
                dlgFind df = (dlgFind)oa;
                dialog.dismiss();
                df.searchField.setText (((String[])ob)[which]);
                df.search();
                break;

            case 2:
                Query.QueryAction qa = (Query.QueryAction)ob;
                ((Query)oa).changed = true;
                qa.value = "";
                qa.updateSummary();
                break;
            case 3:
                dialog.dismiss();
                ((EditText)oa).setText (((String[])ob)[which]);
                break;

                case 4:
                final SearchActivity sa = (SearchActivity)oa;
                dialog.dismiss();
                //set searchbox to the selected item
                sa.searchInput.setText (((String[])ob)[which]);
                //search it
                sa.onClick (sa.goButton);
                //toggle keyboard
                InputMethodManager imm = (InputMethodManager)sa.getSystemService (Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput (0, 0);
                break;

        }

    }
}
