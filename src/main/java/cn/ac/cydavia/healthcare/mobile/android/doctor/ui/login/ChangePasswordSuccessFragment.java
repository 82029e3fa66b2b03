/*
 * Shows a single login button after a successful password change and passes its tap to a
 * LoginListener that the host registers. onCreateView wires the button to this fragment. onClick
 * runs the listener if one was set through OnLoginListener and otherwise does nothing.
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
public class ChangePasswordSuccessFragment extends Fragment implements View.OnClickListener {
    Button login;
    LoginListener loginListener;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.change_password_success, container, false);
        login = (Button) view.findViewById(R.id.change_password_login);
        login.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Only one button is wired to this listener, so no view id check is needed before the
        // callback.
        if (loginListener != null) {
            loginListener.loginListener();
        }

    }

    public interface LoginListener {
        public void loginListener();
    }

    public void OnLoginListener(LoginListener loginListener) {
        this.loginListener = loginListener;
    }

}
