/*
 * Works out, for one Gregorian date, the labels that a day cell can show: the lunar month name,
 * the lunar day name, a lunar or Gregorian festival and a solar term. set must run before
 * isLunarFirstDay or getLunarDayString, because both read the lunar day that set stores. Every
 * call to set overwrites the public fields, so one instance can serve date after date. All names
 * come from resource arrays that the constructor loads once.
 */
package com.melrolia.calendarwidget;

import android.content.Context;
import android.content.res.Resources;
import android.icu.util.ChineseCalendar;

import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * The lunar date, the festivals and the solar term of one Gregorian date, named from the
 * resources. The lunar date comes from the platform's ChineseCalendar; a solar term falls on the
 * day, in China time, in which the sun's apparent longitude passes 285 + 15 n degrees.
 */
public class LunarCalendar {
    /**
     * A fixed UTC+8 offset dates each term by China time, whatever the device's time zone is.
     */
    private static final TimeZone CHINA_TIME = TimeZone.getTimeZone("GMT+08:00");

    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

    /** The index of Qingming among the solar terms, which start at Xiaohan. */
    private static final int QINGMING = 6;

    /** Stands for the last day of the twelfth lunar month in the lunar festivals. */
    private static final int LAST_DAY_OF_YEAR = 30;

    public String chinesemonth;

    public String solarTerms;

    public String chineseSolarFestival;

    public String chineseLunarFestival;

    private final String[] mSolarTermNames;

    private final String[] mMonthNames;

    private final String[] mDayNames;

    private final String[] mSolarFestivals;

    private final String[] mLunarFestivals;

    private final String mQingming;

    private int mLunarDay;

    public LunarCalendar(Context context) {
        Resources res = context.getResources();
        mSolarTermNames = res.getStringArray(R.array.fih_calendar_SolarTerm_txt);
        mMonthNames = res.getStringArray(R.array.fih_calendar_chineseMonthNumber_txt);
        mDayNames = res.getStringArray(R.array.fih_calendar_chineseTen_txt);
        mSolarFestivals = res.getStringArray(R.array.fih_calendar_sFtv_txt);
        mLunarFestivals = res.getStringArray(R.array.fih_calendar_lFtv_txt);
        mQingming = res.getString(R.string.fih_calendar_qingming_txt);
    }

    /**
     * Sets the Gregorian date, month 1 to 12, and works out every label of it.
     */
    public void set(int year, int month, int day) {
        // The converted instant is noon of that day, well away from either midnight.
        ChineseCalendar lunar = new ChineseCalendar(
                new GregorianCalendar(year, month - 1, day, 12, 0).getTime());
        // ChineseCalendar.MONTH counts from 0, so adding 1 gives a month from 1 to 12.
        int lunarMonth = lunar.get(ChineseCalendar.MONTH) + 1;
        boolean leapMonth = lunar.get(ChineseCalendar.IS_LEAP_MONTH) == 1;
        mLunarDay = lunar.get(ChineseCalendar.DAY_OF_MONTH);
        // The last element of the month names marks a leap month.
        chinesemonth = (leapMonth ? mMonthNames[12] : "") + mMonthNames[lunarMonth - 1];

        int lunarDay = mLunarDay;
        // The twelfth month can have 29 or 30 days. Mapping its last day to 30 lets the single
        // festival entry 1230 match in both cases, so in a 29-day month the key 1229 becomes 1230.
        if (lunarMonth == 12 && lunarDay == lunar.getActualMaximum(ChineseCalendar.DAY_OF_MONTH)) {
            lunarDay = LAST_DAY_OF_YEAR;
        }
        // Days of a leap month never get a lunar festival. The key is month times 100 plus day, so
        // the first day of the first month gives 101.
        chineseLunarFestival = leapMonth ? "" : festival(mLunarFestivals, lunarMonth * 100 + lunarDay);
        // February 14 gives the key 214.
        chineseSolarFestival = festival(mSolarFestivals, month * 100 + day);

        solarTerms = "";
        GregorianCalendar start = new GregorianCalendar(CHINA_TIME);
        start.clear();
        start.set(year, month - 1, day);
        long dayStart = start.getTimeInMillis();
        // Each Gregorian month holds two of the 24 terms. Month m checks terms 2(m-1) and
        // 2(m-1)+1, so April checks term 6 at (285 + 90) % 360 = 15 degrees and term 7 at 30
        // degrees.
        for (int term = (month - 1) * 2; term < month * 2; term++) {
            double longitude = (285 + 15 * term) % 360;
            // The term falls on this day when the sun is still short of the longitude at midnight
            // and has reached it by the next midnight. Because longitudeAfter wraps its result
            // into -180 to 180, the test also holds across 0 degrees.
            if (longitudeAfter(dayStart, longitude) < 0
                    && longitudeAfter(dayStart + DAY_MILLIS, longitude) >= 0) {
                solarTerms = mSolarTermNames[term];
                if (term == QINGMING) {
                    // Qingming replaces any Gregorian festival found for that day.
                    chineseSolarFestival = mQingming;
                }
            }
        }
    }

    public boolean isLunarFirstDay() {
        return mLunarDay == 1;
    }

    public String getLunarDayString() {
        // mLunarDay is 0 until set has run, so calling this first gives index -1.
        return mDayNames[mLunarDay - 1];
    }

    /** Finds the name of a festival written as "MMDD name". */
    private static String festival(String[] festivals, int monthDay) {
        // The first entry whose four-digit prefix matches wins, for example "0214" for the key
        // 214. If no entry matches, the result is an empty string.
        for (String festival : festivals) {
            if (Integer.parseInt(festival.substring(0, 4)) == monthDay) {
                return festival.substring(5);
            }
        }
        return "";
    }

    /**
     * Degrees by which the sun's apparent longitude at the given time is past the given longitude,
     * from -180 to 180 (Meeus, Astronomical Algorithms, chapter 25, to about 0.01 degrees).
     */
    private static double longitudeAfter(long millis, double longitude) {
        // t counts Julian centuries from J2000.0. The millis become days since the epoch, adding
        // 2440587.5 gives the Julian Date, and subtracting 2451545.0 measures from J2000.0.
        double t = (millis / (double) DAY_MILLIS + 2440587.5 - 2451545.0) / 36525.0;
        double meanLongitude = 280.46646 + 36000.76983 * t + 0.0003032 * t * t;
        double meanAnomaly = Math.toRadians(357.52911 + 35999.05029 * t - 0.0001537 * t * t);
        double center = (1.914602 - 0.004817 * t - 0.000014 * t * t) * Math.sin(meanAnomaly)
                + (0.019993 - 0.000101 * t) * Math.sin(2 * meanAnomaly)
                + 0.000289 * Math.sin(3 * meanAnomaly);
        double node = Math.toRadians(125.04 - 1934.136 * t);
        double apparent = meanLongitude + center - 0.00569 - 0.00478 * Math.sin(node);
        // Java's % keeps the sign of the dividend, so after lies between -360 and 360, and the two
        // branches fold it into -180 to 180. For example, apparent 359.9 against longitude 0 gives
        // 359.9, which folds to -0.1, meaning just short of the longitude.
        double after = (apparent - longitude) % 360;
        if (after < -180) {
            after += 360;
        } else if (after >= 180) {
            after -= 360;
        }
        return after;
    }
}
