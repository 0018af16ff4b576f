/*
 * Reads and writes key/value settings rows. Each typed getter looks up a fixed key and, when no
 * row exists, saves a row with a default value and returns it, so the setting is stored after the
 * first call. isAggressiveDownload only reads and never writes a default.
 */
package gov.pelraro.topical.fw.dal;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import gov.pelraro.topical.fw.models.SettingsPreference;

import java.sql.SQLException;
import java.util.List;

public class SettingsPreferenceRepo
{
	RuntimeExceptionDao<SettingsPreference, Integer> dao;
	
	public SettingsPreferenceRepo(DatabaseHelper dbHelper)
	{
		this.dao = dbHelper.getRuntimeExceptionDao(SettingsPreference.class);
	}
	
	public List<SettingsPreference> queryForAll()
	{
		return this.dao.queryForAll();
	}
	
	/**
	 * Returns the first row with the key, or null when none exists or the query fails; the
	 * exception is printed, not rethrown.
	 */
	public SettingsPreference getSettingsPreferenceByKey(String key) {
		SettingsPreference setting = null;
		try {
			QueryBuilder<SettingsPreference, Integer> qb = this.dao.queryBuilder();
			qb.where().eq("key", key);
			PreparedQuery<SettingsPreference> pq = qb.prepare();
			
			setting = this.dao.queryForFirst(pq);
			
		} catch (SQLException se) {
			se.printStackTrace();
			return null;
		}
		return setting;
	}
	
	public SettingsPreference getPreferredFontSizeSettingsPreference() {

		SettingsPreference fontSize = getSettingsPreferenceByKey("preferred_font_size");
		if(fontSize == null) {
			fontSize = new SettingsPreference();
			fontSize.setKey("preferred_font_size");
			fontSize.setValue("3");
			save(fontSize);
		}
		
		return fontSize;
	}
	
	public SettingsPreference getLanguagePreference() {
		SettingsPreference language = getSettingsPreferenceByKey("preferred_language");
		if (language == null) {
			language = new SettingsPreference();
			language.setKey("preferred_language");
			language.setValue("en");
			save(language);
		}
		
		return language;
	}
	

	public SettingsPreference getLastUpdatedPreference() {
		SettingsPreference lastUpdate = getSettingsPreferenceByKey("last_content_update_date");
		if(lastUpdate == null) {
			lastUpdate = new SettingsPreference();
			lastUpdate.setKey("last_content_update_date");
			lastUpdate.setValue("0");
			save(lastUpdate);
		}
		return lastUpdate;
	}
	
	/**
	 * A missing setting counts as enabled. A stored value enables it only when it equals "true"
	 * ignoring case, so "TRUE" gives true and "yes" gives false.
	 */
	public boolean isAggressiveDownload() {
		boolean downloadTF = true;
		
		SettingsPreference aggressiveDownload = getSettingsPreferenceByKey("aggressive_download_active");
		if(aggressiveDownload != null) {
			if(aggressiveDownload.getValue().equalsIgnoreCase("true")) {
	    		  downloadTF = true;
	    	  } else {
	    		  downloadTF = false;
	    	  }
		}
		
		return downloadTF;
	}

	/**
	 * createOrUpdate inserts a new row or updates the row with the same id.
	 */
	public void save(SettingsPreference setting) {
		this.dao.createOrUpdate(setting);
	}
	
	public void delete(SettingsPreference setting) {
		this.dao.delete(setting);
	}
	
}
