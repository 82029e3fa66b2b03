/*
 * Plain holder for one list item's string fields and the SlideView tied to that item, all public
 * and directly assigned.
 */
package com.handmark.pulltorefresh.library.widget.listslidedelete;

public class MyPaperItem {
    public SlideView slideView;
    public String id;
    public String createTime;
    public String articleName;
    public String articleSummary;
    public String preView;
}
