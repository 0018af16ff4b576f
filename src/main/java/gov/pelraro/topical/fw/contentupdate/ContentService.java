/*
 * Runs a single background worker that loads bundled content, downloads content updates, maintains
 * a Lucene search index of the content, archives old versions and submits user ratings. Callers
 * use the static helpers, which put a command number in an Intent and start the service;
 * handleStartCommand, on the main thread, turns each command into a message for the handler
 * thread, where ContentHandler does the work. ContentHandler keeps the current state in an
 * AtomicInteger that is mirrored into shared preferences, so the state survives process restarts.
 * Every command is followed by an idle message carrying its start id; only the idle, stop and
 * destroy messages end in stopping the service. Cancellation interrupts the worker thread and
 * switches the state to canceling, and the running steps check this between items.
 */
package gov.pelraro.topical.fw.contentupdate;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.CloseableIterator;

import gov.pelraro.topical.fw.Analytics;
import gov.pelraro.topical.fw.Common;
import gov.pelraro.topical.fw.R;
import gov.pelraro.topical.fw.dal.DatabaseHelper;
import gov.pelraro.topical.fw.dal.Repo;
import gov.pelraro.topical.fw.helpers.UnzipHelper;
import gov.pelraro.topical.fw.models.Content;
import gov.pelraro.topical.fw.models.ContentDownloadData;
import gov.pelraro.topical.fw.parsers.ManifestXmlHandler;
import gov.pelraro.topical.fw.parsers.UpdatedContentXmlHandler;
import gov.pelraro.utilities.AbstractBackgroundService;
import gov.pelraro.utilities.AndroidAssert;
import gov.pelraro.utilities.AssetExtractor;
import gov.pelraro.utilities.net.DownloadTool;
import gov.pelraro.utilities.net.FileInfo;
import gov.pelraro.utilities.net.NetUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.util.Version;

import org.xml.sax.Attributes;

/**
 * Service that acts as a singleton processor for content updates.
 * 
 */
public class ContentService extends AbstractBackgroundService {

	/**
	 * Load the initial bundled contents.
	 */
	public static final int CMD_INIT = 1;

	/**
	 * State values are stored in shared preferences under Common.KEY_CONTENT_STATE, so renumbering
	 * them would misread states saved by an earlier run; hasContent treats every value except
	 * EMPTY and INITIAL as having content.
	 */
	private static final int STATE_BASE = 0;
	public static final int STATE_EMPTY = STATE_BASE + 0;
	public static final int STATE_INITIAL = STATE_BASE + 1;
	public static final int STATE_IDLE = STATE_BASE + 16;
	public static final int STATE_INDEXING = STATE_BASE + 17;
	public static final int STATE_CANCELING = STATE_BASE + 18;
	public static final int STATE_CLEANING = STATE_BASE + 19;
	public static final int STATE_UPDATING = STATE_BASE + 33;

	/**
	 * Cancel the current operation.
	 */
	public static final int CMD_CANCEL = 2;

	/**
	 * Add the specified items to the cache. No semantics if the item already is
	 * in the cahce. May be used to update the cache to a newly edited item. If
	 * no item is specified, no items are updated.
	 */
	public static final int CMD_SEARCH_ADD = 17;

	/**
	 * Remove the specified contents (per URI) from the search index.
	 */
	public static final int CMD_SEARCH_RM = 18;

	/**
	 * Full rebuild of the search index from the current user data folder.
	 */
	public static final int CMD_SEARCH_REBUILD = 19;

	/**
	 * Content update commands.
	 */
	public static final int CMD_UPDATE = 36;
	/**
	 * Each update command number equals the message id the handler switches on (35 is
	 * MSG_ID_CONTENT_UP_AGGRO, 36 is MSG_ID_CONTENT_UP_PASSIVE, 34 is MSG_ID_CONTENT_UP_LANG),
	 * because handleStartCommand passes cmd straight to obtainMessage.
	 */
	public static final int CMD_UPDATE_AND_PRECACHE = 35;
	public static final int CMD_UPDATE_LANGUAGE = 34;

	public static final int CMD_UPDATE_FILE = 39;

	public static final int CMD_ARCHIVE = 40;

	public static final int CMD_SUBMIT_RATINGS = 49;

	/**
	 * Extra keys shared by the command intents and the archive broadcasts; for CMD_ARCHIVE,
	 * EXTRA_CONTENT carries one of the HOW_ values instead of content.
	 */
	public static final String EXTRA_CONTENT = "content";
	public static final String EXTRA_TO_VERSION = "ver";
	public static final String EXTRA_TO_LANGUAGE = "lang";

	public static final String EXTRA_COMMAND = "command";

	protected static final boolean D = false;
	private static final String TAG = "ContentService";

	/**
	 * Archive modes passed as the message's arg1: ask the user by broadcast, keep old content, or
	 * delete content older than the given version.
	 */
	public static final int HOW_DELETE = 2;
	public static final int HOW_KEEP = 1;
	public static final int HOW_ASK = 0;

	/**
	 * Message ids handled by ContentHandler; the command-based ids match the CMD_ numbers, and
	 * CMD_CANCEL (2) lands on MSG_ID_STOP, while CMD_INIT is mapped by hand to
	 * MSG_ID_CONTENT_UNZIP because 1 is MSG_ID_RESUME.
	 */
	private static final int MSG_ID_RESUME = 1;
	private static final int MSG_ID_STOP = 2;
	private static final int MSG_ID_DESTROY = 3;
	private static final int MSG_ID_IDLE = 4;
	private static final int MSG_ID_SEARCH_ADD = 17;
	private static final int MSG_ID_SEARCH_RM = 18;
	private static final int MSG_ID_SEARCH_REBUILD = 19;
	private static final int MSG_ID_CONTENT_UNZIP = 33;
	private static final int MSG_ID_CONTENT_UP_LANG = 34;
	private static final int MSG_ID_CONTENT_UP_AGGRO = 35;
	private static final int MSG_ID_CONTENT_UP_PASSIVE = 36;
	private static final int MSG_ID_CONTENT_UP_INDIVIDUAL = 39;
	private static final int MSG_ID_ARCHIVE = 40;
	private static final int MSG_ID_SUBMIT_RATINGS = 49;

	/**
	 * Thrown from inside the manifest parser during the initial load to abandon parsing when the
	 * bundled manifest is older than the installed data; loadInitialContents catches it and treats
	 * it as up to date.
	 */
	static final class LocalQuitException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public LocalQuitException(String detailMessage) {
			super(detailMessage);
		}

	}

	/**
	 * Created in onInitializeHandler and used from the main thread to change the state before a
	 * message is queued, while the handler thread reads and changes the same state.
	 */
	private ContentHandler handlerCallback;

	public ContentService() {
		super("content-update");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		// onStartCommand is only called from API level 5 on, so on API 4 the command is handled
		// here; the version check keeps a command from being handled twice.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.DONUT) {
			handleStartCommand(intent, startId);
		}
	}

	@TargetApi(Build.VERSION_CODES.ECLAIR)
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleStartCommand(intent, startId);

		// START_NOT_STICKY keeps the system from restarting the service with a null intent after
		// it is killed; pending commands are lost in that case.
		return START_NOT_STICKY;
	}

	private void handleStartCommand(Intent intent, int startId) {
		// Runs on the main thread and only queues messages, so the long work happens on the
		// handler thread in the order the commands arrived.
		AndroidAssert.assertOnMainThread();

		if (intent == null) {
			Log.e(TAG, "No start command received");
		} else {

			int cmd = intent.getIntExtra(EXTRA_COMMAND, -1);
			if (cmd < 0) {
				Log.e(TAG, "Empty start command received");
			} else {
				/*
				 * The one service instance cheats a little by allowing the user
				 * to add things to the queue without stopping the service from
				 * firing, sleeping, or being killed.
				 */
				handler.removeMessages(MSG_ID_IDLE);

				// Apart from CMD_INIT, the command number is used as the message id, so any new
				// command must keep the two numbering schemes equal.
				switch (cmd) {
				case CMD_INIT:
					handler.sendMessage(handler
							.obtainMessage(MSG_ID_CONTENT_UNZIP));
					break;

				case CMD_SEARCH_ADD:
				case CMD_SEARCH_RM:
				case CMD_SEARCH_REBUILD:
					Bundle extras = intent.getExtras();
					Object toEdit = extras == null ? null : extras
							.get(EXTRA_CONTENT);
					// setStateIfIdle only changes an idle state, so a command arriving while
					// another operation runs leaves that operation's state alone; the handler sets
					// the state again when it reaches the message.
					handlerCallback.setStateIfIdle(this, STATE_INDEXING);
					handler.sendMessage(handler.obtainMessage(cmd, toEdit));

					break;

				case CMD_ARCHIVE:
					handlerCallback.setStateIfIdle(this, STATE_CLEANING);
					// arg1 carries the HOW_ mode, defaulting to HOW_ASK, and the whole extras
					// bundle travels as message data so the handler can read the version and
					// language.
					Message archiveMsg = handler.obtainMessage(cmd,
							intent.getIntExtra(EXTRA_CONTENT, HOW_ASK), 0);
					archiveMsg.setData(intent.getExtras());
					handler.sendMessage(archiveMsg);
					break;

				case CMD_UPDATE:
				case CMD_UPDATE_AND_PRECACHE:
				case CMD_UPDATE_LANGUAGE:
					handlerCallback.setStateIfIdle(this, STATE_UPDATING);
					handler.sendMessage(handler.obtainMessage(cmd));

					break;

				case CMD_SUBMIT_RATINGS:
					handler.sendMessage(handler.obtainMessage(cmd));

					break;

				case CMD_CANCEL:
					// The cancel message jumps ahead of queued work, and the interrupt makes
					// isCancelled true inside a running loop; from then on the handler turns every
					// message into a stop.
					handler.sendMessageAtFrontOfQueue(handler
							.obtainMessage(cmd));
					handlerCallback.setState(this, STATE_CANCELING);
					looperThread.interrupt();
					break;

				default:
					Log.w(TAG, "Unrecognized start command: " + cmd);
				}

				// Queued after every command, including unknown ones, with the start id in arg1;
				// when it is reached, stopSelfResult only stops the service if no newer start id
				// has arrived since.
				handler.sendMessage(handler.obtainMessage(MSG_ID_IDLE, startId,
						0));
			}
		}

	}

	@Override
	protected Handler.Callback onInitializeHandler() {
		handlerCallback = new ContentHandler(this);

		return handlerCallback;
	}

	@Override
	protected void onStopHandler() {
		// The destroy message goes to the front of the queue and the interrupt breaks a running
		// operation, so shutdown does not wait for queued work.
		handler.sendMessageAtFrontOfQueue(handler.obtainMessage(MSG_ID_DESTROY));
		looperThread.interrupt();
	}

	/**
	 * Recursively deletes a file or folder
	 * 
	 * @param dataFolder
	 *            the file or folder to delete
	 */
	public static void deltree(File dataFolder) {
		// Deletes children before the folder itself because a non-empty folder can't be deleted;
		// failed deletions are ignored and a null or missing file does nothing.
		if (dataFolder != null && dataFolder.exists()) {
			File[] children = dataFolder.listFiles();
			// listFiles gives null for a file, and for a folder that can't be read.
			if (children != null) {
				for (File f : children) {
					deltree(f);
				}
			}
			dataFolder.delete();
		}
	}

	/**
	 * Uses OrmLite's reference-counted helper, so each acquireHelper call needs a matching
	 * releaseHelper.
	 */
	public static DatabaseHelper acquireHelper(Context ctx) {
		return OpenHelperManager.getHelper(ctx, DatabaseHelper.class);
	}

	public static void releaseHelper() {
		OpenHelperManager.releaseHelper();
	}

	/**
	 * For example, hasContent(STATE_UPDATING) is true and hasContent(STATE_INITIAL) is false.
	 */
	public static boolean hasContent(int state) {
		return state != STATE_EMPTY && state != STATE_INITIAL;
	}

	/**
	 * Builds a content URI that is unique for each version of a document.
	 */
	public static Uri createContentUri(Context ctx, Content content) {
		// The manifest version's millisecond time becomes a path segment, so two versions of the
		// same document get different URIs.
		Date ver = content.getManifestVersion();
		String id = content.getContentId();
		String lang = content.getLanguage();

		return createContentUri(ctx, id, lang, ver.getTime());
	}

	/**
	 * Builds a content URI that is unique for each version of a document.
	 */
	public static Uri createContentUri(Context ctx, String contentId,
			String language, long time) {
		String ica = ctx.getString(R.string.internal_content_authority);

		String filePath = String.format(Locale.US, "content://%s/%s/%d/%s", ica,
				language, time, contentId);
		return Uri.parse(filePath);
	}

	public static Intent newContentServiceIntent(Context ctx) {
		return new Intent(ctx, ContentService.class);
	}

	public static void initialize(Context ctx) {
		Intent intent = newContentServiceIntent(ctx);
		intent.putExtra(EXTRA_COMMAND, CMD_INIT);
		ctx.startService(intent);
	}

	/**
	 * With no contents the intent carries no extra, and the handler then indexes all searchable
	 * content that is not yet indexed.
	 */
	public static void addContentToIndex(Context ctx, Object... contents) {

		Intent intent = newContentServiceIntent(ctx);
		intent.putExtra(EXTRA_COMMAND, CMD_SEARCH_ADD);

		if (contents.length > 0) {
			Bundle bundle = new Bundle();
			// The varargs array itself is stored as the Serializable extra; after marshalling it
			// may arrive as Object[], which castContentA handles.
			Serializable data = contents;
			bundle.putSerializable(EXTRA_CONTENT, data);

			intent.putExtras(bundle);
		}

		ctx.startService(intent);
	}

	public static void deleteContentFromIndex(Context ctx, Object... contents) {

		Intent intent = newContentServiceIntent(ctx);
		intent.putExtra(EXTRA_COMMAND, CMD_SEARCH_RM);

		if (contents.length > 0) {
			Bundle bundle = new Bundle();
			Serializable data = contents;
			bundle.putSerializable(EXTRA_CONTENT, data);

			intent.putExtras(bundle);
		}

		ctx.startService(intent);
	}

	/**
	 * Sends two separate intents; the single handler thread processes them in order, so the old
	 * entries are removed before the new ones are added.
	 */
	public static void reindex(Context ctx, Object... contents) {
		deleteContentFromIndex(ctx, contents);
		addContentToIndex(ctx, contents);
	}

	public static void rebuildIndex(Context ctx) {

		Intent intent = newContentServiceIntent(ctx);
		intent.putExtra(EXTRA_COMMAND, CMD_SEARCH_REBUILD);

		ctx.startService(intent);
	}

	/**
	 * updateType is used directly as the command, so it must be one of the CMD_UPDATE values.
	 */
	protected static void update(Context ctx, int updateType) {
		Intent intent = newContentServiceIntent(ctx);
		intent.putExtra(EXTRA_COMMAND, updateType);

		ctx.startService(intent);
	}

	public static void archive(Context ctx, int how, long availableVersion,
			String availableLanguage) {
		Intent intent = newContentServiceIntent(ctx);
		intent.putExtra(EXTRA_COMMAND, CMD_ARCHIVE);
		intent.putExtra(EXTRA_CONTENT, how);
		intent.putExtra(EXTRA_TO_VERSION, availableVersion);
		intent.putExtra(EXTRA_TO_LANGUAGE, availableLanguage);

		ctx.startService(intent);
	}

	public static void cancel(Context ctx) {
		Intent intent = newContentServiceIntent(ctx);
		intent.putExtra(EXTRA_COMMAND, CMD_CANCEL);

		ctx.startService(intent);
	}

	public static void checkedUpdate(Context ctx, Uri currentContentId) {
		Intent intent = newContentServiceIntent(ctx);
		intent.putExtra(EXTRA_COMMAND, CMD_UPDATE_FILE);
		intent.putExtra(EXTRA_CONTENT, currentContentId);

		ctx.startService(intent);
		throw new UnsupportedOperationException();
	}

	public static void updateLanguage(Context ctx) {
		update(ctx, CMD_UPDATE_LANGUAGE);
	}

	public static void updateContent(Context ctx, boolean delta) {
		update(ctx, delta ? CMD_UPDATE_AND_PRECACHE : CMD_UPDATE);
	}

	public static void submitRatings(Context ctx) {
		Intent intent = newContentServiceIntent(ctx);
		intent.putExtra(EXTRA_COMMAND, CMD_SUBMIT_RATINGS);

		ctx.startService(intent);
	}

	/**
	 * Replaces the last path segment of currentUri with filename.
	 */
	public static Uri createRelativePath(Uri currentUri, String filename) {
		List<String> segments = currentUri.getPathSegments();
		Uri.Builder builder = currentUri.buildUpon().path("");
		for (int i = 0; i < segments.size() - 1; i++) {
			builder.appendPath(segments.get(i));
		}
		builder.appendPath(filename);

		return builder.build();
	}

	/**
	 * Returns the versions to keep: all known decorated versions, the current
	 * data version and the given head version.
	 */
	public static Date[] getSavableVersions(Context ctx, Repo repo,
			Date headVersion) {
		// The list can contain the same date more than once; it is returned as is.
		Date currentDataVersion = Common.getCurrentDataVersion(ctx);
		List<Date> toKeep = repo.ContentDecorations.queryForAllKnownVersions();
		if (currentDataVersion != null) {
			toKeep.add(currentDataVersion);
		}
		// A null headVersion throws only after the current data version has been read, so callers
		// must pass a head version.
		if (headVersion == null) {
			throw new IllegalStateException();
		} else {
			toKeep.add(headVersion);
		}

		Date[] knownVersions = new Date[toKeep.size()];
		toKeep.toArray(knownVersions);
		return knownVersions;
	}

	static class ContentHandler implements Handler.Callback {

		/**
		 * Held weakly so the handler does not keep the service alive; handleMessage treats a
		 * cleared reference like a destroy message.
		 */
		private WeakReference<ContentService> context;
		/**
		 * Created lazily by initRepo together with mHelper, and the helper is released in
		 * doShutdown.
		 */
		private Repo repo;
		private DownloadTool downloadTool;
		/**
		 * Opened lazily by createIndexWriter and reused until closeIndexWriter or doShutdown
		 * closes it.
		 */
		private IndexWriter indexWriter;
		private DatabaseHelper mHelper;
		private WeakReference<SharedPreferences> prefs;
		/**
		 * Set by loadInitialContents to the bundled language and by updateContent to the device
		 * language, and read by download, finalizeUpdate and castContent.
		 */
		private String language;
		private AtomicInteger currentState;
		/**
		 * Set by the stop runnable when the service has agreed to stop; after that every message
		 * except destroy is ignored.
		 */
		boolean stopped;

		private static final boolean USE_GET = true;

		public ContentHandler(ContentService context) {
			this.context = new WeakReference<ContentService>(context);

			this.downloadTool = new DownloadTool(context);

			SharedPreferences prefs = Common.getPrefs(context);
			this.prefs = new WeakReference<SharedPreferences>(prefs);
			// Starts from the persisted state, so a state saved before a process restart is picked
			// up again.
			this.currentState = new AtomicInteger(prefs.getInt(
					Common.KEY_CONTENT_STATE, STATE_EMPTY));
		}

		@Override
		public boolean handleMessage(Message msg) {
			ContentService ctx = context.get();
			// The state is read once before the message is handled; the reset after a stop uses
			// this value, not the state the message itself may set.
			int currentState = this.currentState.get();

			int msgId = msg.what;

			if (ctx == null || msgId == MSG_ID_DESTROY) {

				/*
				 * Since this could happen immediately after an exception,
				 * ensure we handle this gracefully.
				 */
				try {
					doShutdown();
				} finally {
					try {
						/*
						 * This is really not necessary, but may provide useful
						 * debugging information.
						 */
						context.clear();

						// States other than IDLE and EMPTY are left behind by an interrupted
						// operation, so they are reset here so that the next start does not read a
						// stale working state.
						if (currentState != STATE_IDLE
								&& currentState != STATE_EMPTY) {
							Log.i(TAG,
									"What happened? Destroying from unexpected state: "
											+ currentState);
							setState(ctx,
									hasContent(currentState) ? STATE_IDLE
											: STATE_EMPTY);
						}
					} finally {
						// Quitting the looper ends the handler thread; it sits in a finally so it
						// still runs if shutdown or the state reset throws.
						Looper.myLooper().quit();
					}
				}
			} else if (stopped) {
				/*
				 * Ignore all messages at this point.
				 */
			} else {

				// While canceling, every message takes the stop path below, which resets the state
				// and stops the service.
				if (STATE_CANCELING == currentState) {
					/*
					 * Allow the service to cleanup, but transform all
					 * operations to cancel().
					 * 
					 * We don't broadcast to distinguish things cancelled at
					 * this point, which don't really matter.
					 */

					msgId = MSG_ID_STOP;
				}
				int idleId = 0;

				switch (msgId) {
				case MSG_ID_CONTENT_UNZIP:
					loadInitialContents(ctx);
					// Work messages return here and skip the stop logic; the idle message queued
					// after them is what stops the service.
					return true;

				case MSG_ID_STOP:
					break;

				case MSG_ID_SEARCH_ADD:
					setState(ctx, STATE_INDEXING);

					if (msg.obj == null) {
						indexAll(ctx);
					} else {
						indexContent(ctx, castContentA(ctx, msg.obj));
					}
					return true;

				case MSG_ID_SEARCH_RM:
					setState(ctx, STATE_INDEXING);

					if (msg.obj == null) {
						deleteIndex(ctx);
					} else {
						deleteIndexFor(ctx, castContentA(ctx, msg.obj));
					}
					return true;

				case MSG_ID_SEARCH_REBUILD:
					setState(ctx, STATE_INDEXING);

					deleteIndex(ctx);
					indexAll(ctx);
					return true;

				case MSG_ID_IDLE:
					idleId = msg.arg1;

					break;

				case MSG_ID_CONTENT_UP_AGGRO:
				case MSG_ID_CONTENT_UP_PASSIVE:
				case MSG_ID_CONTENT_UP_LANG:
					// A language update always downloads aggressively; the passive command is the
					// only one that passes delta false.
					final boolean isLanguageUpdate = MSG_ID_CONTENT_UP_LANG == msgId;
					final boolean aggro = isLanguageUpdate
							|| MSG_ID_CONTENT_UP_AGGRO == msgId;

					if (isLanguageUpdate) {
						Intent intent = new Intent(
								Common.CDCLanguageUpdateStartedNotification);
						ctx.sendBroadcast(intent);
					}

					initRepo(ctx);

					updateContent(ctx, repo, isLanguageUpdate, aggro);

					return true;

				case MSG_ID_SUBMIT_RATINGS:
					initRepo(ctx);

					submitAllPendingRatings(ctx);
					return true;

				case MSG_ID_ARCHIVE:

					// The version and language come from the data bundle set in
					// handleStartCommand; a missing version reads as 0.
					Bundle bundle = msg.getData();
					final String fromLanguage = bundle.getString(EXTRA_TO_LANGUAGE);
					final long fromVersion = bundle.getLong(EXTRA_TO_VERSION);

					Intent broadcast = new Intent(Common.CDCArchiveStartedNotification);
					broadcast.putExtra(EXTRA_TO_VERSION, fromVersion);
					broadcast.putExtra(EXTRA_TO_LANGUAGE, fromLanguage);
					ctx.sendBroadcast(broadcast);

					// The start broadcast goes through the global sendBroadcast, while
					// archiveContentOrDelete reports through LocalBroadcastManager, so receivers
					// must register with the matching mechanism.
					archiveContentOrDelete(ctx, msg.arg1, new Date(
							fromVersion), fromLanguage);

					return true;

				default:
					return false;
				}

				// Only stop and idle messages get here. After a cancel the saved state is
				// CANCELING (18), which hasContent counts as content, so the state becomes IDLE.
				setState(ctx, hasContent(currentState) ? STATE_IDLE
						: STATE_EMPTY);
				final int idleId_ = idleId;
				final ContentService serv = ctx;
				try {
					// An idle id of 0 means a stop or cancel, which stops the service
					// unconditionally; a real start id lets stopSelfResult refuse when newer
					// commands are pending, leaving stopped false.
					serv.runInForegroundNow(new Runnable() {
						@Override
						public void run() {
							if (idleId_ != 0) {
								stopped = serv.stopSelfResult(idleId_);
							} else {
								stopped = true;
								serv.stopSelf();
							}
						}
					});
				} catch (InterruptedException e) {
					/*
					 * Interrupted before the stop request ran; ignored.
					 */
				}
			}

			return true;
		}

		public void initRepo(Context ctx) {
			// Runs once per handler; later calls reuse the same repository and helper reference.
			if (repo == null) {
				mHelper = OpenHelperManager.getHelper(ctx,
						DatabaseHelper.class);

				repo = new Repo(ctx, mHelper);
			}
		}

		private void indexAll(Context ctx) {
			initRepo(ctx);
			// Only content of the current data version is indexed, and entries already flagged as
			// indexed are skipped, so an interrupted run can resume where it stopped.
			Date currentDataVersion = Common.getCurrentDataVersion(ctx);
			CloseableIterator<Content> content = repo.Contents
					.getContentThatIsSearchable(currentDataVersion);

			if (content == null) {

			} else {
				try {
					createIndexWriter(ctx);

					// Cancellation is checked before each document, so a cancel stops at a
					// document boundary and the finished documents stay indexed.
					while (content.hasNext() && !isCancelled()) {
						Content next = content.next();
						if (!next.isIndexed()) {
							try {
								updateIndex(ctx, next);

								// Yields between documents so other threads get time during a long
								// index build.
								Thread.yield();
							} catch (FileNotFoundException e) {
								Log.w(TAG, "File missing: " + next);
							}
						}
					}
					// Closed only when the loop ends normally; after an exception the writer stays
					// open and is reused by the next createIndexWriter or closed in doShutdown.
					closeIndexWriter();
				} catch (CorruptIndexException e) {
					Log.e(TAG, "Corrupt index", e);
				} catch (IOException e) {
					Log.e(TAG, "File problem", e);
				} finally {
					try {
						content.close();
					} catch (SQLException e) {
						Log.e(TAG, "Unable to close update cursor", e);
					}
				}
			}

		}

		private boolean isCancelled() {
			// True after CMD_CANCEL or a shutdown interrupts the thread, or while the state is
			// CANCELING.
			return Thread.currentThread().isInterrupted()
					|| STATE_CANCELING == currentState.get();
		}

		public void closeIndexWriter() throws CorruptIndexException, IOException {
			if (indexWriter != null) {
				indexWriter.close();
				indexWriter = null;

			}

		}

		private SharedPreferences getPrefs(Context ctx) {
			// The preferences are held weakly and looked up again through Common.getPrefs when the
			// reference has been cleared.
			SharedPreferences v = prefs.get();
			if (v == null) {
				v = Common.getPrefs(ctx);
				prefs = new WeakReference<SharedPreferences>(v);
			}
			return v;
		}

		/**
		 * Synchronized with setStateIfIdle because the main thread and the handler thread both
		 * change the state; commit writes to storage before returning.
		 */
		synchronized void setState(Context ctx, int newState) {
			/*
			 * Only persist the state when it changes
			 */
			int oldState = currentState.getAndSet(newState);

			if (oldState != newState) {
				SharedPreferences preferences = getPrefs(ctx);
				preferences.edit()
						.putInt(Common.KEY_CONTENT_STATE, newState).commit();
			}

		}

		/**
		 * Changes the state to newState only if it is currently idle.
		 * 
		 * @return true if the state was changed
		 */
		synchronized boolean setStateIfIdle(Context ctx, int newState) {
			// The compare-and-set makes the check and the change one step, so a state another
			// thread set in between is not overwritten.
			if (currentState.compareAndSet(STATE_IDLE, newState)) {
				SharedPreferences preferences = getPrefs(ctx);
				preferences.edit()
						.putInt(Common.KEY_CONTENT_STATE, newState).commit();

				return true;
			} else {
				return false;
			}
		}

		private void indexContent(Context ctx, Content... content) {
			try {
				initRepo(ctx);
				createIndexWriter(ctx);

				// A missing file skips only that item; other IO errors end the whole batch and are
				// logged.
				for (Content next : content) {
					try {
						updateIndex(ctx, next);
					} catch (FileNotFoundException e) {
						Log.w(TAG, "File missing: " + next);
					}
				}
				closeIndexWriter();
			} catch (CorruptIndexException e) {
				Log.e(TAG, "Corrupt index", e);
			} catch (IOException e) {
				Log.e(TAG, "File problem", e);
			}
		}

		public void updateIndex(Context ctx, Content next)
				throws FileNotFoundException, CorruptIndexException,
				IOException {
			Reader fr = null;

			Uri uri = createContentUri(ctx, next);
			// A null stream leaves the content unindexed and its flag unchanged.
			InputStream is = ctx.getContentResolver().openInputStream(uri);
			if (is != null) {

				fr = new InputStreamReader(is);
				try {
					Document doc = new Document();
					// The content field is read from the Reader and tokenized but not stored; uri,
					// filename and title are stored verbatim for exact matching and display.
					Field content = new Field("content", fr);
					doc.add(content);
					String uriS = uri.toString();
					doc.add(new Field("uri", uriS, Field.Store.YES,
							Field.Index.NOT_ANALYZED));

					String string = next.getContentId();
					Field filenameField = new Field("filename", string,
							Field.Store.YES, Field.Index.NOT_ANALYZED);
					doc.add(filenameField);

					Field titleField = new Field("title", next.getTitle(),
							Field.Store.YES, Field.Index.NOT_ANALYZED);
					doc.add(titleField);

					Term selection = new Term("uri", uriS);
					// updateDocument deletes any document with the same uri term first, so
					// indexing the same content version twice leaves one entry.
					indexWriter.updateDocument(selection, doc);
					// Committing per document makes each indexed entry durable before its flag is
					// saved, so the flag never runs ahead of the index.
					indexWriter.commit();

					// The saved flag is what lets indexAll skip this content later.
					next.setIndexed(true);
					repo.Contents.save(next);

				} finally {
					try {
						fr.close();
					} catch (IOException e) {
						Log.e(TAG, "File problem", e);
					}
				}
			}
		}

		private void deleteIndex(Context ctx) {
			try {
				initRepo(ctx);
				createIndexWriter(ctx);
				indexWriter.deleteAll();

				// The repository is notified after deleteAll, and the change is committed when the
				// writer closes just after.
				repo.Contents.onIndexDeleted();
				closeIndexWriter();
			} catch (CorruptIndexException e) {
				Log.e(TAG, "Corrupt cache.", e);
			} catch (IOException e) {
				Log.e(TAG, "Corrupt cache.", e);
			}
		}

		private void deleteIndexFor(Context ctx, Content... content) {
			try {
				initRepo(ctx);
				createIndexWriter(ctx);

				for (Content next : content) {
					// The uri term matches the one written by updateIndex, so only that version of
					// the content is removed from the index.
					String uri = createContentUri(ctx, next).toString();
					Term term = new Term("uri", uri);
					indexWriter.deleteDocuments(term);

					// The content is saved only when the flag actually changes.
					if (next.isIndexed()) {
						next.setIndexed(false);
						repo.Contents.save(next);
					}
				}
				closeIndexWriter();
			} catch (CorruptIndexException e) {
				Log.e(TAG, "Corrupt cache.", e);
			} catch (IOException e) {
				Log.e(TAG, "Corrupt cache.", e);
			}

		}

		protected void doShutdown() {
			try {
				// The helper is only released when initRepo acquired it, keeping OrmLite's
				// reference count balanced; the finally closes the index writer even if the
				// release throws.
				if (mHelper != null) {
					OpenHelperManager.releaseHelper();
				}
			} finally {
				if (indexWriter != null) {
					try {
						indexWriter.close();
					} catch (CorruptIndexException e) {
						Log.e(TAG, "Error closing seach index");
					} catch (IOException e) {
						Log.w(TAG, "Error closing seach index");
					}
					indexWriter = null;
				}
			}
		}

		private void createIndexWriter(Context ctx)
				throws CorruptIndexException, LockObtainFailedException,
				IOException {
			if (indexWriter == null) {
				// Analyzer and config use Lucene 3.5 behavior; the index folder comes from
				// Common.getSearchIndexDirectory and is opened on each new writer.
				Analyzer analyzer = new StandardAnalyzer(
						Version.LUCENE_35);

				IndexWriterConfig cfg = new IndexWriterConfig(
						Version.LUCENE_35, analyzer);

				String indexDb = Common.getSearchIndexDirectory(ctx);

				FSDirectory indexDir = FSDirectory.open(new File(indexDb));
				indexWriter = new IndexWriter(indexDir, cfg);
			}
		}

		/**
		 * Cleans copied decorations, then either deletes all other versions
		 * (when no decorated versions remain) or acts according to how: asks
		 * the user, keeps old content, or deletes content before version.
		 */
		private void archiveContentOrDelete(ContentService ctx, int how,
				Date version, String language) {

			initRepo(ctx);

			// Decorations are cleaned before the known versions are read, so the version list
			// reflects the cleaned state.
			cleanCopiedDecorations(ctx, version, language);

			List<Date> toKeep = repo.ContentDecorations
					.queryForAllKnownVersions();
			// With no decorated versions left, everything except the given version is deleted
			// regardless of how, and the finished broadcast is sent.
			if (toKeep.isEmpty()) {
				toKeep.add(version);
				Date[] knownVersions = new Date[toKeep.size()];
				toKeep.toArray(knownVersions);
				repo.Contents.deleteExcept(ctx, knownVersions);

				Intent intent = new Intent(Common.CDCArchiveFinishedNotification);
				intent.putExtra(EXTRA_TO_VERSION, version.getTime());
				intent.putExtra(EXTRA_TO_LANGUAGE, language);
				LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);

			} else {

				switch (how) {
				// HOW_ASK sends the question broadcast and returns without the finished broadcast;
				// the caller is expected to send CMD_ARCHIVE again with HOW_KEEP or HOW_DELETE.
				case HOW_ASK:
					Intent intent = new Intent(Common.CDCArchiveNotification);
					intent.putExtra(EXTRA_TO_VERSION, version.getTime());
					intent.putExtra(EXTRA_TO_LANGUAGE, language);
					LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
					return;

				case HOW_KEEP:
					break;

				case HOW_DELETE:
					repo.Contents.deleteBefore(ctx, version);
					break;

				default:
					// Any other mode throws on the handler thread before the finished broadcast is
					// sent.
					throw new IllegalArgumentException();
				}

				Intent intent = new Intent(Common.CDCArchiveFinishedNotification);
				intent.putExtra(EXTRA_TO_VERSION, version.getTime());
				intent.putExtra(EXTRA_TO_LANGUAGE, language);
				LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
			}

		}

		private void cleanCopiedDecorations(ContentService ctx,
				Date currentDataVersion, String language) {
			// The language argument is not passed on; decorations are cleaned by version only.
			repo.ContentDecorations.cleanCopiedDecorations(ctx,
					currentDataVersion);
		}

		private void loadInitialContents(Context ctx) {
			setState(ctx, STATE_INITIAL);
			SharedPreferences prefs = getPrefs(ctx);

			// A stored installed version of 0 means no content has been installed yet.
			long loadedVersion = prefs.getLong(Common.KEY_INSTALLED_DATA_VERSION, 0);
			boolean someContentIsLoaded = 0 < loadedVersion;

			int appVer = getAppVer(ctx);
			if (someContentIsLoaded) {
				int lastVersion = prefs.getInt(Common.KEY_APP_VER, 0);
				// Same installed data and same app version code: nothing is extracted, and the
				// queued index command only indexes entries not yet flagged.
				if (lastVersion == appVer) {

					/*
					 * Do sanity check that index is correct
					 */
					setState(ctx, STATE_IDLE);
					addContentToIndex(ctx);

					return;
				}
			}

			initRepo(ctx);

			/*
			 * The database is empty: reset the stored versions so that the
			 * bundled version gets installed.
			 */
			if (repo.Contents.isEmpty()) {
				// Clears the version, language and location settings so that the rest of this
				// method installs the bundled data as a first install, even if preferences
				// survived a database wipe.
				prefs.edit().remove(Common.KEY_APP_VER)
						.remove(Common.KEY_CURRENT_DATA_VERSION)
						.remove(Common.KEY_CURRENT_LANGUAGE)
						.remove(Common.KEY_DISMISSED_DATA_VERSION)
						.remove(Common.KEY_INITIAL_CONTENT_URI)
						.remove(Common.KEY_INSTALLED_DATA_LANGUAGE)
						.remove(Common.KEY_INSTALLED_DATA_VERSION)
						.remove(Common.KEY_LAST_UPDATE_LOCAL_TIME)
						.remove(Common.KEY_LAST_VIEWED_CONTENT_URI)
						.remove(Common.KEY_PREFER_EXTERNAL)
						.commit();
			}

			AssetManager mngr = ctx.getAssets();

			InputStream manifestStream = null;
			String dfPath = null;
			try {
				File dataFolder = Common.getDataFolder(ctx);

				// Without a data folder the failure is broadcast and the state stays INITIAL.
				if (dataFolder == null) {
					Intent intent = new Intent(
							Common.CDCContentUpdateFailedNotification);
					intent.putExtra(Common.EXTRA_ERROR, Common.ERR_FILE_SYSTEM_UNAVAILABLE);
					ctx.sendBroadcast(intent);
				} else {

					Map<String, File> unzippedFiles = null;

					if (someContentIsLoaded) {
						/*
						 * Extraction below only updates modified data
						 */
					} else {
						Log.i(TAG, "Deleting all content from: " + dataFolder);

						// Only a first install wipes the data folder; on an app upgrade the unzip
						// overwrites files in place.
						deltree(dataFolder);
					}
					dfPath = dataFolder.getAbsolutePath();

					InputStream zipped = null;
					try {
						// content.zip is optional; without it the manifest is read straight from
						// assets/data/manifest.xml.
						zipped = mngr.open("data/content.zip");
					} catch (IOException e) {
						// File doesn't exist; it is optional
					}

					if (zipped != null) {

						UnzipHelper h = new UnzipHelper(dfPath + "/");
						h.unzip(zipped);
						zipped.close();

						// Copied into a mutable map because entries are removed as the manifest
						// claims them; whatever is left afterwards is unmanaged content.
						unzippedFiles = new HashMap<String, File>(
								h.getUnzippedFiles());
						/*
						 * Now everything inside content.zip is a file
						 */
						File manifestXml = unzippedFiles
								.remove("manifest.xml");

						manifestStream = new BufferedInputStream(
								new FileInputStream(manifestXml));
					} else {
						manifestStream = new BufferedInputStream(
								mngr.open("data/manifest.xml"));
					}

					// The bundled language comes from a resource and becomes the language of all
					// content loaded here.
					language = ctx.getString(R.string.included_language);

					long dataVersion = 0;
					try {

						final Map<String, File> unzippedFiles_ = unzippedFiles;
						ManifestXmlHandler xmlHandler = new ManifestXmlHandler(
								repo, ctx.getApplicationContext(), true, language) {

							@Override
							protected Content startContent(String uri,
									String localName, String qName,
									Attributes attributes, Content[] old) {
								// The manifest version must be parsed before the first content
								// element, and a manifest older than the installed data aborts the
								// whole parse; an equal version is loaded again.
								if (manifestVersion == null) {
									throw new IllegalArgumentException(
											"Must specify manifest version");
								} else if (manifestVersion.getTime() < loadedVersion) {
									throw new ContentService.LocalQuitException("Already up to date");
								}

								final Content content = super.startContent(uri, localName,
										qName, attributes, old);

								if (content != null && unzippedFiles_ != null) {
									// Removing the claimed file leaves only files that the
									// manifest does not list.
									File remove = unzippedFiles_.remove(content
											.getContentId());
									if (remove == null) {
										Log.e(TAG, "File specified in manifest not found in content.zip: "
														+ content);
									}
								}
								return content;
							}

						};
						try {
							xmlHandler.parseXml(manifestStream);

							Date manifestVersionAvail = xmlHandler.getManifestVersion();
							dataVersion = manifestVersionAvail.getTime();

							/*
							 * Now, we find any items in content.zip that are
							 * not in the manifest, but shall be added anyway
							 */
							if (unzippedFiles != null) {

								Set<String> keys = unzippedFiles.keySet();
								// Each leftover file is added as unmanaged content for this
								// manifest version with a file URI, unless content with that id
								// already exists for the version.
								for (String next : keys) {
									Content latest = repo.Contents.getContentById(next, language, manifestVersionAvail);
									if (latest == null) {
										File f = unzippedFiles.get(next);
										Uri uri = Uri.fromFile(f);

										repo.Contents.addUnmanagedContent(manifestVersionAvail, next,
														uri.toString(), language);
									}
								}
							}

							// Stores the manifest's last-updated value, which updateContent later
							// sends to the update service.
							xmlHandler.persistLastUpdated();

						} catch (LocalQuitException e) {
							// How nice, we are up to date!
						}
					} finally {
						manifestStream.close();
					}

					// This flag is set after installation is complete
					SharedPreferences.Editor edit = prefs
							.edit().putInt(Common.KEY_APP_VER, appVer);

					// dataVersion stays 0 when the parse was aborted as up to date, so then only
					// the app version code is recorded.
					if (0 < dataVersion) {
						edit.putLong(Common.KEY_INSTALLED_DATA_VERSION, dataVersion)
								.putString(Common.KEY_INSTALLED_DATA_LANGUAGE,
										language);

						// On an upgrade the installed version changes but the current version and
						// language the user chose stay as they were.
						if (someContentIsLoaded) {
							/*
							 * Leave user selections unchanged
							 */
						} else {
							edit.putLong(Common.KEY_CURRENT_DATA_VERSION, dataVersion)
									.putString(Common.KEY_CURRENT_LANGUAGE,
											language);
						}
					}

					edit.commit();

					setState(ctx, STATE_IDLE);
					// These start the service again, so the index command goes through
					// handleStartCommand and is queued after this message together with a new idle
					// message.
					if (!someContentIsLoaded) {
						rebuildIndex(ctx);
					} else {
						addContentToIndex(ctx);
					}
				}
			} catch (IOException e) {
				Log.e(TAG, "Error while parsing initial contents", e);
			}
		}

		/**
		 * Extracts the given asset folder recursively into outDir. Existing
		 * files are only overwritten if extractIntoExisting is set.
		 * 
		 * @throws IOException
		 */
		public static void extractAssets(Context ctx, AssetManager assets,
				boolean extractIntoExisting, String resDirectory, String outDir)
				throws IOException {
			String[] resourceList = assets.list(resDirectory);
			for (String assetFile : resourceList) {
				// For resDirectory "data", outDir "/x" and asset "a.html" this gives target
				// "/x/data/a.html" and asset location "data/a.html".
				String targetName = outDir + "/" + resDirectory + "/"
						+ assetFile;
				String assetLocation = targetName.substring(outDir.length() + 1);

				String[] tokens = assets.list(assetLocation);

				// assets.list returns entries only for folders, so a non-empty list means
				// recursing into a subfolder.
				if (tokens.length > 0) {
					extractAssets(ctx, assets, extractIntoExisting,
							assetLocation, outDir);
				} else {
					File targetFile = new File(targetName);

					// Without extractIntoExisting a file already on disk is left as it is.
					if (targetFile.exists() && !extractIntoExisting) {
						/*
						 * Skipped extraction
						 */
					} else {
						if (!targetFile.getParentFile().exists()) {
							targetFile.getParentFile().mkdirs();
						}

						InputStream input = assets.open(assetLocation);
						try {
							// Copies the asset through an 8192-byte buffer; the input stream is
							// closed even if storing fails.
							NetUtils.storeInputToFile(input, 8192,
									targetFile);
						} finally {
							input.close();
						}
					}
				}
			}
		}

		static int getAppVer(Context ctx) {

			ApplicationInfo applicationInfo = ctx.getApplicationInfo();
			String packageName = applicationInfo.packageName;

			int appVer;
			try {
				// Reads this package's own versionCode; a NameNotFoundException is wrapped in a
				// RuntimeException.
				appVer = ctx.getPackageManager()
						.getPackageInfo(packageName, 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				throw new RuntimeException(e);
			}
			return appVer;
		}

		public String getContentUpdateXml(String updateUrl) {

			String updateXml = null;

			try {

				DefaultHttpClient httpClient = new DefaultHttpClient();

				// The update service is called with a POST that has no body.
				HttpPost httpPost = new HttpPost(updateUrl);

				HttpResponse httpResponse = httpClient.execute(httpPost);

				HttpEntity httpEntity = httpResponse.getEntity();

				/*
				 * Only read the body if an XML response came back
				 */
				boolean skipRead = false;

				Header contentTypeHeader = httpResponse
						.getFirstHeader("Content-Type");
				// The body is read only when Content-Type contains "application/xml"; any other
				// type, such as "text/xml", gives null, which updateContent reports as a failed
				// update.
				if (contentTypeHeader != null
						&& contentTypeHeader.getValue() != null
						&& contentTypeHeader.getValue().indexOf(
								"application/xml") != -1) {
				} else {
					skipRead = true;
				}

				if (!skipRead) {
					updateXml = EntityUtils.toString(httpEntity);
				}
			} catch (Exception exception) {
				Log.e(TAG, "Error while getting XML", exception);
			}

			return updateXml;
		}

		public void submitAllPendingRatings(Context ctx) {

			// Tracks ids sent in this run, so a later pending rating with the same id is neither
			// sent nor marked submitted in this run.
			HashSet<String> submittedContentIds = new HashSet<String>();
			CloseableIterator<Content> all = repo.Contents
					.queryForUnsubmittedRatings();
			try {
				while (all.hasNext()) {

					// Checked before each rating, so a cancel leaves the remaining ratings
					// pending; the cursor is still closed by the finally.
					if (isCancelled()) {
						return;
					}

					Content c = all.next();
					/*
					 * Don't spam the server with multiple ratings for the same
					 * entry
					 */
					if (submittedContentIds.add(c.getContentId())) {
						// Only a successful submission is marked, so a failed rating and
						// everything after it are retried on the next run.
						if (submitRatingFor(ctx, c)) {
							repo.Contents.markRatingAsSubmitted(c);
						} else {
							/*
							 * Stop on the first failure; the rest stays pending
							 */
							break;
						}
					}
				}
			} finally {
				try {
					all.close();
				} catch (SQLException e) {
					Log.i(TAG, "Error while submitting ratings", e);
				}
			}
		}

		/**
		 * Uses a simple HTTP get request to submit the rating
		 * 
		 * @return - true if we didn't see any problem
		 */
		protected boolean submitRatingFor(Context ctx, Content c) {
			boolean success = true;
			// The rating URL comes from a resource, and the rating travels as query parameters on
			// a GET with an anonymous user id.
			Uri.Builder app = Uri.parse(
					ctx.getResources().getString(R.string.ratingUrl))
					.buildUpon();
			try {
				app.appendQueryParameter("url", c.getSiteUrl())
						.appendQueryParameter("feedbackmechanismid", "1")
						.appendQueryParameter(
								"applicationid",
								ctx.getResources().getString(
										R.string.ratings_app_prefix)
										+ ctx.getResources().getString(
												R.string.appId))
						.appendQueryParameter("userid", "anonymous")
						.appendQueryParameter("feedbackvalue", c.getRating());

				int[] responseCode = new int[] { 200 };
				CharSequence result = doSimpleGet(app.build(), responseCode);
				// Any status from 200 to 399 counts as success; a 302, for example, is a success
				// even though doSimpleGet reads its error stream.
				if (responseCode[0] < 200 || 400 <= responseCode[0]) {

					Log.i(TAG, "Rating failure " + responseCode[0] + ": "
							+ result);
					success = false;
				}

			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			} catch (Resources.NotFoundException e) {
				// A missing resource or a network error counts as failure, which stops the
				// submission loop; encoding and URL errors are rethrown as RuntimeException.
				success = false;
			} catch (MalformedURLException e) {
				throw new RuntimeException(e);
			} catch (IOException e) {
				success = false;
			}
			return success;
		}

		private CharSequence doSimpleGet(Uri uri, int[] responseCode)
				throws MalformedURLException, IOException {
			StringBuilder sb;
			URL theUrl = new URL(uri.toString());
			HttpURLConnection con = ((HttpURLConnection) theUrl
					.openConnection());
			try {

				// Status codes outside 200 to 299 read the error stream instead of the normal
				// input stream.
				responseCode[0] = con.getResponseCode();

				InputStream stream;
				if (responseCode[0] < 200 || 300 <= responseCode[0]) {
					stream = con.getErrorStream();
				} else {
					stream = con.getInputStream();
				}
				BufferedReader br = null;
				try {
					br = new BufferedReader(new InputStreamReader(stream));
					sb = new StringBuilder();
					String line;

					// Lines are joined without separators, so a body "a\nb" comes back as "ab".
					while ((line = br.readLine()) != null) {
						sb.append(line);
					}
				} finally {
					// Closing the reader closes the stream under it; the stream is closed directly
					// only when the reader was never created.
					if (br != null) {
						br.close();
					} else {
						stream.close();
					}
				}
			} finally {
				con.disconnect();
			}
			return sb;
		}

		private CharSequence doSimplePost(String url, String toPost,
				int[] responseCode) throws MalformedURLException, IOException {
			StringBuilder sb;
			URL theUrl = new URL(url);
			HttpURLConnection con = (HttpURLConnection) theUrl
					.openConnection();
			try {

				// Sends toPost as the UTF-8 form-encoded request body, then reads the response the
				// same way as doSimpleGet.
				con.setDoOutput(true);
				con.setRequestMethod("POST");
				con.addRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=utf-8");

				byte[] bytes = toPost.getBytes("utf-8");

				OutputStream os = con.getOutputStream();
				try {
					os.write(bytes);
				} finally {
					os.close();
				}
				{
					responseCode[0] = con.getResponseCode();

					InputStream stream;
					if (responseCode[0] < 200 || 300 <= responseCode[0]) {
						stream = con.getErrorStream();
					} else {
						stream = con.getInputStream();
					}
					BufferedReader br = null;
					try {
						br = new BufferedReader(new InputStreamReader(stream));
						sb = new StringBuilder();
						String line;

						while ((line = br.readLine()) != null) {
							sb.append(line);
						}
					} finally {
						if (br != null) {
							br.close();
						} else {
							stream.close();
						}
					}
				}
			} finally {
				con.disconnect();
			}
			return sb;
		}

		protected boolean updateContent(Context ctx, Repo repo,
				boolean languagePass, boolean delta) {

			boolean startedEmpty;
			int currentState = this.currentState.get();
			// A run starting from EMPTY or INITIAL marks itself INITIAL rather than UPDATING, so
			// hasContent stays false while it runs.
			if (STATE_EMPTY == currentState || STATE_INITIAL == currentState) {
				startedEmpty = true;
				setState(ctx, STATE_INITIAL);
			} else {
				startedEmpty = false;
				setState(ctx, STATE_UPDATING);
			}

			try {
				// The device language replaces the language field, so the content loaded and
				// stored by this run uses it.
				language = Locale.getDefault().getLanguage();

				String appId = ctx.getString(R.string.appId);

				// The update URL resource is formatted with the app id, the language and the
				// stored last-updated value, in that order.
				String updateUrl = ctx.getString(R.string.updateServiceUrl,
						appId, language, repo.SettingsPreferences
								.getLastUpdatedPreference().getValue());

				Log.i(TAG, "update url = " + updateUrl);

				String updateXml = getContentUpdateXml(updateUrl);

				// A cancel during the request returns true without reporting a failure.
				if (isCancelled()) {
					return true;
				} else if (updateXml == null) {
					Intent intent = new Intent(
							Common.CDCContentUpdateFailedNotification);
					ctx.sendBroadcast(intent);

					return false;
				} else {
					runUpdate(ctx, repo, delta, updateXml, languagePass);
				}
			} finally {
				// Compares against the state read on entry; a run that began in EMPTY or INITIAL
				// returns to EMPTY and any other run returns to IDLE.
				if (STATE_IDLE != currentState) {
					if (startedEmpty) {
						setState(ctx, STATE_EMPTY);
					} else {
						setState(ctx, STATE_IDLE);
					}
				}
			}

			return true;
		}

		public void runUpdate(Context c, Repo repo, boolean delta,
				String updateXml, boolean force) {
			SharedPreferences prefs = getPrefs(c);

			UpdatedContentXmlHandler updateHandler = new UpdatedContentXmlHandler(
					repo);

			ArrayList<ContentDownloadData> downloadedFiles = new ArrayList<ContentDownloadData>();

			ArrayList<ContentDownloadData> pendingDownloads;

			// Delta, the aggressive mode, takes every download listed in the XML; otherwise only
			// the ones marked for immediate download.
			if (delta) {
				pendingDownloads = updateHandler
						.extractAllDownloadsFromUpdatedContentXml(updateXml);
			} else {
				pendingDownloads = updateHandler
						.extractImmediateDownloadsFromUpdatedContentXml(updateXml);
			}

			Date manifestVersion = updateHandler.getExtractedLastUpdated();
			if (manifestVersion == null) {
				Log.e(TAG,
						"Invalid manifest: version specifier missing or invalid");
				c.sendBroadcast(new Intent(Common.CDCContentUpdateFailedNotification));
			} else {
				long newTime = manifestVersion
						.getTime();
				// Falls back to the current data version when no installed version was stored; 0
				// means neither is known.
				long oldTime = prefs.getLong(
						Common.KEY_INSTALLED_DATA_VERSION, 0);
				if (oldTime == 0) {
					oldTime = prefs.getLong(Common.KEY_CURRENT_DATA_VERSION, 0);
				}

				// The ternary binds last, so this is !(force || (has downloads && newer)); for
				// example, 3 pending downloads with new time 2000 and old time 1000 give false, so
				// the downloads run, while an empty list gives true unless forced.
				boolean upToDate = force
						|| (!pendingDownloads.isEmpty() && newTime > oldTime) ? false
						: true;
				if (upToDate) {
					prefs.edit()
							.putLong(Common.KEY_LAST_UPDATE_LOCAL_TIME,
									System.currentTimeMillis()).commit();
				} else {

					boolean selfCleaningNeeded = true;
					try {
						// Downloads run from the end of the list to the start, one at a time, so a
						// failure stops the rest.
						for (int i = pendingDownloads.size() - 1; i >= 0; i--) {
							ContentDownloadData f = pendingDownloads.get(i);
							if (isCancelled()) {
								throw new CancellationException();
							} else {
								try {
									/*
									 * Downloads are done one after another for
									 * simplicity
									 */
									boolean isArchive = (f.getDownloadType() == ContentDownloadData.ContentDownloadType.ContentDownloadTypeArchive);
									boolean isImmediate = f
											.getDownloadImmediately();

									// Archives, items flagged immediate, and every item of a
									// forced language update are fetched with prefetch true in
									// download.
									boolean immediate = isArchive || isImmediate
											|| force;

									download(c, f, repo, immediate);
									downloadedFiles.add(f);
								} catch (IOException e) {
									Log.i(TAG, "Unable to load: " + f, e);

									// The first failed download ends the loop; the finally deletes
									// what was already fetched and the failure is broadcast.
									throw e;
								}
							}
						}

						selfCleaningNeeded = false;
					} catch (IOException e) {
						Intent intent = new Intent(
								Common.CDCContentUpdateFailedNotification);
						c.sendBroadcast(intent);
						return;
					} catch (CancellationException e) {
						/*
						 * Happens normally when the operation is cancelled at
						 * the client's request.
						 */
						setState(c, STATE_IDLE);
						return;
					} finally {
						// Also runs when a RuntimeException leaves the loop, so no partial set of
						// new files is left behind; asset paths are skipped because they are not
						// files that can be deleted.
						if (selfCleaningNeeded) {
							for (int i = downloadedFiles.size() - 1; i >= 0; i--) {
								ContentDownloadData current = downloadedFiles
										.get(i);
								String localPath = current.getLocalPath();
								if (localPath != null
										&& !AssetExtractor
												.isAssetPath(localPath)) {
									File file = new File(URI
											.create(localPath));
									file.delete();
									Log.i(TAG,
											"Download failed or cancelled; deleting: "
													+ file);
								}
							}

							selfCleaningNeeded = false;
						}
					}

					// A previous version of 0 becomes null, which tells finalizeUpdate there is no
					// earlier content to copy forward.
					Date currentDataDate = 0 == oldTime ? null : new Date(
							oldTime);
					// force is passed as the languageUpdate flag, so only language runs send the
					// language-finished broadcast.
					if (!finalizeUpdate(c, force, updateXml, downloadedFiles, repo,
							updateHandler.getExtractedLastUpdated(),
							currentDataDate)) {
						return;
					}

					// The new version is recorded only after finalizeUpdate has succeeded.
					prefs.edit()
							.putLong(Common.KEY_INSTALLED_DATA_VERSION,
									newTime)
							.putLong(Common.KEY_LAST_UPDATE_LOCAL_TIME,
									System.currentTimeMillis()).commit();
				}
			}
		}

		private void download(Context c, ContentDownloadData data,
				Repo repo, boolean prefetch) throws IOException {

			Content old;
			if (data.getContentId() == null) {
				old = null;
			} else {
				old = repo.Contents.getLatestContentById(
						data.getContentId(), language);

			}

			// For a normal fetch of known content, a readable, non-empty local copy at least as
			// new as the listed update is recorded; the download below still runs and replaces the
			// recorded path at the end.
			if (!prefetch && old != null) {
				/*
				 * Record an existing up-to-date local copy; the file is
				 * downloaded regardless.
				 */
				String localPath = old.getLocalCopy();
				if (localPath != null) {

					// compareTo >= 0 means the local copy's date is the same as or later than the
					// listed date.
					boolean contentUpToDate = old.getLastUpdated().compareTo(
							data.getLastUpdated()) >= 0;
					if (contentUpToDate) {
						final boolean exists;
						if (AssetExtractor.isAssetPath(localPath)) {
							exists = AssetExtractor
									.isAssetAvailable(c, localPath);
						} else {
							File file;
							try {
								file = new File(new URI(localPath));
							} catch (URISyntaxException e) {
								throw new RuntimeException("Bad local path: "
										+ localPath, e);
							}
							exists = file.canRead()
									&& 0 < file.length();
						}

						if (exists) {
							data.setLocalPath(localPath);
						}
					}
				}
			}

			FileInfo f = new FileInfo();
			File contentFolder;

			{
				f.url = data.getDownloadUrl();

				contentFolder = new File(Common.getContentDirectory(c));
			}

			{
				String prefix;
				String suffix;
				String filename = data.getFilename();
				// For example, "page.html" gives the prefix "page." and the suffix ".html", so the
				// temporary file keeps the extension. A name without a dot, or with less than two
				// characters before it, keeps the whole name as the suffix.
				int idx = filename.lastIndexOf(".");
				// The prefix of File.createTempFile needs at least three characters, so short or
				// missing base names use a fixed prefix.
				if (idx < 2) {
					prefix = "_-_"; // Min of 3 chars allowed by java
					suffix = filename;
				} else {
					prefix = filename.substring(0, idx) + ".";
					suffix = filename.substring(idx);
				}
				/*
				 * Note this also reserves the file on the filesystem, so we
				 * don't have to do any new tracking structures.
				 */
				String localPath = data.getLocalPath();

				// Rejects names that leave the content folder; for folder /c and filename
				// "../x.html" the canonical path /x.html does not start with "/c/", so an
				// IOException is thrown before anything is created.
				if (!isInsideFolder(contentFolder, new File(contentFolder,
						filename))) {
					throw new IOException("Invalid file name: " + filename);
				}

				// The temporary file gets a unique name in the content folder and reserves it on
				// disk, so parallel names can't collide.
				File df = File.createTempFile(prefix, suffix, contentFolder);
				if (!isInsideFolder(contentFolder, df)) {
					df.delete();
					throw new IOException("Invalid file name: " + filename);
				}
				try {
					final File tempExists = new File(contentFolder, filename);
					// For image names an empty file with the real name is created and handed to
					// the download tool as originalFile; any failure here is ignored and the
					// download goes ahead.
					if (filename.endsWith("gif") || filename.endsWith("jpeg")
							|| filename.endsWith("jpg")) {
						tempExists.createNewFile();
						f.originalFile = tempExists;
					}
				} catch (Exception e) {
				}

				f.localCopy = df;

			}

			try {
				downloadTool.load(f, prefetch);
			} catch (IOException e) {
				Log.i(TAG, "Download failure: " + f.url
						+ "; Deleting partial file: " + f.localCopy, e);
				// The partial temporary file is deleted for both IO and runtime failures before
				// the exception is passed on, so runUpdate's cleanup only has to handle finished
				// downloads.
				f.localCopy.delete();
				throw e;
			} catch (RuntimeException e) {
				Log.i(TAG, "Runtime failure while downloading: " + f.url
						+ "; Deleting partial file: " + f.localCopy + "; cause: "
						+ e.getMessage(), e);
				f.localCopy.delete();
				throw e;
			}

			// The file URI of the temporary file becomes the item's local path, which
			// finalizeUpdate and handleArchive read later.
			data.setLocalPath(Uri.fromFile(f.localCopy).toString());

			// Sent after each finished download, so receivers see one broadcast per file.
			Intent intent = new Intent(Common.CDCContentUpdateStartedNotification);
			c.sendBroadcast(intent);
		}

		private static boolean isInsideFolder(File folder, File file)
				throws IOException {
			String base = folder.getCanonicalPath();
			// The trailing separator keeps a sibling such as /cc/x from passing as inside /c.
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		}

		/**
		 * Unpacks the downloaded files, updates the database from the update
		 * XML and the downloaded files, and broadcasts the result.
		 *
		 * @return false when the update failed
		 */
		private boolean finalizeUpdate(Context ctx, boolean languageUpdate,
				String updateXml,
				List<ContentDownloadData> downloadedFiles,
				Repo repo, Date manifestVersion, Date fromVersion) {
			ArrayList<ContentDownloadData> pendingProcessing = new ArrayList<ContentDownloadData>();

			// Archive entries are expanded into individual items and individual items are queued
			// as they are, so pendingProcessing ends up holding only single files.
			for (ContentDownloadData next : downloadedFiles) {
				switch (next.getDownloadType()) {
				case ContentDownloadTypeArchive:
					/*
					 * The archive handler will add all assets to the
					 * pendingProcessing queue before return
					 */
					try {
						handleArchive(ctx, next, repo, pendingProcessing);
					} catch (IOException e) {
						e.printStackTrace();
						ctx.sendBroadcast(new Intent(Common.CDCContentUpdateFailedNotification));
						return false;
					} catch (URISyntaxException e) {
						e.printStackTrace();
						ctx.sendBroadcast(new Intent(Common.CDCContentUpdateFailedNotification));
						return false;
					}

					break;
				case ContentDownloadTypeIndividual:
				default:
					handleIndividual(ctx, next, repo, pendingProcessing);
					break;
				}
			}
			try {

				// Unmanaged content of the previous version is carried over to the new manifest
				// version first, so it is not lost when the new version becomes current.
				if (fromVersion != null) {
					repo.Contents.copyUnmanagedContent(ctx, fromVersion,
							manifestVersion, language);
				}

				Set<String> newContentIds;
				if (pendingProcessing.isEmpty()) {
					newContentIds = Collections.emptySet();
				} else {
					newContentIds = new HashSet<String>(
							pendingProcessing.size());
					for (ContentDownloadData next : pendingProcessing) {
						newContentIds.add(next.getContentId());
					}
				}

				// The set of newly downloaded ids is given to the parser together with the update
				// XML, which is read again here to write the manifest entries.
				ManifestXmlHandler manifestParser = new ManifestXmlHandler(
						repo, ctx, false, language, newContentIds);

				int managedReplaced = manifestParser.parseXml(
						new ByteArrayInputStream(updateXml.getBytes()));
				// When the manifest replaced no managed content, the previous version's managed
				// content is copied forward instead; otherwise the new last-updated value is
				// stored.
				if (managedReplaced == 0) {
					if (fromVersion != null) {
						repo.Contents.copyManagedContent(ctx, fromVersion,
								manifestVersion, language);
					}

				} else {
					manifestParser.persistLastUpdated();
				}
			} catch (SQLException e) {
				Intent intent = new Intent(Common.CDCContentUpdateFailedNotification);
				ctx.sendBroadcast(intent);

				Log.e(TAG, "Failed to copy content!", e);
				return false;
			}

			Date date = new Date();
			ArrayList<String> idsUpdated = new ArrayList<String>();
			for (ContentDownloadData next : pendingProcessing) {
				// Each downloaded item is matched to content of the new manifest version, and a
				// new non-aggressive entry is created when the manifest did not contain it.
				Content content = repo.Contents.getContentById(
						next.getContentId(), language, manifestVersion);
				if (content == null) {
					content = new Content();
					content.setLanguage(language);
					content.setContentId(next.getContentId());
					content.setAggressiveDownload(false);
					content.setManifestVersion(manifestVersion);
				}

				content.setDownloadUrl(next.getDownloadUrl());
				// Clearing the stored DOM makes the content be built again from the new file.
				content.setLatestDom(null);

				content.setLastUpdated(next.getLastUpdated());
				content.setLastDownloaded(date);

				if (language != null) {
					content.setLanguage(language);
				}

				repo.Contents.smartSetLocalCopy(content, next.getLocalPath());

				// Items without an id are stored but left out of the ids broadcast.
				if (next.getContentId() != null) {
					idsUpdated.add(next.getContentId());
				}
			}

			Intent updatedIdsIntent = new Intent(
					Common.CDCContentIdsUpdatedNotification);
			updatedIdsIntent.putStringArrayListExtra(
					Common.CDCUpdatedContentIdsKey, idsUpdated);
			ctx.sendBroadcast(updatedIdsIntent);

			if (languageUpdate) {
				Intent intent = new Intent(
						Common.CDCLanguageUpdateFinishedNotification);
				ctx.sendBroadcast(intent);
			}

			Intent updateFinishedIntent = new Intent(
					Common.CDCContentUpdateFinishedNotification);
			ctx.sendBroadcast(updateFinishedIntent);

			// Analytics is told only after all broadcasts, on the success path.
			Analytics.contentUpdateSuccess(ctx);
			return true;
		}

		private void handleArchive(Context ctx, ContentDownloadData data,
				Repo repo, ArrayList<ContentDownloadData> pendingProcessing)
				throws IOException, URISyntaxException {

			URI zipFilePath = new URI(data.getLocalPath());
			File zipFile = new File(zipFilePath);
			InputStream is = new BufferedInputStream(new FileInputStream(
					zipFile));
			try {
				// A temporary file name is reserved in the data folder, then turned into a folder
				// of the same name; the extracted files stay there because their file URIs become
				// the local paths.
				File tmpDir = File.createTempFile("maf-zip-", ".tmp",
						Common.getDataFolder(ctx));
				tmpDir.delete();
				tmpDir.mkdirs();

				UnzipHelper h = new UnzipHelper(tmpDir.getAbsolutePath() + "/");
				h.unzip(is);

				Map<String, File> files = h.getUnzippedFiles();
				// Each unzip map key is used as the content id, and every entry gets the archive's
				// last-updated date.
				for (String contentId : files.keySet()) {

					/*
					 * Put file indexed for its name
					 */
					ContentDownloadData fileData = new ContentDownloadData();
					File f = files.get(contentId);
					fileData.setFilename(f.getName());
					fileData.setDownloadType(ContentDownloadData.ContentDownloadType.ContentDownloadTypeIndividual);

					fileData.setLocalPath(Uri.fromFile(f).toString());
					fileData.setContentId(contentId);

					fileData.setLastUpdated(data.getLastUpdated());

					handleIndividual(ctx, fileData, repo, pendingProcessing);
				}
			} finally {
				is.close();
				Log.i(TAG, "Deleting temporary archive: " + zipFile);
				// The downloaded zip is deleted whether or not unzipping succeeded.
				zipFile.delete();
			}
		}

		/**
		 * Queues a single downloaded file for processing.
		 */
		public void handleIndividual(Context c, ContentDownloadData data,
				Repo repo, ArrayList<ContentDownloadData> pendingProcessing) {
			// Only queues the item; finalizeUpdate writes it to the database later.
			pendingProcessing.add(data);
		}

		private Content[] castContentA(Context ctx, Object obj) {
			Content[] result;

			// Accepts null, a Content array, a marshalled Object array or a single Content; any
			// other type throws a ClassCastException on the handler thread.
			if (obj == null) {
				result = new Content[0];
			} else if (obj instanceof Content[]) {
				result = (Content[]) obj;
			} else if (obj instanceof Object[]) {
				// Arrays are getting marshalled as arrays of objects.
				Object[] o = (Object[]) obj;
				result = new Content[o.length];
				for (int i = 0; i < o.length; i++) {
					Object oi = o[i];
					result[i] = castContent(ctx, oi);
				}
			} else if (obj instanceof Content) {
				result = new Content[] { (Content) obj };
			} else {
				throw new ClassCastException("Not Content[]: "
						+ obj.getClass());
			}

			return result;
		}

		private Content castContent(Context ctx, Object oi) {
			Content next;
			// Content and null pass through; a String is looked up as a content id in the current
			// language, and any other type becomes null.
			if (oi instanceof Content || oi == null) {
				next = (Content) oi;
			} else if (oi instanceof String) {
				initRepo(ctx);
				next = repo.Contents.getPreferredContentById((String) oi,
						language);

			} else {
				next = null;
			}
			return next;
		}

	}
}
