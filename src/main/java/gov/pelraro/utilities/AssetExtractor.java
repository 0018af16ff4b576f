package gov.pelraro.utilities;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.util.Log;

import gov.pelraro.utilities.net.NetUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * This class will open a directory in the APK containing assets, and will extract all of the files/subfiles
 * found in that directory. Files that are already present are skipped unless overwriting is requested, and a
 * @Filter can take over the handling of individual files.
 */
public class AssetExtractor {
	private static final boolean D = false;
	private static final String TAG = "AssetExtractor";
	
	/**
	 * Interface definition for a Filter that may be used during the asset extract operation. This
	 * interface has a single method, which must return a boolean indication whether the file
	 * should be skipped by the primary extractor engine.
	 */
	public interface Filter {
		public boolean filterFile(Context context, String assetName, File target, InputStream stream) throws IOException;
	}
	
	/**
	 * Convenience function which lists every asset file found below the given asset path. The returned paths are
	 * relative to the asset root.
	 */
	public static String[] listAll(AssetManager assets, String assetPath) {
		ArrayList<String> collector = new ArrayList<String>();
		helpListAll(assets, assetPath, collector);
		return collector.toArray(new String[collector.size()]);
	}
	
	/**
	 * Helper method which does the actual work of traversing the AssetManager and listing all of the files.
	 */
	private static void helpListAll(AssetManager assets, String assetPath, List<String> collector) {
		// Attempt to list some assets.
		String[] list;
		try {
			list = assets.list(assetPath);
		}
		catch (IOException e) {
			Log.e(TAG, "Unable to list: "+assetPath);
			list = new String[0];
		}
		// list() returns an empty array for a plain file, so any path with no children, including
		// a path that failed to list, is collected as a file.
		if (list.length > 0) {
			// If this is a directory (e.g., an element exists after it) then we should recurse for each file.
			for(String file: list) {
				// An empty root gets no leading separator: root "" and "a" gives "a", while "dir"
				// and "a" gives "dir/a".
				helpListAll(assets, "".equals(assetPath) ? file : assetPath + File.separator + file, collector);
			}
		}
		else {
			// No children, so this is a file; the asset root itself is never added.
			if ("".equals(assetPath) == false) {
				collector.add(assetPath);
			}
		}
	}
	
	/**
	 * Extracts the asset (or every asset below the asset directory) at baseAssetPath/assetPath into targetPath,
	 * keeping the relative layout. Existing files are only replaced when overwrite is set.
	 * @param assets
	 * @param assetPath
	 * @param targetPath
	 * @throws IOException
	 */
	public static void extractAssets(Context context, AssetManager assets, boolean overwrite, String baseAssetPath, String assetPath, String targetPath, Filter filter) throws IOException {
		// Build the source asset path and the target file path.
		String sourcePath = "".equals(baseAssetPath) ? assetPath : ("".equals(assetPath) ? baseAssetPath : baseAssetPath + File.separator + assetPath);
		// For example, targetPath "/data/x" with assetPath "web/a.html" gives
		// "/data/x/web/a.html". An empty assetPath gives targetPath itself.
		String relative = targetPath + ("".equals(assetPath) ? "" : File.separator) + assetPath;
		
		String[] list = assets.list(sourcePath);
		if (list.length > 0) {
			// If this is a directory (e.g., an element exists after it) then we should recurse for each file.
			for(String file: list) {
				// baseAssetPath and targetPath stay fixed through the recursion, and only
				// assetPath grows, so the layout below the base is mirrored below the target.
				extractAssets(context, assets, overwrite, baseAssetPath, "".equals(assetPath) ? file : assetPath + File.separator + file, targetPath, filter);
			}
		}
		else {
			// No children, so this is a file.
			File localFile = new File(relative);
			if (localFile.exists() == false || overwrite) {
				InputStream inStream = assets.open(sourcePath);
				try {
					// See if there's a filter for this file. If so, we may not need to do a default copy, so abort.
					boolean skipPass = filter == null ? false : filter.filterFile(context, sourcePath, localFile, inStream);
					if (skipPass == false) {
						// Make sure the target directory exists.
						if (localFile.getParentFile().exists() == false) {
							localFile.getParentFile().mkdirs();
						}
						
						// Copy the asset to the target file.
						NetUtils.storeInputToFile(inStream, 8192, localFile);
					}
				}
				finally {
					// The stream is closed on every path, including when the filter or the copy
					// throws.
					inStream.close();
				}
			}
		}
	}
	
	/**
	 * Helper method used to detect whether the provided string represents an asset path, i.e. whether it starts
	 * with the "file:///android_asset/" prefix.
	 */
	public static boolean isAssetPath(String assetPath) {
		return assetPath.startsWith("file:///android_asset/");
	}

	/**
	 * Convenience method for detecting whether an asset is available. You can pass in either a plain file name or
	 * fully qualified asset path, this method should handle either case. If the asset cannot be opened, false is
	 * always returned.
	 */
	public static boolean isAssetAvailable(Context ctx, String assetPath) {
		assetPath = isAssetPath(assetPath) ? assetPath.substring("file:///android_asset/".length()) : assetPath;
		boolean available = false;
		try {
			InputStream in = ctx.getAssets().open(assetPath);
			in.close();
			available = true;
		}
		catch (IOException e) {}
		return available;
	}
	
	/**
	 * Convenience method for opening an asset as a file descriptor. You can pass in either a plain file name or
	 * fully qualified asset path, this method should handle either case. If the asset cannot be opened, an
	 * IOException is thrown.
	 */
	public static AssetFileDescriptor openAsset(Context ctx, String assetPath) throws IOException {
		assetPath = isAssetPath(assetPath) ? assetPath.substring("file:///android_asset/".length()) : assetPath;
		// openFd works only for assets stored uncompressed in the APK. Compressed assets throw
		// here.
		return ctx.getAssets().openFd(assetPath);
	}
}
