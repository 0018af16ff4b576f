package gov.pelraro.topical.fw.parsers;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import gov.pelraro.topical.fw.Common;
import gov.pelraro.topical.fw.R;
import gov.pelraro.topical.fw.contentupdate.ContentService;
import gov.pelraro.topical.fw.dal.Repo;
import gov.pelraro.topical.fw.models.Content;
import gov.pelraro.topical.fw.models.SettingsPreference;
import gov.pelraro.utilities.ObjUtils;
import gov.pelraro.utilities.StringUtils;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The ManifestXmlHandler handles parsing the manifest passed to parse
 * and inserts the resulting content items into the Repo.
 *
 */
public class ManifestXmlHandler extends DefaultHandler {
    private static final String TAG = "ManifestXmlHandler: ";
    private static final boolean D = false;

    // state
    protected boolean currentElement = false;
    protected String currentElementName = null;
    protected Content currentContent = null;
    /**
     * The stack always holds at least the root entry pushed by the constructor, so top-level
     * content has a parent entry whose contentId is null.
     */
    protected Stack<ParentData> parents = null;
    /**
     * Counts navigable content across the whole manifest, starting at 1, no matter how deep it is
     * nested.
     */
    protected int pageNumber = 1;
    /**
     * Id of the most recently started content element; startChildren uses it as the parent id of
     * the nested block.
     */
    protected String currentContentId = null;
    protected Date manifestVersion = null;
    protected int contentCount = 0;

    protected boolean fromAssets;
    protected Repo repo;
    protected Context ctx;
    protected String language;

    /**
     * Content ids listed here skip the lookup for an earlier version, so they are saved without
     * migrated state.
     */
    private Set<String> newContentIds;

    /**
     * initial marks a parse of the bundled baseline manifest: local copies then point at the
     * content directory or the packaged assets, and nothing is migrated.
     */
    public ManifestXmlHandler(Repo repo, Context ctx, boolean initial, String language, Set<String> newContentIds) {
        super();
        parents = new Stack<ParentData>();
        parents.push(new ParentData());
        fromAssets = initial;
        this.repo = repo;
        this.ctx = ctx;
        this.language = language;
        this.newContentIds = newContentIds;
    }

    public ManifestXmlHandler(Repo repo, Context ctx, boolean initial, String language) {
        // With no new-id set, every content not from assets is checked for an earlier version.
        this(repo, ctx, initial, language, Collections.<String>emptySet());
    }

    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
        currentElementName = qName;
        if(qName.equals("setting")) {
            startSetting(uri, localName, qName, attributes);
        } else if(qName.equals("content")) {
            Content old[] = new Content[1];
            // old is a one-slot out parameter. startContent fills it with the earlier version
            // whose decorations must carry over.
            Content content = startContent(uri, localName, qName, attributes, old);
            if(content != null) {
                // The content is saved as soon as its start tag is read, so children parsed later
                // can find it as their parent by id and manifest version.
                repo.Contents.save(content);
                // If we are replacing a content, we need to copy over decorations
                if(old[0] != null)
                    repo.ContentDecorations.copyDecorationsToNewVersion(old[0], content);

            }
        } else if(qName.equals("children")) {
            startChildren(uri, localName, qName, attributes);
        } else if(qName.equals("manifest")) {
            startManifest(uri, localName, qName, attributes);
        }
        currentElement = true;
    }

    public void endElement(String uri, String localName, String qName)
    throws SAXException {
        if(qName.equals("setting")) {
            endSetting(uri, localName, qName);
        } else if(qName.equals("content")) {
            endContent(uri, localName, qName);
        } else if(qName.equals("children")) {
            endChildren(uri, localName, qName);
        } else if(qName.equals("manifest")) {
            endManifest(uri, localName, qName);
        }
        currentElement = false;
    }

    private void startSetting(String uri, String localName, String qName, Attributes attributes) {
        // A missing key attribute makes key null, and the equals call then throws, which ends the
        // whole parse in parseXml.
        String key = attributes.getValue("key");
        String value = attributes.getValue("value");
        if(key.equals("last_content_update_date")) {
            // The value is epoch milliseconds; a value that is not a number throws and ends the
            // parse. It must appear before the content elements, since each content is stamped
            // with it.
            manifestVersion = new Date(Long.parseLong(value));
        } else {
            // Other settings are upserted: an existing row keeps its identity and only its value
            // is replaced.
            SettingsPreference setting = repo.SettingsPreferences.getSettingsPreferenceByKey(key);
            Log.i(TAG, "setting preference key: " + key + "  value: " + value);
            if(setting == null) {
                setting = new SettingsPreference();
                setting.setKey(key);
            }
            setting.setValue(value);
            repo.SettingsPreferences.save(setting);
        }
    }

    private void endSetting(String uri, String localName, String qName) {

    }

    protected Content startContent(String uri, String localName, String qName, Attributes attributes, Content migrate[]) {
        Content content = null;
        // required attributes
        String contentId = attributes.getValue("contentId");
        // Content without a contentId is skipped and not counted, but its children are still
        // parsed under the previous currentContentId.
        if(contentId == null)
        {
            Log.w(TAG, "Invalid content element; missing contentId: " + attributes); 
        }
        else
        {
            contentCount++;
            currentContentId = contentId;
            content = new Content();
            content.setContentId(contentId);
            content.setManifestVersion(manifestVersion);
            content.setLanguage(language);
            // Null out so we have sensible value if we bail out of this later on.
            migrate[0] = null;

            // If we are from assets, then we don't have to worry about potentially migrating
            // decorations.  We also don't worry about trying to retain rating values.  Everything
            // we get from assets represents baseline defaults.
            //
            // If we are NOT from assets and the content isn't newly added, we look for an
            // existing version of the content and reuse its local copy.  If that copy exists
            // and is for the same language, we set the migrate flag and keep its last-updated
            // date.  This allows us to pull down information contingent on finding an old
            // version of the content.
            Content old = null;
            if(fromAssets) {
                // Set the content items last updated to be same as the manifest version.
                // This is used later when querying for latest based on date.
                content.setLastUpdated(manifestVersion);
                // A file already in the content directory wins over the packaged asset copy of the
                // same name.
                File dir = new File(Common.getContentDirectory(ctx));
                String simpleFileName = StringUtils.cleanFatPath(contentId);
                File f = new File(dir, simpleFileName);
                if(f.exists() && f.canRead()) {
                    content.setLocalCopy(Uri.fromFile(f).toString());
                } else {
                    // Falls back to the copy packaged under the app assets, with the file name
                    // URI-encoded.
                    content.setLocalCopy("file:///android_asset/data/content/" + Uri.encode(simpleFileName));
                }
            } else if(!newContentIds.contains(contentId)) {
                // The local copy is reused even when the language differs; only a same-language
                // copy with a non-null path is migrated.
                old = repo.Contents.getLatestContentById(contentId, language);
                if(old != null) {
                    String oldCopy = old.getLocalCopy();
                    content.setLocalCopy(oldCopy);
                    if(oldCopy != null && ObjUtils.eq(language, old.getLanguage())) {
                        // If we have an old copy, and it was for the same language,
                        // then we will migrate and retain the last-updated date.
                        // Otherwise, we won't migrate and we'll allow the content handler
                        // to set the last-updated date upon retrieval.
                        migrate[0] = old;
                        content.setLastUpdated(old.getLastUpdated());
                    }
                }
            }

            // Now set the remaining fields from their respective attributes
            content.setAssetType(attributes.getValue("assetType").toUpperCase(Locale.US));
            // Only "y", in any case, counts as true. A missing attribute means false.
            boolean includeInNavigation = "y".equalsIgnoreCase(attributes.getValue("includeInNavigation"));
            content.setIncludeInNavigation(includeInNavigation);

            content.setTitle(attributes.getValue("title"));
            content.setAggressiveDownload("y".equalsIgnoreCase(attributes.getValue("aggressiveDownload")));
            content.setSiteUrl(attributes.getValue("siteUrl"));
            content.setWebSiteUrl(attributes.getValue("wwwSiteUrl"));
            // Ratings follow the app resource flag, not the manifest.
            content.setRatingsEnabled(ctx.getResources().getBoolean(R.bool.page_ratings_active));

            // now to set the navigation data
            // Note, if the parent set for this one doesn't exist, we just dont set.
            ParentData parent = parents.lastElement();
            // addChild runs before the count is read, so the first navigable "P" child gets order
            // 1. A navigable child of another type gets the count of "P" siblings before it, e.g.
            // P, P, then X gives X order 2.
            parent.addChild(content);
            if(includeInNavigation) {
                content.setOrderInLevel(parent.getNumNavigableChildren());
                content.setPageNumber(pageNumber++);
            }
            if(parent.getContentId() != null) {
                // The lookup needs the parent saved under this same manifest version; if it is not
                // found, the parent is left unset.
                Content c = repo.Contents.getContentById(parent.getContentId(), language, manifestVersion);
                if(c != null)
                    content.setParent(c);
            }

            // Finally, if we have an old version, we will migrate the last-viewed
            // date and page dom as well as its ratings.
            if(migrate[0] != null) {
                // old is non-null here, because migrate[0] is only set from old.
                content.setLastViewed(old.getLastViewed());
                content.setLatestDom(old.getLatestDom());
                if(content.isRatingsEnabled()) {
                    content.setRating(old.getRating());
                    content.setRatingSubmitted(old.isRatingSubmitted());
                }
            }
        }
        return content;
    }

    private void endContent(String uri, String localName, String qName) {

    }

    private void startChildren(String uri, String localName, String qName, Attributes attributes) {
        ParentData d = new ParentData();
        d.setContentId(currentContentId);
        // The entry is popped at the matching end tag, so nesting depth follows the XML.
        parents.push(d);
    }

    private void endChildren(String uri, String localName, String qName) {
        parents.pop();
    }

    private void startManifest(String uri, String localName, String qName, Attributes attributes) {
        // The table is cleared only when a manifest version is already known here and no data
        // version is stored yet.
        if(manifestVersion != null) {
            // If there is no data version in prefs yet, clear the db out
            // (otherwise it will be inserting duplicate records).
            Date currentDataVersion = Common.getCurrentDataVersion(ctx);
            if(currentDataVersion == null) {
                repo.Contents.deleteAll(ctx);
            }
        }
    }

    private void endManifest(String uri, String localName, String qName) {
        // Now remove all versions except the ones worth keeping.
        Date[] knownVersions = ContentService.getSavableVersions(ctx, repo, manifestVersion);
        repo.Contents.deleteExcept(ctx, knownVersions);
    }

    public void characters(char [] ch, int start, int length) {
        // Element text is not used; this handler reads only attributes.
        if(currentElement) {
            currentElement = false;
        }
    }

    /**
     * @param xml The input stream we are expected to read.
     * @return the number of content elements found. This may or may not
     *         be equal to the number of rows created since we may find
     *         the row already exists after a prior download.
     */
    public int parseXml(InputStream xml) {
        // The count is reset on each call. After a parse error it holds the contents seen before
        // the failure.
        contentCount = 0;
        try
        {
            //get a factory
            SAXParserFactory spf = SAXParserFactory.newInstance();

            //get a new instance of parser
            SAXParser sp = spf.newSAXParser();

            //parse the file and also register this class for call backs
            XMLReader xr = sp.getXMLReader();
            // External entities are turned off so the manifest cannot pull in outside files or
            // URLs.
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            xr.setContentHandler(this);
            InputSource is = new InputSource();
            is.setByteStream(xml);
            xr.parse(is);

        } catch (Exception e) {
            Log.e(TAG, "Error parsing xml: " + e);
            e.printStackTrace();
        }
        return contentCount;
    }

    public void persistLastUpdated() {
        // Writes nothing if the parsed manifest had no last_content_update_date setting.
        if(manifestVersion != null) {
            SettingsPreference lU = repo.SettingsPreferences.getSettingsPreferenceByKey("last_content_update_date");
            if(lU == null) {
                lU = new SettingsPreference();
                lU.setKey("last_content_update_date");
            }
            // Stored as epoch milliseconds, the same format startSetting parses.
            lU.setValue(Long.toString(manifestVersion.getTime()));
            repo.SettingsPreferences.save(lU);
            Log.i(TAG, "lu: persisted last content update " + manifestVersion);
        }
    }

    public Date getManifestVersion() {
        return manifestVersion;
    }
}
