/*
 * Uploads one image on a worker thread and reports the server's reply through a Handler. The path
 * comes from the "ImagePath" entry of the parameter map. The file is posted under the field "pic"
 * together with PublicParams.Token, and the JSON reply is turned into a map and sent with what
 * Upload_Picture. A cancel flag set from another thread is checked before the upload and again
 * before the reply, so cancelling after the request has started suppresses the message but not the
 * request.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 自定义多任务
 */
public class CustomRunnable implements Runnable {
    private boolean cancleTask = false;// 取消任务执行
    /**
     * This is set in the catch block, and running checks it along with the cancel flag.
     */
    private boolean cancleException = false;// 执行出错
    /**
     * This is the what value of every message this task sends, success or failure, so the receiver
     * handles both in one case.
     */
    public static final int  Upload_Picture = 150;   // 上传图片

    /**
     * The constructor replaces this default with the caller's map.
     */
    private Map<String, String> param = new HashMap<String, String>();// 参数
    private Handler mHandler = null;

    public CustomRunnable(Handler mHandler,Map<String, String> param) {
        this.mHandler = mHandler;
        this.param = param;
    }

    @Override
    public void run() {
        Log.i("KKK", "CustomRunnable  run() is executed!!! ");
         runBefore();
         // runBefore and runAfter run even for a cancelled task; only running is skipped.
         if (cancleTask == false) {
             running();
             Log.i("KKK", "调用MyRunnable run()方法");
         }
         runAfter();
    }



    private void runAfter() {
        Log.i("KKK", "runAfter()");
    }

    /**
     * 开始运行具体的方法
     */
    private void running() {
        Log.i("KKK", "running()");
        try {

            if (cancleTask == false && cancleException == false) {
                //上传图片

                String pic_url = param.get("ImagePath");
                File file = new File(pic_url);
                // A file that does not exist sends no message at all, so the receiver gets neither
                // a result nor a failure.
                if (file != null && file.exists()) {
                    String FileKey = "pic";
                    String url = "/api/common/file/uploadImage?resultType=json&token=" + PublicParams.Token + "&";
                    JSONObject json = HttpHelper.HttpPostConnHelp(file, FileKey, url, null);
                    // A null reply makes json.toString() throw, and the catch below turns that
                    // into a failure message.
                    Map<String, Object> map = JSONUtil.getMap(json.toString());
                    Message msg = mHandler.obtainMessage();
                    msg.what = Upload_Picture;
                    msg.obj = map;
                    if (cancleTask == false) {
                        mHandler.sendMessage(msg);
                        Log.i("KKK", "调用 mHandler.sendMessage 150");
                    }
                } else {
                    Log.i("KKK", "文件不存在");
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing "ImagePath" entry (new File(null) throws), is
            // reported to the handler as a failed reply (retCode 0), like HttpHelper's own.
            Log.e("KKK", "running() failed", e);
            cancleException = true;
            if (cancleTask == false) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("retCode", 0);
                map.put("retMsg", PublicParams.OptFailed);
                mHandler.sendMessage(mHandler.obtainMessage(Upload_Picture, map));
            }
        }

    }

    private void runBefore() {
        Log.i("KKK", "runBefore()");
    }

    /**
     * 设置取消当前执行的任务
     */
    public void setCancleTaskUnit(boolean cancleTaskUnit) {
        // This only sets the flag; it does not interrupt a request that is already in progress.
        this.cancleTask = cancleTaskUnit;
        Log.i("KKK", "点击了取消任务按钮 ！！！");
    }


}
