/*
 * Shows one phone-consultation order, lets the doctor pick a call day and time, and then confirm
 * or cancel the order. onStart sends the order ID and type from the fragment arguments to a detail
 * request on a worker thread. Each of the three request methods posts its parsed reply to
 * mhandler, and the message's what code selects how that reply is handled. A successful detail
 * reply fills map_obj, days and list_days and then redraws the views; the date and time pickers
 * read those same fields later. Confirming sends whatever day and time content10 and content11
 * show at that moment, and a successful confirm or cancel finishes the host activity.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.work.tobeconfirm;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.casehistory.CaseHistoryActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.ActivityCustomDialogStrList;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.CustomActivityDialog3;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.Log;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.universalimageloader.ImageLoaderUtils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as the single click listener for its three buttons and the two picker text views; onClick
 * tells them apart by view ID.
 */
public class PhoneCallFragment extends Fragment implements View.OnClickListener {
    private ImageView iv_head;
    private TextView txt_username;
    private TextView txt_date;
    private TextView content1;
    private TextView content2;
    private TextView content3;
    private TextView content4;
    private TextView content5;
    private TextView content6;
    private TextView content7;
    private TextView content8;
    private TextView content9;
    private TextView content10_5;
    private TextView content10;
    private TextView content11;
    private LinearLayout ly_hints;
    private TextView tv_title;
    private RelativeLayout ry_btns;
    private Button btn_view_case;
    private Button btn_cancel;
    private Button btn_confirm;

    /**
     * Values for Message.what, one per request, so handleMessage knows which server reply a
     * message carries.
     */
    protected static final int GET_DOCTOR = 10;
    protected static final int Return_CancelOrder = 11;
    protected static final int Return_ConfirmOrder = 12;
    /**
     * Parsed "data" object of the last successful detail reply; it is empty until then, and both
     * updateView and gotoCaseHistoryActivity read it.
     */
    private Map<String, Object> map_obj = new HashMap<String, Object>();
    private Map<String, Object> map_days = new HashMap<String, Object>();
    /**
     * One map per call day from the reply's "days" array; the map at index i is keyed by the day
     * name that list_days holds at index i, and its value is a JSON array of time slots.
     */
    private List<Map<String, Object>> days = new ArrayList<Map<String, Object>>();
    /**
     * Day names shown by both date pickers, in the same order as days, so one picker position
     * indexes both lists.
     */
    private List<Object> list_days = new ArrayList<Object>();
    /**
     * Slots of the most recently read day; it is refilled each time a day is chosen or the time
     * picker opens.
     */
    private List<Object> list_callTime = new ArrayList<Object>();
    /**
     * Index into days and list_days of the day whose slots the time picker offers.
     */
    private int days_position = 0;
    /**
     * Fragment arguments, stored in onStart and read again when confirming, cancelling or opening
     * the case history.
     */
    private Bundle bundle;

    private TextView mybalance_title;

    private TextView mybalance_subtitle;

    private LinearLayout recommendawards_head;

    private Button btn_mybalance_recharge;

    private String str_mybalance_title;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    /**
     * Every text field starts with the placeholder string so the screen is filled before the
     * detail reply arrives; updateView later replaces most of them, but content6 and content8 keep
     * the placeholder.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ly_phonecall, container, false);
        iv_head = (ImageView) v.findViewById(R.id.iv_registeredjiase_head);
        txt_username = (TextView) v.findViewById(R.id.txt_friendlist_username);
        txt_username.setText(getString(R.string.default_str));
        txt_date = (TextView) v.findViewById(R.id.txt_friendlist_date);
        txt_date.setVisibility(View.GONE);
        content1 = (TextView) v.findViewById(R.id.registeredjiase_content1);
        content2 = (TextView) v.findViewById(R.id.registeredjiase_content2);
        content3 = (TextView) v.findViewById(R.id.registeredjiase_content3);
        content4 = (TextView) v.findViewById(R.id.registeredjiase_content4);
        content5 = (TextView) v.findViewById(R.id.registeredjiase_content5);
        content6 = (TextView) v.findViewById(R.id.registeredjiase_content6);
        content7 = (TextView) v.findViewById(R.id.registeredjiase_content7);
        content8 = (TextView) v.findViewById(R.id.registeredjiase_content8);
        content9 = (TextView) v.findViewById(R.id.registeredjiase_content9);
        content10_5 = (TextView) v.findViewById(R.id.registeredjiase_content10_5);
        content10 = (TextView) v.findViewById(R.id.registeredjiase_content10);
        content11 = (TextView) v.findViewById(R.id.registeredjiase_content11);
        ly_hints = (LinearLayout) v.findViewById(R.id.ly_hints);
        ly_hints.setVisibility(View.VISIBLE);
        ry_btns = (RelativeLayout) v.findViewById(R.id.ry_btns);
        ry_btns.setVisibility(View.VISIBLE);
        content1.setText(getString(R.string.default_str));
        content2.setText(getString(R.string.default_str));
        content3.setText(getString(R.string.default_str));
        content4.setText(getString(R.string.default_str));
        content5.setText(getString(R.string.default_str));
        content6.setText(getString(R.string.default_str));
        content7.setText(getString(R.string.default_str));
        content8.setText(getString(R.string.default_str));
        content9.setText(getString(R.string.default_str));
        content10_5.setText(getString(R.string.default_str));
        content10.setText(getString(R.string.default_str));
        content11.setText(getString(R.string.default_str));
        btn_view_case = (Button) v.findViewById(R.id.btn_view_case);
        btn_cancel = (Button) v.findViewById(R.id.btn_cancel);
        btn_confirm = (Button) v.findViewById(R.id.btn_confirm);
        btn_view_case.setOnClickListener(this);
        // content10 and content11 are clickable so they can open the day and time pickers handled
        // in onClick.
        content10.setOnClickListener(this);
        content11.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        btn_confirm.setText(getString(R.string.confirm));
        btn_confirm.setOnClickListener(this);
        return v;
    }
    /**
     * Runs on every start, so returning to this screen requests the order again and, on success,
     * resets the shown day, time and days_position to the server's values.
     */
    @Override public void onStart( ) {
        // The arguments must be present and carry the string "orderID" and the int "orderType"; a
        // null bundle throws on the next line.
        bundle = getArguments();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("orderID", bundle.getString("orderID"));
        // The int is sent as text, so 2 becomes "2".
        map.put("orderType", bundle.getInt("orderType") + "");
        getJSONList(map);
        super.onStart();
    }
    /**
     * Copies map_obj into the views. Each key read with toString() must be present in the reply or
     * this throws; only caseViewed may be absent, and its absence disables the case button.
     */
    private void updateView( ) {
        ImageLoader.getInstance().displayImage(HttpHelper.SURL + map_obj.get("pictureUrl").toString(), iv_head, ImageLoaderUtils.options3, ImageLoaderUtils.animateFirstListener);
        txt_username.setText(map_obj.get("nickName").toString());
        content1.setText(map_obj.get("orderID").toString());
        content2.setText(map_obj.get("orderTypeName").toString());
        // Joins price and length with their units, so amount 30 and duration 15 show as "30元15分钟".
        content3.setText(map_obj.get("amount").toString() + "元" + map_obj.get("duration").toString() + "分钟");
        content4.setText(map_obj.get("question").toString());
        content5.setText(map_obj.get("conditionDes").toString());
        content7.setText(map_obj.get("cureMethodDes").toString());
        content9.setText(map_obj.get("notes").toString());
        // Only a value whose text is exactly "1" enables the button; any other value or a missing
        // key disables it.
        if (map_obj.get("caseViewed") != null && map_obj.get("caseViewed").toString().equals("1")) {
            btn_view_case.setEnabled(true);
        } else {
            btn_view_case.setEnabled(false);
        }
        // content10_5 shows day and time together for reading, while content10 and content11 hold
        // them apart because confirming reads those two.
        content10_5.setText(map_obj.get("preCallDate").toString() + " " + map_obj.get("preCallTime").toString());
        content10.setText(map_obj.get("preCallDate").toString());
        content11.setText(map_obj.get("preCallTime").toString());
    }
    /**
     * Adds one item per day, with its item ID set to its index in list_days; onContextItemSelected
     * uses that ID to find the day again.
     */
    @Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("电话咨询时间");
        for (int i = 0; i < list_days.size(); ++ i) {
            menu.add(0, i, 0, list_days.get(i).toString());
        }
    }
    @Override public boolean onContextItemSelected(MenuItem item) {
        System.out.println("clicked " + item.getTitle() + item.getItemId() + " " + getId());
        // Only content10 changes here; days_position and content11 keep their values, so the time
        // picker still offers the slots of the earlier day.
        content10.setText(list_days.get(item.getItemId()).toString());
        return super.onContextItemSelected(item);
    }
    /**
     * Created with no Looper, so it is bound to the looper of the thread that constructs the
     * fragment; the request threads reach the views only by sending messages to it.
     */
    private Handler mhandler = new Handler() {
        @Override public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_DOCTOR:
                    // retCode is compared with the boxed Integer values 0 and 1; any other code or
                    // type matches neither branch, and the reply is dropped without notice.
                    if (((Map<?, ?>) msg.obj).get("retCode").equals(0)) {
                        // 失败
                        Utils.showToast(getActivity(), ((Map<?, ?>) msg.obj).get("retMsg").toString());
                    } else if (((Map<?, ?>) msg.obj).get("retCode").equals(1)) {
                        // 成功
                        map_obj = JSONUtil.getMap(((HashMap<?, ?>) msg.obj).get("data").toString());
                        days = JSONUtil.getList(map_obj.get("days").toString());
                        // Replaces the day names from any earlier load so the pickers match this
                        // reply.
                        list_days = new ArrayList<Object>();
                        for (int i = 0; i < days.size(); i++) {
                            // only the first entry of each day map is used
                            for (Iterator<?> iterator = days.get(i).entrySet().iterator(); iterator.hasNext();) {
                                Map.Entry<String, Object> entry = (Map.Entry<String, Object>) iterator.next();
                                Log.i("", "Key = " + entry.getKey() + ", Value = " + entry.getValue());
                                // For example, days [{"D1": [...]}, {"D2": [...]}] gives list_days
                                // ["D1", "D2"].
                                list_days.add(entry.getKey());
                                break;
                            }
                        }
                        // the time picker follows the day that updateView shows (preCallDate)
                        days_position = Math.max(0, list_days.indexOf(map_obj.get("preCallDate").toString()));
                        updateView();// 修改界面数据
                    }
                    break;
                case Return_CancelOrder:
                    // A reply can arrive after the fragment has left its activity; getActivity()
                    // is then null and the reply is ignored instead of showing a toast or
                    // finishing.
                    if (getActivity() == null) {
                        break;
                    }
                    if (((Map<?, ?>) msg.obj).get("retCode").equals(0)) {
                        // 失败
                        Utils.showToast(getActivity(), ((Map<?, ?>) msg.obj).get("retMsg").toString());
                    } else if (((Map<?, ?>) msg.obj).get("retCode").equals(1)) {
                        // 成功
                        Utils.showToast(getActivity(), PublicParams.OptSucceed);
                        // A cancelled order leaves nothing to act on here, so the host activity is
                        // closed.
                        getActivity().finish();
                    }
                    break;
                case Return_ConfirmOrder:
                    if (getActivity() == null) {
                        break;
                    }
                    if (((Map<?, ?>) msg.obj).get("retCode").equals(0)) {
                        // 失败
                        CustomActivityDialog3 dialog0 = new CustomActivityDialog3(getActivity(), getString(R.string.title), ((Map<?, ?>) msg.obj).get("retMsg").toString(), false, true, new CustomActivityDialog3.OnCustomDialogListener() {
                            @Override public void back(View v) {
                                switch (v.getId()) {
                                    case R.id.btn_confirm:
                                        Log.i("", "btn_confirm");
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                        dialog0.show();
                    } else if (((Map<?, ?>) msg.obj).get("retCode").equals(1)) {
                        // 成功
                        Utils.showToast(getActivity(), PublicParams.OptSucceed);
                        // As with cancel, success closes the host activity.
                        getActivity().finish();
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }

    };
    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_view_case:
                gotoCaseHistoryActivity();
                break;
            case R.id.btn_cancel:
                // The cancel request is sent only when the dialog reports its confirm button; the
                // dialog's own cancel button only logs.
                CustomActivityDialog3 dialog = new CustomActivityDialog3(getActivity(), getString(R.string.title), getString(R.string.notice_cancel_order), true, true, new CustomActivityDialog3.OnCustomDialogListener() {
                    @Override public void back(View v) {
                        switch (v.getId()) {
                            case R.id.btn_cancel:
                                Log.i("", "btn_cancel");
                                break;
                            case R.id.btn_confirm: {
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("orderID", bundle.getString("orderID"));
                                // Only the order ID and orderState "0" are sent; unlike confirm,
                                // no order type, day or time goes with it.
                                map.put("orderState", "0");
                                cancelOrder(map);
                                Log.i("", "btn_confirm");
                                break;
                            }
                            default:
                                break;
                        }
                    }
                });
                dialog.show();
                break;
            case R.id.btn_confirm:
                CustomActivityDialog3 dialog1 = new CustomActivityDialog3(getActivity(), getString(R.string.title), getString(R.string.notice_confirm_order), true, true, new CustomActivityDialog3.OnCustomDialogListener() {
                    @Override public void back(View v) {
                        switch (v.getId()) {
                            case R.id.btn_cancel:
                                Log.i("", "btn_cancel");
                                break;
                            case R.id.btn_confirm: {
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("orderID", bundle.getString("orderID"));
                                map.put("orderType", bundle.getInt("orderType") + "");
                                // Day and time are taken from the displayed text, so a picked
                                // value is sent exactly as shown, and the placeholder string is
                                // sent if no detail reply has loaded.
                                map.put("callDate", content10.getText().toString());
                                map.put("callTime", content11.getText().toString());
                                confirmOrder(map);
                                Log.i("", "btn_confirm");
                                break;
                            }
                            default:
                                break;
                        }
                    }
                });
                dialog1.show();
                break;
            case R.id.registeredjiase_content10:
                // Before a successful detail reply list_days is empty, so both pickers show a
                // toast instead of opening.
                if (list_days == null || list_days.isEmpty()) {
                    Utils.showToast(getActivity(), getString(R.string.list_is_null));
                } else {
                    ActivityCustomDialogStrList dialogList = new ActivityCustomDialogStrList(getActivity(), "通话日期", list_days, new ActivityCustomDialogStrList.OnCustomDialogListener() {
                        @Override public void back(int position) {
                            // Remembered so the time picker on content11 lists the slots of this
                            // day. Until a date is picked it is the loaded preCallDate's day (the
                            // first day if that is not among them).
                            days_position = position;
                            String setDay = list_days.get(position).toString();
                            // Reads the slot array stored under the day's own name; for example, a
                            // day D mapped to [A, B] gives list_callTime [A, B].
                            list_callTime = JSONUtil.getJSONArrayToArrayList(days.get(position).get(setDay).toString());
                            content10.setText(setDay);
                            // Choosing a day also selects its first slot, A in the example, so the
                            // shown time belongs to the chosen day; a day with no slots clears the
                            // time.
                            if (list_callTime.size() > 0) {
                                content11.setText(list_callTime.get(0).toString());
                            } else {
                                content11.setText("");
                            }
                        }
                    });
                    dialogList.show();
                }
                break;
            case R.id.registeredjiase_content11:
                if (list_days == null || list_days.isEmpty()) {
                    Utils.showToast(getActivity(), getString(R.string.list_is_null));
                } else {
                    // Uses the last picked day, or the loaded preCallDate's day if none has been picked.
                    String setDay = list_days.get(days_position).toString();
                    // Reloads the slots each time rather than reusing list_callTime, which may
                    // still hold another day's slots.
                    list_callTime = JSONUtil.getJSONArrayToArrayList(days.get(days_position).get(setDay).toString());
                    if (list_callTime == null || list_callTime.isEmpty()) {
                        Utils.showToast(getActivity(), getString(R.string.list_is_null));
                    } else {
                        ActivityCustomDialogStrList dialogList = new ActivityCustomDialogStrList(getActivity(), "通话时间", list_callTime, new ActivityCustomDialogStrList.OnCustomDialogListener() {
                            @Override public void back(int position) {
                                // position indexes list_callTime as it was filled just before this
                                // dialog opened.
                                content11.setText(list_callTime.get(position).toString());
                            }
                        });
                        dialogList.show();
                    }
                }
                break;
            default:
                break;
        }
    }
    // 查看病例
    private void gotoCaseHistoryActivity( ) {
        // Passes the patient's member ID and the order ID from the loaded reply, and the order
        // type from the arguments as text; map_obj must already hold memberID and orderID, or this
        // throws.
        Bundle bundle = new Bundle();
        bundle.putString("otherMemberID", map_obj.get("memberID").toString());
        bundle.putString("orderID", map_obj.get("orderID").toString());
        bundle.putString("orderType", this.bundle.getInt("orderType") + "");
        startActivity(new Intent(getActivity(), CaseHistoryActivity.class).putExtras(bundle));
    }
    // 确认订单
    private void confirmOrder(final HashMap<String, String> map) {
        // The HTTP call blocks, so it runs on a new thread, and the reply is handed to mhandler as
        // Return_ConfirmOrder.
        new Thread( ) {
            @Override public void run( ) {
                // Copies the caller's map and adds the response format and the session token held
                // in PublicParams, leaving the caller's map unchanged.
                HashMap<String, String> param = new HashMap<String, String>();
                param.putAll(map);
                param.put("resultType", "json");
                param.put("token", PublicParams.Token);
                JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(), "/api/doctor/work/confirm?", param, null);
                // From here on, this parsed reply shadows the outer map parameter and becomes the
                // message object.
                Map<String, Object> map = JSONUtil.getMap(json.toString());
                // obtainMessage takes a pooled Message already targeted at mhandler, and
                // sendMessage queues it for handleMessage on the handler's thread.
                Message msg = mhandler.obtainMessage();
                msg.what = Return_ConfirmOrder;
                msg.obj = map;
                mhandler.sendMessage(msg);
            }
        }.start();
    }
    // 取消订单
    private void cancelOrder(final HashMap<String, String> map) {
        // Follows the same pattern as confirmOrder against the cancel endpoint and replies with
        // Return_CancelOrder.
        new Thread( ) {
            @Override public void run( ) {
                HashMap<String, String> param = new HashMap<String, String>();
                param.putAll(map);
                param.put("resultType", "json");
                param.put("token", PublicParams.Token);
                JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(), "/api/member/order/cancelOrder?", param, null);
                Map<String, Object> map = JSONUtil.getMap(json.toString());
                Message msg = mhandler.obtainMessage();
                msg.what = Return_CancelOrder;
                msg.obj = map;
                mhandler.sendMessage(msg);
            }
        }.start();
    }
    /**
     * Fetches the order detail on a new thread; the reply reaches handleMessage as GET_DOCTOR,
     * which fills map_obj and the day lists before calling updateView.
     */
    private void getJSONList(final HashMap<String, String> map) {
        new Thread( ) {
            @Override public void run( ) {
                HashMap<String, String> param = new HashMap<String, String>();
                param.putAll(map);
                param.put("resultType", "json");
                param.put("token", PublicParams.Token);
                // getActivity() is called on this worker thread and passed to the HTTP helper
                // along with the detail path and parameters.
                JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(), "/api/doctor/work/detail?", param, null);
                Map<String, Object> map = JSONUtil.getMap(json.toString());
                Message msg = mhandler.obtainMessage();
                msg.what = GET_DOCTOR;
                msg.obj = map;
                mhandler.sendMessage(msg);
            }
        }.start();
    }
}
