/*
 * Finds and prepares folders on shared external storage, showing a toast instead of a result when
 * storage is not mounted. genSDCacheDirectory and genFile build their path as the storage root
 * plus "/" plus the folder name, and create missing folders with mkdirs. The remaining helpers
 * pass straight through to the matching java.io.File getters.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.os.Environment;

import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;

import java.io.File;

public class StorageUtils {
	/**
	 * Returns the storage root only when the state is MEDIA_MOUNTED. In every other case it shows
	 * a toast and returns null, so callers must check for null.
	 */
	public static File getExternalStorageDirectory(Context context)
	{
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED))
		{
			try
			{
				return Environment.getExternalStorageDirectory();// 获取目录
			}
			catch (ActivityNotFoundException anfe)
			{
				Utils.showToast(context, "没有找到储存目录");
			}
		}
		else
		{
			Utils.showToast(context, "没有储存卡");
		}



		return null;
	}
	
	/**
     * 判断SDCard是已存在，不存在则创建
     * @param DIR_CACHE SDCard 中的文件夹名称
     */
    public static boolean genSDCacheDirectory(Context context, final String DIR_CACHE)
    {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED))
        {
            try
            {
                // For example, DIR_CACHE "cache/img" becomes root + "/cache/img", and mkdirs also
                // creates any missing parent folders along the way.
                File sdDir = new File(Environment.getExternalStorageDirectory() + "/" + DIR_CACHE);
                if(!sdDir.exists()) //判断sd卡上的文件夹是否存在    
                {
                	// The result comes straight from mkdirs, so false means the folders could not
                	// be created.
                	boolean result=sdDir.mkdirs();
                	return result;
                }
                else
                {
                	return true;
                }
            }
            catch (ActivityNotFoundException anfe)
            {
            	Utils.showToast(context, "没有找到储存目录");
            }
        }
        else
        {
        	Utils.showToast(context, "没有储存卡");
        }



        return false;
    }
    
    /**
     * Makes sure DIR_CACHE exists under the storage root, creating parent folders as needed. It
     * returns nothing, and the result of mkdirs is not checked.
     */
    public static void genFile(Context context, final String DIR_CACHE,final String fileName)
    {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED))
        {
            try
            {
                File sdDir = new File(Environment.getExternalStorageDirectory() + "/" + DIR_CACHE);
                if(!sdDir.exists()) //判断sd卡上的文件夹是否存在            
                {
                	sdDir.mkdirs();
                }
                
                File file = new File(sdDir, fileName);
            }
            catch (ActivityNotFoundException anfe)
            {
            	Utils.showToast(context, "没有找到储存目录");
            }
        }
        else
        {
        	Utils.showToast(context, "没有储存卡");
        }
    }
    
    
    public static String getName(File file)
	{
		String fileName = file.getName();
		return fileName;
	}
    
    public static String getPath(File file)
	{
		String path = file.getPath();
		return path;
	}
    
    public static String getAbsolutePath(File file) {
		String absolutePath = file.getAbsolutePath();
		return absolutePath;
	}
    
    /**
     * Following java.io.File, this returns null when the path has no parent part, for example a
     * bare name such as "a.txt".
     */
    public static String getParent(File file) {
		String parent = file.getParent();
		return parent;
	}
    
    public static File getParentFile(File file) {
		File parentFile = file.getParentFile();
		return parentFile;
	}

}
