/*
 * Static helpers for dp conversion, date and time reformatting, dialogs, toasts and hiding the
 * keyboard. progressDialog is shared state: showProgress overwrites it, so only the latest dialog
 * can be dismissed through it.
 */
package com.talvinex.loader.Utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UiUtils {
    public static ProgressDialog progressDialog;


    public static int dpToPx(int dp,Context context){
        float density= context.getResources()
                .getDisplayMetrics()
                .density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 3dp at density 1.5 is 4.5,
        // plus 0.5 gives 5.
        return  (int)((float) dp * density + 0.5f);
    }

    /**
     * Turns "yyyy-MM-dd" into "dd-MM-yyyy", padding the day and month to two digits. Input that
     * fails to parse returns "".
     */
    public static String formatDate(String oldDate){
        String newDate;
        Date date=null;
        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd");
        try {
            date=simpleDateFormat.parse(oldDate);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int day=c.get(Calendar.DATE);
        int month=c.get(Calendar.MONTH)+1;
        String D=day<10?"0"+day:day+"";
        String M=month<10?"0"+month:month+"";
        newDate=D+"-"+M+"-"+c.get(Calendar.YEAR);
        return newDate;
    }

    /**
     * Turns 24-hour "HH:mm" into 12-hour time with an AM/PM marker, e.g. "14:05" becomes "02:05
     * PM" in an English locale; input that fails to parse returns "".
     */
    public static String formatTime(String time){
        String formattedTime="";
        SimpleDateFormat fmt;
        try {
            fmt = new SimpleDateFormat("HH:mm");
            SimpleDateFormat fmtOut = new SimpleDateFormat("hh:mm a");
            Date date = fmt.parse(time);
            formattedTime = fmtOut.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return formattedTime;
    }

    public static void showProgress(Context context, String msg, boolean cancelable) {
        // The dialog has an empty title, and its handle replaces any earlier one in the static
        // field.
        progressDialog = ProgressDialog.show(context, "", msg);
        progressDialog.setCancelable(cancelable);
    }

    public static void showAlert(Context context,String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);
        builder.setPositiveButton("OK",null);
        AlertDialog alert1 = builder.create();
        alert1.show();
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static String htmlColorText(String text,String color){
        // Example: ("Hi", "#ff0000") gives <font color=#ff0000>Hi</font>, for use with
        // Html.fromHtml.
        return "<font color="+color+">"+text+"</font>";
    }

    public static void showToast(Context context,String msg){
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(Context context,String msg){
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }
}
