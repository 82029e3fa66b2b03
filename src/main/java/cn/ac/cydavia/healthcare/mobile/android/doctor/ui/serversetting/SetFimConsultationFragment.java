/*
 * Edits one family-doctor service setting: duration, fee, notes and the number of people served.
 * When a record map is passed in, its values fill the form and its ID makes save edit that record,
 * and the delete button is shown. Without one, save adds a new record. Each request runs on its
 * own thread, turns the JSON reply into a map and posts it to mhandler. On success mhandler goes
 * back and asks the list screen to reload.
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
 * Internet consultation settings - family consultation settings details
 */
public class SetFimConsultationFragment extends Fragment {
    /**
     * List screen that opened this fragment and is told to reload after a successful save or
     * delete; null after the no-argument constructor, which the handler checks before calling it.
     */
    FamilyConsultationSettingView view;
    /**
     * Record ID taken from the passed map's cltfamID entry; null selects the add request on save,
     * non-null selects the edit request and is also the ID sent on delete.
     */
    String feeID;
    ImageButton back, add;
    RelativeLayout titlebar;
    TextView title;
    EditText time, fee, notes, serviceNum;
    Button delete, save;
    /**
     * Record being edited; when non-null, onCreateView copies its values into the form and makes
     * delete visible.
     */
    Map<String, Object> datamap;

    /**
     * Leaves view, feeID and datamap null, so this instance can only add a record and refreshes no
     * list.
     */
    public SetFimConsultationFragment() {
    }

    SetFimConsultationFragment(FamilyConsultationSettingView view) {
        this.view = view;
    }

    /**
     * datamap must hold a cltfamID entry, because toString on a missing (null) entry throws
     * NullPointerException before the fields are set.
     */
    SetFimConsultationFragment(FamilyConsultationSettingView view, Map<String, Object> datamap) {
        this.datamap = datamap;
        this.feeID = datamap.get("cltfamID").toString();
        this.view = view;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // This local view shadows the field of the same name, so within onCreateView "view" is the
        // inflated layout; the handler still sees the list screen.
        View view = inflater.inflate(R.layout.set_fim_consultation, container, false);
        titlebar = (RelativeLayout) view.findViewById(R.id.titlebar);
        back = (ImageButton) titlebar.findViewById(R.id.title_img);
        add = (ImageButton) titlebar.findViewById(R.id.imgbtn_titlebar_home);
        title = (TextView) titlebar.findViewById(R.id.tv_acitvity_title);
        title.setText("家庭医生设置");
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
        serviceNum = (EditText) view.findViewById(R.id.serviceNum);

        delete = (Button) view.findViewById(R.id.delete);
        // Hidden by default and shown only when a record was passed in, which also means feeID is
        // set whenever delete can be pressed.
        delete.setVisibility(View.GONE);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request runs off the UI thread; its reply goes to mhandler with what 3, so
                // toasts and navigation happen in handleMessage rather than here.
                new Thread() {
                    @Override
                    public void run() {
                        HashMap<String, String> param = new HashMap<String, String>();
                        param.put("resultType", "json");
                        param.put("token", PublicParams.Token);
                        param.put("famID", feeID);
                        JSONObject jsobj = HttpHelper.HttpGetConnHelp(getActivity(),
                                "/api/doctor/consult/famDelete?",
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
                // Duration, fee and service count must be non-empty; notes may be blank. A field
                // holding only spaces passes this test and then fails parsing below.
                if (!serviceNum.getText().toString().equals("") && !time.getText().toString().equals("") && !fee.getText().toString().equals("")) {
                    try {
                    // Checks run in order and stop at the first failure. Example: fee "12.5",
                    // duration "3", count "0" passes the first two and shows the count message,
                    // and no request is sent.
                    if (Double.parseDouble(fee.getText().toString()) < 0) {
                        Utils.showToast(getActivity(), "设置金额不能小于0元");
                    } else if (Integer.parseInt(time.getText().toString()) < 1) {
                        Utils.showToast(getActivity(), "设置服务时长不能小于1月");
                    } else if (Integer.parseInt(serviceNum.getText().toString()) < 1) {
                        Utils.showToast(getActivity(), "设置服务人数不能小于1人");
                    } else if (feeID == null) {
                        new Thread() {
                            @Override
                            public void run() {
                                HashMap<String, String> param = new HashMap<String, String>();
                                param.put("resultType", "json");
                                param.put("token", PublicParams.Token);
                                // The field text is read again on the worker thread, so it is the
                                // text present when the thread runs, not when it was validated.
                                param.put("cltFamdoc.serviceNum", serviceNum.getText().toString());
                                param.put("cltFamdoc.serviceDuration", time.getText().toString());
                                param.put("cltFamdoc.serviceFee", fee.getText().toString());
                                param.put("cltFamdoc.serviceDes", notes.getText().toString());
                                JSONObject jsobj = HttpHelper.HttpGetConnHelp(getActivity(),
                                        "/api/doctor/consult/famAdd?",
                                        param, null);
                                Map<String, Object> map = JSONUtil.getMap(jsobj
                                        .toString());
                                Message msg = mhandler.obtainMessage();
                                // Add and edit both report with what 2, so the handler treats them
                                // the same way.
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
                                param.put("cltFamdoc.cltFamID", feeID);
                                param.put("cltFamdoc.serviceNum", serviceNum.getText().toString());
                                param.put("cltFamdoc.serviceDuration", time.getText().toString());
                                param.put("cltFamdoc.serviceFee", fee.getText().toString());
                                param.put("cltFamdoc.serviceDes", notes.getText().toString());
                                JSONObject jsobj = HttpHelper.HttpGetConnHelp(getActivity(),
                                        "/api/doctor/consult/famEdit?",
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
        // Each of the four keys must be present, since toString is called on every value.
        if (datamap != null) {
            delete.setVisibility(View.VISIBLE);
            time.setText(datamap.get("serviceDuration").toString());
            fee.setText(datamap.get("serviceFee").toString());
            notes.setText(datamap.get("serviceDes").toString());
            serviceNum.setText(datamap.get("serviceNum").toString());
        }
        return view;
    }

    /**
     * what 2 carries save replies and what 3 carries delete replies. retCode is compared with
     * boxed Integer 0 and 1, so any other value, or a number of another boxed type, shows nothing.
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
                        // getActivity is null once the fragment has been detached while the
                        // request ran; then neither the back step nor the reload happens.
                        if (getActivity() != null) {
                            // The editor is popped first, then the list reloads through getData so
                            // it shows the saved or deleted entry.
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
