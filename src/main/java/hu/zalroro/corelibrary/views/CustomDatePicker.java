/*
 * Wraps a date picker dialog that opens on the current date. When a date is chosen, it is written
 * into the given text view, formatted with a SimpleDateFormat pattern, "yyyy-MM-dd" unless another
 * pattern is passed.
 */
package hu.zalroro.corelibrary.views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CustomDatePicker
{
   private DatePickerDialog datepicker;
    private String dateInString;
    public CustomDatePicker(Context context,TextView dateTextView)
    {
        this(context,dateTextView,"yyyy-MM-dd");
    }

    @SuppressWarnings("deprecation")
    public CustomDatePicker(Context context, final TextView dateTextView, String format)
    {
        final SimpleDateFormat sdf = new SimpleDateFormat(format);
        Calendar calendar = Calendar.getInstance();
        // The listener's month is zero-based like Calendar's, so it passes straight into
        // Calendar.set; the time of day stays that of the moment of selection, which a date-only
        // pattern does not show.
        datepicker = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener()
        {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
            {
               Calendar myCal = Calendar.getInstance();
               myCal.set(year,monthOfYear,dayOfMonth);
                dateInString = sdf.format(myCal.getTime());
                dateTextView.setText(dateInString);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

    }

    public void Show()
    {
        datepicker.show();
    }
}
