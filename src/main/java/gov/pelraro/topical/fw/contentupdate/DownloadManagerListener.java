/*
 * Callbacks a DownloadManager user implements; DownloadManager invokes downloadFinished and
 * downloadFailed, each with the download's ContentDownloadData.
 */
package gov.pelraro.topical.fw.contentupdate;

import gov.pelraro.topical.fw.models.ContentDownloadData;

public interface DownloadManagerListener {
	
	public abstract void downloadCanceled();
	
	public abstract void downloadFinished(ContentDownloadData downloadData);
		
	public abstract void downloadFailed(ContentDownloadData downloadData);
	
	public abstract void downloadStalled();

}
