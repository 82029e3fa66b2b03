/*
 * Hosts the settings screen. It sets up the title bar and layout, adds a SettingFragment into
 * setting_main_fragment on a fresh start, and asks that fragment to check the version each time
 * the activity resumes.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.setting;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.CustomTitleBar;

/**
 * 设置界面
 */
public class SettingActivity extends Activity  {
    private SettingFragment frag;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CustomTitleBar.initTitle(this, R.layout.setting_activity, "设置", "back", "");
        // When the activity is recreated with saved state, the fragment manager restores the
        // fragment itself, so it is added only on a fresh start and is never added twice.
        if(savedInstanceState == null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            frag=new SettingFragment();
            ft.add(R.id.setting_main_fragment, frag);
            ft.commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // frag is only created when the activity starts fresh
        if (frag != null) {
            // This runs on every resume, including when the user returns from another screen
            // opened from the settings.
            frag.checkVersion();
        }
    }
}
