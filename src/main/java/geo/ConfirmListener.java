/*
 * A dialog click copies a sketch pad's encoded drawing into a query action, refreshes its summary
 * and marks the query changed. This only happens when the pad was modified, and which button was
 * pressed is not checked.
 */
package geo;

import android.content.DialogInterface;

import com.meltanix.shared.Query;

public final class ConfirmListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (pad.modified) {
            query.changed = true;
            callback.value = pad.encoded;
            callback.updateSummary();
        }

    }

    public final Query query;
    public final SketchView pad;
    public final Query.QueryAction callback;

    public ConfirmListener(Query query, SketchView pad, Query.QueryAction callback) {
        this.query = query;
        this.pad = pad;
        this.callback = callback;
    }
}
