/*
 * Checks the second line of the day cells in three locales. Mainland Chinese shows solar terms,
 * Gregorian and lunar festivals, lunar day names, and the month name on a first lunar day. Taiwan
 * shows terms and lunar names but no festivals. English shows only the day number. Each test
 * starts on February 2026 and pages with the pre and next buttons to reach the other dates.
 */
package com.melrolia.calendarwidget;

import static org.junit.Assert.assertEquals;

import com.melrolia.calendarwidget.stubs.WidgetHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** The lunar labels of the day cells by locale. */
@RunWith(RobolectricTestRunner.class)
public class LunarTest {
    private final WidgetHost host = new WidgetHost();

    /** Places the widget on February 2026, which starts on a Sunday in cell 1. */
    private void placeInFebruary2026() {
        host.boot(new GregorianCalendar(2026, Calendar.FEBRUARY, 10, 10, 40).getTimeInMillis(), null);
        host.place();
    }

    private void page(int viewId, int times) {
        for (int i = 0; i < times; i++) {
            host.tap(viewId);
        }
    }

    private String cell(int year, int month, int day) {
        // DAY_OF_WEEK is 1 for Sunday, so a month that starts on a Sunday has offset 0. For
        // example, February 17, 2026 is in cell 17.
        int offset = new GregorianCalendar(year, month, 1).get(Calendar.DAY_OF_WEEK) - 1;
        return host.cell(offset + day);
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void mainlandCellsShowFestivalsTermsAndLunarDays() {
        placeInFebruary2026();
        assertEquals("4\n立春", cell(2026, Calendar.FEBRUARY, 4));
        assertEquals("14\n情人节", cell(2026, Calendar.FEBRUARY, 14));
        // The twelfth month of that year has 29 days.
        assertEquals("16\n除夕", cell(2026, Calendar.FEBRUARY, 16));
        assertEquals("17\n春节", cell(2026, Calendar.FEBRUARY, 17));
        assertEquals("19\n初三", cell(2026, Calendar.FEBRUARY, 19));
        page(R.id.next, 1);
        // March 19, 2026 is a first lunar day, so its cell shows the month name.
        assertEquals("19\n二月", cell(2026, Calendar.MARCH, 19));
        page(R.id.next, 1);
        assertEquals("5\n清明节", cell(2026, Calendar.APRIL, 5));
        // Six taps back from April 2026 reach October 2025. Three more reach July 2025, where the
        // 25th falls in the leap sixth month.
        page(R.id.pre, 6);
        assertEquals("1\n国庆节", cell(2025, Calendar.OCTOBER, 1));
        assertEquals("6\n中秋节", cell(2025, Calendar.OCTOBER, 6));
        page(R.id.pre, 3);
        assertEquals("25\n闰六月", cell(2025, Calendar.JULY, 25));
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void taiwanCellsShowTermsAndLunarDaysButNoFestivals() {
        placeInFebruary2026();
        assertEquals("4\n立春", cell(2026, Calendar.FEBRUARY, 4));
        assertEquals("14\n廿七", cell(2026, Calendar.FEBRUARY, 14));
        assertEquals("17\n正月", cell(2026, Calendar.FEBRUARY, 17));
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void otherLocalesShowTheDayNumberOnly() {
        placeInFebruary2026();
        assertEquals("17", cell(2026, Calendar.FEBRUARY, 17));
    }
}
