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
        // the title bar is inflated anew on every start, recreation included
        CustomTitleBar.updateTitle(this, "心意礼物", "back", "");
        mainfragment = new RegardGiftMainFragment();
        // Only on a fresh start. After recreation the fragment manager restores the fragment it
        // already holds, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.framelayout_main_activity, mainfragment).commit();
        }
    }
}
