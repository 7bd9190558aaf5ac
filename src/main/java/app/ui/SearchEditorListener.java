/*
 * Starts the find dialog's search when the keyboard's Search action fires on the input field.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.meltanix.dtrack.dlgFind;

public final class SearchEditorListener implements TextView.OnEditorActionListener
{
    public final dlgFind dialog;

    public SearchEditorListener(dlgFind dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event)
    {
        // Returning true only for the search action consumes that action alone; others such as
        // Done go to the default handling.
        boolean handled = actionId == EditorInfo.IME_ACTION_SEARCH;
        if (handled)
            dialog.search();
        return handled;
    }
}
