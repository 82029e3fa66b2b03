/*
 * Stores app-wide settings and the logged-in doctor's details as key/value pairs in one private
 * preferences file named "ThisAPP", reached through the application context that ThisAPP holds.
 * Every method fetches the preferences into the static field again before using it, so no call
 * depends on another having run first. ThisAPP must already have been constructed, though, or
 * getAppContext returns null. Setters write with commit, which blocks until the value is saved.
 * Getters return fixed defaults for keys that were never written.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {
	
	/**
	 * Overwritten by every method before it is read, so it carries nothing from one call to the
	 * next.
	 */
	private static SharedPreferences sharedPre;

	
	/**
	 * Defaults to true, so a fresh install reads as a first open until setFirstOpen(false) has
	 * been stored.
	 */
	public static boolean getFirstOpen(){
		sharedPre = ThisAPP.getAppContext().getSharedPreferences("ThisAPP", Context.MODE_PRIVATE);
		return sharedPre.getBoolean("FirstOpen", true);  
	}
	
	/**
	 * The Boolean is unboxed by putBoolean, so passing null throws NullPointerException instead of
	 * storing anything.
	 */
	public static void setFirstOpen(Boolean firstopen){
		sharedPre = ThisAPP.getAppContext().getSharedPreferences("ThisAPP", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPre.edit();
		editor.putBoolean("FirstOpen", firstopen); 
		editor.commit();
	}
	
	/**
	 * Returns 0 when no code has been stored, so any positive stored code compares greater than a
	 * never-saved one.
	 */
	public static int getVersionCode(){
		sharedPre = ThisAPP.getAppContext().getSharedPreferences("ThisAPP", Context.MODE_PRIVATE);
		return sharedPre.getInt("versionCode", 0);  
	}
	
	public static void setVersionCode(int versionCode){
		sharedPre = ThisAPP.getAppContext().getSharedPreferences("ThisAPP", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPre.edit();
		editor.putInt("versionCode", versionCode); 
		editor.commit();
	}
	
	/**
	 * Falls back to the empty default when setVersionName has never been called.
	 */
	public static String getVersionName(){
		sharedPre = ThisAPP.getAppContext().getSharedPreferences("ThisAPP", Context.MODE_PRIVATE);
		return sharedPre.getString("versionName", ""); 
	}
	
	public static void setVersionName(String versionName){
		sharedPre = ThisAPP.getAppContext().getSharedPreferences("ThisAPP", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPre.edit();
		editor.putString("versionName", versionName); 
		editor.commit();
	}
	
	/**
	 * Defaults to true, so this flag reads as on until setReceiverMsg(false) is saved.
	 */
	public static boolean getReceiverMsg(){
		sharedPre = ThisAPP.getAppContext().getSharedPreferences("ThisAPP", Context.MODE_PRIVATE);
		return sharedPre.getBoolean("ReceiverMsg", true);
	}

	/**
	 * Same unboxing as setFirstOpen: a null argument throws rather than clearing the flag.
	 */
	public static void setReceiverMsg(Boolean receivermsg){
		sharedPre = ThisAPP.getAppContext().getSharedPreferences("ThisAPP", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPre.edit();
		editor.putBoolean("ReceiverMsg", receivermsg);
		editor.commit();
	}
	
	
	public static void setuserName(String userName)
	{
		sharedPre = ThisAPP.getAppContext().getSharedPreferences("ThisAPP", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPre.edit();
		editor.putString("userName", userName);
		editor.commit();
	}
	
	public static String getuserName() 
	{
		sharedPre = ThisAPP.getAppContext().getSharedPreferences("ThisAPP", Context.MODE_PRIVATE);
		return sharedPre.getString("userName", ""); 
	}
	
	
		
	public static void setuserPassword(String userPassword)
	{
		sharedPre = ThisAPP.getAppContext().getSharedPreferences("ThisAPP", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPre.edit();
		editor.putString("userPassword", userPassword);
		editor.commit();
	}
	
	public static String getuserPassword() {
		sharedPre = ThisAPP.getAppContext().getSharedPreferences("ThisAPP", Context.MODE_PRIVATE);
		return sharedPre.getString("userPassword", ""); 
	}

	/**
	 * Both keys are put on one editor and saved by a single commit, so they change together.
	 * setToken and setmemberID write the same keys one at a time.
	 */
	public static void setLoggedInfo(String Token,String memberID) 
	{
		sharedPre = ThisAPP.getAppContext().getSharedPreferences("ThisAPP", Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = sharedPre.edit();
		
		editor.putString("Token", Token);
		editor.putString("memberID", memberID);
		
		editor.commit();		
	}
	
	public static void setToken(String Token)
	{
		sharedPre = ThisAPP.getAppContext().getSharedPreferences("ThisAPP", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPre.edit();
		editor.putString("Token", Token);
		editor.commit();
	}
	
	public static void setmemberID(String memberID)
	{
		sharedPre = ThisAPP.getAppContext().getSharedPreferences("ThisAPP", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPre.edit();
		editor.putString("memberID", memberID);
		editor.commit();
	}
	
	public static void setdocName(String docName)
	{
		sharedPre = ThisAPP.getAppContext().getSharedPreferences("ThisAPP", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPre.edit();
		editor.putString("docName", docName);
		editor.commit();
	}
	
	public static void setdocPicture(String docPicture)
	{
		sharedPre = ThisAPP.getAppContext().getSharedPreferences("ThisAPP", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPre.edit();
		editor.putString("docPicture", docPicture);
		editor.commit();
	}
	
	public static void setdepartmentID(String departmentID)
	{
		sharedPre = ThisAPP.getAppContext().getSharedPreferences("ThisAPP", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPre.edit();
		editor.putString("departmentID", departmentID);
		editor.commit();
	}
	
	public static void setroleIDs(String roleIDs)
	{
		sharedPre = ThisAPP.getAppContext().getSharedPreferences("ThisAPP", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPre.edit();
		editor.putString("roleIDs", roleIDs);
		editor.commit();
	}
	
	/**
	 * Reads the "Token" key that both setLoggedInfo and setToken write, so whichever ran last
	 * wins.
	 */
	public static String getToken() 
	{
		sharedPre = ThisAPP.getAppContext().getSharedPreferences("ThisAPP", Context.MODE_PRIVATE);
		return sharedPre.getString("Token", ""); 
	}
	
	public static String getmemberID() 
	{
		sharedPre = ThisAPP.getAppContext().getSharedPreferences("ThisAPP", Context.MODE_PRIVATE);
		return sharedPre.getString("memberID", ""); 
	}
	
	public static String getdocName() 
	{
		sharedPre = ThisAPP.getAppContext().getSharedPreferences("ThisAPP", Context.MODE_PRIVATE);
		return sharedPre.getString("docName", ""); 
	}
	
	public static String getdocPicture() 
	{
		sharedPre = ThisAPP.getAppContext().getSharedPreferences("ThisAPP", Context.MODE_PRIVATE);
		return sharedPre.getString("docPicture", ""); 
	}
	
	public static String getdepartmentID() 
	{
		sharedPre = ThisAPP.getAppContext().getSharedPreferences("ThisAPP", Context.MODE_PRIVATE);
		return sharedPre.getString("departmentID", ""); 
	}
	
	/**
	 * The roles are kept as one string and returned exactly as stored; any splitting is up to the
	 * caller.
	 */
	public static String getroleIDs() 
	{
		sharedPre = ThisAPP.getAppContext().getSharedPreferences("ThisAPP", Context.MODE_PRIVATE);
		return sharedPre.getString("roleIDs", ""); 
	}
	
	
	
}
