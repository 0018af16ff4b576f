package gov.pelraro.utilities.net;

import java.io.File;

/**
 * One file to download: where it comes from, where it goes, and what the download learned of it.
 */
public class FileInfo {
	/** The remote address. */
	public String url;
	/** The file the download is written to. */
	public File localCopy;
	/** A second copy written alongside localCopy, or null. */
	public File originalFile;
	/** Bytes written so far. */
	public long length;
	/** The charset the server named for a text/ type, or null. */
	public String charset;
}
