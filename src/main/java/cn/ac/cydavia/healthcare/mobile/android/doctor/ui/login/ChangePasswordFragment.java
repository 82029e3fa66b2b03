/*
 * Collects a new password, its repeat and a verification code, and lets a host react to two
 * buttons: one asks for a new code and one submits the change. The fragment checks nothing itself.
 * The host reads the three inputs through the getters when its callback fires, and it can call
 * setWarning to show or hide the mismatch notice. onCreateView must have run before any getter or
 * setWarning call, because the views it binds are null until then.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.login;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;

@Deprecated
public class ChangePasswordFragment extends Fragment implements View.OnClickListener {
    LinearLayout warning;
    Button getverifycode;
    Button changepassword;
    EditText edpassword;
    EditText edpasswordagain;
    EditText edverifycode;

    /**
     * Both callbacks are optional. Each is set by its setter and checked for null only at click
     * time, so the host may register it before or after the view exists.
     */
    GetVerifyCodeAgainListener getVerifyCodeAgainListener;
    ChangePasswordListener changePasswordListener;

    public interface GetVerifyCodeAgainListener {
        public void getVerifyCodeAgainListener();
    }

    public void OnGetVerifyCodeAgainListener(GetVerifyCodeAgainListener getVerifyCodeAgainListener) {
        this.getVerifyCodeAgainListener = getVerifyCodeAgainListener;
    }

    public interface ChangePasswordListener {
        public void changePasswordListener();
    }

    public void OnChangePasswordListener(ChangePasswordListener changePasswordListener) {
        this.changePasswordListener = changePasswordListener;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.change_password, container, false);
        warning = (LinearLayout) view.findViewById(R.id.password_not_same);
        getverifycode = (Button) view.findViewById(R.id.change_password_get_verifycode_again);
        changepassword = (Button) view.findViewById(R.id.change_password_change_password);
        edpassword = (EditText) view.findViewById(R.id.change_password_edpassword);
        edpasswordagain = (EditText) view.findViewById(R.id.change_password_edpassword_again);
        edverifycode = (EditText) view.findViewById(R.id.change_password_edverifycode);
        getverifycode.setOnClickListener(this);
        changepassword.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change_password_get_verifycode_again:
                if (getVerifyCodeAgainListener != null) {
                    getVerifyCodeAgainListener.getVerifyCodeAgainListener();
                }
                break;
            case R.id.change_password_change_password:
                if (changePasswordListener != null) {
                    changePasswordListener.changePasswordListener();
                }
                break;
        }
    }

    /**
     * The field's current text is read on each call, so an empty field gives an empty string, not
     * null.
     */
    public String getPassword() {
        return edpassword.getText().toString();
    }


    public String getPasswordAgain() {
        return edpasswordagain.getText().toString();
    }


    public String getVerifyCode() {
        return edverifycode.getText().toString();
    }


    /**
     * GONE, unlike INVISIBLE, also frees the layout space, so the rest of the form closes up when
     * the warning is hidden.
     */
    public void setWarning(boolean b) {
        if (b == true) {
            warning.setVisibility(View.VISIBLE);
        } else {
            warning.setVisibility(View.GONE);
        }
    }

}
