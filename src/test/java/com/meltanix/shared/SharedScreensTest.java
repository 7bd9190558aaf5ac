/*
 * Drives the shared screens (notes, questionnaire, search list, signature pads, about box) and the
 * sketch encoding under Robolectric, using the data prepared through StartApp. Each test opens a
 * screen through open, acts on it through views, menu items, dialogs and lifecycle calls, then
 * reads the stored result back through the screens' static load methods. setUp runs before each
 * test and clears the dialog record, so dialog lookups only see dialogs from the current test.
 */
package com.meltanix.shared;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.MotionEvent;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.meltanix.dtrack.R;
import com.meltanix.dtrack.StartApp;

import geo.SketchView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SharedScreensTest
{
    Application app;

    @Before
    public void setUp() throws Exception
    {
        // the app ran and went to the background (its onPause closed the engine's data)
        StartApp.setUpDevice();
        StartApp.startDTrack(null).pause();
        // Without this, getLatestAlertDialog could return a dialog left by an earlier test, and
        // the about test expects null until a dialog is shown.
        ShadowAlertDialog.reset();
        app = RuntimeEnvironment.getApplication();
    }

    <T extends Activity> ActivityController<T> open(Class<T> screen, int rowId)
    {
        // Every screen gets the same three extras, so only rowId varies between tests.
        Intent intent = new Intent(app, screen).putExtra("rowid", rowId).putExtra("query", 1).putExtra("title", "Zähler");
        // setup() runs create, start, postCreate, resume and visible, so the screen is showing
        // before the test touches it.
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        // Runs any work queued on the main looper while the screen started, so views are filled
        // before the assertions read them.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /**
     * Replays one stroke from x,y pairs: a down event at the first pair, move events at the
     * others, then an up event at the last pair. Example: 10,10,40,40,80,20 gives DOWN(10,10),
     * MOVE(40,40), MOVE(80,20), UP(80,20). xy needs at least one pair and an even length, or an
     * index goes out of range.
     */
    static void draw(SketchView pad, int... xy)
    {
        for (int i = 0; i < xy.length; i += 2)
            pad.onTouchEvent(MotionEvent.obtain(0, i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        pad.onTouchEvent(MotionEvent.obtain(0, 99, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
    }

    @Test
    public void noteIsEditedWithTagsAndScansAndSaved()
    {
        // The notes hold markup, and the field shows it as literal text.
        ActivityController<Note> c = open(Note.class, 1);
        Note note = c.get();
        assertEquals("Customer no.: 10001\nMeter no.: Z-4711", note.headerLabel.getText().toString());
        assertEquals("Zähler im Keller, <b>Hund!</b>", note.notesField.getText().toString());

        // Clears the field so the two picks below make up the whole text.
        shadowOf(note).clickMenuItem(R.id.mnuClear);
        note.chooseButton.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        note.chooseButton.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Plombe defekt, Zähler getauscht", note.notesField.getText().toString());

        // With activity checks on, Robolectric throws when no activity can handle an intent, so
        // the scan menu finds no scanner and shows a toast naming the scan action instead.
        shadowOf(app).checkActivities(true);
        shadowOf(note).clickMenuItem(R.id.mnuScan);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("com.google.zxing.client.android.SCAN"));
        // Fakes the scanner's reply with request code 1; the stored JSON checked below shows the
        // scanned number appended to the notes.
        note.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "Z-4711"));

        shadowOf(note).clickMenuItem(R.id.mnuSave);
        assertEquals("Notes saved.", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(note).getResultCode());
        assertTrue(note.isFinishing());
        // loadNotes returns JSON text, so the check includes the quotes around the notes value.
        assertTrue(Note.loadNotes(1).contains("\"notes\":\"Plombe defekt, Zähler getauscht, Z-4711\""));
    }

    @Test
    public void noteIsSavedOnBackOnlyWhenChanged()
    {
        Note note = open(Note.class, 4).get();
        // Records the toast count so the unchanged back press can be shown to add none.
        int toasts = ShadowToast.shownToastCount();
        note.onBackPressed();
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(note).getResultCode());

        // A fresh screen reloads row 4; appending one character is enough for back to save.
        note = open(Note.class, 4).get();
        note.notesField.append("!");
        note.onBackPressed();
        assertEquals("Notes saved.", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(note).getResultCode());
        assertTrue(Note.loadNotes(4).contains("Nachbarn!"));
    }

    /**
     * Finds a question by its id, not its list position; a missing id fails the test with that id
     * as the message.
     */
    Query.QuestionItem question(Query q, int id)
    {
        for (Query.QuestionItem item : q.questions)
            if (item.questionId == id)
                return item;
        throw new AssertionError(id);
    }

    @Test
    public void queryShowsEachAnswerOffersHistoryTakesASignatureAndSaves()
    {
        ActivityController<Query> c = open(Query.class, 1);
        Query q = c.get();
        // The six questions use different preference types, each filled from the stored answers;
        // question 1 cannot be selected.
        assertEquals(6, q.questions.size());
        assertFalse(question(q, 1).preference.isSelectable());
        assertTrue(((CheckBoxPreference) question(q, 2).preference).isChecked());
        assertEquals("42", ((EditTextPreference) question(q, 3).preference).getText());
        assertEquals("gut", ((ListPreference) question(q, 4).preference).getValue());

        EditTextPreference text = (EditTextPreference) question(q, 5).preference;
        // A long click opens the earlier answers to this question; picking one copies it into the
        // field.
        text.getEditText().performLongClick();
        ShadowAlertDialog history = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new String[]{"Alles in Ordnung", "Zähler schwer zugänglich"}, history.getItems());
        history.clickOnItem(1);
        assertEquals("Zähler schwer zugänglich", text.getEditText().getText().toString());

        Query.QueryAction signature = (Query.QueryAction) question(q, 6).preference;
        q.onPreferenceClick(signature);
        AlertDialog pad = ShadowAlertDialog.getLatestAlertDialog();
        SketchView sketch = (SketchView) shadowOf(pad).getView();
        // One stroke of three points; the positive button then stores the pad's encoding as the
        // answer.
        draw(sketch, 10, 10, 40, 40, 80, 20);
        pad.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sketch.encoded, signature.value);
        assertEquals("Signature length: 25", signature.getSummary());
        // onPreferenceChange is called directly, as the framework calls it before storing, so
        // setText follows to store the value as the framework would.
        q.onPreferenceChange(question(q, 3).preference, "43");
        ((EditTextPreference) question(q, 3).preference).setText("43");

        // Answers are written while the screen is torn down; the toast counts five answers for the
        // six questions.
        c.pause().stop().destroy();
        assertEquals("5 answers saved.", ShadowToast.getTextOfLatestToast());
        // Reloads row 1's stored answers before getQValue reads them.
        Query.loadQValues(1);
        assertEquals("43", Query.getQValue(1, 3));
        assertEquals(sketch.encoded, Query.getQValue(1, 6));

        // the delete button empties the signature
        q = open(Query.class, 1).get();
        // The reopened screen holds the saved signature; the dialog's neutral button clears it and
        // marks the screen changed.
        q.onPreferenceClick(question(q, 6).preference);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", ((Query.QueryAction) question(q, 6).preference).value);
        assertTrue(q.changed);
    }

    @Test
    public void queryWritesNoHeadingAndNoNullAnswer()
    {
        ActivityController<Query> c = open(Query.class, 1);
        Query q = c.get();
        ((ListPreference) question(q, 1).preference).setValue("heading");
        ((EditTextPreference) question(q, 5).preference).setText(null);
        ((EditTextPreference) question(q, 3).preference).setText("7");
        // Setting values on the preferences directly skips the change listener, so the flag is set
        // by hand to force the save on close.
        q.changed = true;
        c.pause().stop().destroy();

        Query.loadQValues(1);
        assertEquals("", Query.getQValue(1, 1));
        // The null text is not written, so question 5 keeps its earlier stored answer.
        assertEquals("Alles in Ordnung", Query.getQValue(1, 5));
        assertEquals("7", Query.getQValue(1, 3));
    }

    @Test
    public void searchListsRecordsAndReturnsThePickedRow()
    {
        SearchActivity search = open(SearchActivity.class, 0).get();
        // Clicking the input shows past searches; picking the first runs it and lists one record.
        search.searchInput.performClick();
        ShadowAlertDialog history = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Z-4712", history.getItems()[0]);
        history.clickOnItem(0);
        assertEquals(1, search.getListAdapter().getCount());

        search.searchInput.setText("gruber");
        search.goButton.performClick();
        assertEquals(2, search.getListAdapter().getCount());
        TextView title = search.getListAdapter().getView(1, null, search.getListView()).findViewById(R.id.text1);
        assertEquals("Gruber Josef, Sackstraße 27", title.getText().toString());
        // The click at list position 1 returns the record's row id 3 in the result intent, not the
        // position or the id argument.
        search.getListView().performItemClick(null, 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        assertEquals(3, shadowOf(search).getResultIntent().getIntExtra("rowid", 0));
    }

    @Test
    public void signaturePadsAreLoadedDrawnClearedAndSavedOnBack() throws Exception
    {
        Signature sig = open(Signature.class, 1).get();
        TableLayout table = sig.findViewById(R.id.tblTitle);
        // Row 1 of the title table shows the customer number 10001 in its second cell.
        assertEquals(3, table.getChildCount());
        assertEquals("10001", ((TextView) ((TableRow) table.getChildAt(1)).getChildAt(1)).getText().toString());
        assertEquals("|EAAAEAAAFAAAGAAAGAAAHAAA", sig.kundePad.encoded);
        // Between them the two pads load two strokes from the stored signature.
        assertEquals(2, sig.kundePad.paths.size() + sig.monteurPad.paths.size());

        draw(sig.monteurPad, 20, 20, 60, 20);
        assertTrue(sig.monteurPad.modified);
        // Clearing kundePad empties its encoding; back then stores both pads.
        shadowOf(sig).clickMenuItem(R.id.mnuClearKunde);
        assertEquals("", sig.kundePad.encoded);
        sig.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(sig).getResultCode());
        // The stored signature is JSON with one key per pad; the cleared pad is stored as empty
        // text.
        JSONObject saved = new JSONObject(Signature.getSignature(1));
        assertEquals("", saved.getString("kunde"));
        assertEquals(sig.monteurPad.encoded, saved.getString("monteur"));
    }

    @Test
    public void sketchStrokesSurviveTheirEncoding()
    {
        SketchView pad = new SketchView(app, null), copy = new SketchView(app, null);
        draw(pad, 0, 0, 300, 8, 1200, 600);
        draw(pad, 4, 500, 8, 900);
        // Loading the first pad's encoding must rebuild both strokes and encode back to the same
        // text.
        copy.loadData(pad.encoded);
        assertEquals(pad.encoded, copy.encoded);
        assertEquals(2, copy.paths.size());
        // A single coordinate round trip: encodeCoord(1200), decoded from offset 0, gives 1200
        // again.
        assertEquals(1200, copy.decodeCoord(pad.encodeCoord(1200), 0));
    }

    @Test
    public void aboutShowsTheCallersTextElseTheEnginesWithItsLinks()
    {
        // Built without open, so the intent carries only the caller's text and no rowid.
        Intent intent = new Intent(app, dlgAbout.class).putExtra("about", "from the caller");
        dlgAbout about = Robolectric.buildActivity(dlgAbout.class, intent).setup().get();
        assertEquals("from the caller", ((TextView) about.findViewById(R.id.tvAbout)).getText().toString());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // Without an about extra the screen shows the engine's own text, which names the map file,
        // and also opens a dialog.
        about = open(dlgAbout.class, 0).get();
        assertTrue(((TextView) about.findViewById(R.id.tvAbout)).getText().toString().contains("Map: graz.map"));
        // The dialog's message begins with the SQLite web address.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("https://www.sqlite.org/"));
    }
}
