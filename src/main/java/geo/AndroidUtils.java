/*
 * Static helpers for an Android app: hiding the soft keyboard, reading all text from a URL or
 * stream, testing strings for null or empty, checking whether a package is installed, and showing
 * an exception in an alert dialog. fetchText opens the connection, passes the stream to
 * readStream, then closes it.
 */
package geo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

@SuppressLint("SdCardPath")
public class AndroidUtils
{
	public static final int DEFAULT_FLAGS = 0;

	public static void hideKeyboard(Activity activity)
	{
		// Verify that there is a view with focus.
		final View focus = activity.getCurrentFocus();
		// Without a focused view there is no window token to hide the keyboard from, so nothing
		// happens.
		if (focus != null)
		{
			// Find the input method manager.
			final InputMethodManager inMeth = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inMeth != null)
			{
				// Tell the input method to hide the keyboard.
				inMeth.hideSoftInputFromWindow(focus.getWindowToken(), 0);
			}
		}
	}

	public static String fetchText(String urlStr) throws IOException
	{
		InputStream istr = (new URL(urlStr)).openConnection().getInputStream();
		try
		{
			return readStream(istr);
		}
		finally
		{
			// Closing in finally releases the connection stream even when readStream throws.
			istr.close();
		}
	}

	public static String readStream(InputStream istr) throws IOException
	{
		StringBuilder data = new StringBuilder();
		// The reader decodes bytes with the platform default charset.
		InputStreamReader ireader = new InputStreamReader(istr);
		char[] buf = new char[1024];
		while (true)
		{
			int cnt = ireader.read(buf);
			// read returns -1 only at end of stream; otherwise up to 1024 chars are appended.
			if (cnt == -1)
				break;
			data.append(buf, 0, cnt);
		}
		return data.toString();
	}

	public static boolean isBlank(String str)
	{
		// A whitespace-only string such as " " is not blank here.
		return (str == null || str.isEmpty());
	}

	public static boolean isPackageInstalled(Context context, String pkg)
	{
		try
		{
			// A missing package throws NameNotFoundException, which is swallowed so the method
			// returns false.
			if (context.getPackageManager().getPackageInfo(pkg, 0).firstInstallTime > 0)
				return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		return false;
	}

	/**
	 * Utility routine to create a dialog to show an exception.
	 * @param context - context
	 * @param e - the exception object
	 */
	public static void showError(Context context, Exception e)
	{
		String name;
		String msg;

		if (e != null)
		{
			name = e.getClass().getName();	// i.e. java.lang.IndexOutOfBounds
			msg = e.getMessage();
		}
		else
		{
			name = "Error";
			// A null exception gets a generic title and the system's unknown-name string as its
			// message.
			msg = context.getString(android.R.string.unknownName);
		}

		new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(name)
		.setMessage(msg)
		.setPositiveButton(android.R.string.ok, null)
	   .show();
	}
}
