/*
 * Edits one text-and-picture consultation setting: number of consultations, fee and description. A
 * record map passed to the constructor fills the form, supplies the picSEQ ID and shows delete;
 * without it, save creates a new setting. Save and delete each run their request on a new thread
 * and post the parsed reply map to mhandler. mhandler shows the server message or a success toast
 * and, on success, goes back and reloads the list screen.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.serversetting;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Internet consultation settings - graphic consulting settings details
 */
public class SetPicConsultationFragment extends Fragment {
    /**
     * picSEQ of the record being edited; null makes save call onlineAdd, non-null makes it call
     * onlineEdit and is the key sent by delete.
     */
    String feeID;
    ImageButton back, add;
    RelativeLayout titlebar;
    TextView title;
    EditText time, fee, notes;
    Button delete, save;
    /**
     * Record shown in the form; non-null only through the two-argument constructor.
     */
    Map<String, Object> datamap;
    /**
     * List screen refreshed by getData after success; null after the no-argument constructor.
     */
    PicConsultationSettingView view;

    SetPicConsultationFragment(PicConsultationSettingView view) {
        this.view = view;
    }

    /**
     * Used by the framework when it recreates the fragment. The settings list is then not known.
     */
    public SetPicConsultationFragment() {
    }

    /**
     * datamap must contain picSEQ, or toString on the missing value throws NullPointerException.
     */
    SetPicConsultationFragment(PicConsultationSettingView view, Map<String, Object> datamap) {
        this.view = view;
        this.datamap = datamap;
        this.feeID = datamap.get("picSEQ").toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The local view hides the field, so the list screen is not reachable by that name in this
        // method.
        View view = inflater.inflate(R.layout.add_pic_consultation, container, false);
        titlebar = (RelativeLayout) view.findViewById(R.id.titlebar);
        back = (ImageButton) titlebar.findViewById(R.id.title_img);
        add = (ImageButton) titlebar.findViewById(R.id.imgbtn_titlebar_home);
        title = (TextView) titlebar.findViewById(R.id.tv_acitvity_title);
        title.setText("图文咨询设置");
        back.setImageResource(R.drawable.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        time = (EditText) view.findViewById(R.id.time);
        fee = (EditText) view.findViewById(R.id.fee);
        notes = (EditText) view.findViewById(R.id.notes);

        delete = (Button) view.findViewById(R.id.delete);
        // Delete stays hidden unless a record was loaded, so feeID is non-null whenever it can be
        // pressed.
        delete.setVisibility(View.GONE);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network call is kept off the UI thread; the reply map reaches mhandler
                // tagged with what 3.
                new Thread() {
                    @Override
                    public void run() {
                        HashMap<String, String> param = new HashMap<String, String>();
                        param.put("resultType", "json");
                        param.put("token", PublicParams.Token);
                        param.put("picSEQ", feeID);
                        JSONObject jsobj = HttpHelper.HttpGetConnHelp(getActivity(),
                                "/api/doctor/consult/onlineDelete?",
                                param, null);
                        Map<String, Object> map = JSONUtil.getMap(jsobj
                                .toString());
                        Message msg = mhandler.obtainMessage();
                        msg.what = 3;
                        msg.obj = map;
                        mhandler.sendMessage(msg);
                    }
                }.start();
            }
        });
        save = (Button) view.findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Count and fee are required and notes is optional; text of only spaces is not
                // empty here and fails parsing instead.
                if (!time.getText().toString().equals("") && !fee.getText().toString().equals("")) {
                    try {
                    // Fee may be zero or a decimal; count must be a whole number of at least 1.
                    // Example: fee "0", count "2" passes and a request is sent, while count "0"
                    // shows the count message.
                    if (Double.parseDouble(fee.getText().toString()) < 0) {
                        Utils.showToast(getActivity(), "设置金额不能小于0元");
                    } else if (Integer.parseInt(time.getText().toString()) < 1) {
                        Utils.showToast(getActivity(), "设置次数不能小于1");
                    } else if (feeID == null) {
                        new Thread() {
                            @Override
                            public void run() {
                                HashMap<String, String> param = new HashMap<String, String>();
                                param.put("resultType", "json");
                                param.put("token", PublicParams.Token);
                                // The fields are read on the worker thread, so they hold whatever
                                // text is there when it runs.
                                param.put("cltPicPreferences.times", time.getText().toString());
                                param.put("cltPicPreferences.fee", fee.getText().toString());
                                param.put("cltPicPreferences.consultDes", notes.getText().toString());
                                JSONObject jsobj = HttpHelper.HttpGetConnHelp(getActivity(),
                                        "/api/doctor/consult/onlineAdd?",
                                        param, null);
                                Map<String, Object> map = JSONUtil.getMap(jsobj
                                        .toString());
                                Message msg = mhandler.obtainMessage();
                                // Add and edit share what 2 and thus the same reply handling.
                                msg.what = 2;
                                msg.obj = map;
                                mhandler.sendMessage(msg);
                            }
                        }.start();

                    } else {
                        new Thread() {
                            @Override
                            public void run() {
                                HashMap<String, String> param = new HashMap<String, String>();
                                param.put("resultType", "json");
                                param.put("token", PublicParams.Token);
                                param.put("cltPicPreferences.picSEQ", feeID);
                                param.put("cltPicPreferences.times", time.getText().toString());
                                param.put("cltPicPreferences.fee", fee.getText().toString());
                                param.put("cltPicPreferences.consultDes", notes.getText().toString());
                                JSONObject jsobj = HttpHelper.HttpGetConnHelp(getActivity(),
                                        "/api/doctor/consult/onlineEdit?",
                                        param, null);
                                Map<String, Object> map = JSONUtil.getMap(jsobj
                                        .toString());
                                Message msg = mhandler.obtainMessage();
                                msg.what = 2;
                                msg.obj = map;
                                mhandler.sendMessage(msg);
                            }
                        }.start();
                    }
                    } catch (NumberFormatException e) {
                        Utils.showToast(getActivity(), "输入格式不正确");
                    }

                } else {
                    Utils.showToast(getActivity(), "存在必填项为空");
                }

            }
        });
        // times, fee and consultDes must all be present in the record, since each value is
        // converted with toString.
        if (datamap != null) {
            delete.setVisibility(View.VISIBLE);
            time.setText(datamap.get("times").toString());
            fee.setText(datamap.get("fee").toString());
            notes.setText(datamap.get("consultDes").toString());
        }
        return view;
    }

    /**
     * Dispatches on what: 2 for save replies and 3 for delete replies. retCode equal to Integer 0
     * shows retMsg, equal to 1 shows success, and anything else is ignored.
     */
    public Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Map<String, Object> map;
            switch (msg.what) {
                case 2:
                    map = (Map<String, Object>) msg.obj;
                    if (map.get("retCode").equals(0)) {
                        Utils.showToast(getActivity(), map.get("retMsg").toString());
                    } else if (map.get("retCode").equals(1)) {
                        Utils.showToast(getActivity(), "保存成功");
                        // If the fragment was detached while waiting, getActivity is null and the
                        // back step and list reload are skipped.
                        if (getActivity() != null) {
                            // Leaves the editor, then reloads the list through getData when one
                            // was supplied.
                            getActivity().onBackPressed();
                            if (view != null) {
                                view.getData();
                            }
                        }
                    }
                    break;
                case 3:
                    map = (Map<String, Object>) msg.obj;
                    if (map.get("retCode").equals(0)) {
                        Utils.showToast(getActivity(), map.get("retMsg").toString());
                    } else if (map.get("retCode").equals(1)) {
                        Utils.showToast(getActivity(), "删除成功");
                        if (getActivity() != null) {
                            getActivity().onBackPressed();
                            if (view != null) {
                                view.getData();
                            }
                        }
                    }
                    break;
            }
        }
    };
}
