package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.regardgift;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.CustomTitleBar;

/**
 * @FileName cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.regardgift.RegardGiftActivity.java
 */
public class RegardGiftActivity extends FragmentActivity {

    private RegardGiftMainFragment mainfragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CustomTitleBar.beforeupdateTitle(this, R.layout.main_activity);
        mainfragment = new RegardGiftMainFragment();
        // Only on a fresh start. After recreation the fragment manager restores the fragment it
        // already holds, so adding it again would stack a second copy. The title is also set only
        // here.
        if (savedInstanceState == null) {
            CustomTitleBar.updateTitle(this, "心意礼物", "back", "");
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.framelayout_main_activity, mainfragment).commit();
        }
    }
}
