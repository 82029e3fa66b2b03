/*
 * Hosts a three-tab friend screen: onCreate builds the patient, transferred-patient and doctor
 * child fragments once, and onCreateView checks the radio button for the saved tab index, then
 * hands the list, content container and radio group to FriendFragmentAdapter, which does the
 * showing and hiding. The button is checked before the adapter registers its listener, so that
 * first check triggers no switch.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.friend;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;

import java.util.ArrayList;
import java.util.List;

public class FriendFragment extends Fragment {

    private String action;

    private ListView listview;
    private View view;
    /**
     * The order set in onCreate must match the radio buttons' order in the group and the casts in
     * the adapter's updateTabInfo: 0 patients, 1 transferred patients, 2 doctors.
     */
    public List<Fragment> friendfragments = new ArrayList<Fragment>();// 保存三个Fragment碎片
    private RadioGroup friend_rgs;
    private RadioButton friend_tab_rb_a;
    private RadioButton friend_tab_rb_b;
    private RadioButton friend_tab_rb_c;
    private FriendFragmentAdapter friendtabAdapter;

    private int tabIndex = 0;
    private Activity mainActivity;
    private boolean isFirst = true;// 判断是第一次加载的标识

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置 Fragment 状态一直保存
        setRetainInstance(true);

        // 加入三个Fragment
        friendfragments.add(new PatientFragment());
        friendfragments.add(new TransferedPatientFragment());
        friendfragments.add(new DoctorFragment());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.tab_friend, container, false);
        mainActivity = getActivity();

        friend_rgs = (RadioGroup) view.findViewById(R.id.casehistory_tabs_rg);
        friend_tab_rb_a = (RadioButton) view.findViewById(R.id.casehistory_tab_rb_a);// 我的病人
        friend_tab_rb_b = (RadioButton) view.findViewById(R.id.casehistory_tab_rb_b);// 转诊病人
        friend_tab_rb_c = (RadioButton) view.findViewById(R.id.casehistory_tab_rb_c);// 医生圈

        // Without a bundle, tabIndex keeps its current value, 0 the first time.
        if (savedInstanceState != null) {// 读取上次选中的tab
            tabIndex = savedInstanceState.getInt("index", 0);
        }
        // 设置TAB的显示
        setTabSelection(tabIndex);
        // 三个Fragment点击事件的adapter
        friendtabAdapter = new FriendFragmentAdapter(this, friendfragments, R.id.casehistory_tab_content,
                friend_rgs, tabIndex);

        isFirst = true;
        Log.i("", "onCreateView();");
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The key must match the one read in onCreateView.
        outState.putInt("index", tabIndex);// 保存当前tab
    }

    public FriendFragmentAdapter getFriendFragmentAdapter() {

        return friendtabAdapter;
    }

    /**
     * Any index other than 0, 1 or 2 leaves every button unchecked.
     */
    private void setTabSelection(int index) {
        switch (index) {
            case 0:
                friend_tab_rb_a.setChecked(true);
                break;
            case 1:
                friend_tab_rb_b.setChecked(true);
                break;
            case 2:
                friend_tab_rb_c.setChecked(true);
                break;
        }

    }
}
