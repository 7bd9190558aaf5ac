/*
 * Shows an about text taken from the "about" intent extra. Without that extra, the text is read
 * from a native JNI query named "about", and any non-empty text returned by finalize on that query
 * is shown as a message. The Up arrow acts like Back.
 */
package com.meltanix.shared;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.meltanix.dtrack.R;

public class dlgAbout extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        setTitle(R.string.About);
        if (getActionBar() != null) getActionBar().setDisplayHomeAsUpEnabled(true);

        String about = getIntent().getStringExtra("about");
        if (about == null)
        {
            // The text is read through the handle before finalize is called on the same handle.
            JNI q = new JNI("about");
            about = JNI.getStr(q.handle);
            String links = JNI.finalize(q.handle);
            if (!links.isEmpty())
                JNI.showMessage(this, links);
            // Makes sure the TextView always gets a non-null string.
            if (about == null) about = "";
        }

        TextView tvAbout = findViewById(R.id.tvAbout);
        tvAbout.setText(about);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return true;
    }
}
