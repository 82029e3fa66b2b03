/*
 * Shows a doctor's gift orders as a paged list with pull-down refresh, pull-up load-more and
 * per-row deletion. Each request runs on a new worker thread that calls the server through
 * HttpHelper, parses the reply with JSONUtil and posts it as a Message to mhandler. mhandler was
 * created on the thread that built the fragment, which is the activity's UI thread, so list_map,
 * pageNumber, lastPage and the views are changed only there. Refresh always loads page 1 and
 * replaces the list, load-more asks for the page after pageNumber and appends, and deletion
 * removes the clicked row once the server confirms.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.regardgift;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.AsynImageLoader;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.ClassMethodFieldName;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.Log;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * @FileName cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.regardgift.RegardGiftMainFragment.java
 */
public class RegardGiftMainFragment extends Fragment implements View.OnClickListener {

    /**
     * Used only as the tag for the pull-gesture log lines.
     */
    private final String TAG = ClassMethodFieldName.getCurrentClassName();
    /**
     * Values for Message.what; mhandler picks its branch from these, so the four must stay
     * distinct.
     */
    private static final int UpdateList = 10;
    private static final int Return_DEL_Item = 11;
    private final int RefreshComplete = 12;
    private final int LoadMore = 13;

    private AsynImageLoader img_loader;
    private PullToRefreshListView mPullRefreshListView;
    /**
     * The rows on screen. The adapter keeps a reference to this same list, so an append made here
     * is what the ListView shows once the adapter is notified.
     */
    private List<Map<String, Object>> list_map = new ArrayList<Map<String, Object>>();
    /**
     * Scratch copy of the reply's "data" object, read for the paging fields and the row list.
     */
    private Map<String, Object> map_obj = new HashMap<String, Object>();
    private ListView mListView;
    private TextView txt_null_content;
    private CustomAdapter adapter;

    /**
     * Taken from the last successful reply; lastPage being true makes loadMore skip the request.
     */
    private boolean firstPage = false, lastPage = false;
    /**
     * Page number the server reported last. Load-more asks for this plus one: after a refresh that
     * reports page 1, the next pull-up requests page 2.
     */
    private int pageNumber = 1;
    /**
     * pageSize is sent as text on every list request, so each page holds up to 20 rows.
     */
    private String paymentType = "", pageSize = "20";

    /**
     * Reloads page 1 on every resume, so the list is fresh after returning from another screen;
     * the empty map adds no extra query parameters.
     */
    @Override
    public void onResume() {
        HashMap<String, String> map = new HashMap<String, String>();
        updateList(map);
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.regardgift_fragment, container, false);
        txt_null_content = (TextView) view.findViewById(R.id.txt_null_content);

        // The adapter is built from the current list_map, which starts empty, so the list shows
        // nothing until the first reply arrives.
        adapter = new CustomAdapter(getActivity(), R.layout.include_listitem_style_gift, list_map);
        mPullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.regardgift_listview);
        // BOTH turns on the header gesture (refresh) and the footer gesture (load more); each
        // proxy below labels only one of the two ends.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        mPullRefreshListView.getLoadingLayoutProxy(true, false).setPullLabel(getString(R.string.pull_to_refresh));
        mPullRefreshListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getString(R.string.refreshing));
        mPullRefreshListView.getLoadingLayoutProxy(true, false).setReleaseLabel(getString(R.string.release_to_refresh));

        mPullRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel(getString(R.string.pull_to_load));
        mPullRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getString(R.string.loading));
        mPullRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel(getString(R.string.release_to_load));

        // OnRefreshListener2 reports the two directions separately, so pulling down and pulling up
        // can start different requests.
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                Log.i(TAG, "pull-to-refresh");
                HashMap<String, String> map = new HashMap<String, String>();
                updateList(map);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                Log.i(TAG, "pull-to-load-more");
                HashMap<String, String> map = new HashMap<String, String>();
                loadMore(map);
            }
        });
        mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible() {
            }
        });

        // The adapter goes on the inner ListView that PullToRefreshListView wraps, not on the
        // wrapper itself.
        mListView = mPullRefreshListView.getRefreshableView();
        mListView.setAdapter(adapter);
        return view;
    }

    /**
     * Fetches page 1 on a worker thread, since Android does not allow network calls on the UI
     * thread. The caller's entries are copied first and the fixed keys are put after them, so a
     * caller cannot replace resultType, token, pageNumber or pageSize.
     */
    private void updateList(final HashMap<String, String> map) {
        Thread thread = new Thread() {

            @Override
            public void run() {
                HashMap<String, String> param = new HashMap<String, String>();
                param.putAll(map);
                param.put("resultType", "json");
                param.put("token", PublicParams.Token);
                param.put("pageNumber", "1");
                param.put("pageSize", pageSize);
                JSONObject json = HttpHelper.HttpGetConnHelp(RegardGiftMainFragment.this.getActivity(),
                        "/api/doctor/expsGift/index?", param, null);
                Map<String, Object> map1 = JSONUtil.getMap(json.toString());
                // obtainMessage takes a Message from the shared pool and sets mhandler as its
                // target.
                Message msg = mhandler.obtainMessage();
                msg.what = UpdateList;
                msg.obj = map1;
                mhandler.sendMessage(msg);
            }
        };
        thread.start();
    }

    private void loadMore(final HashMap<String, String> map) {
        // At the end of the list no request is sent, but the footer spinner still has to be
        // stopped, which cancelRefresh does through the handler.
        if (this.lastPage) {
            cancelRefresh();
            Utils.showToast(getActivity(), getString(R.string.end_of_list));
        } else {
            Thread thread = new Thread() {

                @Override
                public void run() {
                    HashMap<String, String> param = new HashMap<String, String>();
                    param.putAll(map);
                    param.put("resultType", "json");
                    param.put("token", PublicParams.Token);
                    // The page after the one last shown; pageNumber itself changes only when the
                    // reply is handled.
                    param.put("pageNumber", (RegardGiftMainFragment.this.pageNumber + 1) + "");
                    param.put("pageSize", pageSize);
                    JSONObject json = HttpHelper.HttpGetConnHelp(RegardGiftMainFragment.this.getActivity(),
                            "/api/doctor/expsGift/index?", param, null);
                    Map<String, Object> map1 = JSONUtil.getMap(json.toString());
                    Message msg = mhandler.obtainMessage();
                    msg.what = LoadMore;
                    msg.obj = map1;
                    mhandler.sendMessage(msg);
                }
            };
            thread.start();
        }
    }

    /**
     * Posting RefreshComplete rather than calling onRefreshComplete directly delays the call until
     * the current refresh callback has returned.
     */
    private void cancelRefresh() {
        Message msg = mhandler.obtainMessage();
        msg.what = RefreshComplete;
        mhandler.sendMessage(msg);
    }

    /**
     * Runs on the UI thread and is the only place that changes the list state and views after a
     * request. A retCode of 0 shows the server's retMsg, or PublicParams.OptFailed if it has none.
     * A retCode of 1 applies the data. Any other value leaves the screen unchanged.
     */
    private Handler mhandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UpdateList:
                    // The spinner is stopped before the result is checked, so it also stops on a
                    // failure reply.
                    mPullRefreshListView.onRefreshComplete();
                    if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
                        // 代表操作失败
                        Utils.showToast(
                                getActivity(),
                                ((Map<String, Object>) msg.obj).get("retMsg") == null ? PublicParams.OptFailed
                                        : ((Map<String, Object>) msg.obj).get("retMsg").toString());
                    } else if (((Map<String, Object>) msg.obj).get("retCode").equals(1)) {
                        // 代表返回有数据
                        map_obj = JSONUtil.getMap(((Map<String, Object>) msg.obj).get("data").toString());

                        // The "data" object supplies firstPage, lastPage, pageNumber and list; a
                        // missing key makes toString throw here.
                        firstPage = Boolean.valueOf(map_obj.get("firstPage").toString());
                        lastPage = Boolean.valueOf(map_obj.get("lastPage").toString());
                        pageNumber = Integer.valueOf(map_obj.get("pageNumber").toString());
                        // Replaces the list, which drops any rows added earlier by load-more, and
                        // hands the new list to the adapter so both point to the same object
                        // again.
                        list_map = JSONUtil.getList(map_obj.get("list").toString());
                        // Only map_obj is emptied; the row list was already built from its "list"
                        // value on the line above.
                        map_obj.clear();
                        adapter.notifyDataSetChanged(list_map);
                    }
                    break;
                case LoadMore:
                    // The spinner is stopped before the result is checked, so it also stops on a
                    // failure reply.
                    mPullRefreshListView.onRefreshComplete();
                    if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
                        // 代表操作失败
                        Utils.showToast(
                                getActivity(),
                                ((Map<String, Object>) msg.obj).get("retMsg") == null ? PublicParams.OptFailed
                                        : ((Map<String, Object>) msg.obj).get("retMsg").toString());
                    } else if (((Map<String, Object>) msg.obj).get("retCode").equals(1)) {
                        // 代表返回有数据
                        map_obj = JSONUtil.getMap(((Map<String, Object>) msg.obj).get("data").toString());

                        // Updates paging from this page's reply. For example, if page 2 arrives
                        // with lastPage true, the next pull-up only shows the end-of-list toast.
                        firstPage = Boolean.valueOf(map_obj.get("firstPage").toString());
                        lastPage = Boolean.valueOf(map_obj.get("lastPage").toString());
                        pageNumber = Integer.valueOf(map_obj.get("pageNumber").toString());

                        List<Map<String, Object>> tmp_list = new ArrayList<Map<String, Object>>();
                        tmp_list = JSONUtil.getList(map_obj.get("list").toString());
                        // An empty page leaves the list as it was and only tells the user the end
                        // is reached.
                        if (tmp_list.isEmpty()) {
                            Utils.showToast(getActivity(), getString(R.string.end_of_list));
                        } else {
                            // Appends to the same list object the adapter holds, then notifies it
                            // so the new rows are drawn.
                            list_map.addAll(tmp_list);
                            adapter.notifyDataSetChanged(list_map);
                        }
                    }
                    break;
                case RefreshComplete:
                    mPullRefreshListView.onRefreshComplete();
                    break;
                case Return_DEL_Item:
                    // Unlike the list branches, this one calls toString on retMsg without a null
                    // check and does not touch the spinner.
                    if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
                        // 代表操作失败
                        Utils.showToast(getActivity(), ((Map<String, Object>) msg.obj).get("retMsg").toString());
                    } else if (((Map<String, Object>) msg.obj).get("retCode").equals(1)) {
                        // 代表返回成功
                        map_obj = JSONUtil.getMap(((Map<String, Object>) msg.obj).get("data").toString());
                        // arg1 holds the row index captured when the delete button was clicked.
                        int position = msg.arg1;
                        System.out.println("delete-->" + position);
                        // The row is removed locally only after the server returns retCode 1.
                        // Deleting index 3 of 5 rows leaves 4 rows, and the next line scrolls to
                        // index 2.
                        list_map.remove(position);
                        adapter.notifyDataSetChanged(list_map);
                        if (adapter.getCount() > 0) {
                            mListView.setSelection(position - 1);
                        }
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Sends only orderID (plus resultType and token) to the delete endpoint. The row index travels
     * in arg1 so the handler knows which local row to remove.
     */
    private void delItem(final int position, final HashMap<String, String> map) {
        Thread thread = new Thread() {

            @Override
            public void run() {
                HashMap<String, String> param = new HashMap<String, String>();
                param.putAll(map);
                param.put("resultType", "json");
                param.put("token", PublicParams.Token);
                JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),
                        "/api/doctor/expsGift/delete?", param, null);
                Map<String, Object> map1 = JSONUtil.getMap(json.toString());
                Message msg = mhandler.obtainMessage();
                msg.what = Return_DEL_Item;
                msg.arg1 = position;
                msg.obj = map1;
                mhandler.sendMessage(msg);
            }
        };
        thread.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_listitem_style_del:
                // getView sets the button's tag to the row index as an Integer, so it is read back
                // through toString and parsed.
                final int position = Integer.valueOf(v.getTag().toString());
                // orderState and orderID come from list_map at that index, which is also the
                // adapter's list after any refresh.
                final int orderState = Integer.valueOf(list_map.get(position).get("orderState").toString());
                final String orderID = list_map.get(position).get("orderID").toString();
                System.out.println("click btn_listitem_style_del position=" + position + ". orderState=" + orderState);
                // Only states 2, 3 and 4 send a delete request; states 0, 1 and any other value do
                // nothing on click.
                switch (orderState) {
                    case 0:
                        break;
                    case 1:
                        break;
                    case 2: {
                        // 删除
                        HashMap<String, String> param = new HashMap<String, String>();
                        param.put("orderID", orderID);
                        delItem(position, param);
                    }
                        break;
                    case 3: {
                        // 删除，待支付
                        HashMap<String, String> param = new HashMap<String, String>();
                        param.put("orderID", orderID);
                        delItem(position, param);
                    }
                        break;
                    case 4: {
                        // 删除，无效
                        HashMap<String, String> param = new HashMap<String, String>();
                        param.put("orderID", orderID);
                        delItem(position, param);
                    }
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Binds each order map in its list to one row of include_listitem_style_gift. The list is held
     * by reference and is replaced only through notifyDataSetChanged(List).
     */
    class CustomAdapter extends BaseAdapter implements ListAdapter {

        private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        private int resource;
        private Context context;
        private ViewHolder holder = null;

        public CustomAdapter(Context activity, int R_layout_id, List<Map<String, Object>> list_map) {
            // 初始化
            this.context = activity;
            // The list is stored by reference and is not copied, which keeps it the same object as
            // the fragment's list_map.
            this.list = list_map;
            this.resource = R_layout_id;
            // Sets the fragment's img_loader field, which getView then uses to load each row's
            // picture.
            img_loader = AsynImageLoader.instance();
        }

        /**
         * Overload that swaps in the list to show, switches the "no content" text on when the list
         * is empty and off otherwise, and then asks the ListView to redraw.
         */
        public void notifyDataSetChanged(List<Map<String, Object>> list) {
            // 更新数据
            this.list = list;
            if (list.isEmpty()) {
                txt_null_content.setVisibility(View.VISIBLE);
            } else {
                txt_null_content.setVisibility(View.GONE);
            }
            super.notifyDataSetChanged();
        }

        public List<Map<String, Object>> getListSet() {
            return list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable key, so the row index serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view has its child views looked up once and stored in a ViewHolder set as
            // the view's tag. A recycled row reuses that holder and skips the lookups.
            if (convertView == null) {
                synchronized (RegardGiftMainFragment.this) {
                    convertView = getActivity().getLayoutInflater().inflate(resource, parent, false);
                    holder = new ViewHolder();
                    holder.txt1 = (TextView) convertView.findViewById(R.id.listitem_style_gift_item1);
                    holder.txt2 = (TextView) convertView.findViewById(R.id.listitem_style_gift_item2);
                    holder.txt3 = (TextView) convertView.findViewById(R.id.listitem_style_gift_item3);
                    holder.txt4 = (TextView) convertView.findViewById(R.id.listitem_style_gift_item4);
                    holder.txt5 = (TextView) convertView.findViewById(R.id.listitem_style_gift_item5);
                    holder.txt6 = (TextView) convertView.findViewById(R.id.listitem_style_gift_item6);
                    holder.txt7 = (TextView) convertView.findViewById(R.id.txt_listitem_style_giftstatus);
                    holder.imgview = (ImageView) convertView.findViewById(R.id.imgview_regardgift_gift);
                    holder.btn = (Button) convertView.findViewById(R.id.btn_listitem_style_del);
                    convertView.setTag(holder);
                }
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // 异步加载图片，加载完成前显示默认图片
            img_loader.showImageAsyn(holder.imgview, list.get(position).get("giftPicture").toString(),
                    R.drawable.white_flower);
            holder.txt1.setText(list.get(position).get("orderID").toString());
            holder.txt2.setText(list.get(position).get("createTime").toString());
            holder.txt3.setText(list.get(position).get("amount").toString());
            holder.txt4.setText(list.get(position).get("giftMessage").toString());
            holder.txt5.setText(list.get(position).get("fromName").toString());
            holder.txt6.setVisibility(View.GONE);
            // The tag is set again on every bind because a recycled row view can now stand for a
            // different index than the one it was first built for.
            holder.btn.setOnClickListener(RegardGiftMainFragment.this);
            holder.btn.setTag(position);
            int orderState = Integer.valueOf(list.get(position).get("orderState").toString());
            System.out.println(orderState);
            // orderState picks the status text and the button label: 0 and 1 offer an action, 2 to
            // 4 hide the button, 5 shows the same label in both views, and other values clear
            // both.
            switch (orderState) {
                case 0:
                    holder.txt7.setText("待确认");
                    holder.btn.setText("确认");
                    break;
                case 1:
                    holder.txt7.setText("待执行");
                    holder.btn.setText("执行");
                    break;
                case 2:
                    holder.txt7.setText("");
                    holder.btn.setText("删除");
                    holder.btn.setVisibility(View.GONE);
                    break;
                case 3:
                    holder.txt7.setText("待支付");
                    holder.btn.setText("删除");
                    holder.btn.setVisibility(View.GONE);
                    break;
                case 4:
                    holder.txt7.setText("无效");
                    holder.btn.setText("删除");
                    holder.btn.setVisibility(View.GONE);
                    break;
                case 5:
                    holder.txt7.setText("全部");
                    holder.btn.setText("全部");
                    break;
                default:
                    holder.txt7.setText("");
                    holder.btn.setText("");
                    break;
            }
            return convertView;
        }

        class ViewHolder {
            private TextView txt1, txt2, txt3, txt4, txt5, txt6, txt7;
            private ImageView imgview;
            private Button btn;
        }

    }

}
