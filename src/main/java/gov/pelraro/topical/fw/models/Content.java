/*
 * Maps one node of a content tree to the ORMLite table "contents", each row optionally pointing at
 * a parent row through a foreign key. Dates are stored as epoch-millisecond numbers, and the
 * public constants repeat every column name for building queries. Besides plain accessors, a few
 * derived checks read the stored state: whether a DOM string is present, whether the asset type
 * marks navigation, and whether the last download is older than a given time. The class is
 * Serializable, so a serialized instance carries its parent object along with it.
 */
package gov.pelraro.topical.fw.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable(tableName = "contents")
public class Content implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Database-generated key; it differs from contentId, which is a separate indexed string column
	 * used to look content up.
	 */
	@DatabaseField(canBeNull = false, generatedId = true, index = true)
	private int id;

	/**
	 * DATE_LONG persists the Date as its millisecond value in a numeric column; the other Date
	 * fields here use the same mapping.
	 */
	@DatabaseField(columnName = "last_updated", dataType = DataType.DATE_LONG)
	private Date lastUpdated;

	@DatabaseField(columnName = "site_url")
	private String siteUrl;

	@DatabaseField(columnName = "www_site_url")
	private String webSiteUrl;

	@DatabaseField(columnName = "download_url")
	private String downloadUrl;

	@DatabaseField(columnName = "content_id", index = true)
	private String contentId;

	@DatabaseField(columnName = "title")
	private String title;

	@DatabaseField(columnName = "aggressive_download")
	private boolean aggressiveDownload;

	@DatabaseField(columnName = "asset_type")
	private String assetType;

	@DatabaseField(columnName = "last_viewed", dataType = DataType.DATE_LONG)
	private Date lastViewed;

	@DatabaseField(columnName = "order_in_level")
	private int orderInLevel;

	@DatabaseField(columnName = "last_downloaded", dataType = DataType.DATE_LONG)
	private Date lastDownloaded;

	/**
	 * Stored as the parent's generated id in parent_content_id; per ORMLite's default for foreign
	 * fields without auto-refresh, a loaded parent has only its id filled in until it is
	 * refreshed.
	 */
	@DatabaseField(columnName = "parent_content_id", foreign = true)
	private Content parent;

	/**
	 * Primitive booleans and ints default to false and 0 on a new instance, and those values are
	 * written to the table unless set.
	 */
	@DatabaseField(columnName = "include_in_navigation")
	private boolean includeInNavigation;

	@DatabaseField(columnName = "ratings_enabled")
	private boolean ratingsEnabled;

	/**
	 * Nullable so that content without a rating stores no value.
	 */
	@DatabaseField(canBeNull = true, columnName = "rating")
	private String rating;
	
 	@DatabaseField(columnName = "rating_submitted")
	private boolean ratingSubmitted;
	
	@DatabaseField(columnName = "language")
	private String language;

	@DatabaseField(columnName = "latest_dom")
	private String latestDom;

	@DatabaseField(canBeNull = true, columnName = "pending_on_demand_url")
	private String pendingOnDemandUrl;

	@DatabaseField(columnName = "local_copy")
	private String localCopy;

	/**
	 * Indexed because rows are looked up or grouped by their manifest version.
	 */
	@DatabaseField(columnName = "manifest_version", dataType = DataType.DATE_LONG, index = true)
	private Date manifestVersion;

	@DatabaseField(columnName = "page_number")
	private int pageNumber;
	
	@DatabaseField(columnName = "is_indexed")
	private boolean indexed;

	/**
	 * Each constant must equal the columnName in its field's annotation; renaming a column means
	 * changing both, or queries built from the constant will name a column that does not exist.
	 */
	public static final String ASSET_TYPE = "asset_type";
	public static final String CONTENT_ID = "content_id";
	public static final String LAST_UPDATED = "last_updated";
	public static final String SITE_URL = "site_url";
	public static final String WWW_SITE_URL = "www_site_url";
	public static final String DOWNLOAD_URL = "download_url";
	public static final String TITLE = "title";
	public static final String AGGRESSIVE_DOWNLOAD = "aggressive_download";
	public static final String LAST_VIEWED = "last_viewed";
	public static final String ORDER_IN_LEVEL = "order_in_level";
	public static final String LAST_DOWNLOADED = "last_downloaded";
	public static final String PARENT_CONTENT_ID = "parent_content_id";
	public static final String INCLUDE_IN_NAVIGATION = "include_in_navigation";
	public static final String RATINGS_ENABLED = "ratings_enabled";
	public static final String RATING = "rating";
	public static final String RATING_SUBMITTED = "rating_submitted";
	public static final String LANGUAGE = "language";
	public static final String LATEST_DOM = "latest_dom";
	public static final String PENDING_ON_DEMAND_URL = "pending_on_demand_url";
	public static final String LOCAL_COPY = "local_copy";
	public static final String MANIFEST_VERSION = "manifest_version";
	public static final String PAGE_NUMBER = "page_number";
	public static final String IS_INDEXED = "is_indexed";

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Date getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public String getSiteUrl() {
		return siteUrl;
	}

	public void setSiteUrl(String siteUrl) {
		this.siteUrl = siteUrl;
	}

	public String getWebSiteUrl() {
		return webSiteUrl;
	}

	public void setWebSiteUrl(String webSiteUrl) {
		this.webSiteUrl = webSiteUrl;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getContentId() {
		return contentId;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isAggressiveDownload() {
		return aggressiveDownload;
	}

	public void setAggressiveDownload(boolean aggressiveDownload) {
		this.aggressiveDownload = aggressiveDownload;
	}

	public String getAssetType() {
		return assetType;
	}

	public void setAssetType(String assetType) {
		this.assetType = assetType;
	}

	public Date getLastViewed() {
		return lastViewed;
	}

	public void setLastViewed(Date lastViewed) {
		this.lastViewed = lastViewed;
	}

	public int getOrderInLevel() {
		return orderInLevel;
	}

	public void setOrderInLevel(int orderInLevel) {
		this.orderInLevel = orderInLevel;
	}

	public Date getLastDownloaded() {
		return lastDownloaded;
	}

	public void setLastDownloaded(Date lastDownloaded) {
		this.lastDownloaded = lastDownloaded;
	}

	public Content getParent() {
		return parent;
	}

	public void setParent(Content parent) {
		this.parent = parent;
	}

	public boolean isIncludeInNavigation() {
		return includeInNavigation;
	}

	public void setIncludeInNavigation(boolean includeInNavigation) {
		this.includeInNavigation = includeInNavigation;
	}

	public String getLatestDom() {
		return latestDom;
	}

	public void setLatestDom(String latestDom) {
		this.latestDom = latestDom;
	}

	public String getPendingOnDemandUrl() {
		return pendingOnDemandUrl;
	}

	public void setPendingOnDemandUrl(String pendingOnDemandUrl) {
		this.pendingOnDemandUrl = pendingOnDemandUrl;
	}

	public boolean isRatingsEnabled() {
		return ratingsEnabled;
	}

	public void setRatingsEnabled(boolean isRatingsEnabled) {
		this.ratingsEnabled = isRatingsEnabled;
	}

	public String getRating() {
		return rating;
	}

	public void setRating(String rating) {
		this.rating = rating;
	}

	/**
	 * Includes the parent, whose own toString includes its parent, so the output walks the whole
	 * chain to the root; the rating fields, page number and indexed flag are left out.
	 */
	@Override
	public String toString() {
		return "Content [id="
				+ id
				+ ", lastUpdated="
				+ lastUpdated
				+ ", siteUrl="
				+ siteUrl
				+ ", wwwSiteUrl="
				+ webSiteUrl
				+ ", downloadUrl="
				+ downloadUrl
				+ ", contentId="
				+ contentId
				+ ", title="
				+ title
				+ ", aggressiveDownload="
				+ aggressiveDownload
				+ ", assetType="
				+ assetType
				+ ", lastViewed="
				+ lastViewed
				+ ", orderInLevel="
				+ orderInLevel
				+ ", lastDownloaded="
				+ lastDownloaded
				+ ", parent="
				+ parent
				+ ", includeInNavigation="
				+ includeInNavigation
				+ ", language="
				+ language
				+ ", latestDom="
				+ latestDom
				+ ", pendingOnDemandUrl="
				+ pendingOnDemandUrl
				+ ", localCopy="
				+ localCopy + ", manifestVersion=" + manifestVersion + "]";
	}

	public Date getManifestVersion() {
		return manifestVersion;
	}

	public void setManifestVersion(Date manifestVersion) {
		this.manifestVersion = manifestVersion;
	}

	public String getLocalCopy() {
		return localCopy;
	}

	public void setLocalCopy(String localCopy) {
		this.localCopy = localCopy;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}
	
	/**
	 * A null DOM and an empty string both count as absent.
	 */
	public boolean hasLatestDom() {
		return getLatestDom() != null && getLatestDom().length() > 0;
	}

	/**
	 * Matches "n" in either case; calling equalsIgnoreCase on the literal makes a null asset type
	 * return false instead of throwing.
	 */
	public boolean isNavigation(){
		return "n".equalsIgnoreCase(assetType);
	}
	
	// Content does not track bookmarks, so it is never reported as bookmarked
	public boolean isBookmarked() {
		return false;
	}
	
	/**
	 * Content never downloaded counts as older than any date; the comparison is strict, so a
	 * download made at exactly the given time returns false.
	 */
	public boolean isOlderThan(Date date) {
		return (getLastDownloaded() == null) ? true : getLastDownloaded().before(date);
	}
	
 	public boolean isRatingSubmitted() {
		return ratingSubmitted;
	}

	public void setRatingSubmitted(boolean isRatingSubmitted) {
		this.ratingSubmitted = isRatingSubmitted;
	}
	
	public boolean isIndexed() {
		return indexed;
	}

	public void setIndexed(boolean indexed) {
		this.indexed = indexed;
	}

}
