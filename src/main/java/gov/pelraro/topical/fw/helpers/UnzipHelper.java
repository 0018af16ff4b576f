/*
 * Extracts the entries of a zip stream into a target directory and remembers each written file
 * under the entry's base name. The constructor creates the target directory; each unzip call then
 * walks the entries in stream order, skips any whose cleaned path resolves outside the target,
 * creates directories and replaces existing files. Paths are built by plain string concatenation,
 * so the location must end with its own separator for entries to land inside it. The map fills up
 * across repeated unzip calls on one instance and is exposed read-only through getUnzippedFiles.
 */
package gov.pelraro.topical.fw.helpers;

import android.util.Log;

import gov.pelraro.utilities.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipHelper {
	private static final String TAG = "UnzipHelper";
	private static final boolean D = false;
	private String _targetLocation;
	/**
	 * Keyed by the entry's base name, so two entries such as "a/page.html" and "b/page.html" share
	 * the key "page.html" and the later one wins.
	 */
	private Map<String, File> unzippedFiles;

	public UnzipHelper(String location) {
		_targetLocation = location;
		unzippedFiles = new HashMap<String, File>();
		try {
			dirChecker("");
		} catch (IOException e) {
			Log.e(TAG, e.getLocalizedMessage());
		}
	}

	public void unzip(InputStream zipFileInputStream) throws IOException {
		ZipInputStream zin = new ZipInputStream(zipFileInputStream);

		try {
			ZipEntry ze = null;
			while ((ze = zin.getNextEntry()) != null) {
				String rawEntryName = ze.getName(); // Used for id in files map
				String entryName = StringUtils.cleanFatPath(rawEntryName); // Cleaned for use on the disk

				// The check runs on the cleaned name that is written to disk, so an entry like
				// "../x" that canonicalizes above the target is logged and skipped rather than
				// written.
				if (!isInsideTarget(new File(_targetLocation + entryName))) {
					Log.w(TAG, "Skipping zip entry outside target location: " + rawEntryName);
					continue;
				}

				if (ze.isDirectory()) {
					dirChecker(entryName);
				} else {
					File outFile = new File(_targetLocation + entryName);
					// Create the intermediate dirs (i.e., for levels > 1)
					File folder = outFile.getParentFile();
					if (!folder.exists()) {
						folder.mkdirs();
					}
					// Replace any file left from an earlier unzip
					if (outFile.exists()) { 
						outFile.delete();
						Log.i(TAG, "Unzip tool is replacing existing file: " + outFile);
					}
					FileOutputStream fout = new FileOutputStream(outFile);
					try {
						copyInputStream(zin, fout);
						// Closes only the current entry so that getNextEntry can move on while the
						// zip stream itself stays open.
						zin.closeEntry();
					} finally {
						fout.close();
					}
				
					// Takes whichever separator style appears last; for "docs\\img/logo.png" the
					// last '/' is at 8, so the key becomes "logo.png", and with no separator the
					// index is -1 and the whole name is kept.
					int slashPath = Math.max(rawEntryName.lastIndexOf("/"), rawEntryName.lastIndexOf("\\"));
					String contentId = rawEntryName.substring(slashPath + 1);
					unzippedFiles.put(contentId, outFile);
				}
			}
		}catch(Exception e) {
			// Any failure stops extraction and is passed on; files already written stay on disk
			// and in the map.
			Log.e("Decompress", "unzip", e);
			throw new IOException(e);
	    }
	}

	public Map<String, File> getUnzippedFiles() {
		return Collections.unmodifiableMap(unzippedFiles);
	}

	/**
	 * Compares canonical paths, which resolves ".." and symbolic links before the prefix test.
	 */
	private boolean isInsideTarget(File file) throws IOException {
		String base = new File(_targetLocation).getCanonicalPath();
		String path = file.getCanonicalPath();
		// The trailing separator stops a sibling such as "/data/target2" from passing as inside
		// "/data/target".
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

	private void dirChecker(String dir) throws IOException {
		File f = new File(_targetLocation + dir);
		Log.v(TAG, "Creating directory " + f.getAbsolutePath());
		f.mkdirs();
	}
	
	
	private void copyInputStream(InputStream in, OutputStream out)
			throws IOException {
		byte[] buffer = new byte[1024];
		int len;

		// ZipInputStream reports -1 at the end of the current entry, which ends the copy for that
		// entry alone.
		while ((len = in.read(buffer)) >= 0) {
			out.write(buffer, 0, len);
		}
	}

}
