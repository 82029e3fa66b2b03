/*
 * A deprecated fragment that inflates the same forget_password_phone layout the activity uses. A
 * click on its change_password_get_verifycode button only notifies the registered
 * GetPhoneListener, which can then pull the typed text through getPhoneNum.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.login;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;

@Deprecated
public class ForgetPasswordPhoneFragment extends Fragment implements View.OnClickListener{
    Button getVerifyCode;
    EditText edTelPhone;
    private GetPhoneListener getPhoneListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.forget_password_phone,container,false);
        getVerifyCode= (Button) view.findViewById(R.id.change_password_get_verifycode);
        edTelPhone= (EditText) view.findViewById(R.id.change_password_set_telphone);
        getVerifyCode.setOnClickListener(this);
        return view;
    }

    /**
     * Only one listener is kept; a later call replaces it, and clicks before any call are ignored.
     */
    public void OnGetPhoneListener(GetPhoneListener getPhoneListener){
        this.getPhoneListener = getPhoneListener;
    }

    @Override
    public void onClick(View v) {
        if(getPhoneListener != null){
            getPhoneListener.getPhoneListener();
        }
    }

    public interface GetPhoneListener{
         void getPhoneListener();
    }

    /**
     * Usable only after onCreateView has assigned edTelPhone.
     */
    public String getPhoneNum(){
        return edTelPhone.getText().toString();
    }


}
