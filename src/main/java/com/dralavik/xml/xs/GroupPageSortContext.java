/*
 * Mutable record of where a sort applies: an xpath string, an int type code, and group and page
 * coordinates. The four-argument constructor sets only xpath, type, group level and group id, so
 * the three page fields keep their initial -1. The seven-argument constructor sets every field. No
 * getter or setter checks ranges.
 */
package com.dralavik.xml.xs;

public class GroupPageSortContext {

    private String xpath;               // xpath into containing element 
    private int type;                   // page, group, doc
    /**
     * Every numeric coordinate starts at -1, which is what a caller reads back for any value never
     * supplied through a constructor or setter.
     */
    private int groupLevel = -1;        // group level
    private int groupId = -1;           // group return id
    private int pageLevel = -1;         // page level
    private int pageId = -1;            // page return id in the logical group
    private int pageIndex = -1;         // index of PB element


    public GroupPageSortContext(String xpath, int type, int groupLevel, int groupId) {
        this.xpath = xpath;
        this.type = type;
        this.groupLevel = groupLevel;
        this.groupId = groupId;
    }
    
    /**
     * Used when page coordinates are known; passing -1 for any of them gives the same value the
     * shorter constructor leaves.
     */
    public GroupPageSortContext(String xpath, int type, int groupLevel, int groupId, 
        int pageLevel, int pageId, int pageIndex) {
            
        this.xpath = xpath;
        this.type = type;
        this.groupLevel = groupLevel;
        this.groupId = groupId;
        this.pageLevel = pageLevel;
        this.pageId = pageId;
        this.pageIndex = pageIndex;
    }
    
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getGroupLevel() {
        return groupLevel;
    }

    public void setGroupLevel(int groupLevel) {
        this.groupLevel = groupLevel;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getPageLevel() {
        return pageLevel;
    }

    public void setPageLevel(int pageLevel) {
        this.pageLevel = pageLevel;
    }

    public int getPageId() {
        return pageId;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public String getXpath() {
        return xpath;
    }

    public void setXpath(String xpath) {
        this.xpath = xpath;
    }   
}
