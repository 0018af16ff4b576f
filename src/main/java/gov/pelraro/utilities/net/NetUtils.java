package gov.pelraro.utilities.net;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.CharBuffer;

public class NetUtils {
    
    /**
     * One second; connect timeout is 16 s and read timeout 60 s.
     */
    private static final int TIMEOUT_DEFAULT = 1 * 1000;
    public static final int TIMEOUT_CONNECT = 16 * TIMEOUT_DEFAULT;
    public static final int TIMEOUT_READ = 60 * TIMEOUT_DEFAULT;

    /**
     * @see HttpURLConnection
     */
    public static URLConnection openStandardConnection(URL aUrl) throws IOException {
        URLConnection conn = aUrl.openConnection();
        conn.setConnectTimeout(TIMEOUT_CONNECT);
        conn.setReadTimeout(TIMEOUT_READ);
        if (conn instanceof HttpURLConnection) {
            HttpURLConnection con = (HttpURLConnection)conn;
            con.setInstanceFollowRedirects(true);
        }
        return conn;
    }
    
    /**
     * For quick checks: 8 s to connect and 16 s to read.
     */
    public static URLConnection openQuickConnection(URL aUrl) throws IOException {
        URLConnection conn = aUrl.openConnection();
        conn.setConnectTimeout(TIMEOUT_CONNECT / 2);
        conn.setReadTimeout(TIMEOUT_CONNECT);
        if (conn instanceof HttpURLConnection) {
            HttpURLConnection con = (HttpURLConnection)conn;
            con.setInstanceFollowRedirects(true);
        }
        return conn;
    }
    
    /**
     * Keeps the platform default connect timeout and leaves redirects unchanged.
     */
    public static URLConnection openUploadConnection(URL url) throws IOException {
        URLConnection conn = url.openConnection();
        conn.setReadTimeout(TIMEOUT_READ);
        return conn;
    }
    
    /**
     * Deletes depth first, because a directory can only be removed once it is empty. A null
     * argument does nothing.
     */
    public static void deltree(File dir) {
        if (dir == null) {
            return;
        }
        File[] children = dir.listFiles();
        // listFiles gives null for a file, and for a directory that can't be read.
        if (children != null) {
            for (File f: children) {
                deltree(f);
            }
        }
        dir.delete();
    }

    /**
     * Copies the given raw resource to the given file.
     */
    public static void extractRawFileTo(Context context, int resource, File file) throws IOException {
        InputStream raw = new BufferedInputStream(context.getResources().
                openRawResource(resource), 8 * 1024);
        try {
            storeInputToFile(raw, 8 * 1024, file);    
        } finally {
            raw.close();
        }
    }
    
    /**
     * Handy method which handles all the simple file I/O from an input stream to the given file.
     * @param input maybe handy having this be an InputStream, although we might do better with a Reader
     * @param bufferSize the buffer size to use
     * @param outputFile the file to write to. We'll ensure that any partial write is deleted.
     */
    public static void storeInputToFile(InputStream input, int bufferSize, File outputFile) 
                throws FileNotFoundException, IOException {
        // The output file is truncated first. If the copy fails partway, the partial file is
        // deleted so that no truncated result is left.
        OutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile), bufferSize);
        boolean incomplete = true;
        try {
            pipeData(input, bufferSize, out);
            incomplete = false;
        } finally {
            out.close();
            if (incomplete) {
                outputFile.delete();
            }
        }
    }
    
    /**
     * Pipes data from the given input to the given output.
     * @return the total number of bytes piped
     */
    public static long pipeData(InputStream input, int bufferSize, OutputStream out) 
                throws IOException {
        byte[] buffer = new byte[bufferSize];
        int count;
        long total = 0;
        // read returns -1 only at end of stream; a read of 0 bytes keeps the loop going.
        while (0 <= (count = input.read(buffer))) {
            out.write(buffer, 0, count);
            total += count;
        }
        return total;
    }
    
    /**
     * Pipes data from the given input to the given output.
     */
    public static void pipeData(File inputFile, 
                int bufferSize, 
                Appendable out) 
                            throws IOException {
        BufferedReader input = new BufferedReader(new FileReader(inputFile));
        try {
            pipeData(input, bufferSize, out);
        } finally {
            input.close();
        }
    }
    
    public static void pipeTextData(File inputFile, 
            int bufferSize, 
            Appendable out) 
                        throws IOException {
        BufferedReader input = new BufferedReader(new FileReader(inputFile));
        try {
            String string = NetUtils.readToString(input);
            // The whole file is read into memory, then HTML-escaped so it can be embedded in
            // markup.
            out.append(TextUtils.htmlEncode(string));
        } finally {
            input.close();
        }
    }

    /**
     * Pipes data from the given input to the given output.
     */
    public static void pipeData(Reader input, int bufferSize, Appendable out) 
            throws IOException {
        char[] buffer = new char[bufferSize];
        int count;
        while (0 <= (count = input.read(buffer))) {
            // Only the first count characters are wrapped, so stale data left in the buffer is
            // never appended.
            out.append(CharBuffer.wrap(buffer, 0, count));
        }
    }

    /** Reads the remainder of the given reader into a string. */
    public static String readToString(Reader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        NetUtils.pipeData(reader, 4 * 1024, sb);
        return sb.toString();
    }
}
