/*
 * Turns an EditText into a date field: tapping it opens a date picker, and the chosen date is
 * written back into it as year-MM-dd.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.widget;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.DatePicker;
import android.widget.EditText;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Getdate {
	/**
	 * 
	 * @param context
	 *            context of Android
	 * @param view
	 *            EditText of Android
	 */
	public Getdate(final Context context, final EditText view) {
		Calendar mycalendar = Calendar.getInstance(Locale.CHINA);
		Date mydate = new Date();
		mycalendar.setTime(mydate);
		// Read once at construction, so every later tap opens the picker on this date, not on the
		// last one picked.
		final int year = mycalendar.get(Calendar.YEAR); // 获取Calendar对象中的年
		final int month = mycalendar.get(Calendar.MONTH);// 获取Calendar对象中的月
		final int day = mycalendar.get(Calendar.DAY_OF_MONTH);// 获取这个月的第几天
		// Not focusable, so a tap goes to the click listener below instead of opening the keyboard
		// for free typing.
		view.setFocusable(false);
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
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
								// Shifts the 0-based picker month to 1-12 before padding; for
								// monthOfYear 10 and dayOfMonth 3 the text ends in "-11-03".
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

								view.setText(year + "-" + strmonth + "-"
										+ strday);

							}

						}, year, month, day);
				dpd.show();
			}
		});

	}

}
