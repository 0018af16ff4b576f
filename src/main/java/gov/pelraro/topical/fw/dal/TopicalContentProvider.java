/*
 * Serves stored content read-only to other components through Android's ContentProvider interface.
 * Every incoming URI first passes through mapUriToAndroid, which swaps the last path segment using
 * a table built in onCreate from two paired string-array resources. The mapped URI is looked up in
 * the Content repository; openFile and openAssetFile then open that content's local copy
 * read-only. When the copy is a packaged asset, openAssetFile reads it directly or, failing that,
 * extracts it to disk and records the new file. query returns the repository's raw cursor, and
 * insert, update and delete always throw.
 */
package gov.pelraro.topical.fw.dal;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import gov.pelraro.topical.fw.Common;
import gov.pelraro.topical.fw.R;
import gov.pelraro.topical.fw.contentupdate.ContentService;
import gov.pelraro.topical.fw.models.Content;
import gov.pelraro.utilities.AssetExtractor;
import gov.pelraro.utilities.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopicalContentProvider extends ContentProvider {

    private static final String TAG = "TopicalContentProvider";

    private static final boolean D = false;
    private static final boolean V = true;

    private DatabaseHelper mHelper;
    private Repo repo;

    // substitutions for android content
    private Map<String, String> subs;

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        uri = mapUriToAndroid(uri);

        Content content = repo.Contents.getContentByUri(uri);
        if (content == null) {
            if(V) Log.i(TAG,"Unable to find content: " + uri);
            return null;
        }

        String filePath = content.getLocalCopy();
        if (filePath == null) {
            if (V) Log.i(TAG, "Content not yet available for file: " + uri);
            return null;
        } else {
            try {
                // The local copy is stored as a URI string; a string that java.net.URI cannot
                // parse is rethrown unchecked.
                File file = new File(new URI(filePath));
                return helpOpenFd(uri, file);
            } catch (URISyntaxException e) {
                throw new RuntimeException("Bad local path: " + filePath,e);
            }
        }
    }

    protected ParcelFileDescriptor helpOpenFd(Uri uri, File file) {
        // Checking existence first makes a missing file yield null instead of an exception.
        if (file.exists()) {
            try {
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            }
        } else {
            Log.i(TAG, "File does not exist at: " + file + "; for: " + uri);
            return null;
        }
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode)
            throws FileNotFoundException {

        uri = mapUriToAndroid(uri);

        // Get the record for this URI:
        Content content = repo.Contents.getContentByUri(uri);
        if (content == null) {
            if (V) Log.i(TAG, "No content defined: " + uri);
            return null;
        }

        String filePath = content.getLocalCopy();
        Uri contentUri = filePath == null ? null : Uri.parse(filePath);
        if (contentUri == null) {
            if (V) Log.i(TAG, "Content not yet available for asset: " + uri);
            return null;
        }

        // Asset-backed copies are first opened straight from the app's assets; only when that
        // throws IOException is the asset extracted, and contentUri becomes the extracted file's
        // URI.
        if (AssetExtractor.isAssetPath(filePath)) {
            try {
                return AssetExtractor.openAsset(getContext(), filePath);
            } catch (IOException e) {
                // Fall back to extracting the asset to a file
            }

            // So we can't find it.
            contentUri = extractAsset(getContext(),repo,content,uri);

            if(contentUri == null) {
                // Let the frontend know the content could not be made available
                Intent intent = new Intent(Common.CDCContentUnavailableNotification);
                intent.putExtra(Common.EXTRA_ERROR, Common.ERR_FILE_SYSTEM);
                getContext().sendBroadcast(intent);
                return null;
            }
        }

        // Both ordinary and extracted copies must be file: URIs at this point.
        if (!"file".equals(contentUri.getScheme()))
            throw new RuntimeException("Bad local path: " + contentUri);

        File file = new File(contentUri.getPath());
        ParcelFileDescriptor fd = helpOpenFd(uri, file);
        if (fd != null) {
            // Offset 0 with length -1, AssetFileDescriptor.UNKNOWN_LENGTH, covers the whole file.
            return new AssetFileDescriptor(fd, 0, -1);
        }

        return null;
    }

    private Uri mapUriToAndroid(Uri uri) {
        // Check if this uri maps to an Android uri:
        List<String> segments = uri.getPathSegments();
        if (!segments.isEmpty()) {
            String lastSegment = segments.get(segments.size() - 1);
            String androidPath = subs.get(lastSegment);
            if (androidPath != null) {
                String origUri = uri.toString();
                String newUri = origUri.substring(0, origUri.length() - lastSegment.length())
                        + androidPath;

                uri = Uri.parse(newUri);
            }
        }
        return uri;
    }

    /**
     * Non-asset copies are already on disk, so their stored path is returned parsed. Asset copies
     * get a URI built by ContentService, which the overload uses only in its error log.
     */
    public static Uri extractAsset(Context context, Repo repo, Content content) {
        String filePath = content.getLocalCopy();
        if (!AssetExtractor.isAssetPath(filePath)) {
            return Uri.parse(filePath);
        } else {
            Uri contentUri = ContentService.createContentUri(context,content);
            return extractAsset(context,repo,content,contentUri);
        }
    }

    /**
     * Extracts the content's asset from data/content into a directory named after the manifest
     * version in milliseconds, e.g. ver_1000 for a version one second after the epoch, under the
     * content directory. The resulting file URI is passed to smartSetLocalCopy and returned; an
     * IOException is logged and yields null.
     */
    protected static Uri extractAsset(Context context, Repo repo, Content content, Uri uri) {
        try {
            // Extract the asset:
            File baseDir = new File(Common.getContentDirectory(context));

            File contentDir = new File(baseDir, "ver_" + content.getManifestVersion().getTime());

            String dfPath = contentDir.getAbsolutePath();
            String contentId = content.getContentId();

            String fileName = contentId;
            fileName = StringUtils.cleanFatPath(fileName);
            AssetExtractor.extractAssets(context, context.getAssets(), true, "data/content",
                    fileName, dfPath,null);

            File tmpFile = new File(contentDir,fileName);
            Uri fileUri = Uri.fromFile(tmpFile);
            repo.Contents.smartSetLocalCopy(content, fileUri.toString());

            return fileUri;
        } catch (IOException e) {
            Log.e(TAG, "Unable to extract: " + uri,e);
            return null;
        }
    }

    @Override
    public boolean onCreate() {
        mHelper = OpenHelperManager.getHelper(getContext(), DatabaseHelper.class);
        repo = new Repo(getContext(), mHelper);

        String[] srcContent = getContext().getResources().getStringArray(R.array.android_replacement_sources);
        String[] targets = getContext().getResources().getStringArray(R.array.android_replacement_targets);
        // The two arrays are paired by index, so mismatched lengths would leave sources without
        // targets; creation fails instead.
        if (srcContent.length != targets.length) {
            throw new IllegalArgumentException("Invalid replacement lists!");
        }

        subs = new HashMap<String, String>(srcContent.length);
        for (int i = 0; i < srcContent.length; ++i) {
            subs.put(srcContent[i], targets[i]);
        }

        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public String getType(Uri uri) {
		// Every URI reports the same HTML type.
		return "text/html";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder)
    {
        // Projection, selection, arguments and sort order are ignored; the cursor comes from
        // getRawContentByUri for the mapped URI.
        uri = mapUriToAndroid(uri);
        return repo.Contents.getRawContentByUri(uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

}
