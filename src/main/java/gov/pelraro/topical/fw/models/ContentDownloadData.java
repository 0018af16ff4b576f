/*
 * Holds the details of one pending download: source URL, target file name, local path, the content
 * it belongs to, and whether it is one archive or a single file. It carries no ORMLite
 * annotations, so it is not stored in the database by this mapping.
 */
package gov.pelraro.topical.fw.models;

import java.util.Date;

public class ContentDownloadData {
	private String downloadUrl;
	private String filename;
	private ContentDownloadType downloadType;
	private String contentId;
	private Date lastUpdated;
	/**
	 * False unless a caller sets it, so a download is not flagged as immediate by default.
	 */
	private boolean downloadImmediately = false;
	private String localPath;
	
	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public ContentDownloadType getDownloadType() {
		return downloadType;
	}

	public void setDownloadType(ContentDownloadType downloadType) {
		this.downloadType = downloadType;
	}

	public String getContentId() {
		return contentId;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public Date getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	/**
	 * Named with "get" rather than "is", so bean-style tools that look for isDownloadImmediately
	 * will not find it.
	 */
	public boolean getDownloadImmediately() {
		return downloadImmediately;
	}

	public void setDownloadImmediately(boolean downloadImmediately) {
		this.downloadImmediately = downloadImmediately;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	@Override
	public String toString() {
		return "ContentDownloadData [downloadUrl=" + downloadUrl
				+ ", filename=" + filename + ", downloadType=" + downloadType
				+ ", contentId=" + contentId + ", lastUpdated=" + lastUpdated
				+ ", downloadImmediately=" + downloadImmediately
				+ ", localPath=" + localPath + "]";
	}

	/**
	 * Tells whether the download is one archive or an individual file.
	 */
	public enum ContentDownloadType {
		ContentDownloadTypeArchive,
		ContentDownloadTypeIndividual
	}

}
