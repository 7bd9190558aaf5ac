/*
 * Handles a tap on an item in a choice dialog, with one listener class serving five different
 * callers. The constructor used fixes a type code and stores the caller as target and its data as
 * value, and onClick casts both back according to that code. The item index which picks an entry
 * from the stored array to delete a file, to recall a search in the find dialog, to fill a text
 * field, or to rerun a search in SearchActivity. For a Query the index is ignored and the action's
 * value is cleared.
 */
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

public final class ChoiceDialogListener implements DialogInterface.OnClickListener
{
    /**
     * Each constructor pairs one type code with fixed classes for target and value, and onClick
     * relies on that pairing for its casts.
     */
    public final int type;
    public final Object target, value;

    public ChoiceDialogListener (Query q, Query.QueryAction qa)
    {
        type = 2;
        target = q;
        value = qa;
    }
    public ChoiceDialogListener (View holder, String[] items)
    {
        type = 3;
        target = holder;
        value = items;
    }

    public ChoiceDialogListener (Settings settings, File[] fs)
    {
        type = 0;
        target = settings;
        value = fs;
    }

    public ChoiceDialogListener(SearchActivity sa, String[] items)
    {
        type = 4;
        target = sa;
        value = items;
    }

    public ChoiceDialogListener(dlgFind d, String[] items)
    {
        type = 1;
        target = d;
        value = items;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        switch (type)
        {
            case 0:
                Settings s = (Settings)target;
                ((File[])value)[which].delete();
                // delete() removes only the file on disk, so the same File object still supplies
                // its name for the toast.
                Toast.makeText (s, ((File[])value)[which].getName() + " deleted.", Toast.LENGTH_LONG).show();
                // Settings.filesChanged is a static flag, raised here after each deletion.
                Settings.filesChanged = true;
                break;
            case 1:
                dlgFind df = (dlgFind)target;
                dialog.dismiss();
                // Puts the picked history entry into the search field and reruns the search with
                // it, the same call SearchEditorListener makes on the keyboard's Search key.
                df.searchField.setText (((String[])value)[which]);
                df.search();
                break;

            case 2:
                // The chosen index is not used: any choice marks the query as changed, clears the
                // action's value and rebuilds its summary text.
                Query.QueryAction qa = (Query.QueryAction)value;
                ((Query)target).changed = true;
                qa.value = "";
                qa.updateSummary();
                break;
            case 3:
                dialog.dismiss();
                ((EditText)target).setText (((String[])value)[which]);
                break;

            case 4:
                final SearchActivity sa = (SearchActivity)target;
                dialog.dismiss();
                //set searchbox to the selected item
                sa.searchInput.setText (((String[])value)[which]);
                //search it
                sa.onClick (sa.goButton);
                //toggle keyboard
                InputMethodManager imm = (InputMethodManager)sa.getSystemService (Context.INPUT_METHOD_SERVICE);
                // toggleSoftInput flips the keyboard between shown and hidden.
                imm.toggleSoftInput (0, 0);
                break;

        }

    }
}
