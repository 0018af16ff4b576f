/*
 * Bundles one repository per table, all built over the same DatabaseHelper, and keeps only a weak
 * reference to the application context. close shuts that shared helper, which the three
 * repositories also use.
 */
package gov.pelraro.topical.fw.dal;

import android.content.Context;

import java.lang.ref.WeakReference;

public class Repo  {

	private WeakReference<Context> mContext; 
	DatabaseHelper db;
	private DatabaseHelper mHelper;
	
	public ContentRepo Contents;
    public ContentDecorationRepo ContentDecorations;
    public SettingsPreferenceRepo SettingsPreferences;
    	
	public Repo(Context context, DatabaseHelper helper) {		
		// The application context is held instead of the caller's context, so a passed-in activity
		// is not kept reachable through this object.
		this.mContext = new WeakReference<Context>(context.getApplicationContext());
		mHelper = helper;
		
		Contents = getContentRepo(mHelper);
		ContentDecorations = getContentDecorationRepo(mHelper);
		SettingsPreferences = getSettingsPreferenceRepo(mHelper);
	}
	
	public ContentRepo getContentRepo(DatabaseHelper dbHelper) {
		return new ContentRepo(this.mContext.get(),dbHelper);
	}
	
	public ContentDecorationRepo getContentDecorationRepo(DatabaseHelper dbHelper) {
		return new ContentDecorationRepo(dbHelper);
	}
	
	public SettingsPreferenceRepo getSettingsPreferenceRepo(DatabaseHelper dbHelper) {
		return new SettingsPreferenceRepo(dbHelper);
	}
	
	public void close() {
		mHelper.close();
		mHelper = null;
	}

}
