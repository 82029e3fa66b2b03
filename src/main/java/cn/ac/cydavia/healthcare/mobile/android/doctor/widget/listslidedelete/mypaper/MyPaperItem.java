package cn.ac.cydavia.healthcare.mobile.android.doctor.widget.listslidedelete.mypaper;

/**
 * Public mutable holder; every field stays null until a caller assigns it.
 */
public class MyPaperItem {
    public SlideView slideView;
    public String articleID;
    public String createTime;
    public String articleName;
    public String articleSummary;
    public String preView;
}
