/*
 * Keeps a static reference to the running Application so that code without a Context, such as
 * SharedPreferencesUtil, can still reach one.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.util;

import android.app.Application;
import android.content.Context;

public class ThisAPP extends Application{
	
	public static ThisAPP thisApp;

	public ThisAPP()
	{
		thisApp =this;
	}
	
	public static Context getAppContext() {
        return thisApp;
    }
	
	@Override
	public void onCreate() {
		super.onCreate();

	}


}
