/*
 * Opens a date picker as soon as it is constructed, starting on today's date, and writes the
 * chosen date into the given TextView as year-MM-dd.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.widget;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class GetTxtDate {
	/**
	 * 
	 * @param context
	 *            context of Android
	 */
	public GetTxtDate(Context context, final TextView txt) {
		Calendar mycalendar = Calendar.getInstance(Locale.CHINA);
		Date mydate = new Date();
		mycalendar.setTime(mydate);
		int year = mycalendar.get(Calendar.YEAR); // 获取Calendar对象中的年
		// Calendar months run from 0, which is also what DatePickerDialog expects, so no
		// adjustment is needed here.
		int month = mycalendar.get(Calendar.MONTH);// 获取Calendar对象中的月
		final int day = mycalendar.get(Calendar.DAY_OF_MONTH);// 获取这个月的第几天

		DatePickerDialog dpd = new DatePickerDialog(context,
				new OnDateSetListener() {
					int year;
					int month;
					int day;

					@Override
					public void onDateSet(DatePicker view, int myyear,
							int monthOfYear, int dayOfMonth) {
						year = myyear;
						month = monthOfYear;
						day = dayOfMonth;
						updateDate();
					}

					private void updateDate() {
						// Converts the 0-based picker month for display; onDateSet resets month
						// first, so this never adds twice. For monthOfYear 2 and dayOfMonth 5 the
						// text ends in "-03-05".
						month = month + 1;
						String strmonth = "";
						String strday = "";
						if (month < 10) {
							strmonth = "0" + month;
						} else {
							strmonth = "" + month;
						}
						if (day < 10) {
							strday = "0" + day;
						} else {
							strday = "" + day;
						}

						txt.setText(year + "-" + strmonth + "-" + strday);// 使用你自己得到的数据了对应的textview设置值

					}

				}, year, month, day);
		dpd.show();

	}

}
