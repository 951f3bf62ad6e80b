/*
 * Row of the "note_draft_file" table describing one file of a draft note: its path, length, index,
 * upload result text, and picture height and width.
 */
package com.brinotro.xdddev.jia.entity;

import com.brinotro.xdddev.jia.annotation.Column;
import com.brinotro.xdddev.jia.annotation.Table;

@Table("note_draft_file")
public class NoteDraftFile extends AbstractEntity {

    /**
     * These codes are chars while fileType is an int, so the stored value is the char's code
     * point.
     */
    public static final char TYPE_IMAGE = 'i';
    public static final char TYPE_AUDIO = 'a';
    public static final char TYPE_VIDEO = 'v';
    public static final char TYPE_BINARY = 'b';

    @Column
    public String noteId;

    @Column
    public int fileType;

    @Column
    public String filePath;

    @Column
    public int len;

    @Column
    public int fileIndex;

    @Column
    public String upResult;
    
    
    @Column
    public int picHeight;
    
    @Column
    public int picWidth;

}
