/*
 * Stores and queries decorations attached to content rows, using one ORMLite DAO for decorations
 * and one for the contents table. Lookups filter decorations by content id, by frontend id or by
 * type, where type "B" marks a content's bookmark. When content moves to a newer manifest version,
 * copyDecorationsToNewVersion duplicates its decorations under the new content id and stamps the
 * old rows with the new version. cleanCopiedDecorations later removes those stamped rows. Versions
 * are kept as epoch milliseconds, so raw SQL binds them as Long strings.
 */
package gov.pelraro.topical.fw.dal;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import gov.pelraro.topical.fw.Common;
import gov.pelraro.topical.fw.models.Content;
import gov.pelraro.topical.fw.models.ContentDecoration;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public class ContentDecorationRepo
{
	private static final String TAG = "ContentDecorationRepo";

	RuntimeExceptionDao<ContentDecoration, Integer> dao;
	RuntimeExceptionDao<Content,Integer> contentDao;

	public ContentDecorationRepo(DatabaseHelper dbHelper)
	{
		this.dao = dbHelper.getRuntimeExceptionDao(ContentDecoration.class);
		this.contentDao = dbHelper.getRuntimeExceptionDao(Content.class);
	}

	/**
	 * Walks every decoration row lazily; the caller owns the iterator and has to close it to
	 * release the underlying cursor.
	 */
	public CloseableIterator<ContentDecoration> queryForAll()
	{
		return this.dao.iterator();
	}
	
	/**
	 * Collects each distinct manifest version among contents that have at least one decoration,
	 * because the inner join drops contents without decorations. The raw column holds
	 * milliseconds, so a value of 1000 maps to a Date one second after the epoch.
	 */
	public List<Date> queryForAllKnownVersions() {
		GenericRawResults<Date> rawResults = this.dao.queryRaw("SELECT DISTINCT c.manifest_version " +
			"FROM contents c " +
			"    INNER JOIN content_decorations d " +
				"    ON d.content_id = c.id",
				new RawRowMapper<Date>() {
					@Override
					public Date mapRow(String[] columnNames, String[] resultColumns) {
						return new Date(Long.parseLong(resultColumns[0]));
					}
				});

		CloseableIterator<Date> versions = rawResults.closeableIterator();

		List<Date> toKeep = new ArrayList<Date>();
		try {
			while(versions.hasNext()) {
				toKeep.add(versions.next());
			}
		} finally {
			// Closing in finally releases the cursor even if reading a row fails; a failed close
			// is rethrown unchecked.
			try {
				versions.close();
			} catch (SQLException e) {
				throw new RuntimeException("Error while computing archived versions",e);
			}
		}
		return toKeep;
	}

	/**
	 * Returns null when content is null or the query fails, otherwise the possibly empty list of
	 * that content's decorations.
	 */
	public List<ContentDecoration> getContentDecorationsByContent(Content content) {
		List<ContentDecoration> cds = null;
		if (content != null) {
			try {
				QueryBuilder<ContentDecoration, Integer> qb = this.dao.queryBuilder();
				qb.where().eq("content_id", new SelectArg(content.getId()));

				PreparedQuery<ContentDecoration> pq = qb.prepare();
				cds = this.dao.query(pq);
			} catch (SQLException se) {
				Log.e(TAG, "Error in query",se);
			}
		}

		return cds;
	}

	public void deleteContentDecorationsByContent(Content content) {
		try {
			DeleteBuilder<ContentDecoration, Integer> qb = this.dao.deleteBuilder();
			qb.where().eq("content_id",new SelectArg(content.getId()));

			PreparedDelete<ContentDecoration> pq = qb.prepare();
			this.dao.delete(pq);
		} catch (SQLException se) {
			Log.e(TAG, "Error while deleting", se);
		}
	}

	/**
	 * Returns one decoration per frontend id, of the given type and with content_version not after
	 * currentVersion. Rows are read newest date_added first, then highest content_version, and
	 * only the first row per frontend id is kept. Copies made by doDecorationCopy share date_added
	 * with their source, so version order decides between them. With rows at versions 100 and 200
	 * and currentVersion 150, the 200 row is filtered out and the 100 row wins. A null decoType or
	 * a query error yields null.
	 */
	public List<ContentDecoration> getContentDecorationsByDecorationType(Date currentVersion, String decoType) {
		List<ContentDecoration> cds = null;
		if (decoType != null) {
			try {
				QueryBuilder<ContentDecoration, Integer> qb = this.dao.queryBuilder();
				qb.where()
						.eq("decoration_type", new SelectArg(decoType))
						.and()
						.le("content_version", new SelectArg(currentVersion));

				qb.orderBy("date_added", false)
						.orderBy("content_version", false);


				PreparedQuery<ContentDecoration> pq = qb.prepare();

				Set<String> soFar = new HashSet<String>();

				cds = new ArrayList<ContentDecoration>();

				CloseableIterator<ContentDecoration> iter = this.dao.iterator(pq);
				try {
					while (iter.hasNext()) {
						ContentDecoration d = iter.nextThrow();

						// HashSet.add returns false for a frontend id already seen, so later,
						// older rows for it are skipped.
						boolean added = soFar.add(d.getFrontendId());
						if (added) {
							cds.add(d);
						}
					}
				} finally {
					iter.close();
				}
			} catch (SQLException se) {
				Log.e(TAG, "Error in query", se);
				return null;
			}
		}

		return cds;
	}
	
	public ContentDecoration getContentDecorationByFrontendId(String frontEndId) {
		ContentDecoration cd = null;
		if (frontEndId != null) {
			try {
				QueryBuilder<ContentDecoration, Integer> qb = this.dao.queryBuilder();
				qb.where().eq("frontend_id", new SelectArg(frontEndId));
				
				PreparedQuery<ContentDecoration> pq = qb.prepare();

				cd = this.dao.queryForFirst(pq);
			} catch (SQLException se) {
				Log.e(TAG, "Error in query",se);
				return null;
			}
		}

		return cd;
	}

	public List<ContentDecoration> getNonBookmarkContentDecorations(Content content) {
		List<ContentDecoration> cds = null;
		if (content != null) {
			try {
				QueryBuilder<ContentDecoration, Integer> qb = this.dao.queryBuilder();
				qb.where()
						.eq("content_id", new SelectArg(content.getId()))
						.and()
						.ne("decoration_type", "B");

				PreparedQuery<ContentDecoration> pq = qb.prepare();
				cds = this.dao.query(pq);
			} catch (SQLException se) {
				Log.e(TAG, "Error in query",se);
			}
		}

		return cds;
	}

	/**
	 * Uses queryForFirst, so one bookmark row comes back even if several match; null when none
	 * exists, content is null or the query fails.
	 */
	public ContentDecoration getBookmarkForContent(Content content)
	{
		ContentDecoration cd=null;
		if(content != null) {
			try {
				QueryBuilder<ContentDecoration, Integer> qb = this.dao.queryBuilder();
				qb.where()
						.eq("content_id", new SelectArg(content.getId()))
						.and()
						.eq("decoration_type", "B");

				PreparedQuery<ContentDecoration> pq = qb.prepare();

				cd = this.dao.queryForFirst(pq);
			} catch (SQLException se) {
				Log.e(TAG, "Error in query",se);
			}
		}
		
		return cd;
	}
	// Create a bookmark for the content, or, if there is one already, return that existing
	// bookmark
	public ContentDecoration createBookmarkForContent(Content content)
	{
		ContentDecoration cd;

		cd = getBookmarkForContent(content);
		if(cd==null) {
			cd = new ContentDecoration();
			cd.setDecorationType("B");
			cd.setContent(content);
			cd.setFrontendId(content.getContentId());
			cd.setContentManifestVersion(content.getManifestVersion());
			cd.setLatestManifestVersion(content.getManifestVersion());
			cd.setDateAdded(new Date());
			save(cd);
		}

		return cd;
	}

	// Attempt to delete the bookmark for this content.  If no bookmark was
	// found, return true.  If a bookmark was found and successfully deleted, return true.
	public boolean deleteBookmarkForContent(Context ctx,Content content)
	{
		ContentDecoration cd = getBookmarkForContent(content);
		if(cd==null) {
			return true;
		}

		int numDeleted = delete(ctx,cd);
		return numDeleted!=0;
	}

	public void save(ContentDecoration toSave)
	{
		this.dao.createOrUpdate(toSave);
	}

	/**
	 * Reloads the owning content from the database before removing the decoration, then hands it
	 * to Common.checkForArchiveDeletion once the row is gone. Returns the number of rows deleted,
	 * which deleteBookmarkForContent treats as failure when zero.
	 */
	public int delete(Context ctx,ContentDecoration toDelete) {
		Content content = toDelete.getContent();
		this.contentDao.refresh(content);

		int retVal = this.dao.delete(toDelete);
		Common.checkForArchiveDeletion(ctx,content);
		return retVal;
	}

	public void refresh(ContentDecoration oldDecoration)
	{
		this.dao.refresh(oldDecoration);
	}
	
	/**
	 * Runs doDecorationCopy in one transaction on the decoration DAO's connection source, so the
	 * copy and the re-stamp of the old rows commit together; an SQLException is only logged.
	 */
	public void copyDecorationsToNewVersion(final Content old, final Content content) {
		try {
			TransactionManager.callInTransaction(this.dao.getConnectionSource(),
					new Callable<Void>() {
				@Override
				public Void call() {
					int newId = content.getId();
					int oldId = old.getId();

					Date toVersion = content.getManifestVersion();
					
					ContentDecorationRepo.doDecorationCopy(oldId, newId, toVersion, ContentDecorationRepo.this.dao);
					return null;
				}
			});
		} catch (SQLException se) {
			Log.e(TAG,"Unable to migrate decorations to new version of: " + content,se);
		}
	}

	/**
	 * The INSERT ... SELECT duplicates each decoration of fromContentId with content_id set to
	 * toContentId and both version columns set to toVersion, keeping annotation, range, text,
	 * type, frontend id and date_added. The UPDATE then leaves the source rows with
	 * content_version below manifest_version, the state cleanCopiedDecorations removes.
	 */
	protected static void doDecorationCopy(int fromContentId,int toContentId, Date toVersion, RuntimeExceptionDao<?,?> dao){
		String newIdS = Integer.toString(toContentId);
		String oldIdS = Integer.toString(fromContentId);
		String newVersion = Long.toString(toVersion.getTime());

		String sql = " INSERT INTO content_decorations" +
				" (content_id, content_version, manifest_version, annotation, date_added, decoration_range, decoration_text, decoration_type, frontend_id) " +
			        " SELECT ?, ?, ?, annotation, date_added, decoration_range, decoration_text, decoration_type, frontend_id " +
				" FROM content_decorations " +
				" WHERE content_id = ?";

		dao.updateRaw(sql,newIdS,newVersion,newVersion,oldIdS);

		// Point the old content's decorations at the new manifest version
		sql = " UPDATE content_decorations SET manifest_version = ? WHERE content_id = ? ";
		dao.updateRaw(sql,newVersion,oldIdS);
	}


	/**
	 * Deletes decorations older than currentDataVersion whose content_version is also below their
	 * own manifest_version. After copying from version 100 to 200, the old rows hold 100 and 200
	 * and are removed when cleaning with 200, while the copies at 200 stay because 200 is not
	 * below 200.
	 */
	public void cleanCopiedDecorations(Context context, Date currentDataVersion) {
		String currentVersion = Long.toString(currentDataVersion.getTime());

		// Invalidate any content with decorations that will be deleted next:
		String sql = "UPDATE contents SET latest_dom=null WHERE id in (" +
                        " SELECT DISTINCT content_id FROM content_decorations " +
                        " WHERE content_version < ? AND content_version < manifest_version )";
		// Must run before the delete below: its subquery finds the affected content ids only while
		// those decoration rows still exist. Each such content gets latest_dom cleared.
		this.dao.updateRaw(sql,currentVersion);

		// Delete decorations of older versions that have been copied to a newer version
		sql = " DELETE FROM content_decorations "
				+ " WHERE content_version < ? AND content_version < manifest_version ";

		this.dao.updateRaw(sql,currentVersion);
	}
}
