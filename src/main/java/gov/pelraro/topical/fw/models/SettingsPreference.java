package gov.pelraro.topical.fw.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Persisted key/value setting mapped to the "settings_preferences" table; keys are looked up
 * through the "key" column.
 */
@DatabaseTable(tableName = "settings_preferences")
public class SettingsPreference {

	/**
	 * Assigned by the database on first save. It stays 0 on an object that was never saved.
	 */
	@DatabaseField(canBeNull = false, generatedId = true, index = true)
	private int id;

	@DatabaseField(columnName = "key")
	private String key;

	/**
	 * Stored as text. Each setting, such as the font size, keeps its own format in it.
	 */
	@DatabaseField(columnName = "value")
	private String value;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
