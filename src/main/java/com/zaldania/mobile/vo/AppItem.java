/*
 * Describes one row of an app list: a row kind and label that never change, plus an optional
 * subtype, section and list positions, and the app objects attached to the row. The constructors
 * differ only in which optional fields they fill.
 */
package com.zaldania.mobile.vo;

import com.zaldania.mobile.common.AppItemTypes;

public class AppItem {
    
    /**
     * Row kinds stored in type: ITEM is 0, SECTION is 1 and NO_CONTENT is 2.
     */
    public static final int SECTION   = 1;
    public static final int ITEM      = 0;
    public static final int NO_CONTENT = 2;
    
    /**
     * type and text are fixed at construction, while every other field can be changed later.
     */
    final public int type;
    final public String text;
    public AppItemTypes subType;
    public int sectionPosition;
    public int listPosition;
    public AppsAppInfoVO appInfoVO;
    public AppsAppVO appVO;
    
    public AppItem(int type, String text, AppItemTypes subType, int sectionPosition, int listPosition) {
        
        this.type = type;
        this.text = text;
        this.subType = subType;
        this.sectionPosition = sectionPosition;
        this.listPosition = listPosition;
    }
    
    /**
     * Constructors that take no positions leave sectionPosition and listPosition at 0. Those
     * without subType leave it null, and no constructor sets appInfoVO or appVO.
     */
    public AppItem(int type, String text, AppItemTypes subType) {
        
        this.type = type;
        this.text = text;
        this.subType = subType;
    }
    
    public AppItem(int type, String text, int sectionPosition, int listPosition) {
        
        this.type = type;
        this.text = text;
        this.sectionPosition = sectionPosition;
        this.listPosition = listPosition;
    }
    
    public AppItem(int type, String text) {
        
        this.type = type;
        this.text = text;
    }
    
    @Override
    public String toString() {
        
        return "ReportItem [Type=" + type + ", Text=" + text + ", Sub Type=" + subType + ", Section Position=" + sectionPosition + ", List Position=" + listPosition + "]";
    }
}
