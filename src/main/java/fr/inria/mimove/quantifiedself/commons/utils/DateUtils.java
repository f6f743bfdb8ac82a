/*
 * Converts between Date or Calendar values and the strings the app stores, passes as parameters
 * and shows to users. Full timestamps are written by getDateInDBFormat with a numeric zone offset
 * and read back by parseDateInDBFormat, which also accepts the "yyyy/MM/dd HH:mm:ss" layout
 * produced by getDateInGenericViewFormat. Day-only values use a dash layout for parameters and a
 * slash layout for storage. The display helpers build on parseDateInDBFormat, Android's date
 * formatting utilities and the given or default locale, with a separate word order for country
 * "FR". Each method creates its own SimpleDateFormat, so no formatter state is shared between
 * calls.
 */
package fr.inria.mimove.quantifiedself.commons.utils;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateUtils {
    
    
    /**
     * In 24-hour mode the hour is printed as given, so 9 gives "9 h". In 12-hour mode 0 and 12 are
     * special-cased to "12 AM" and "12 PM", and other hours use hour%12 with PM from 12 on, so 15
     * gives "3 PM". There is no range check: 25 gives "1 PM".
     */
    public static String getHourLabel(boolean hour24Format,int hour){
        String hourLabel;
        if(hour24Format){
            hourLabel = String.valueOf(hour)+" h";
        }else{
            if(hour==0){
                hourLabel = "12 AM";
            }else if(hour==12){
                hourLabel = "12 PM";
            }else{
                hourLabel = (hour%12)+" "+((hour>=12)?"PM":"AM");
            }
        }
        return hourLabel;
    }
    
    /**
     * parseDateInDBFormat already turns unparseable text into the current time, so cal stays null
     * only when some other exception escapes the parse and is caught here.
     */
    public static Calendar convertStringToCalendar(String stringInstanceRepresentingDate) {
    	Calendar cal = null;
    	try {

    		Date date = parseDateInDBFormat(stringInstanceRepresentingDate);
    		cal = Calendar.getInstance();
    		cal.setTime(date);
    		
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return cal;
    }
    
    /**
     * Returns 24 labels whose index is the hour of day, so index 13 holds "13 h" in 24-hour mode
     * or "1 PM" otherwise.
     */
    public static String[] getHourLabels(boolean hour24Format){
        
        String[] labels;
        
        if(hour24Format){
            labels = new String[]{getHourLabel(true,0),getHourLabel(true,1),getHourLabel(true,2),getHourLabel(true,3),getHourLabel(true,4),getHourLabel(true,5),
                    getHourLabel(true,6),getHourLabel(true,7),getHourLabel(true,8),getHourLabel(true,9),getHourLabel(true,10),getHourLabel(true,11),
                    getHourLabel(true,12),getHourLabel(true,13),getHourLabel(true,14),getHourLabel(true,15),getHourLabel(true,16),getHourLabel(true,17),
                    getHourLabel(true,18),getHourLabel(true,19),getHourLabel(true,20),getHourLabel(true,21),getHourLabel(true,22),getHourLabel(true,23)
            };
        }else{
            labels = new String[]{getHourLabel(false,0),getHourLabel(false, 1),getHourLabel(false, 2),getHourLabel(false, 3),getHourLabel(false, 4),getHourLabel(false, 5),
                    getHourLabel(false, 6),getHourLabel(false, 7),getHourLabel(false, 8),getHourLabel(false, 9),getHourLabel(false, 10),getHourLabel(false, 11),
                    getHourLabel(false, 12),getHourLabel(false, 13),getHourLabel(false, 14),getHourLabel(false, 15),getHourLabel(false, 16),getHourLabel(false, 17),
                    getHourLabel(false, 18),getHourLabel(false, 19),getHourLabel(false, 20),getHourLabel(false, 21),getHourLabel(false, 22),getHourLabel(false, 23)
            };
        }
        
        return labels;
    }
    
    public static boolean is24HourFormat(Context context){
        return android.text.format.DateFormat.is24HourFormat(context);
    }

	/**
	 * Joins the abbreviated weekday, the day of month and the abbreviated month, all formatted in
	 * the given locale.
	 */
	public static String getDateToDisplay(Calendar date,Locale locale) {
		SimpleDateFormat sdfDay = new SimpleDateFormat("EEE",locale);
		SimpleDateFormat sdfMonth = new SimpleDateFormat("MMM",locale);

		SimpleDateFormat sdfDayInMonth = new SimpleDateFormat("d",locale);
		
		String stringDay = sdfDay.format(date.getTime());
		String stringMonth = sdfMonth.format(date.getTime());
		String stringDayInMonth =  sdfDayInMonth.format(date.getTime());
		String res = "";
		
		// Only the country is tested, so a French-language locale with another country code falls
		// into the weekday, month, day order.
		if("FR".equals(locale.getCountry())){
			res = stringDay+" "+stringDayInMonth+" "+stringMonth;
		}else{
			res = stringDay+" "+stringMonth+" "+stringDayInMonth;
		}
		return res;
	}

	/**
	 * Unparseable input is not reported: parseDateInDBFormat substitutes the current time, which
	 * is then shown.
	 */
	public static String getLocaleDisplayDateFromDBDate(String dbTime,Context appContext){
		Date date = DateUtils.parseDateInDBFormat(dbTime);
		String res = DateUtils.getDateInLocalizedViewFormat(date,appContext);
		return res;
	}
	
	public static String getGenericDisplayDateFromDBDate(String dbTime){
		Date date = DateUtils.parseDateInDBFormat(dbTime);
		String res = DateUtils.getDateInGenericViewFormat(date);
		return res;
	}
	
	/**
	 * The Z field writes the default zone's offset as digits such as +0200, which is the form
	 * parseDateInDBFormat tries first.
	 */
	public static String getDateInDBFormat(final Date date){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		String res = sdf.format(date);
		return res;
	}

    /**
     * Shows the date and weekday as Android formats them for the device locale.
     */
    public static String getLocaleDay(Date date,Context appContext) {
    	String res  = android.text.format.DateUtils.formatDateTime(appContext, 
                date.getTime(), 
                android.text.format.DateUtils.FORMAT_SHOW_DATE|
                android.text.format.DateUtils.FORMAT_SHOW_WEEKDAY);
    	return res;
    }
    
    /**
     * Same as getLocaleDay, but with the year and without the weekday.
     */
    public static String getLocaleDayPhoto(Date date,Context appContext) {
    	String res  = android.text.format.DateUtils.formatDateTime(appContext, 
                date.getTime(), 
                android.text.format.DateUtils.FORMAT_SHOW_DATE|
                android.text.format.DateUtils.FORMAT_SHOW_YEAR);
    	return res;
    }

    /**
     * getBestDateTimePattern exists from API 18, so newer releases build a time pattern with
     * seconds, 24-hour or with an AM/PM marker per the user's setting, and older ones fall back to
     * the system time format.
     */
    public static String getDateInLocalizedViewFormat(Date date,Context appContext){
        String res;
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.JELLY_BEAN_MR2){
            String timeFormat = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), android.text.format.DateFormat.is24HourFormat(appContext)?"Hms":"hmsa");
            res = android.text.format.DateFormat.getMediumDateFormat(appContext).format(date)+" "
                    +new SimpleDateFormat(timeFormat,Locale.getDefault()).format(date);
        }else{
            res = android.text.format.DateFormat.getMediumDateFormat(appContext).format(date)+" "
                    +android.text.format.DateFormat.getTimeFormat(appContext).format(date);
        }
        return res;
    }
    
    /**
     * Locale.US keeps the digits ASCII whatever the device locale; dayFromParamFormat reads this
     * same dash layout back.
     */
    public static String dayToParamFormat(final Date date){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
        String res = sdf.format(date);
        return res;
    }
    
    /**
     * Throws ParseException on bad input, unlike parseDateInDBFormat, which falls back to the
     * current time.
     */
    public static Date dayFromParamFormat(final String date) throws ParseException{
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
        Date res = sdf.parse(date);
        return res;
    }
    
    /**
     * Slash layout for stored days, read back by dayFromDBFormat.
     */
    public static String dayToDBFormat(final Date date){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd",Locale.US);
        String res = sdf.format(date);
        return res;
    }
    
    public static Date dayFromDBFormat(final String date) throws ParseException{
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd",Locale.US);
        Date res = sdf.parse(date);
        return res;
    }
    
    /**
     * 24-hour time without a zone, interpreted in the default time zone; this is the second layout
     * parseDateInDBFormat accepts.
     */
    public static String getDateInGenericViewFormat(final Date date){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",Locale.US);
        String res = sdf.format(date);
        return res;
    }
    
    /**
     * Tries the offset layout first, then the slash layout. If both fail it prints the first error
     * and returns the current time, so callers cannot tell a failed parse from a real timestamp of
     * now.
     */
    public static Date parseDateInDBFormat(final String date){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        Date res;
        try {
            res = sdf.parse(date);
        } catch (ParseException e) {
            //Try with other type of format before failing
        	try{
        		sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        		res = sdf.parse(date);
        	}catch(ParseException ex){
        		e.printStackTrace();
        		res = new Date();
        	}
        }
        return res;
        
    }
    
    /**
     * Durations in milliseconds; LENGTH_DAY is 86,400,000, which still fits in an int.
     */
    public static final int LENGTH_MINUTE = 60000;
    public static final int LENGTH_HOUR = 60 * LENGTH_MINUTE;
    public static final int LENGTH_DAY = 24 * LENGTH_HOUR;
    
    /**
     * Shifts a clone back by the default zone's offset, so currentDate itself is left unchanged.
     * The offset used is the one in effect now, not at currentDate's instant; with +2 h, 14:00
     * becomes 12:00.
     */
    public static Calendar getUTCDate(Calendar currentDate){
        TimeZone tz = TimeZone.getDefault();
        Calendar cal = Calendar.getInstance(tz);
        int offsetInMillis = tz.getOffset(cal.getTimeInMillis());

        Calendar resCal = (Calendar) currentDate.clone();
        resCal.add(Calendar.MILLISECOND, -offsetInMillis);
        return resCal;
    }
    
    
    public static int getUTCHour(Calendar currentDate){
        int currentHour = currentDate.get(Calendar.HOUR_OF_DAY);
        
        TimeZone tz = TimeZone.getDefault();
        Calendar cal = Calendar.getInstance(tz);
        int offsetInMillis = tz.getOffset(cal.getTimeInMillis());
        // Adding 24 before the modulo keeps the result in 0..23: hour 1 with offset +2 h gives
        // (1+24-2)%24 = 23, and hour 23 with offset -5 h gives (23+24+5)%24 = 4.
        int res = (currentHour+24 - offsetInMillis/LENGTH_HOUR)%24;
        return res;
    }

	/**
	 * Always 24-hour "HH:mm"; for country FR the colon becomes "h", as in "14h05".
	 */
	public static String getTimeString(Context context,Date time) {
		
		Locale currentLocale = context.getResources().getConfiguration().locale;
		SimpleDateFormat sdfHour = new SimpleDateFormat("HH:mm",currentLocale);
		String hour = sdfHour.format(time);
		if("FR".equals(currentLocale.getCountry())){
			hour = hour.replace(":", "h");
		}
		return hour; 
	}
	
	/**
	 * Below one second the result is "<n> ms". Otherwise days, hours and minutes are each taken
	 * from the remainder left by the larger unit and appended only when nonzero, each followed by
	 * a space. For 90,061,000 ms: 1 day leaves 3,661,000, which gives 1 h and leaves 61,000, which
	 * gives 1 min, so the result is "1 d 1 h 1 min " when the day label is "d".
	 */
	public static String millisToString(final long durInMillis,final Context context, final String dayUnitStrLabel){
        String res = "";
        if (durInMillis < 1000) {
            res = String.format(durInMillis+"%s", " ms");
        }else{

            String[] units = new String[]{dayUnitStrLabel,"h","min","s"};

            long[] times = new long[4];

            StringBuilder builder = new StringBuilder();
            // COMPUTE DAYS
            times[0] = TimeUnit.DAYS.convert(durInMillis, TimeUnit.MILLISECONDS);
            if (times[0] > 0) {
                builder.append(String.format("%d %s ", times[0],units[0]));
            }
            // COMPUTE HOURS
            long reminingTimeAfterDays = durInMillis
                    - TimeUnit.MILLISECONDS.convert(times[0], TimeUnit.DAYS);
            times[1] = TimeUnit.HOURS.convert(reminingTimeAfterDays,
                    TimeUnit.MILLISECONDS);
            if (times[1] > 0) {
                builder.append(String.format("%d %s ", times[1],units[1]));
            }
            // COMPUTE MINUTES
            long reminingTimeAfterHours = reminingTimeAfterDays
                    - TimeUnit.MILLISECONDS.convert(times[1], TimeUnit.HOURS);
            times[2] = TimeUnit.MINUTES.convert(reminingTimeAfterHours,
                    TimeUnit.MILLISECONDS);
            // Seconds are shown only when the minute count is zero, so 3,605,000 ms gives "1 h 5 s
            // " and 3,665,000 ms gives "1 h 1 min ".
            if (times[2] > 0) {
                builder.append(String.format("%d %s ", times[2],units[2]));
                //Do not print any thing about seconds
            } else {
                // COMPUTE SECONDS
                long reminingTimeAfterMinutes = reminingTimeAfterHours
                        - TimeUnit.MILLISECONDS.convert(times[2], TimeUnit.MINUTES);
                times[3] = TimeUnit.SECONDS.convert(reminingTimeAfterMinutes, TimeUnit.MILLISECONDS);
                if (times[3] > 0) {
                    builder.append(String.format("%d %s ", times[3],units[3]));
                }
            }

            res = builder.toString();
        }

	    return res;
	}

	
	/**
	 * For FR the order is day, month, year; otherwise it is month, day, comma, year, all in the
	 * given locale.
	 */
	public static String getDateToDisplayPhoto(Calendar date,Locale locale) {
		SimpleDateFormat sdfDay = new SimpleDateFormat("EEE",locale);
		SimpleDateFormat sdfMonth = new SimpleDateFormat("MMM",locale);

		SimpleDateFormat sdfDayInMonth = new SimpleDateFormat("d",locale);
		
		SimpleDateFormat sdfYear = new SimpleDateFormat("yyyy",locale);
		
		String stringDay = sdfDay.format(date.getTime());
		String stringMonth = sdfMonth.format(date.getTime());
		String stringDayInMonth =  sdfDayInMonth.format(date.getTime());
		String stringYear = sdfYear.format(date.getTime());
		String res = "";
		
		if("FR".equals(locale.getCountry())){
			res = stringDayInMonth+" "+stringMonth+" "+stringYear;
		}else{
			res = stringMonth +" " +stringDayInMonth + ", "+stringYear;
		}
		return res;
	}
}
