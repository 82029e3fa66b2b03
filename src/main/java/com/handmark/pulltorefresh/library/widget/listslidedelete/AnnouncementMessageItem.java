package com.handmark.pulltorefresh.library.widget.listslidedelete;

/**
 * 公告列表的一行：公告内容、发布时间、公告ID、逻辑删除标记，以及显示它的 SlideView。
 * Public mutable holder; every field stays at its default until a caller assigns it.
 */
public class AnnouncementMessageItem {
    public SlideView slideView;
    public String id;
    public String notesContent;
    public String createTime;
    /** 0 = 正常，其他值 = 已被逻辑删除 */
    public int isDeleted;
}
