/*
 * Loads the native library when the class initialises, keeps the handle that native prepare
 * returns for a file name, and offers static helpers that show an exception, an error or a message
 * in an alert dialog.
 */
package com.meltanix.shared;

import android.content.Context;

public class JNI{
	static{
		System.loadLibrary("dTrack");
		}//static
	
	public final long handle;
		
	public static native long prepare(String fn);
		
	public static native String getStr(long handle);
	
	public static native String finalize(long handle);
	
	public static void showException(Context ctx, Exception e){
		String msg=e.getMessage();
		// A message-less exception falls back to its class name, e.g.
		// "java.lang.NullPointerException!".
		if (msg==null)
			msg=e.getClass().getName()+"!";
		showError(ctx, msg);
		}//showException
	
	public static void showError(Context ctx, String msg){
		new android.app.AlertDialog.Builder(ctx)
			.setTitle("JNI-error")
			.setMessage(msg)
			.setPositiveButton(android.R.string.ok, null)
			.show();
		}//showError
	
	public static void showMessage(Context ctx, String msg){
		new android.app.AlertDialog.Builder(ctx)
			.setMessage(msg)
			.setPositiveButton(android.R.string.ok, null)
			.show();
		}//showMessage
		
	public JNI(String fn){
		handle=prepare(fn);
		}//constructor
	
	}//class JNI
