package com.teldafen.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * A date picker above a time picker, read field by field like a Calendar. Seconds and
 * milliseconds come from the last date set, since neither picker shows them.
 */
public class DateTimePicker extends LinearLayout {

	private final DatePicker datePicker;
	private final TimePicker timePicker;
	private final Calendar calendar = Calendar.getInstance();

	public DateTimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		datePicker = new DatePicker(context);
		timePicker = new TimePicker(context);
		timePicker.setIs24HourView(is24h());
		addView(datePicker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(timePicker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		reset();
	}

	/**
	 * Follows the system 12/24 hour setting, as DateTimeHelper does.
	 */
	public static boolean is24h() {
		return !DateTimeHelper.is12h();
	}

	public boolean is24HourView() {
		return timePicker.is24HourView();
	}

	public void reset() {
		initDateTimePicker(new Date());
	}

	public void initDateTimePicker(Date date) {
		calendar.setTime(date);
		datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
	}

	/**
	 * The value of a Calendar field for the date and time shown.
	 */
	public int get(int field) {
		calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
				timePicker.getCurrentHour(), timePicker.getCurrentMinute());
		return calendar.get(field);
	}
}
