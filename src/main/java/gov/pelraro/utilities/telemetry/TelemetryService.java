/*
 * Queues telemetry URLs on a background handler thread and either requests them right away or
 * appends them to a private journal file for later replay. Start commands become handler messages:
 * SEND requests or journals one message, PAUSE and RESUME switch the online flag, and REPLAY walks
 * the journal and resends records still pending. Preference and connectivity changes come back
 * into the service as PAUSE or RESUME start commands. The handler callback owns the journal writer
 * and the sequence and sent counters, which are saved to default preferences when the destroy
 * message is handled. Work ends by scheduling a delayed stop, which the next valid start command
 * cancels.
 */
package gov.pelraro.utilities.telemetry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import gov.pelraro.utilities.AbstractBackgroundService;
import gov.pelraro.utilities.R;
import gov.pelraro.utilities.net.NetUtils;
import gov.pelraro.utilities.net.NetworkPreferences;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.CancellationException;
import java.util.zip.Adler32;

/**
 * A service that sends telemetry messages to the server. Messages that cannot
 * be sent right away are stored in a local journal and replayed later, when
 * the device is on a preferred network and auto update is permitted.
 * <p>
 * <b>Service Message Parameters</b>
 * <table border="0" cellpadding="1" cellspacing="0">
 * <tr><td>{@code EXTRA_COMMAND}</td>
 *     <td>Used to pass the command to the service.</td></tr>
 * <tr><td>{@code EXTRA_MESSAGE}</td>
 *     <td>Used to pass the message to be sent to the server.</td></tr>
 * </table>
 */

public class TelemetryService extends AbstractBackgroundService
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    protected static final boolean D = false;
    private static final String TAG = "TelemetryService";

    /**
     * Keys used to fetch or set intent extra values.
     */
    private static final String EX_ROOT = "gov.pelraro.utilities.telemetry";
    /**
     * Extras are namespaced by suffixing the package root, so EXTRA_COMMAND reads
     * "EXTRA_COMMAND-gov.pelraro.utilities.telemetry".
     */
    public static final String EXTRA_COMMAND = "EXTRA_COMMAND-" + EX_ROOT;
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE-" + EX_ROOT;


    /**
     * Keys used to fetch or set a preference value.
     * Preference values are stored as a 'long'.
     */
    public static final String PREF_SEQ_NUM = "PREF_NX-" + EX_ROOT;
    /**
     * Both counters are read when the handler is built and written back only when MSG_ID_DESTROY
     * is handled.
     */
    public static final String PREF_SENT_NUM = "PREF_EX-" + EX_ROOT;


    /**
     * Intent command values passed in {@code EXTRA_COMMAND}.
     */

    public static final int COMMAND_SEND = 1;
    public static final int COMMAND_PAUSE = 2;
    public static final int COMMAND_RESUME = 3;


    /** Handler Messages.
     *
     */
    private static final int MSG_ID_DESTROY = 1;
    private static final int MSG_ID_SEND = 2;
    private static final int MSG_ID_REPLAY = 3;
    private static final int MSG_ID_PAUSE = 4;
    private static final int MSG_ID_RESUME = 5;
    /**
     * MSG_ID_STOP is posted with CLOSE_DELAY after work and removed by every valid start command,
     * so stopSelf is reached only after a quiet period.
     */
    private static final int MSG_ID_STOP = 6;

    /**
     * Delay in milliseconds before a scheduled stop: 3*4096 = 12288 ms, about 12 seconds.
     */
    private static final int CLOSE_DELAY = 3*4096;

    /** Keeps the network state preference current, which pauses and resumes sending. */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Updating this preference fires onSharedPreferenceChanged with the network state key,
            // which turns a connectivity change into a PAUSE or RESUME command.
            NetworkPreferences.updateConnectivityPref(context);
        }
    };

    /**
     * Preference keys for the preferred network and auto update settings, resolved from resources
     * in onCreate and compared against in onSharedPreferenceChanged.
     */
    private String pnKey;
    private String auKey;


    /**
     * Instantiates a new {@link TelemetryService}.
     */

    public TelemetryService() {
        super("telemetry");
    }


    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Both listeners are registered here and removed in onDestroy, tying them to the service's
        // lifetime.
        preferences.registerOnSharedPreferenceChangeListener(this);
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        pnKey = NetworkPreferences.getPreferredNetworkKey(getResources());
        auKey = NetworkPreferences.getAutoUpdateKey(getResources());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only these three network related keys matter; any other preference change is ignored.
        if ( NetworkPreferences.PREF_KEY_NETWORK_STATE.equals(key) ||
                pnKey.equals(key) || auKey.equals(key) ) {
            // The command follows the current state, not which key changed, and the service sends
            // it to itself so it is handled on the handler thread in order with other work.
            if (NetworkPreferences.onPreferredNetwork(this)) {
                Intent i = new Intent(this, TelemetryService.class);
                i.putExtra(TelemetryService.EXTRA_COMMAND, TelemetryService.COMMAND_RESUME);
                startService(i);
            } else {
                Intent i = new Intent(this, TelemetryService.class);
                i.putExtra(TelemetryService.EXTRA_COMMAND, TelemetryService.COMMAND_PAUSE);
                startService(i);
            }
        }
    }

    @Override
    public void onDestroy() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        unregisterReceiver(connectivityReceiver);
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Null intents and intents without a command are logged and ignored; START_NOT_STICKY is
        // returned on every path.
        if (intent == null) {
            Log.e(TAG, "No start command received");
            return START_NOT_STICKY;

        } else {
            int cmd = intent.getIntExtra(EXTRA_COMMAND, -1);
            if ( cmd < 0 ) {
                Log.e(TAG, "Empty start command received");
                return START_NOT_STICKY;
            }
            // Any valid command cancels a pending delayed stop, so the service stays up while
            // commands keep arriving within CLOSE_DELAY.
            handler.removeMessages(MSG_ID_STOP);
            switch (cmd) {
                case COMMAND_SEND:
                    String message = intent.getStringExtra(EXTRA_MESSAGE);
                    // The message string travels as the Message obj and is parsed as a URI in
                    // send; a missing extra puts null in obj.
                    handler.sendMessage(handler.obtainMessage(MSG_ID_SEND, message));
                    break;
                case COMMAND_PAUSE:
                    // Interrupting the looper thread stops a running replay after its current
                    // send; PAUSE goes to the front so it runs next and clears that interrupt, and
                    // pending REPLAY and RESUME messages are dropped so the queue cannot switch
                    // back online.
                    looperThread.interrupt();
                    handler.sendMessageAtFrontOfQueue(handler.obtainMessage(MSG_ID_PAUSE));
                    handler.removeMessages(MSG_ID_REPLAY);
                    handler.removeMessages(MSG_ID_RESUME);
                    break;
                case COMMAND_RESUME:
                    // RESUME is queued before REPLAY, so isOnline is already true when the journal
                    // is replayed.
                    handler.sendEmptyMessage(MSG_ID_RESUME);
                    handler.sendEmptyMessage(MSG_ID_REPLAY);
                    break;

            }
        }
        return START_NOT_STICKY;
    }


    /*
     * (non-Javadoc)
     * @see gov.pelraro.utilities.AbstractBackgroundService#onInitializeHandler()
     */

    @Override
    protected Handler.Callback onInitializeHandler() {
        // The initial online flag is taken once when the handler is built; later changes arrive
        // only as RESUME or PAUSE messages.
        boolean online = NetworkPreferences.onPreferredNetwork(this);
        return new MyHandler(online);
    }

    /*
     * (non-Javadoc)
     * @see gov.pelraro.utilities.AbstractBackgroundService#onStopHandler()
     */

    @Override
    protected void onStopHandler() {
        // DESTROY goes to the front so counters are saved before queued work, and the interrupt
        // cuts short a running replay so that message is reached sooner.
        handler.sendMessageAtFrontOfQueue(handler.obtainMessage(MSG_ID_DESTROY));
        looperThread.interrupt();
    }


    /**
     * Callback given each journal record that passes the filters in processJournalLine; replay
     * sends it, cleaning rewrites it.
     */
    private interface LineHandler {
        void handle(long sequence, long timestamp, String message) throws IOException;
    }


    /**
     * Handler callback run on the service's looper thread; journal file access and counter updates
     * happen inside it, on that one thread.
     */
    protected class MyHandler implements Handler.Callback {

        private final String journalFile;

        /**
         * True while real-time sends are attempted; when false, SEND goes straight to the journal.
         */
        boolean isOnline;

        private long sequenceNumber; // Also number of records written to the journal.

        private long sentNumber; // Sequence number after the last record sent during replay.

        /**
         * Null until store opens it through openJournal, and set back to null by replayJournal,
         * which closes it before reading.
         */
        Writer journalWriter;

        /**
         * Marks the first message handled by this instance; only a SEND arriving first can trigger
         * a replay.
         */
        private boolean first = true;

        /**
         * 7*24*60*60*1000 = 604,800,000 ms; records older than this are dropped when the journal
         * is read.
         */
        private static final long ONE_WEEK = 7L * 24L * 60L * 60L * 1000L;

        public MyHandler(boolean isOnline) {
            this.isOnline = isOnline;
            SharedPreferences app = PreferenceManager.getDefaultSharedPreferences(TelemetryService.this);
            sequenceNumber = app.getLong(TelemetryService.PREF_SEQ_NUM, 0);
            sentNumber = app.getLong(TelemetryService.PREF_SENT_NUM, 0);
            // Both names resolve in the app's private files directory through getFileStreamPath,
            // openFileInput and openFileOutput.
            journalFile = getString(R.string.telemetry_backup_file);
            tmpFileName = journalFile + ".tmp";
        }


        public boolean handleMessage(Message msg) {

            boolean b = false;

            if ( msg.what == MSG_ID_DESTROY ) {

                // Update sequence and sent numbers in the default preferences.
                SharedPreferences app = PreferenceManager.getDefaultSharedPreferences(TelemetryService.this);
                // commit writes synchronously, so the counters are stored before the looper quits.
                app.edit().putLong(PREF_SEQ_NUM, sequenceNumber)
                        .putLong(TelemetryService.PREF_SENT_NUM, sentNumber)
                        .commit();
                if (journalWriter != null) {
                    try {
                        journalWriter.close();
                    } catch (IOException e) {
                        Log.w(TAG, "Error while closing journal", e);
                    }
                }

                // Quitting the looper ends the handler thread; messages still queued behind
                // DESTROY are not handled.
                Looper.myLooper().quit();
                b = true;

            } else {

                // doCheck is true only for the first non-destroy message of any type; e.g. if
                // RESUME came first, a later successful SEND does not start a replay.
                boolean doCheck = first;
                first = false;

                switch (msg.what) {
                    case MSG_ID_SEND:
                        boolean doReplay = false;
                        if (isOnline) {
                            // A failed real-time send falls back to the journal; -1 marks a send
                            // that has no journal record.
                            if (!send((String) msg.obj, true, -1)) {
                                store((String) msg.obj);
                            } else {
                                // A successful first send shows the server is reachable, so the
                                // pending journal is replayed if auto update is allowed.
                                if (doCheck) doReplay = NetworkPreferences.canAutoUpdate(TelemetryService.this);
                            }
                        } else {
                            store((String) msg.obj);
                        }
                        if (doReplay) {
                            handler.sendEmptyMessage(MSG_ID_REPLAY);
                        } else {
                            // Without a replay the stop is scheduled now; otherwise the REPLAY
                            // handler schedules it when done.
                            handler.sendEmptyMessageDelayed(MSG_ID_STOP, TelemetryService.CLOSE_DELAY);
                        }
                        b = true;
                        break;
                    case MSG_ID_REPLAY:
                        // Replays are skipped unless auto update is allowed, but the stop is still
                        // scheduled so the service does not stay up.
                        if (!NetworkPreferences.canAutoUpdate(TelemetryService.this)){
                            handler.sendEmptyMessageDelayed(MSG_ID_STOP, TelemetryService.CLOSE_DELAY);
                            b = true;
                            break;
                        }
                        try {
                            replayJournal();
                        } catch (IOException e) {
                            // An IO error leaves the journal in place for the next replay; the
                            // stop is scheduled either way.
                            Log.w(TAG, "Error during replay: " + e.getMessage());
                        }
                        handler.sendEmptyMessageDelayed(MSG_ID_STOP, TelemetryService.CLOSE_DELAY);
                        b = true;
                        break;
                    case MSG_ID_RESUME:
                        // RESUME only sets the flag and schedules no stop, leaving that to the
                        // REPLAY that onStartCommand queues after it.
                        isOnline = true;
                        b = true;
                        break;
                    case MSG_ID_PAUSE:
                        // Clears the interrupt set by onStartCommand for PAUSE so it cannot cancel
                        // a later replay; a replay cancelled by that interrupt sets it again
                        // before returning, so it is still cleared here.
                        Thread.interrupted();
                        isOnline = false;
                        handler.sendEmptyMessageDelayed(MSG_ID_STOP, TelemetryService.CLOSE_DELAY);
                        b = true;
                        break;
                    case MSG_ID_STOP:
                        stopSelf();
                        b = true;
                        break;
                }
            }
            return b;
        }


        private void store(String message) {

            // The writer is opened lazily on the first store and again after a replay closed it.
            if (journalWriter == null) {
                try {
                    openJournal();
                } catch (IOException e) {
                    Log.w(TAG, "Journal failed to be opened", e);
                    // If the journal cannot be opened, the message is dropped after logging.
                    return;
                }
            }

            try {
                // The number is taken and advanced before writing, so a failed write still
                // consumes it; e.g. with sequenceNumber 5 the record gets 5 and the counter
                // becomes 6.
                long snum = sequenceNumber++;
                long now = System.currentTimeMillis();
                record(message, snum, now, journalWriter);
                // Flushing per record moves each message into the file right away instead of
                // leaving it in the BufferedWriter.
                journalWriter.flush();
            } catch (IOException e) {
                Log.w(TAG, "Journal failed to be written", e);
            }
        }


        /**
         * Writes one journal line of four tab-separated fields: hex sequence number, hex timestamp
         * in ms, the message, and the hex Adler-32 of the message bytes; e.g. sequence 26 at
         * timestamp 255 starts the line "1a\tff\t". processJournalLine parses the same layout.
         */
        private void record(String message, long snum, long now, Writer writer) throws IOException {
            // Compute checksum.
            Adler32 checksum = new Adler32();
            checksum.update(message.getBytes());

            writer.write(Long.toHexString(snum));
            writer.write("\t");
            writer.write(Long.toHexString(now));
            writer.write("\t");
            writer.write(message);
            writer.write("\t");
            writer.write(Long.toHexString(checksum.getValue()));
            writer.write("\n");
        }

        /**
         * Send a message to the server.
         * @param message The message to send.
         * @param online True if sent real-time.
         * @param seqNum Sequence number of the journal record, or -1 when sent real-time.
         * @return True if a connection to the server was made.
         */

        protected boolean send(String message, boolean online, long seqNum) {
            // The message is treated as a URL; a status query parameter marks it as sent live or
            // replayed, with its name and values taken from string resources.
            Uri.Builder b = Uri.parse(message).buildUpon();
            String statVar = getString(R.string.telemetry_var_status);
            if (online) {
                b.appendQueryParameter(statVar, getString(R.string.telemetry_val_status_online));
            } else {
                b.appendQueryParameter(statVar, getString(R.string.telemetry_val_status_offline));
            }
            URL url = null;
            boolean connected = false;
            try {
                url = new URL(b.build().toString());
            } catch (MalformedURLException e) {
                // A message that is not a valid URL raises an unchecked exception rather than
                // returning false.
                throw new RuntimeException(e);
            }

            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) NetUtils.openQuickConnection(url);
            } catch (IOException e) {
                // Failing to open the connection counts as not delivered.
                return false;
            }

            try {
                conn.connect();
                connected = true;
                // Any response status counts as delivered.
                conn.getResponseCode();
            } catch (IOException e) {
                // Once connect succeeds, connected is already true, so a later failure still
                // returns true; only a failing connect returns false.
                return connected;
            } finally {
                // disconnect runs on every path after the connection was opened, including the
                // early return above.
                conn.disconnect();
            }
            return true;
        }


        private void replayJournal() throws IOException {
            // A pending interrupt cancels the replay before any file is touched;
            // Thread.interrupted also clears the flag.
            if ( Thread.interrupted() ) {
                throw new CancellationException();
            }
            // Close the journal writer before reading the journal.
            if (journalWriter != null) {
                // Closing flushes the writer and releases the file; setting it null makes the next
                // store reopen it through openJournal, which appends or rebuilds.
                journalWriter.close();
                journalWriter = null;
            }

            File jFile = getFileStreamPath(journalFile);

            // No journal file means nothing was stored since the last complete replay.
            if (!jFile.exists()) {
                return;
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(openFileInput(journalFile)));
            try {
                // A bad header raises IOException, which leaves the journal in place and
                // propagates to the REPLAY handler.
                checkJournalHeader(reader);
                // One timestamp serves the whole pass, so the one-week cut-off is the same for
                // every record.
                final long now = System.currentTimeMillis();
                LineHandler h = new LineHandler() {
                    @Override
                    public void handle(long snum, long timestamp, String message) throws IOException {
                        // A failed send aborts the whole replay and the journal is kept.
                        // sentNumber then still follows the last delivered record, so the next
                        // replay resumes after it.
                        if (!send(message, false, snum)) {
                            throw new IOException();
                        }
                        // E.g. if records 3 and 4 are delivered and 5 fails, sentNumber ends at 5,
                        // and records 3 and 4 are filtered out next time.
                        sentNumber = snum + 1;
                        if ( Thread.interrupted() ) {
                            throw new CancellationException();
                        }
                    }
                };
                try {
                    for (String line; null != (line = reader.readLine()); ) {
                        if ("".equals(line)) {
                            continue;
                        }
                        processJournalLine(line, now, h);
                    }
                } catch ( EOFException e ) {
                }
                // The whole journal was replayed; discard it.
                if (!jFile.delete()) {
                    Log.w(TAG, "Unable to delete telemetry journal.");
                }

            } catch ( CancellationException e ) {
                // Restores the interrupt that Thread.interrupted cleared, so the PAUSE or DESTROY
                // message behind it still sees it; the journal is kept for a later replay.
                Thread.currentThread().interrupt();
            } finally {
                try {
                    reader.close();
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    Log.w(TAG, "Exception while closing: " + journalFile, e);
                }
            }

        }


        /**
         * Leaves journalWriter open in append mode after a valid header, or on a new or compacted
         * journal.
         */
        private void openJournal() throws IOException {
            if (journalWriter != null) {
                return;
            }

            File jFile = getFileStreamPath(journalFile);
            if (!jFile.exists()) {
                openNewJournal(jFile);
                return;
            }

            /* If it's too large, clean the journal before writing */
            if (262144 < jFile.length()) {
                cleanJournal();
                return;
            }

            FileInputStream fis = openFileInput(journalFile);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            try {
                // The header is checked before appending so records are never added to a file in
                // an unknown format.
                checkJournalHeader(reader);
                journalWriter = new BufferedWriter(new OutputStreamWriter(openFileOutput(journalFile, Context.MODE_APPEND)));
            } catch (IOException e) {
                // An unreadable or foreign header discards the whole journal, with any records in
                // it, and starts a new one.
                Log.w(TAG, "Error while validating telemetry journal", e);
                jFile.delete();
                openNewJournal(jFile);
            } finally {
                try {
                    reader.close();
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    Log.w(TAG, "Exception while closing: " + journalFile, e);
                }
            }
        }

        private void openNewJournal(File jFile) throws FileNotFoundException, IOException {
            // MODE_PRIVATE truncates any existing file, so the journal starts over with only the
            // header.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(openFileOutput(journalFile, Context.MODE_PRIVATE)));
            writeJournalHeader(writer);
            journalWriter = writer;
        }

        private final String tmpFileName;

        /**
         * Rewrites the journal keeping only records that pass processJournalLine (not yet sent,
         * under a week old, checksum intact) with their original numbers and timestamps, then
         * reopens it for appending.
         */
        private void cleanJournal() throws IOException {

            File jFile = getFileStreamPath(journalFile);
            if (!jFile.exists()) {
                return;
            }

            if (journalWriter != null) {
                try {
                    // The writer must be closed before the file is read and replaced; it is
                    // reassigned below rather than set to null.
                    journalWriter.close();
                } catch ( RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    Log.w(TAG, "Exception while closing: " + journalFile, e);
                }
            }

            File tFile = getFileStreamPath(tmpFileName);
            if (tFile.exists()) {
                // A leftover temporary file from an earlier run is removed before the copy is
                // written.
                tFile.delete();
            }

            FileInputStream fis = openFileInput(journalFile);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            try {
                checkJournalHeader(reader);
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(openFileOutput(tmpFileName, Context.MODE_PRIVATE)));
                try {
                    writeJournalHeader(writer);
                    final long now = System.currentTimeMillis();
                    LineHandler h = new LineHandler() {
                        @Override
                        public void handle(long snum, long timestamp, String message) throws IOException {
                            // The captured writer is the temporary file's, so surviving records
                            // are copied rather than sent.
                            record(message, snum, timestamp, writer);
                        }
                    };
                    try {
                        for (String line; null != (line = reader.readLine()); ) {
                            processJournalLine(line, now, h);
                        }
                    } catch (EOFException e) {
                    }
                    // The compacted copy takes the journal's name, and the new writer appends to
                    // it.
                    tFile.renameTo(jFile);
                    journalWriter = new BufferedWriter(new OutputStreamWriter(openFileOutput(journalFile, Context.MODE_APPEND)));

                } finally {
                    writer.close();
                }
            } finally {
                try {
                    reader.close();
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    Log.w(TAG, "Exception while closing: " + journalFile, e);
                }
            }
        }

        /**
         * Three header lines, the tag, the format version and an empty line, flushed so the header
         * is in the file before any record.
         */
        private void writeJournalHeader(BufferedWriter writer) throws IOException {
            writer.write(TAG);
            writer.write("\n");
            writer.write(JOURNAL_VERSION_1);
            writer.write("\n");
            writer.write("\n");
            writer.flush();
        }

        private void checkJournalHeader(BufferedReader reader) throws IOException {
            // At end of file readLine returns null, so a short file fails the comparison; e.g. an
            // empty file reports [null, null, null].
            String prefix = reader.readLine();
            String ver = reader.readLine();
            String empty = reader.readLine();
            if (!TAG.equals(prefix) || !JOURNAL_VERSION_1.equals(ver) || !"".equals(empty)) {
                throw new IOException("unexpected journal header: [" + prefix + ", " + ver + ", " + empty + "]");
            }
        }

        private static final String JOURNAL_VERSION_1 = "ver-1.0";

        private void processJournalLine(String line, long now, LineHandler lineHandler) throws IOException {
            String[] parts = line.split("\t");
            // A record needs exactly four tab-separated fields; other lines, including blank ones
            // and messages containing a tab, are skipped.
            if (parts.length != 4) {
                return;
            }

            long snum = Long.parseLong(parts[0], 16);
            // Records numbered below sentNumber were delivered by an earlier replay.
            if ( snum < sentNumber) {
                return;
            }

            long when = Long.parseLong(parts[1], 16);
            // E.g. a record eight days old has now - when above 604,800,000 ms and is dropped; a
            // timestamp in the future gives a negative difference and passes.
            if (ONE_WEEK < now - when) {
                return;
            }

            String message = parts[2];
            long storedChecksum = Long.parseLong(parts[3], 16);

            Adler32 checksum = new Adler32();
            checksum.update(message.getBytes());
            // A checksum mismatch marks a damaged line, which is skipped without failing the pass.
            if (storedChecksum != checksum.getValue()) {
                return;
            }

            lineHandler.handle(snum, when, message);
        }
    }
}
