/*
 * Wraps a date picker dialog that opens on today's date. When the user confirms a date, it writes
 * that date into the given TextView in bold, formatted with the given SimpleDateFormat pattern.
 * The dialog is built once in the constructor, and Show only displays it, so it can be shown
 * again.
 */
package hu.zalroro.macrofarm.model;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CustomDatePicker {

    private DatePickerDialog datepicker;
    private String dateInString;

    public CustomDatePicker(Context pContext, final TextView pTxtView, String pFormatString){

        final SimpleDateFormat sdf = new SimpleDateFormat(pFormatString);
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(calendar.YEAR);
        // Calendar months are zero-based, as DatePickerDialog also expects, so the value is passed
        // on without adjustment.
        int month = calendar.get(calendar.MONTH);
        int day = calendar.get(calendar.DAY_OF_MONTH);

        datepicker = new DatePickerDialog(pContext, android.R.style.Theme_DeviceDefault_Light_Dialog, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                // newDate keeps the current time of day, since only year, month and day are set; a
                // pattern with hour fields would print the current time.
                newDate.set(year, monthOfYear, dayOfMonth);

                dateInString = sdf.format(newDate.getTime());
                pTxtView.setTypeface(Typeface.DEFAULT_BOLD);
                pTxtView.setText(dateInString);
            }
        },year, month, day);
    }

    public CustomDatePicker(Context pContext, final TextView pTxtView){
        // The default pattern gives a four-digit year, then a two-digit month and a two-digit day,
        // joined by hyphens.
        this(pContext, pTxtView, "yyyy-MM-dd");
    }

    public void Show(){
        datepicker.show();
    }
}
