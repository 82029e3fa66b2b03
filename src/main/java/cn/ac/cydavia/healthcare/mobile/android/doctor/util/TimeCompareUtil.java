/*
 * Compares two "Y-M-D" strings or two "H:M" strings field by field as integers and tells whether
 * start is strictly earlier than end. Equal values give false. Because parseInt reads each field,
 * padded and unpadded numbers compare the same way. A field that is not a number throws
 * NumberFormatException, and a missing field throws ArrayIndexOutOfBoundsException.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.util;

public class TimeCompareUtil 
{
	/**
	 * A later field is looked at only when every earlier field is equal, and the first larger
	 * start field settles the answer as false. For example, "3-5-9" against "3-05-10": first
	 * fields 3 = 3, second fields 5 = 5, third fields 9 < 10, so the result is true.
	 */
	public static boolean CompareData(String start,String end)
    {
    	boolean result = false;
    	
    	String startParts[] = start.split("-");
    	String endParts[] = end.split("-");
    	
    	if(Integer.parseInt(startParts[0])<=Integer.parseInt(endParts[0]))
    	{
    		if(Integer.parseInt(startParts[0])<Integer.parseInt(endParts[0]))
        		result = true;
    		else
    		{
    			if(Integer.parseInt(startParts[1])<=Integer.parseInt(endParts[1]))
    			{
    				if(Integer.parseInt(startParts[1])<Integer.parseInt(endParts[1]))
        				result = true;
        			else
        			{
        				if(Integer.parseInt(startParts[2])<=Integer.parseInt(endParts[2]))
            			{
        					if(Integer.parseInt(startParts[2])<Integer.parseInt(endParts[2]))
        					result = true;
            			}
        			}
    			}
    		}
    	}
		
    	return result;
    }
	
	/**
	 * Only hours and minutes are compared, and a third part after another ":" is ignored. For
	 * example, "9:30" against "10:05" gives true because 9 < 10, while "10:30" against "10:30"
	 * gives false.
	 */
	public static boolean CompareTime(String start,String end)
	{
    	boolean result = false;
    	
    	String startParts[] = start.split(":");
    	String endParts[] = end.split(":");
    	
    	if(Integer.parseInt(startParts[0])<=Integer.parseInt(endParts[0]))
    	{
    		if(Integer.parseInt(startParts[0])<Integer.parseInt(endParts[0]))
        		result = true;
    		else
    		{
    			if(Integer.parseInt(startParts[1])<=Integer.parseInt(endParts[1]))
    			{
    				if(Integer.parseInt(startParts[1])<Integer.parseInt(endParts[1]))
        				result = true;
    			}
    		}
    	}
    	
    	return result;
	}
	
	 
}
