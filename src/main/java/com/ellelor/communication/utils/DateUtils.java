/*
 * Parses two date strings with a caller-given SimpleDateFormat pattern and measures the absolute
 * gap between them, either split into days, hours, minutes and seconds or as whole seconds; a
 * parse failure prints the stack trace instead of throwing.
 */
package com.ellelor.communication.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
	
	public static long[] getDistanceTimes(String str1,String str2,String pattern){

		DateFormat df = new SimpleDateFormat(pattern);
		Date one;
		Date two;
		long days = 0;
		long hours = 0;
		long minutes = 0;
		long second = 0;
        try {
            one = df.parse(str1);
            two = df.parse(str2);
            long time1 = one.getTime();
            long time2 = two.getTime();
            long diff ;
            if(time1<time2) {
                diff = time2 - time1;
            } else {
                diff = time1 - time2;
            }
            // Example: a gap of 90061000 ms gives 1 day, 1 hour, 1 minute and 1 second.
            days = diff / (1000 * 60 * 60 * 24);
            hours = (diff-days*(1000 * 60 * 60 * 24))/(1000* 60 * 60);
            minutes = (diff-days*(1000 * 60 * 60 * 24)-hours*(1000* 60 * 60))/(1000* 60);
			second = diff / 1000 - days * 24 * 60 * 60 - hours * 60 * 60 - minutes * 60;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // If either string fails to parse, all four parts stay 0.
        return new long[]{days,hours,minutes,second};   
    }
	
	
	public static int getSecondsOfDistanceTimes(String str1,String str2,String pattern){

		DateFormat df = new SimpleDateFormat(pattern);
		Date one;
		Date two;
		// Both times are assigned only after both parses succeed, so a parse failure leaves them
		// at 0 and returns 0.
		long time1 = 0;
		long time2 = 0;

		try {
			one = df.parse(str1);
			two = df.parse(str2);
			time1 = one.getTime();
			time2 = two.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if(time1<time2) {
			return (int) ((time2 - time1)/1000);
		} else {
			return (int) ((time1 - time2)/1000);
		}   
	}



}
