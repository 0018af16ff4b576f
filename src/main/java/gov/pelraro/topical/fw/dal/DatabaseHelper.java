/*
 * Opens the app's SQLite database through ORMLite and creates the tables for Content,
 * ContentDecoration and SettingsPreference. On any schema version change it drops all three tables
 * and creates them again, so stored content, decorations and settings are discarded, not migrated.
 */
package gov.pelraro.topical.fw.dal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import gov.pelraro.topical.fw.models.Content;
import gov.pelraro.topical.fw.models.ContentDecoration;
import gov.pelraro.topical.fw.models.SettingsPreference;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private final String TAG = "DatabaseHelper";
	
	private RuntimeExceptionDao<Content, Integer> contentRuntimeDao = null;
	private static final String DATABASE_NAME = "cdcmobile.db";
	/**
	 * Raising this number makes Android call onUpgrade on the next open, which empties every
	 * table.
	 */
	private static final int DATABASE_VERSION = 8;
	
    private static final boolean D = false;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
     
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) 
	{
		try 
		{
			Log.i(TAG, "onCreate");
			createAllTables(connectionSource);
			Log.i(TAG,"Created Db");
		}
		catch(SQLException ex)
		{
			Log.e(TAG, "Can't create database", ex);
			// Rethrown unchecked because the overridden method cannot declare SQLException.
			throw new RuntimeException(ex);
		}
	}

	private void createAllTables(ConnectionSource connectionSource) throws SQLException {
		TableUtils.createTable(connectionSource, Content.class);
		TableUtils.createTable(connectionSource, ContentDecoration.class);
		TableUtils.createTable(connectionSource, SettingsPreference.class);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db,
						  ConnectionSource connectionSource, 
						  int oldVersion, 
						  int newVersion) {
		
        try 
        {
        	Log.i(TAG, "onUpgrade");
        	
			// The true flag makes dropTable ignore errors, such as a table that does not exist
			// yet.
			TableUtils.dropTable(connectionSource, Content.class, true);
			TableUtils.dropTable(connectionSource, ContentDecoration.class, true);
			TableUtils.dropTable(connectionSource, SettingsPreference.class, true);
			
			createAllTables(connectionSource);
        }
		catch(SQLException ex)
		{
			Log.e(TAG, "Error during upgrade", ex);
			throw new RuntimeException(ex);
		}
	}
	
	@Override
	public void close() {
		super.close();
	}
	
	/**
	 * Creates the Content DAO on the first call and returns that same instance afterwards.
	 */
	public RuntimeExceptionDao<Content, Integer> getContentDao() {
		if (contentRuntimeDao == null) {
			contentRuntimeDao = getRuntimeExceptionDao(Content.class);
		}
		
		return contentRuntimeDao;
	}
}
