/*
 * Switches the visible child fragment of a FriendFragment when a radio button in its group is
 * checked. Each child is registered in the host's child fragment manager under the tag "SubTag"
 * plus its position, and lookups prefer that tagged instance over the list entry. A switch adds or
 * shows the chosen fragment, hides the others, records the position as currentTab and calls the
 * optional extra listener. It then posts a message whose handler asks the new current fragment to
 * refresh its list.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.friend;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import java.util.List;

public class FriendFragmentAdapter implements RadioGroup.OnCheckedChangeListener {
    private int currentTab = 0;

    private List<Fragment> fragments; // 一个tab页面对应一个Fragment

    private RadioGroup rgs; // 用于切换tab

    private Fragment subFragment;
    private FriendFragment mainfragment;
    private int fragmentContentId; // 所要被替换的区域的id

    private static final int UpdateInfo = 10;

    /**
     * Created without a Looper argument, so it delivers on the thread that constructs the adapter;
     * the refresh runs as a later message rather than inside the click callback, and any exception
     * it throws is caught here.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case UpdateInfo:
                        int i = msg.arg1;

                        updateTabInfo(i);
                        break;
                }
            } catch (Exception e) {

            }
        }
    };

    // Fragment切换监听器
    public static class OnRgsExtraCheckedChangedListener {
        /**
         * Empty by default: callers subclass it and override this method to react after a switch,
         * receiving the group, the checked button id and its position.
         */
        public void OnRgsExtraCheckedChanged(RadioGroup radioGroup, int checkedId, int index) {
        }
    }

    private OnRgsExtraCheckedChangedListener onRgsExtraCheckedChangedListener;

    public FriendFragmentAdapter(FriendFragment fragment, List<Fragment> fragments, int fragmentContentId, RadioGroup rgs,
            int index) {
        this.fragments = fragments;
        this.rgs = rgs;
        mainfragment = fragment;
        this.fragmentContentId = fragmentContentId;
        // 显示指定页
        subFragment = mainfragment.getChildFragmentManager().findFragmentByTag("SubTag" + index);

        // The manager may already hold a fragment under this tag; only when it does not is the
        // list entry used.
        if (subFragment == null) {
            subFragment = fragments.get(index);
        }

        if (!subFragment.isAdded()) {
            mainfragment.getChildFragmentManager().beginTransaction()
                    .add(fragmentContentId, subFragment, "SubTag" + index).commit();
        } else {
            mainfragment.getChildFragmentManager().beginTransaction().show(subFragment).commit();
        }

        // Registered last, after FriendFragment has already checked the starting button, so that
        // initial check does not run onCheckedChanged.
        rgs.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // The checked button's position among the group's children is used as the fragment index,
        // so the group's children must be the radio buttons in the same order as the fragments
        // list.
        for (int i = 0; i < rgs.getChildCount(); i++) {
            if (rgs.getChildAt(i).getId() == checkedId) {

                subFragment = mainfragment.getChildFragmentManager().findFragmentByTag("SubTag" + i);
                if (subFragment == null) {
                    subFragment = fragments.get(i);
                }

                if (!subFragment.isAdded()) {
                    mainfragment.getChildFragmentManager().beginTransaction()
                            .add(fragmentContentId, subFragment, "SubTag" + i).commit();
                } else {
                    mainfragment.getChildFragmentManager().beginTransaction().show(subFragment).commit();
                }

                showTabSelection(i);

                if (onRgsExtraCheckedChangedListener != null) {
                    onRgsExtraCheckedChangedListener.OnRgsExtraCheckedChanged(radioGroup, checkedId, i);
                }
                Message msg = mhandler.obtainMessage();

                msg.what = UpdateInfo;
                msg.arg1 = i;
                mhandler.sendMessage(msg);
            }
        }
    }

    /**
     * The argument is not read; the switch uses currentTab, which showTabSelection has already set
     * to the same position before the message was sent. Each cast assumes the list order set in
     * FriendFragment.onCreate.
     */
    private void updateTabInfo(int i) {
        switch (getCurrentTab()) {
            case 0:
                ((PatientFragment) getCurrentFragment()).refreshList();
                break;
            case 1:
                ((TransferedPatientFragment) getCurrentFragment()).refreshList();
                break;
            case 2:
                ((DoctorFragment) getCurrentFragment()).refreshList();
                break;
        }
    }

    // 最关键的Fragment显示
    private void showTabSelection(int idx) {
        // Each show or hide is committed in its own transaction; after the loop only the idx
        // fragment is left visible.
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = findSubFragment(i);

            if (idx == i) {
                // 切换显示当前要显示的Fragment
                FragmentTransaction transaction = mainfragment.getChildFragmentManager()
                        .beginTransaction();
                transaction.show(fragment).commit();
            } else {
                // 隐藏其他Fragment
                FragmentTransaction transaction = mainfragment.getChildFragmentManager()
                        .beginTransaction();
                transaction.hide(fragment).commit();

            }
        }

        currentTab = idx; // 更新标记
    }

    private FragmentTransaction obtainFragmentTransaction(int index) {
        FragmentTransaction ft = getCurrentFragment().getChildFragmentManager()
                .beginTransaction();
        return ft;
    }

    public int getCurrentTab() {
        return currentTab;
    }

    public Fragment getCurrentFragment() {
        return findSubFragment(currentTab);
    }

    /**
     * Example: for i = 2 the tag is "SubTag2"; if nothing is registered under it, the third list
     * entry is returned.
     */
    private Fragment findSubFragment(int i) {
        Fragment fragment = mainfragment.getChildFragmentManager().findFragmentByTag("SubTag" + i);
        return fragment != null ? fragment : fragments.get(i);
    }

    public OnRgsExtraCheckedChangedListener getOnRgsExtraCheckedChangedListener() {
        return onRgsExtraCheckedChangedListener;
    }

    public void setOnRgsExtraCheckedChangedListener(OnRgsExtraCheckedChangedListener onRgsExtraCheckedChange) {
        this.onRgsExtraCheckedChangedListener = onRgsExtraCheckedChange;
    }

}
