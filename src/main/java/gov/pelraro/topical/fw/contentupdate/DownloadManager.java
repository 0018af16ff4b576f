/*
 * Downloads one file per request on an AsyncTask worker and writes it into the app's temp
 * directory under the name the ContentDownloadData carries. downloadFile hands the data to
 * DownloadFile, whose doInBackground runs doDownload. The registered listener then gets
 * downloadFinished from onPostExecute on the UI thread. When doDownload throws, downloadFailed
 * comes first, from the worker thread.
 */
package gov.pelraro.topical.fw.contentupdate;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import gov.pelraro.topical.fw.Common;
import gov.pelraro.topical.fw.models.ContentDownloadData;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class DownloadManager {
	private Context ctx = null;
	private DownloadManagerListener listener = null;
	
	public DownloadManager(Context ctx, DownloadManagerListener list){
		
		this.ctx = ctx;
		this.listener = list;				
		
	}	
				
	/**
	 * Returns true as soon as the task is queued; the outcome arrives only through the listener
	 * callbacks.
	 */
	public boolean downloadFile(ContentDownloadData downloadData){
		
		//start asynch download function here...
		DownloadFile downloadFile = new DownloadFile();
		downloadFile.execute(new ContentDownloadData[]{downloadData});		
		
		return true;
	}
	
	public void cancelDownload(){
		
	}
	
	private class DownloadFile extends AsyncTask<ContentDownloadData, Void, ContentDownloadData>{

		protected void onPreExecute(){
		}
		
		@Override
		protected ContentDownloadData doInBackground(ContentDownloadData... downloadDataParam) {
			
			ContentDownloadData downloadData = downloadDataParam[0];			
			
			try {
			   doDownload(downloadData);
			   return downloadData;
			} catch(Exception e){
				if (listener != null) {
					// Called on the worker thread, unlike downloadFinished, which onPostExecute
					// delivers afterwards on the UI thread.
					listener.downloadFailed(downloadData);
				}
				Log.e("DownloadFile", "Error Downloading File: " + e.getMessage());
			}				
			
			return downloadData;
		}

		protected void onProgressUpdate(Void... progress) {
		}
		
		protected void onPostExecute(ContentDownloadData downloadData) {
			// reported as finished even after a failed download
			if(listener != null){
				listener.downloadFinished(downloadData);
			}
		}		
		
	}
	
	public void downloadStalled(){}
	
	public void startStalledTimer(){}
	
	public void stopStalledTimer(){}
	
	public void doDownload(ContentDownloadData downloadData) throws MalformedURLException, IOException, FileNotFoundException{

		String tmpDir = Common.getTempDirectory(this.ctx);		
		
		File tmpDirF = new File(tmpDir);
		if(!tmpDirF.exists()){
			tmpDirF.mkdir();
		}
		
        InputStream input = null;
        OutputStream output = null;
	    URL urlObj = new URL(downloadData.getDownloadUrl());
		URLConnection connection = urlObj.openConnection();
		connection.connect();
		
		// download the file
		input = new BufferedInputStream(urlObj.openStream());
		File outFile = new File(tmpDirF, downloadData.getFilename());
		String basePath = tmpDirF.getCanonicalPath();
		// The canonical target must lie inside the temp directory. With a base of /data/tmp the
		// prefix is /data/tmp/, so a name such as ../x that resolves to /data/x is refused. Adding
		// the separator also keeps a sibling such as /data/tmpx from matching.
		if (!outFile.getCanonicalPath().startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
			input.close();
			throw new IOException("Invalid file name: " + downloadData.getFilename());
		}
		output = new FileOutputStream(outFile);		
		try {
			// Copies in 1 KB chunks until read returns -1; the finally closes both streams whether
			// or not a write fails.
			byte data[] = new byte[1024];
			long total = 0;
			int count;
			while ((count = input.read(data)) != -1) {
			    total += count;
			    output.write(data, 0, count);
			}

			output.flush();
		} finally {
			output.close();
			input.close();
		}
			
	}

}
