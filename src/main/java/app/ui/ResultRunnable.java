/*
 * Is posted to the UI thread to hand a background search outcome to the find dialog. An exception
 * refreshes the list and shows the error, while a string replaces the search field's text.
 */
package app.ui;

import android.widget.BaseAdapter;

import com.meltanix.dtrack.dlgFind;

import geo.AndroidUtils;

public final class ResultRunnable implements Runnable
{
    public final int type;
    public final dlgFind dialog;
    public final Object value;

    public ResultRunnable(dlgFind d, Exception ex)
    {
        type = 0;
        dialog = d;
        value = ex;
    }
    public ResultRunnable(dlgFind d, String s)
    {
        type = 1;
        dialog = d;
        value = s;
    }

    @Override
    public final void run()
    {
        // Type 0 comes only from the Exception constructor and any other type from the String one,
        // which keeps each cast matched to its value.
        switch (type)
        {
            case 0:
                // the list shows what the failed search left in found
                ((BaseAdapter)dialog.getListAdapter()).notifyDataSetChanged();
                AndroidUtils.showError (dialog, (Exception)value);
                break;
            default:
                dialog.searchField.setText ((String)value);
                break;
        }

    }
}
