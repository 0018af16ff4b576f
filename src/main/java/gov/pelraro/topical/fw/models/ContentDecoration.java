/*
 * Maps a decoration of one Content row, such as an annotated range of text, to the ORMLite table
 * "content_decorations". Each row must reference its Content through a required foreign key and
 * records the decoration's type, range and text as strings. Two DATE_LONG columns keep the
 * manifest versions the decoration is tied to.
 */
package gov.pelraro.topical.fw.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "content_decorations")
public class ContentDecoration {
	@DatabaseField(canBeNull = false, generatedId = true, index = true)
	private int id;

	/**
	 * No dataType is given, so ORMLite's default Date mapping applies here, unlike the millisecond
	 * columns below.
	 */
	@DatabaseField(columnName = "date_added")
	private Date dateAdded;

	/**
	 * With no columnName, ORMLite uses the field name, so the column is "annotation".
	 */
	@DatabaseField
	private String annotation;

	@DatabaseField(columnName = "decoration_type")
	private String decorationType;

	@DatabaseField(columnName = "decoration_range")
	private String decorationRange;

	@DatabaseField(columnName = "decoration_text")
	private String decorationText;

	/**
	 * Required: inserting a decoration whose content is null fails at the database.
	 */
	@DatabaseField(columnName = "content_id", foreign=true, canBeNull = false)
	private Content content;

	@DatabaseField(columnName = "frontend_id")
	private String frontendId;

	/**
	 * The field names differ from the columns: this one is stored in manifest_version and the next
	 * in content_version.
	 */
	@DatabaseField(columnName = "manifest_version", dataType = DataType.DATE_LONG)
	private Date latestManifestVersion;

	@DatabaseField(columnName = "content_version", dataType = DataType.DATE_LONG)
	private Date contentManifestVersion;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Date getDateAdded() {
		return dateAdded;
	}

	public void setDateAdded(Date dateAdded) {
		this.dateAdded = dateAdded;
	}

	public String getAnnotation() {
		return annotation;
	}

	public void setAnnotation(String annotation) {
		this.annotation = annotation;
	}

	public String getDecorationType() {
		return decorationType;
	}

	public void setDecorationType(String decorationType) {
		this.decorationType = decorationType;
	}

	public String getDecorationRange() {
		return decorationRange;
	}

	public void setDecorationRange(String decorationRange) {
		this.decorationRange = decorationRange;
	}

	public String getDecorationText() {
		return decorationText;
	}

	public void setDecorationText(String decorationText) {
		this.decorationText = decorationText;
	}

	public Content getContent() {
		return content;
	}

	public void setContent(Content content) {
		this.content = content;
	}

	public String getFrontendId() {
		return frontendId;
	}

	public void setFrontendId(String frontendId) {
		this.frontendId = frontendId;
	}

	public Date getLatestManifestVersion() {
		return latestManifestVersion;
	}

	public void setLatestManifestVersion(Date latestManifestVersion) {
		this.latestManifestVersion = latestManifestVersion;
	}

	public Date getContentManifestVersion() {
		return contentManifestVersion;
	}

	public void setContentManifestVersion(Date contentManifestVersion) {
		this.contentManifestVersion = contentManifestVersion;
	}

}
