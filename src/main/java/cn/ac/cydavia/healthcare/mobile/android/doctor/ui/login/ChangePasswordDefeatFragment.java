/*
 * Shows the result screen for a failed password change, with one button to try again and one to
 * give up, and passes each tap to a callback the host supplies. The host registers callbacks
 * through the two setter methods. onCreateView makes this fragment the click listener of both
 * buttons, and onClick picks the callback from the id of the view that was tapped.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.login;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;

@Deprecated
public class ChangePasswordDefeatFragment extends Fragment implements View.OnClickListener {
    Button again;
    Button back;
    /**
     * This stays null until the host calls the matching setter. onClick checks for null, so a tap
     * before registration does nothing.
     */
    ChangePasswordAgainListener changePasswordAgainListener;
    GiveUpOnClickListener giveUpOnClickListener;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.change_password_defeat, container, false);
        again = (Button) view.findViewById(R.id.change_password_again);
        back = (Button) view.findViewById(R.id.give_up_change_password);
        again.setOnClickListener(this);
        back.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this listener, so the view id decides which callback runs. Any other
        // id does nothing.
        switch (v.getId()) {
            case R.id.change_password_again:
                if (changePasswordAgainListener != null) {
                    changePasswordAgainListener.changePasswordAgainListener();
                }
                break;
            case R.id.give_up_change_password:
                if (giveUpOnClickListener != null) {
                    giveUpOnClickListener.giveUpOnClickListener();
                }
                break;
        }
    }

    public interface ChangePasswordAgainListener {
        public void changePasswordAgainListener();
    }

    public interface GiveUpOnClickListener {
        public void giveUpOnClickListener();
    }

    public void OnChangePasswordAgainListener(ChangePasswordAgainListener changePasswordAgainListener) {
        this.changePasswordAgainListener = changePasswordAgainListener;
    }

    public void OnGiveUpOnClickListener(GiveUpOnClickListener giveUpOnClickListener) {
        this.giveUpOnClickListener = giveUpOnClickListener;
    }

}
