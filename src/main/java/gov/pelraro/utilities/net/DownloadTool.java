/*
 * Downloads remote files into an app-specific "webcache" folder on external storage and trims that
 * folder. A caller first gives a FileInfo a temp file with configureLocalCopy; load then passes it
 * to HttpGetter, which copies the response body into it (and into originalFile when set), retrying
 * on errors, and stamps it with the server's Last-Modified time. newerVersionAvailable compares
 * that stamp with a HEAD response, and cleanWebCache deletes old cache files by file time. The
 * static sFuzzyLastModified flag is shared state: process raises it when a stamp can't be written,
 * and the comparison and timestamp calculation then change behavior.
 */
package gov.pelraro.utilities.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.CancellationException;

public class DownloadTool {
  
    public static final boolean D = false;
    
    /** Debug flag for simulating download errors. */
    private static final boolean D_CAUSE_DOWNLOAD_ERROR = false;
    /** Debug flag for adding delays during testing. */
    private static final boolean D_CAUSE_DELAY = false;
    /** Debug flag for testing timeout errors and retry handling. */
    public static final boolean D_RECOVERING_FROM_TIMEOUTS = false;
    
    /**
     * Log tag for the errors written by getExternalFilesDir and HttpGetter.download.
     */
    public static final String TAG = "WebCache";
    
    /** At present, downloads that have been canceled cannot be resumed. */
    public static final boolean ENABLE_DOWNLOAD_RESUME = false;
    
    /**
     * Seven days in milliseconds: 7 * 24 * 60 * 60 * 1000 = 604,800,000, which still fits in int
     * arithmetic.
     */
    private static final long MAX_CACHE_AGE = 7 * 24 * 60 * 60 * 1000;
    
    public static final String CDC_FILE_PREFIX = "__temp_cdc";
    
    /**
     * Name prefix of the temp files configureLocalCopy creates; cleanWebCache deletes only files
     * carrying it, so other files in the folder are kept.
     */
    public static final String CDC_WEBCACHE_PREFIX = CDC_FILE_PREFIX + "-webcache__";
    
    /**
     * Retries allowed after the first failure in process, so a download is tried at most four
     * times.
     */
    public static final int RETRY_ATTEMPTS = 3;
    
    private HttpGetter getter;
    private Context mContext;
    
    public DownloadTool(Context context) {
        this.mContext = context;
        getter = new HttpGetter(context);
    }
    
    /**
     * A missing or zero-length local copy is fetched again even without reload. source.localCopy
     * must already be set, e.g. by configureLocalCopy, since it is dereferenced here.
     */
    public void load(FileInfo source, boolean reload) throws IOException {
        if (reload || !source.localCopy.exists() || source.localCopy.length() == 0) {
            getter.download(source, null);
        }
    }
    
    /**
     * An existing localCopy is kept; otherwise a new uniquely named empty file is made in the
     * cache folder, with the ".tmp" suffix File.createTempFile uses for a null suffix.
     */
    public void configureLocalCopy(FileInfo source) throws FileNotFoundException, IOException {
        if (source.localCopy != null) {
            return;
        }
        File cacheDir = getWebCacheFolder();
        source.localCopy = File.createTempFile(CDC_WEBCACHE_PREFIX, null, cacheDir);
    }
    
    /**
     * Throws instead of returning null when external storage is unavailable; mkdirs returns false
     * for an existing folder, so its result isn't checked.
     */
    public File getWebCacheFolder() throws FileNotFoundException {
        File externalFilesDir = getExternalFilesDir(mContext);
        if (externalFilesDir == null) {
            throw new FileNotFoundException("No external folder available; is SD card mounted?");
        }
        File cacheDir = new File(externalFilesDir, "webcache");
        cacheDir.mkdirs();
        return cacheDir;
    }
    
    public void cleanWebCache() throws IOException {
        File cacheDir = getWebCacheFolder();
        // Because process stamps downloaded files with the server's Last-Modified time where it
        // can, age here is often counted from the remote change, not the download.
        final long deadline = System.currentTimeMillis() - MAX_CACHE_AGE;
        File[] toDelete = cacheDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                long m = pathname.lastModified();
                return  m < deadline && pathname.getName().startsWith(CDC_WEBCACHE_PREFIX);
            }
        });
        // listFiles returns null when the folder can't be read; nothing is deleted then.
        if (toDelete != null) {
            for (File f: toDelete) {
                f.delete();
            }
        }
    }
    
    
    
    /** Set when the modification time of a downloaded file can't be changed; remote times are
     * then adjusted for clock differences and only a later remote time counts as newer. */
    public static boolean sFuzzyLastModified = false;
    
    /**
     * Determines whether a newer version of the current file is available.
     * @param local-a local copy of the file.
     * @param remote-the URL to compare against
     * @return true if a newer version is available, false if not.
     */
    public boolean newerVersionAvailable(File local, String remote) {
        try {
            // setFollowRedirects sets the process-wide default for new HttpURLConnection
            // instances, so it reaches connections opened elsewhere too.
            HttpURLConnection.setFollowRedirects(false);
            HttpURLConnection con = (HttpURLConnection) 
                    NetUtils.openQuickConnection(new URL(remote));
            con.setRequestMethod("HEAD");
            con.connect();
            try {
                // Any status other than 200, as well as any IOException, is reported as no newer
                // version.
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // Both times are cut to whole seconds, matching the one-second resolution of
                    // HTTP dates; 1,000,000,999 ms and 1,000,000,000 ms both give 1,000,000.
                    long lmt = getLastModifiedTime(con) / 1000; // Seconds
                    long localDownloadTime = local.lastModified() / 1000;
                    // The file time couldn't be stamped, so it holds the download time; only a
                    // later, clock-adjusted remote time counts as newer.
                    if (DownloadTool.sFuzzyLastModified) {
                        return localDownloadTime < lmt;
                    }
                    // The file carries the server's own time, so any difference, earlier or later,
                    // counts as a change.
                    return localDownloadTime != lmt;
                }
            } finally {
                con.disconnect();
            }
        } catch (IOException exc) {
            return false;
        }
        return false;
    }

    /**
     * Gives the Last-Modified header in milliseconds. In fuzzy mode it adds the gap between the
     * server's Date header and the local clock, at least one minute: a 20-second gap adds 60,000
     * ms, a 5-minute gap 300,000 ms.
     */
    private static long getLastModifiedTime(HttpURLConnection connection) {
        long modifiedTime = connection.getLastModified();
        if (DownloadTool.sFuzzyLastModified) {
            long whenSent = connection.getDate();
            long fudge = Math.abs(whenSent - System.currentTimeMillis());
            fudge = Math.max(60000, fudge); // Use at least 1-minute difference
            modifiedTime += fudge;
        }
        return modifiedTime;
    }
    
    /**
     * Before API 8 Context.getExternalFilesDir doesn't exist, so the same
     * Android/data/<package>/files path is built and created by hand; in both branches a missing
     * folder is logged and returned as null.
     */
    @SuppressLint("NewApi")
    public static File getExternalFilesDir(Context context) {
        File externalFilesDir;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {  
            String packageName = context.getPackageName();  
            File externalPath = Environment.getExternalStorageDirectory();  
            externalFilesDir = new File(externalPath.getAbsolutePath() +  
                "/Android/data/" + packageName + "/files");  
            externalFilesDir.mkdirs();  
        } else {  
            externalFilesDir = context.getExternalFilesDir(null);  
        }
        if (externalFilesDir == null || !externalFilesDir.exists()) {
            Log.e(TAG, "No external folder available; is SD card mounted?");
            externalFilesDir = null;
        }
        return externalFilesDir;
    }
    
    static class HttpGetter {


        private final Context context;


        public HttpGetter(Context context) {
            this.context = context;
        }


        /**
         * Creates the parent folder, opens a connection at offset 0 and hands it to process;
         * IOExceptions are logged with the URL and rethrown, and the connection opened here is
         * disconnected either way.
         */
        public void download(FileInfo file, Updated progress) throws IOException {
            byte[] buffer = new byte[1024 * 8];
            File efd = file.localCopy.getParentFile();
            if (!efd.exists()) {
                if (!efd.mkdirs()) {
                    throw new IOException("Creating storage folder failed: " + efd);                
                }
            }
            HttpURLConnection input = open(file, 0);
            try {
                process(file, input, progress, buffer);
            } catch (IOException e) {
                Log.e(TAG, "Error while getting: " + file.url);
                throw e;
            } finally {
                input.disconnect();
            }
        }

        
        /**
         * On an IOException the length is zeroed, the connection is reopened and the loop repeats;
         * the fourth failure makes tries 4, above RETRY_ATTEMPTS, and is rethrown. A
         * CancellationException from copyStream is unchecked, so it leaves the loop without a
         * retry.
         */
        protected void process(FileInfo file, HttpURLConnection input, Updated progress, byte[] buffer)
                throws FileNotFoundException, IOException {
            file.length = 0;
            boolean successful = false;
            int tries = 0;
            while (!successful) {
                try {
                    input.connect();
                    long modifiedTime = DownloadTool.getLastModifiedTime(input);
                    InputStream stream = input.getInputStream();
                    String contentRangeStr = input.getRequestProperty("Content-Range");
                    boolean restart = (contentRangeStr == null ||
                            !contentRangeStr.startsWith("bytes=" + file.length));
                    if (restart) {
                        // With length 0 copyStream truncates the file instead of appending.
                        file.length = 0;
                    }
                    copyStream(file, stream, progress, buffer);

                    // A zero time means no Last-Modified header, so the file keeps its own time; a
                    // failed setLastModified raises the shared flag for every later comparison in
                    // the process.
                    if (0 != modifiedTime) {
                        boolean canChange = file.localCopy.setLastModified(modifiedTime);
                        if (!canChange) {
                            DownloadTool.sFuzzyLastModified = true;
                        }
                    }
                    successful = true;
                } catch (IOException e) {
                    isTimeout(e);
                    file.length = 0;
                    if (RETRY_ATTEMPTS < ++tries) {
                        throw e;
                    }
                    input.disconnect();
                    input = open(file, file.length);
                }
            }
        }


        /**
         * Appends when file.length is above zero and truncates otherwise, applying the same choice
         * to originalFile so both get identical bytes. The interrupt check follows every chunk, so
         * a cancelled thread stops within one buffer of data.
         */
        protected void copyStream(FileInfo file, InputStream input, Updated progress, byte[] buffer)
                throws FileNotFoundException, IOException {
            BufferedInputStream in = new BufferedInputStream(input);
            try {
                File folder = file.localCopy.getParentFile();
                boolean created = folder.mkdirs();
                if (!created && !folder.exists()) {
                    throw new IOException("Unable to create parent folder: " + folder);
                }
                boolean append = 0 < file.length;
                FileOutputStream fileOut = new FileOutputStream(file.localCopy, append);
                BufferedOutputStream out = new BufferedOutputStream(fileOut);
                BufferedOutputStream originalOut = null;
                try {
                    if (file.originalFile != null)  {
                        FileOutputStream originalFileOut =  new FileOutputStream(file.originalFile, append);
                        originalOut = new BufferedOutputStream(originalFileOut);
                    }
                    int count;
                    // read returns -1 at end of stream.
                    while (0 <= (count = in.read(buffer))) {
                        out.write(buffer, 0, count);
                        if (originalOut != null) {
                            originalOut.write(buffer, 0, count);
                        }
                        file.length += count;
                        if (progress != null) {
                            progress.ack(count);
                        }
                        if (Thread.currentThread().isInterrupted()) {
                            throw new CancellationException();
                        }
                    }
                } finally {
                    out.close();
                    if (originalOut != null) {
                        originalOut.close();
                    }
                }
            } finally {
                in.close();
            }
        }
        
        private boolean isTimeout(IOException e) {
            return e.getMessage() != null && e.getMessage().contains("Connection timed out");
        }


        /**
         * A positive offset adds a header such as "bytes=4096-". Reading the content type
         * connects, so the header must be added first. For "text/html; charset=UTF-8" the charset
         * becomes "utf-8"; other types leave it unchanged.
         */
        protected HttpURLConnection open(FileInfo file, long offset) throws IOException {
            URL url = new URL(file.url);
            HttpURLConnection urlConnection = (HttpURLConnection) 
                NetUtils.openStandardConnection(url);
            if (0 < offset) {
                urlConnection.addRequestProperty("Range", "bytes=" + offset + "-");
            }
            String contentType = urlConnection.getContentType();
            if (contentType != null) {
                String typeVal = contentType.toLowerCase(Locale.US);
                if (typeVal.startsWith("text/")) {
                    int idx = typeVal.indexOf("charset=");
                    if (0 < idx) {
                        file.charset = typeVal.substring(idx + "charset=".length()).trim();
                    }
                }
            }
            return urlConnection;
        }
        
        /**
         * copyStream calls ack with the size of each chunk read, not a running total.
         */
        interface Updated {
            void ack(long byteCount);

            void stalled();
        }
    }
    
}
