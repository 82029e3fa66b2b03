/*
 * Lets the user edit a remark in a dialog and returns the new text through a Handler. The
 * arguments Bundle supplies the starting text under "job" and an index under "position". On
 * confirm, sendMsg sends the text as obj and the index as arg1, and then the dialog closes. An
 * instance that the system rebuilds through the empty constructor has no Handler and dismisses
 * itself in onCreate.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.util;

import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;

/**
 * 通用的Dialog fragment
 */
public class CustomDialogFragment extends DialogFragment {

    private EditText edt_jobdialogFragment_job;
    private Fragment momfragment;
    private Handler mhandler;
    private Bundle info;
    /**
     * 反馈输入的信息
     */
    public interface JobInputListener {
        void onJobInputComplete( String result);
    }

    /**
     * The system recreates fragments through this no-argument constructor, which leaves the
     * Handler null.
     */
    public CustomDialogFragment() {
    }

    /**
     * momfragment and the handler are set only here; info is kept as the arguments.
     */
    public CustomDialogFragment(Fragment momfragment,Bundle info, Handler handler) {
        this.momfragment = momfragment;
        setArguments(info);
        mhandler = handler;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 重建(如旋转)后的对话框没有 Handler, 新备注无处送回, 故关闭
        if (mhandler == null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // This is read from the arguments, which survive recreation, unlike the fields set in the
        // constructor.
        info = getArguments();
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.ly_jobdialogfragment, container, false);
        Button btn_sure_edit = (Button) view
            .findViewById(R.id.btn_jobdialogFragment_sure);
        TextView id_label_your_name = (TextView) view .findViewById(R.id.id_label_your_name);
        id_label_your_name.setText("修改备注为："); // 修改提示
        edt_jobdialogFragment_job = (EditText) view .findViewById(R.id.edt_jobdialogFragment_job);
        edt_jobdialogFragment_job.setHint("请输入备注名"); //修改 hint
        // A missing "job" key yields null, which leaves the field empty.
        edt_jobdialogFragment_job.setText(info.getString("job")); // 修改数据
        btn_sure_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message goes out before dismiss, carrying the text as it stands at the
                // click.
                sendMsg();
                dismiss();
            }
        });
        return view;
    }

    /**
     * 通过Handler发送新的备注名
     */
    protected  void sendMsg(){
        String newnickname = edt_jobdialogFragment_job.getText().toString(); //新的昵称
        Message msg = mhandler.obtainMessage();
        // The receiving Handler has to test for this what value; the text travels in obj and the
        // index in arg1.
        msg.what = 10001;
        msg.obj = newnickname;
        // getInt returns 0 when "position" is absent, so a missing index arrives as 0.
        msg.arg1=info.getInt("position");
        mhandler.sendMessage(msg);
    }

}
