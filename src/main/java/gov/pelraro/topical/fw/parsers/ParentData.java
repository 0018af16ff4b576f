/*
 * Keeps per-parent counts for the children read under one manifest element; ManifestXmlHandler
 * pushes one of these per children element and pops it at the end tag.
 */
package gov.pelraro.topical.fw.parsers;

import gov.pelraro.topical.fw.models.Content;

class ParentData {
    private String contentId;
    private int numChildren;
    private int numNavigableChildren;

    /**
     * @return the contentId
     */
    public String getContentId() {
        return contentId;
    }

    /**
     * @param contentId the contentId to set
     */
    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public void addChild(Content c) {
        numChildren++;
        // Only navigable children with asset type "P" are counted, and startContent calls this
        // before reading the count, so the first such page under a parent gets order 1.
        if(c.isIncludeInNavigation() && c.getAssetType().equals("P"))
            numNavigableChildren++;
    }

    /**
     * @return the numChildren
     */
    public int getNumChildren() {
        return numChildren;
    }

    /**
     * @return the numNavigableChildren
     */
    public int getNumNavigableChildren() {
        return numNavigableChildren;
    }

}
