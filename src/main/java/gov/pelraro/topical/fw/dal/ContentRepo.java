/*
 * Reads and writes Content rows through an ORMLite runtime-exception DAO. It looks content up by
 * id, language and manifest version, and builds swipe and search iterators. It deletes rows
 * together with their decorations and removes local files once no row references them. It also
 * copies content trees between manifest versions and languages inside transactions. Lookups fall
 * back in a chain: getContentByUri, then getContentById, then getPreferredContentById, then
 * getLatestContentById, and finally a bundled unmanaged asset row. Every CloseableIterator and
 * Cursor returned here belongs to the caller, who must close it.
 */
package gov.pelraro.topical.fw.dal;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import gov.pelraro.topical.fw.Common;
import gov.pelraro.topical.fw.models.Content;
import gov.pelraro.utilities.AssetExtractor;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public class ContentRepo {
  private static final String TAG = "ContentRepo";
  private static final boolean D = false;
  /**
   * Held weakly to the application context. When it has been cleared, preferred lookups fall back
   * to the latest version and getContentByUri skips its unmanaged fallback.
   */
  private WeakReference<Context> mContext;

  public static final boolean SWIPE_ONLY_PEERS = true;
  /**
   * When true, swipe navigation adds an asset_type = "P" filter to the peer query.
   */
  public static final boolean SWIPE_PAGES_ONLY = true;

  RuntimeExceptionDao<Content, Integer> dao = null;
  DatabaseHelper dbHelper = null;

  /**
   * Keeps the application context rather than the caller's context, so holding the repo does not
   * keep a shorter-lived context alive.
   */
  public ContentRepo(Context ctx, DatabaseHelper dbHelper) {
    mContext = new WeakReference<Context>(ctx.getApplicationContext());
    this.dao = dbHelper.getRuntimeExceptionDao(Content.class);
    this.dbHelper = dbHelper;
  }

  /**
   * The CASE key is 0 for null and 1 otherwise and sorts ascending, so rows with no
   * manifest_version come first, followed by the newest versions. For example, rows with versions
   * null, 100 and 200 sort as null, 200, 100.
   */
  private static final String ORDER_BY_MANIFEST_DESC =
      "CASE WHEN manifest_version IS null THEN 0 ELSE 1 END, manifest_version DESC";

  /**
   *  gets latest version.
   */
  public Content getLatestContentById(String contentId, String language) {
    // A null id returns null without touching the database.
    if (contentId == null) {
      return null;
    }
    try {
      Content result = null;
      QueryBuilder<Content, Integer> qb;
      Where<Content, Integer> w;
      qb = dao.queryBuilder();
      w = qb.where();
      w.and(
          w.eq("content_id", new SelectArg(contentId)),
          w.eq("language", new SelectArg(language)));
      qb.orderByRaw(ORDER_BY_MANIFEST_DESC);
      PreparedQuery<Content> q = qb.prepare();
      result = queryForFirst(q);
      // No row exists in the requested language, so the query is retried for the id in any
      // language. The result may therefore be in a different language than the one asked for.
      if (result == null) {
        qb = dao.queryBuilder();
        qb.where().eq("content_id", new SelectArg(contentId));
        qb.orderByRaw(ORDER_BY_MANIFEST_DESC);
        q = qb.prepare();
        result = queryForFirst(q);
      }
      return result;
    } catch (java.sql.SQLException ex) {
      ex.printStackTrace();
      return null;
    }
  }

  /**
   *  gets preferred version, appropriate with current manifest.
   */
  public Content getPreferredContentById(String contentId, String language) {
    if (contentId == null) {
      return null;
    }
    try {
      Content result = null;
      QueryBuilder<Content, Integer> qb;
      Where<Content, Integer> w;
      qb = dao.queryBuilder();
      w = qb.where();
      // Without a context the current data version cannot be read, so the plain latest-version
      // lookup is used instead.
      Context ctx = mContext.get();
      if (null == ctx) {
        return getLatestContentById(contentId, language);
      } else {
        Date manifestVersion = Common.getCurrentDataVersion(ctx);
        if (manifestVersion == null) {
          return getLatestContentById(contentId, language);
        }
        // Only rows at or below the current data version, or rows with no version, qualify. With
        // current version 150 and rows at 100 and 200, the row at 100 is chosen.
        w.and(
            w.eq("content_id", new SelectArg(contentId)),
            w.eq("language", new SelectArg(language)),
            w.or(
                w.le("manifest_version", new SelectArg(manifestVersion)),
                w.isNull("manifest_version")));
        qb.orderByRaw(ORDER_BY_MANIFEST_DESC);
        PreparedQuery<Content> q = qb.prepare();
        result = queryForFirst(q);
        // The second pass keeps the version bound but drops the language filter.
        if (result == null) {
          qb = dao.queryBuilder();
          w = qb.where();
          w.and(
              w.eq("content_id", contentId),
              w.or(
                  w.le("manifest_version", manifestVersion),
                  w.isNull("manifest_version")));
          qb.orderByRaw(ORDER_BY_MANIFEST_DESC);
          q = qb.prepare();
          result = queryForFirst(q);
        }
        // If nothing exists at or below the current version, the newest row overall is returned,
        // even one newer than the current version. For example, with only a row at 200 present,
        // that row is returned.
        if (result == null) {
          result = getLatestContentById(contentId, language);
        }
        return result;
      }
    } catch (SQLException ex) {
      ex.printStackTrace();
      return null;
    }
  }

  /**
   * Returns null when the query matches no rows. The RuntimeExceptionDao turns SQL errors into
   * RuntimeExceptions.
   */
  public Content queryForFirst(PreparedQuery<Content> query) {
    return dao.queryForFirst(query);
  }

  /**
   * Matches exactly on id, language and version and does no fallback on a miss. Only a null
   * version hands off to the preferred lookup.
   */
  public Content getContentById(String contentId, String language, Date manifestVersion) {
    Content result = null;
    if (contentId == null) {
      return null;
    }
    if (manifestVersion == null) {
      return getPreferredContentById(contentId, language);
    }
    try {
      PreparedQuery<Content> q = queryFor(manifestVersion, language, contentId);
      result = queryForFirst(q);
    } catch (java.sql.SQLException ex) {
      ex.printStackTrace();
    }
    return result;
  }

  /**
   * Equality on content_id, manifest_version and language. It is shared by getContentById and
   * getRawContentById.
   */
  protected PreparedQuery<Content> queryFor(Date manifestVersion, String language, String contentId)
      throws SQLException {
    QueryBuilder<Content, Integer> qb;
    PreparedQuery<Content> q;
    qb = dao.queryBuilder();
    qb.where()
        .eq("content_id", new SelectArg(contentId)).and()
        .eq("manifest_version", new SelectArg(manifestVersion)).and()
        .eq("language", new SelectArg(language));
    q = qb.prepare();
    return q;
  }

  /**
   * Compares last_updated, not manifest_version, against the given date, and only strictly older
   * rows match. A null date returns null.
   */
  public CloseableIterator<Content> getContentOlderThan(Date manifestVersion) {
    CloseableIterator<Content> iterator = null;
    if (manifestVersion == null) {
      return null;
    }
    try {

      QueryBuilder<Content, Integer> qb = dao.queryBuilder();
      qb.where().lt("last_updated", new SelectArg(manifestVersion));
      PreparedQuery<Content> q = qb.prepare();
      iterator = dao.iterator(q);
    } catch (java.sql.SQLException ex) {
      ex.printStackTrace();
      iterator = null;
    }
    return iterator;
  }

  /**
   * Fills slot 0 of remainingItems with the peer count whenever the array is non-empty, so the
   * array works as an out-parameter. Returns null for a null content, for an asset type other than
   * "P", for a missing parent or one that is the same object, and on SQL error.
   */
  public CloseableIterator<Content> getSwipeNavigationSetForContent(
      Content c, long[] remainingItems) {
    CloseableIterator<Content> iterator = null;
    if (c == null) {
      return null;
    }

    if (!"P".equals(c.getAssetType())) {
      return null;
    }

    try {
      QueryBuilder<Content, Integer> qb = dao.queryBuilder();
      // Peers must share the page's manifest version and be flagged for navigation. The language
      // filter is added only when the page has one.
      Where<Content, Integer> w= qb.where();
      w.and(
          w.eq("manifest_version", new SelectArg(c.getManifestVersion())),
          w.eq("include_in_navigation", Boolean.valueOf(true))
      );
      final String language = c.getLanguage();
      if (language != null) {
        w.and().eq("language", new SelectArg(language));
      }
      // Gather all peer pages sharing this page's parent (if it has a distinct parent)
      if (c.getParent() != null && c != c.getParent()) {
        w.and().eq("parent_content_id", new SelectArg(c.getParent()));
        if (SWIPE_PAGES_ONLY) {
          w.and().eq("asset_type", "P");
        }
        // Peers come back in ascending page_number order.
        qb.orderBy("page_number", true);
        PreparedQuery<Content> q = qb.prepare();
        if (remainingItems != null && remainingItems.length > 0) {
          // countOf runs a separate count query with the same where clause before the iterator is
          // opened.
          remainingItems[0] = qb.countOf();
        }
        iterator = dao.iterator(q);
      }
    } catch (java.sql.SQLException ex) {
      ex.printStackTrace();
      iterator = null;
    }
    return iterator;
  }

  /**
   * Two queries joined by UNION ALL. The first takes "P" rows from other manifest versions that
   * have decorations; because of the inner join, such a row appears once per decoration. The
   * second takes every "P" row at the given version. The version is bound as its millisecond
   * value. A RuntimeException is logged and gives null.
   */
  public CloseableIterator<Content> getContentThatIsSearchable(Date manifestVersion) {
    CloseableIterator<Content> result = null;
    try {
      // We piggy back on the getRaw support ORMLite provides:
      RawRowMapper<Content> rawRowMapper = dao.getRawRowMapper();
      String ts = String.valueOf(manifestVersion.getTime());
      GenericRawResults<Content> rawResults =
          dao.queryRaw("SELECT c.* FROM contents c"
          + "     INNER JOIN content_decorations d"
          + "             ON d.content_id = c.id"
          + "     WHERE c.asset_type = ?"
          + "       AND c.manifest_version != ?"
          + " UNION ALL"
          + " SELECT c.* FROM contents c"
          + "    WHERE c.asset_type = ?"
          + "       AND c.manifest_version = ? ",
              rawRowMapper, "P", ts, "P", ts);
      result = rawResults.closeableIterator();
    } catch (RuntimeException ex) {
      Log.e(TAG, "Error while querying contents", ex);
    }
    return result;
  }

  /**
   * Selects "P" rows from other versions that have decorations and share a local_copy with some
   * row at newDataVersion. As with the search query, the joins can repeat a row.
   */
  public CloseableIterator<Content> getContentThatHasMoveableDecorations(Date newDataVersion) {
    CloseableIterator<Content> result = null;
    try {
      // Moving the decorations in place is currently disabled
      boolean doUpdate = false;
      RawRowMapper<Content> rawRowMapper = dao.getRawRowMapper();
      final String version = String.valueOf(newDataVersion.getTime());
      GenericRawResults<Content> rawResults = dao.queryRaw(
          "SELECT old_c.* FROM contents old_c"
          + "     INNER JOIN content_decorations d"
          + "             ON d.content_id = old_c.id"
          + "     INNER JOIN contents new_c"
          + "            ON old_c.local_copy = new_c.local_copy"
          + "    WHERE old_c.asset_type = ?"
          + "       AND old_c.manifest_version != ?"
          + "      AND new_c.manifest_version =  ?",
          rawRowMapper, 
          "P", version, version);

      if (doUpdate) {
        final String q = "UPDATE content_decorations"
        + "    SET content_id ="
        + " (SELECT new_c.id FROM contents old_c"
        + "     INNER JOIN content_decorations"
        + "             ON content_id = old_c.id"
        + "     INNER JOIN contents new_c"
        + "            ON old_c.local_copy = new_c.local_copy"
        + "    WHERE old_c.asset_type = ?"
        + "       AND old_c.manifest_version != ?"
        + "      AND new_c.manifest_version =  ?"
        + " )"
        + "WHERE EXISTS "
        + "(SELECT new_c.id FROM contents old_c"
        + "     INNER JOIN content_decorations"
        + "             ON content_id = old_c.id"
        + "     INNER JOIN contents new_c"
        + "            ON old_c.local_copy = new_c.local_copy"
        + "    WHERE old_c.asset_type = ?"
        + "       AND old_c.manifest_version != ?"
        + "      AND new_c.manifest_version =  ?"
        + " )";
      dao.updateRaw(q, 
              "P",   version, version,
              "P",   version, version);
      }
      // The iterator reads rows lazily from the raw results, and the caller must close it.
      result = rawResults.closeableIterator();
    } catch (RuntimeException ex) {
      Log.e(TAG, "Error while querying contents", ex);
    }
    return result;
  }

  /**
   * Reloads the object's fields from its database row.
   */
  public void refresh(Content x) {
    dao.refresh(x);
  }

  /**
   * Decorations are deleted first and then the row. The file check runs after the row is gone, so
   * the reference query no longer counts this row. Asset paths are never deleted.
   */
  public int delete(Context ctx, Content c) {
    // Make sure to delete all the decorations...
    ContentDecorationRepo decoRepo =
        new ContentDecorationRepo(dbHelper);
    decoRepo.deleteContentDecorationsByContent(c);

    // Holds the DAO's count of rows removed, which is 0 if the row was already gone.
    int ans = dao.delete(c);

    String localCopyPath = c.getLocalCopy();
    if (localCopyPath != null && !AssetExtractor.isAssetPath(localCopyPath)) {
      try {
        gcLocalCopy(c.getContentId(), localCopyPath);
      } catch (SQLException ex) {
        Log.e(TAG, "failed to while loading references to: " + localCopyPath + "; local for: " + c.getContentId(), ex);
      }
    }
    return ans;
  }

  /**
   * Deletes the file only when no row still references localCopyPath. The path must parse as a
   * URI, and a syntax error is rethrown as a RuntimeException. After a successful delete, empty
   * parent folders are pruned.
   */
  protected void gcLocalCopy(String forContentId, String localCopyPath) throws SQLException {
    // Is anyone still using this file?
    PreparedQuery<Content> find = dao.queryBuilder()
        .where().eq("local_copy", new SelectArg(localCopyPath))
        .prepare();
    CloseableIterator<Content> vals = dao.iterator(find);

    try {
      if (!vals.hasNext()) {
        File toDelete;
        try {
          toDelete = new File(new URI(localCopyPath));
          if (!toDelete.delete()) {
            Log.e(TAG, "failed to delete file " + toDelete + "; local for: " + forContentId);
          } else {
            deleteEmptyFolders(toDelete.getParentFile()); // Just making it nice and clean
            Log.i(TAG, "Deleted: " + toDelete + "; local for: " + forContentId);
          }
        } catch (URISyntaxException e) {
          throw new RuntimeException("Bad local path: " + localCopyPath, e);
        }
      }
    } finally {
      // Closing in finally releases the database cursor even if the file handling throws.
      vals.close();
    }
  }

  /**
   * Walks upward, deleting each folder that exists and is empty, and stops at the first one that
   * is not. If a delete fails, the recursion still continues, but the parent then still holds that
   * folder and is not empty, so the walk ends there.
   */
  private void deleteEmptyFolders(File parentFile) {
    if (parentFile != null
        && parentFile.exists()
        && parentFile.isDirectory()
        && (parentFile.list().length == 0)) {
      if (!parentFile.delete()) {
        Log.w(TAG, "Unable to delete empty folder: " + parentFile);
      }
      deleteEmptyFolders(parentFile.getParentFile());
    }
  }

  /**
   * Iterates every row, and the caller must close the iterator.
   */
  public CloseableIterator<Content> queryForAll() {
    return dao.iterator();
  }

  /**
   * Closes the iterator on both paths. If hasNext throws, it closes first and then rethrows.
   */
  public boolean isEmpty() {
    boolean ans;
    CloseableIterator<Content> iter = dao.iterator();
    if (iter != null) {
      try {
        ans = !iter.hasNext();
      } catch (Throwable t) {
        if (iter != null) {
          try {
            iter.close();
          } catch (SQLException ex) {
            Log.e(TAG, "Error while testing for contents", ex);
          }
        }
        throw t;
      }
    } else {
      ans = true;
    }
    if (iter != null) {
      try {
        iter.close();
      } catch (SQLException ex) {
        Log.e(TAG, "Error while testing for contents", ex);
      }
    }
    return ans;
  }

  /**
   * Matches rows whose ratings_enabled is not false, that have a rating, and whose
   * rating_submitted is false. SQL errors are rethrown unchecked.
   */
  public CloseableIterator<Content> queryForUnsubmittedRatings() {
    QueryBuilder<Content, Integer> qb = dao.queryBuilder();
    Where<Content, Integer> w = qb.where();
    try {
      w.and(
        w.ne("ratings_enabled", Boolean.valueOf(false)),
        w.isNotNull("rating"),
        w.eq("rating_submitted", Boolean.valueOf(false)));
      return qb.iterator();
    } catch (SQLException ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * createOrUpdate inserts the row when its id does not exist yet and updates it otherwise.
   */
  public void save(Content c) {
    dao.createOrUpdate(c);
  }

  /**
   * Will delete all content recs.
   */
  public void deleteAll(Context ctx) {
    // Rows are deleted one at a time through delete, so each one's decorations and local file are
    // handled. The loop runs outside a transaction, so a SQL error stops it with the earlier
    // deletions already applied.
    QueryBuilder<Content, Integer> qb = dao.queryBuilder();
    try {
      CloseableIterator<Content> vals = dao.iterator(qb.prepare());
      try {
        while (vals.hasNext()) {
          delete(ctx, vals.nextThrow());
        }
      } finally {
        vals.close();
      }
    } catch (SQLException e) {
      Log.e(TAG, "Error while deleting content", e);
    }
  }

  /**
   * Will delete all matching content recs where manifestVersion is prior to given date.
   */
  public void deleteBefore(Context ctx, Date end) {
    QueryBuilder<Content, Integer> qb = dao.queryBuilder();
    try {
      Where<Content, Integer> w = qb.where();
      // The comparison is strictly less than, so rows at exactly the end date, and rows with a
      // null version, remain.
      w.lt("manifest_version", new SelectArg(end));
      CloseableIterator<Content> vals = dao.iterator(qb.prepare());
      try {
        while (vals.hasNext()) {
          delete(ctx, vals.nextThrow());
        }
      } finally {
        vals.close();
      }
    } catch (SQLException e) {
      Log.e(TAG, "Error while deleting content", e);
    }
  }

  /**
   * For all existing Content; will delete all except where manifest version in the list.
   */
  public void deleteExcept(Context ctx, Date... keep) {
    QueryBuilder<Content, Integer> qb = dao.queryBuilder();
    try {
      Where<Content, Integer> w = qb.where();
      // NOT IN takes the varargs as a list of values. Rows with a null manifest_version do not
      // satisfy NOT IN in SQL and are kept.
      w.not().in("manifest_version", (Object[]) keep);
      CloseableIterator<Content> vals = dao.iterator(qb.prepare());
      try {
        while (vals.hasNext()) {
          delete(ctx, vals.nextThrow());
        }
      } finally {
        vals.close();
      }
    } catch (SQLException e) {
      Log.e(TAG, "Error while deleting content", e);
    }
  }

  public List<Date> getExcept(Context ctx, Date... keep) {
    List<Content> q;
    try {
      // Only manifest_version is selected, so each returned Content carries just that field.
      // distinct returns each version once.
      q = dao.queryBuilder()
      .distinct()
      .selectColumns("manifest_version")
      .where().not().in("manifest_version", (Object[]) keep)
      .query();
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
    ArrayList<Date> ans = new ArrayList<Date>(q.size());
    for (int i = 0; i < q.size(); i++) {
      ans.add(q.get(i).getManifestVersion());
    }
    return ans;
  }

  public Content getContentByUri(Uri filePath) {
    // Segments are read from the end: the last is the content id, the second-to-last is the
    // manifest version in epoch milliseconds, and the third-to-last is the language. For
    // ".../fr/1000/home" this gives id "home", version new Date(1000) and language "fr". A
    // non-numeric version segment throws NumberFormatException.
    List<String> segments = filePath.getPathSegments();
    String contentId = segments.get(segments.size() - 1);
    Date d = null;
    String lang = Locale.getDefault().getLanguage();
    if (1 < segments.size()) {
      String f = segments.get(segments.size() - 2);
      d = new Date(Long.valueOf(f).longValue());
      if (2 < segments.size()) {
        lang = segments.get(segments.size() - 3);
      }
    }
    Content c = getContentById(contentId, lang, d);
    // An exact miss retries with the current-version-aware lookup.
    if (c == null) {
      c = getPreferredContentById(contentId, lang);
    }
    Context ctx = mContext.get();
    if (c == null
        || (ctx != null
            && Common.isFuture(
                ctx, c))) { // Fall back to the bundled unmanaged content when missing or from a future version
      // Without a context, whatever was found is returned as is, even null.
      if (null != ctx) {
        c = preloadUnmanagedContent(ctx, filePath);
      }
    }
    return c;
  }

  /**
   * Parses the URI exactly as getContentByUri does, but returns the raw cursor without any
   * fallback.
   */
  public Cursor getRawContentByUri(Uri filePath) {
    List<String> segments = filePath.getPathSegments();
    String contentId = segments.get(segments.size() - 1);
    Date d = null;
    String lang = Locale.getDefault().getLanguage();
    if (1 < segments.size()) {
      String f = segments.get(segments.size() - 2);
      d = new Date(Long.valueOf(f).longValue());
      if (2 < segments.size()) {
        lang = segments.get(segments.size() - 3);
      }
    }
    return getRawContentById(contentId, lang, d);
  }

  /*
    Returns the raw cursor for callers that only need a few read-only columns
    rather than a full content object.
  */
  private Cursor getRawContentById(String contentId, String language, Date manifestVersion) {
    Cursor result = null;
    try {
      PreparedQuery<Content> q = queryFor(manifestVersion, language, contentId);
      // The cast requires the DAO to run on the Android connection source. The cursor comes from
      // the iterator's results, so closing it is left to the caller.
      AndroidDatabaseResults res = (AndroidDatabaseResults) dao.iterator(q).getRawResults();
      result = res.getRawCursor();
    } catch (SQLException ex) {
      throw new RuntimeException(ex);
    }
    return result;
  }

  public Content preloadUnmanagedContent(Context ctx, Uri filePath) {
    // Uses the same segment parsing, then fills a missing version from the current data version.
    // The row's local copy points at the bundled asset path for the id.
    List<String> segments = filePath.getPathSegments();
    String contentId = segments.get(segments.size() - 1);
    Date d = null;
    String lang = Locale.getDefault().getLanguage();
    if (1 < segments.size()) {
      String f = segments.get(segments.size() - 2);
      d = new Date(Long.valueOf(f).longValue());
      if (2 < segments.size()) {
        lang = segments.get(segments.size() - 3);
      }
    }
    if (lang == null) {
      lang = Common.getCurrentLanguage(ctx);
    }
    if (d == null) {
      d = Common.getCurrentDataVersion(ctx);
    }
    return addUnmanagedContent(d, contentId, "file:///android_asset/data/content/" + contentId,
        lang);
  }

  /**
   * Builds and saves a row with asset type "U" that is left out of navigation. The manifest
   * version also serves as its last-updated and last-downloaded dates.
   */
  public Content addUnmanagedContent(Date manifestVersion, String cid, String localFilePath, String language) {
    Content ans = new Content();
    ans.setContentId(cid);
    ans.setLanguage(language);
    ans.setAggressiveDownload(false);
    ans.setManifestVersion(manifestVersion);
    ans.setLocalCopy(localFilePath);
    ans.setLastUpdated(manifestVersion);
    ans.setLastDownloaded(manifestVersion);
    ans.setIncludeInNavigation(false);
    ans.setAssetType("U");
    save(ans);
    return ans;
  }

  public void onIndexDeleted() {
    // Sets is_indexed to 0 on every row at once.
    dao.updateRaw("UPDATE contents SET is_indexed = 0");
  }

  /**
   * Garbage collects the existing local copy and sets to the new one.
   */
  public void smartSetLocalCopy(final Content c, final String downloaded) {
    final String existing = c.getLocalCopy();
    c.setLocalCopy(downloaded);
    save(c);
    if (existing != null
        && !existing.equals(downloaded)
        && !AssetExtractor.isAssetPath(existing)) {
      try {
        gcLocalCopy(c.getContentId(), existing);
      } catch (SQLException ex) {
        Log.e(TAG, "failed during local copy GC: " + downloaded + "; " + c , ex);
      }
    }
  }


  public Content updateLatestDomAndDecorations(final Context ctx, final String latestDom, final Uri filePath) throws SQLException {
    // A one-element array lets the anonymous Callable pass its result out, because it can only
    // capture final locals.
    final Content[] ans = new Content[1];
    // Everything inside runs in one transaction, so a SQLException rolls back the dom and
    // decoration changes together.
    TransactionManager.callInTransaction(
        dao.getConnectionSource(), 
        new Callable<Void>() {

      @Override
      public Void call() throws java.sql.SQLException {
        // This lookup can insert an unmanaged row as its fallback.
        Content c = getContentByUri(filePath);
        ans[0] = c;
        if (c == null) {
          Log.i(TAG, "Unable to update dom for missing content: " + filePath);
        } else {
          c.setLatestDom(latestDom);
          save(c);
          Date cver =  c.getManifestVersion();
          Date currentDataVersion = Common.getCurrentDataVersion(ctx);
          // Carry-over happens only when the content belongs to the current data version.
          if (cver != null && cver.equals(currentDataVersion)) {
            // Carry the dom and decorations over to the next newer version sharing the same local copy
            QueryBuilder<Content, Integer> qb = dao.queryBuilder();
            qb
              .orderBy("manifest_version", true).where()
              .eq("content_id", new SelectArg(c.getContentId())).and()
              .gt("manifest_version", new SelectArg(currentDataVersion))
              .and()
              .eq("local_copy", new SelectArg(c.getLocalCopy()));
            PreparedQuery<Content> q = qb.prepare();
            
            CloseableIterator<Content> nv = dao.iterator(q);

            // Ascending order on manifest_version makes the first match the nearest newer version.
            if (nv.hasNext()) {
              try {
                Content nvc = nv.nextThrow();
                nvc.setLatestDom(latestDom);
                save(nvc);

                final String nvContentId = Integer.toString(nvc.getId());
                final String ovContentId= Integer.toString(c.getId());
                final String nvStrDate = Long.toString(nvc.getManifestVersion().getTime());

                // The newer row's decorations are cleared first, so a repeated call replaces them
                // instead of duplicating them.
                dao.updateRaw("DELETE FROM content_decorations "
                            + "WHERE content_id=?", nvContentId);

                // Copies every decoration of the old content. content_id is replaced with the
                // newer row's id, and manifest_version and content_version with its version in
                // milliseconds. All other columns are copied unchanged.
                final String copyNonVer = " INSERT INTO content_decorations (content_id, manifest_version, content_version, annotation, date_added, decoration_range, decoration_text, decoration_type, frontend_id) " 
                                + " SELECT ?, ?, ?, annotation, date_added, decoration_range, decoration_text, decoration_type, frontend_id "
                                + " FROM content_decorations " 
                                + " WHERE content_id = ?";

                dao.updateRaw(copyNonVer, nvContentId, nvStrDate, nvStrDate, ovContentId);
                // The old content's own decorations are then restamped with the newer manifest
                // version.
                final String copyVer = "UPDATE content_decorations SET manifest_version = ? WHERE content_id = ? ";
                dao.updateRaw(copyVer, nvStrDate, ovContentId);
              } finally {
                nv.close();
              }
            }
          }
            
        }
        return null;
      }
    });
    return ans[0];
  }

  public void copyManagedContent(final Context ctx, final Date fromDate, final Date toDate, final String toLanguage) throws SQLException {
    TransactionManager.callInTransaction(
        dao.getConnectionSource(), 
        new Callable<Void>() {

      public Void call() throws java.sql.SQLException {
        // These two stacks are always pushed and popped in pairs: each source id sits at the same
        // position as the id of its copy. The null pair stands for the root level.
        final ArrayList<Integer> oldParents = new ArrayList<>();
        final ArrayList<Integer> newParents = new ArrayList<>();
        oldParents.add(null);
        newParents.add(null);

        while (!oldParents.isEmpty()) {
          final Integer op = oldParents.remove(oldParents.size() - 1);
          final Integer np = newParents.remove(newParents.size() - 1);
          Content p = null;
          QueryBuilder<Content, Integer> qb = dao.queryBuilder();
          Where<Content, Integer> w = qb.where();
          // At the root level, the query selects rows at fromDate that have no parent and are not
          // "U". Deeper levels select by source parent id alone, and a stub Content with only the
          // copy's id becomes the new parent.
          if(op == null) {
            w.and(w.eq("manifest_version", new SelectArg(fromDate)), w.ne("asset_type", "U"),  w.isNull("parent_content_id"));
          } else {
            w.eq("parent_content_id", op);
            p = new Content();
            p.setId(np);
          }
          final List<Content> toCopy = dao.query(qb.prepare());
          // Each row is mutated in memory and re-created with id 0, so a fresh id is generated and
          // the source row is unchanged. For example, root 5 copied as 20 pushes the pair (5, 20);
          // its child 9 is then copied with the stub parent 20.
          for (int i = 0; i < toCopy.size(); i++) {
            Content c = toCopy.get(i);
            final int fromContentId = c.getId();
            oldParents.add(fromContentId);
            c.setLanguage(toLanguage);
            c.setIndexed(false);
            c.setManifestVersion(toDate);
            c.setParent(p);
            c.setId(0); // new copy
            int cc = dao.create(c);
            // A create that reports zero rows aborts the transaction.
            if (cc == 0) {
              throw new SQLException("Expected to create a copy; did not!");
            }
            final int toContentId = c.getId();
            newParents.add(toContentId);

            // Copy decorations
            ContentDecorationRepo.doDecorationCopy(fromContentId,
                toContentId, toDate, ContentRepo.this.dao);
          }
        }
        return null;
      }
    });
  }

  /**
   * Builds an INSERT ... SELECT from the same table. Replaced columns become ? placeholders and
   * copied columns are selected as they are. For table t, replace {a, b}, copy {x} and where w it
   * yields " INSERT INTO t ( a, b, x) SELECT ?, ?, x FROM t WHERE w". Either array being empty
   * throws.
   */
  private static String makeCopier(String db, String[] keysToReplace, String[] keysToCopy, String where) {
    if (keysToCopy.length == 0 || keysToReplace.length == 0) {
      throw new IllegalArgumentException();
    }
    StringBuilder sb = new StringBuilder(256);
    sb.append(" INSERT INTO " + db + " ( "+ keysToReplace[0]);
    for (int i = 1; i < keysToReplace.length; i++) {
      sb.append(", ").append(keysToReplace[i]);
    }
    for (String c : keysToCopy) {
      sb.append(", ").append(c);
    }
    sb.append(") SELECT ?");
    for (int i = 1; i < keysToReplace.length; i++) {
      sb.append(", ?");
    }
    for (String c : keysToCopy) {
      sb.append(", ").append(c);
    }
    sb.append(" FROM ").append(db);
    if (where != null) {
      sb.append(" WHERE ").append(where);
    }
    return sb.toString();
  }

  /**
   * A single statement duplicates parentless "U" rows from fromDate into toDate and toLanguage. id
   * is not listed, so new ids are assigned, and unlisted columns take their column defaults.
   * Decorations are not copied.
   */
  public void copyUnmanagedContent (final Context ctx, final Date fromDate, final Date toDate, final String toLanguage) throws SQLException {
    // Notice that we copy ONLY unmanaged content
    // with a null parent.
    String qStr = makeCopier(
        "contents", 
        new String [] { "manifest_version", "language"},
        new String [] {
          "content_id",
          "aggressive_download",
          "asset_type",
          "download_url",
          "include_in_navigation",
          "last_downloaded",
          "last_updated",
          "latest_dom",
          "local_copy",
          "order_in_level",
          "page_number",
          "pending_on_demand_url",
          "rating",
          "rating_submitted",
          "ratings_enabled",
          "site_url",
          "title",
          "www_site_url"
        },
          "manifest_version = ? AND asset_type = 'U' AND parent_content_id IS NULL");

          final String toDateStr = Long.toString(toDate.getTime());
          final String fromDateStr = Long.toString(fromDate.getTime());
          // Arguments bind in placeholder order: the new version and the language in the SELECT
          // list, then the source version in the WHERE clause.
          dao.updateRaw(qStr,
            toDateStr,
            toLanguage,
            fromDateStr);
  }

  public void markRatingAsSubmitted(Content c) {
    String su = c.getSiteUrl();
    final String rs = c.getRating();
    if (su == null || rs == null) {
      Log.i(TAG, "Error while rating content: " + c);
    }
    // Rows are matched by site_url, so every row that shares the URL is marked and given this
    // rating.
    dao.updateRaw("UPDATE contents SET rating_submitted=1, rating=? WHERE site_url=?", rs, su);
  }
}
