/*
 * Reads the caller's class or method from a new stack trace, where index 1 is the frame that
 * called these methods.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.util;

/**
 * 取调用者的类名、方法名(用作日志 Tag)
 */
public class ClassMethodFieldName {

	/**
	 * 调用者的类名(不含包名)
	 */
	public static String getCurrentClassName() {
		String name = new Throwable().getStackTrace()[1].getClassName();
		return name.substring(name.lastIndexOf('.') + 1);
	}

	/**
	 * 调用者的方法名
	 */
	public static String getCurrentMethodName() {
		return new Throwable().getStackTrace()[1].getMethodName();
	}
}
