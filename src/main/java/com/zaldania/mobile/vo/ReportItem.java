/*
 * One row of a report list: a fixed kind and label, an optional subtype and positions, and the
 * time or app data attached to the row. The constructors differ only in which optional fields they
 * set.
 */
package com.zaldania.mobile.vo;

import com.zaldania.mobile.common.ReportItemTypes;

public class ReportItem {
    
    /**
     * Row kinds stored in type: ITEM is 0 and SECTION is 1.
     */
    public static final int SECTION   = 1;
    public static final int ITEM      = 0;
    
    final public int type;
    final public String text;
    public ReportItemTypes subType;
    public int sectionPosition;
    public int listPosition;
    /**
     * No constructor sets timeVO or appVO, so both stay null until assigned.
     */
    public WeekDayTimeVO timeVO;
    public ReportAppVO appVO;
    
    public ReportItem(int type, String text, ReportItemTypes subType, int sectionPosition, int listPosition) {
        
        this.type = type;
        this.text = text;
        this.subType = subType;
        this.sectionPosition = sectionPosition;
        this.listPosition = listPosition;
    }
    
    /**
     * Constructors without positions leave them at 0, and those without subType leave it null.
     */
    public ReportItem(int type, String text, ReportItemTypes subType) {
        
        this.type = type;
        this.text = text;
        this.subType = subType;
    }
    
    public ReportItem(int type, String text, int sectionPosition, int listPosition) {
        
        this.type = type;
        this.text = text;
        this.sectionPosition = sectionPosition;
        this.listPosition = listPosition;
    }
    
    public ReportItem(int type, String text) {
        
        this.type = type;
        this.text = text;
    }
    
    @Override
    public String toString() {
        
        return "ReportItem [Type=" + type + ", Text=" + text + ", Sub Type=" + subType + ", Section Position=" + sectionPosition + ", List Position=" + listPosition + "]";
    }
}
