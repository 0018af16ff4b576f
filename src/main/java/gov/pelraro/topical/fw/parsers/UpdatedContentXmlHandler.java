/*
 * Reads an update listing from an XML string and turns each url element into a
 * ContentDownloadData, keeping only the entries the chosen extract method asks for. A url takes
 * its download type from the most recent updated_content element, its attributes when the url
 * starts, and its address from the text gathered when it ends. Along the way the handler records
 * the last_content_update_date setting and counts content start tags. The three extract methods
 * set the two filter flags and then parse, so the flags must be set before parseUpdatedContentXml
 * runs.
 */
package gov.pelraro.topical.fw.parsers;

import android.util.Log;

import gov.pelraro.topical.fw.dal.Repo;
import gov.pelraro.topical.fw.models.ContentDownloadData;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The UpdatedContentXmlHandler parses the xml specifying
 * which content items are to be downloaded.
 */
public class UpdatedContentXmlHandler extends DefaultHandler {

	private static final String TAG = "UpdatedContentXmlHandler: ";
	private static final boolean D = false;
	/**
	 * Set only by a setting whose key is last_content_update_date, and cleared when a parse
	 * throws.
	 */
	private Date manifestVersion = null;

	// state
	boolean currentElement = false;
	String currentElementName = null;

	/**
	 * Cleared at every start tag and filled by characters only until the next end tag, so at a url
	 * end tag it holds just that url's text.
	 */
	StringBuilder currentValue = new StringBuilder();
	ContentDownloadData currentContentDownloadData = null;
	/**
	 * Carried from the latest updated_content into every following url; it keeps its old value if
	 * a later type is missing or unrecognised, and is not reset between parses.
	 */
	ContentDownloadData.ContentDownloadType currentContentDownloadType = null;

	ArrayList<ContentDownloadData> parsedDownloadData = new ArrayList<ContentDownloadData>();

	boolean onDemandDownloadFlag;
	boolean immediateDownloadFlag;  // Otherwise, it'll be all data.
	
        /**
         * Counts content start tags, and no method here resets it, so it keeps growing across
         * parses on the same handler.
         */
        private int newContentCount;

	Repo repo;

	public UpdatedContentXmlHandler(Repo repo) {
		this.repo = repo;
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		currentValue.setLength(0);
		currentElementName = qName;

		if (qName.equals("setting")) {
			this.startSetting(uri, localName, qName, attributes);
		} else if (qName.equals("updated_content")) {
			this.startUpdatedContent(uri, localName, qName, attributes);
		} else if (qName.equals("url")) {
			this.startUrl(uri, localName, qName, attributes);
		} else if(qName.equals("content")) {
            newContentCount++;
        }
		currentElement = true;

	}

    public int getNewContentCount()
    {
        return newContentCount;
    }

	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		if (qName.equals("updated_content")) {
			this.endUpdatedContent(uri, localName, qName);
		} else if (qName.equals("url")) {
			this.endUrl(uri, localName, qName);
		}
		currentElement = false;

	}

	private void startSetting(String uri, String localName, String qName,
			Attributes attributes) {

		String key = attributes.getValue("key");
		String value = attributes.getValue("value");
		// Other setting keys are ignored; a value that is not a number throws, which ends the
		// parse in the catch of parseUpdatedContentXml.
		if (key.equals("last_content_update_date")) {
			manifestVersion = new Date(Long.valueOf(value).longValue());
		}

	}

	private void startUpdatedContent(String uri, String localName,
			String qName, Attributes attributes) {

		// getIndex gives -1 for a missing attribute and getValue(-1) gives null, so an absent type
		// leaves the previous type in place.
		String updateType = attributes.getValue(attributes.getIndex("type"));

		if (updateType != null) {
			if (updateType.equalsIgnoreCase("individual")) {
				this.currentContentDownloadType = ContentDownloadData.ContentDownloadType.ContentDownloadTypeIndividual;
			} else if (updateType.equalsIgnoreCase("archive")) {
				this.currentContentDownloadType = ContentDownloadData.ContentDownloadType.ContentDownloadTypeArchive;
			}
		}
	}

	private void endUpdatedContent(String uri, String localName,
			String qName) {

	}

	private void startUrl(String uri, String localName, String qName,
			Attributes attributes) {
		
		String immediateUpdate = attributes.getValue(attributes.getIndex("update_immediate"));
		// A missing last_updated makes Long.parseLong throw, which ends the whole parse.
		String lastUpdated = attributes.getValue(attributes.getIndex("last_updated"));
		String contentId = attributes.getValue(attributes.getIndex("content_id"));

		this.currentContentDownloadData = new ContentDownloadData();
		this.currentContentDownloadData.setContentId(contentId);
		this.currentContentDownloadData.setLastUpdated(
				new Date(Long.parseLong(lastUpdated)));
		this.currentContentDownloadData.setDownloadType(this.currentContentDownloadType);
		
		// Only "Y" in any case marks an entry as immediate; absent or any other value means on
		// demand.
		if (immediateUpdate == null) {
			this.currentContentDownloadData.setDownloadImmediately(false);	
		} else {
			
			this.currentContentDownloadData.setDownloadImmediately(
					immediateUpdate.equalsIgnoreCase("Y"));	
		}
	}

	private void endUrl(String uri, String localName, String qName) {
		
		// url
		String url = currentValue.toString();
		this.currentContentDownloadData.setDownloadUrl(url);
		
		// The file name computed from the url is used as the
		// contentId if the contentId is null.
		String filename = currentValue.substring(url.lastIndexOf('/') + 1);
		this.currentContentDownloadData.setFilename(filename);
		if (this.currentContentDownloadData.getContentId() == null) {
			this.currentContentDownloadData.setContentId(filename);	
		}
		
		// The immediate flag is checked first; with neither flag set every entry is kept.
		if (this.immediateDownloadFlag) {
			if (this.currentContentDownloadData.getDownloadImmediately()) {
				this.parsedDownloadData.add(this.currentContentDownloadData);	
			}
		} else if (this.onDemandDownloadFlag) {
			if (!this.currentContentDownloadData.getDownloadImmediately()) {
				this.parsedDownloadData.add(this.currentContentDownloadData);
			}
		} else {
			this.parsedDownloadData.add(this.currentContentDownloadData);
		}
	}

	public void characters(char[] ch, int start, int length) {

		if (currentElement) {
			// The parser may deliver one element's text in several chunks, so each is appended.
			this.currentValue.append(ch, start, length);
		}
	}


	public void parseUpdatedContentXml(String xml) {
		// Only the result list is cleared; manifestVersion, the download type and the content
		// count keep their values from earlier parses.
		this.parsedDownloadData.clear();
		Log.i(TAG, "parsing updated content xml");
		try {
			// get a factory
			SAXParserFactory spf = SAXParserFactory.newInstance();
			
			// get a new instance of parser
			SAXParser sp = spf.newSAXParser();
			// parse the file and also register this class for callbacks
			XMLReader xr = sp.getXMLReader();
			// Turning off external entities keeps the reader from loading outside resources named
			// in the document.
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xr.setContentHandler(this);
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml));
			xr.parse(is);

		} catch (Exception e) {
			Log.e(TAG, "Error parsing xml: " + e);
			e.printStackTrace();
			// A partly parsed answer is not used: without a version the caller fails the update.
			manifestVersion = null;
		}
	}

	// convenience methods

	public ArrayList<ContentDownloadData> extractImmediateDownloadsFromUpdatedContentXml(String xml) {

		this.onDemandDownloadFlag = false;
		this.immediateDownloadFlag = true;
		this.parseUpdatedContentXml(xml);

		// This is the handler's own list, so a later extract call on the same handler clears and
		// refills it.
		return this.parsedDownloadData;
	}

	public ArrayList<ContentDownloadData> extractAllDownloadsFromUpdatedContentXml(String xml) {

		this.onDemandDownloadFlag = false;
		this.immediateDownloadFlag = false;
		this.parseUpdatedContentXml(xml);

		return this.parsedDownloadData;
	}

	public ArrayList<ContentDownloadData> extractOnDemandDownloadsFromUpdateContentXml(String xml) {

		this.onDemandDownloadFlag = true;
		this.immediateDownloadFlag = false;
		this.parseUpdatedContentXml(xml);

		return this.parsedDownloadData;
	}

	/**
	 * Null before any matching setting is read and after a parse that threw.
	 */
	public Date getExtractedLastUpdated() {
		return this.manifestVersion;
	}
}
