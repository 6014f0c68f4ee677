/*
 * Renders a month-grid home screen widget that marks days with calendar events and, when the
 * device country is CN, TW or HK, adds lunar day, solar-term and festival labels. Intents reaching
 * onStartCommand move mViewCalendar, the month on show, save it to shared preferences and post
 * mUpdateLoader on the handler. That runnable works out the query window for the 42 grid cells and
 * forces the CursorLoader to reload. onLoadComplete copies the result into a MatrixCursor and
 * calls buildUpdate, which spreads events over the cells and pushes one RemoteViews to every
 * instance of the provider. A counter shared by load starts and completions throws away results
 * from loads that a newer one has replaced.
 */
package com.melrolia.calendarwidget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.style.TextAppearanceSpan;
import android.util.DayOfMonthCursor;
import android.widget.RemoteViews;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The service is also the loader's listener, so each finished load arrives in onLoadComplete and
 * leads straight to a redraw.
 */
public class CalendarWidgetService extends Service implements
        Loader.OnLoadCompleteListener<Cursor> {
    /**
     * Names the widget provider; updateAppWidget with this name sends the same views to every
     * placed instance.
     */
    private ComponentName mComponentName;

    /**
     * Replaced with a new instance on every buildUpdate, so no click targets or cell texts carry
     * over from the previous month.
     */
    private RemoteViews mRemoteView;

    private AppWidgetManager mWidgetManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // The service is its own context; the spans, loader and preferences below all need it.
        mContext = this;

        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        setCurrentTime();
        // The theme map has to be filled before any build, because buildUpdate unboxes its values
        // for cell backgrounds.
        initThemeMaps(THEME_BLACK);
        mWidgetManager = AppWidgetManager.getInstance(mContext);
        mComponentName = new ComponentName(mContext, CalendarWidgetProvider.class);
        mRemoteView = new RemoteViews(mContext.getPackageName(), R.layout.widget_layout);
        mLunarCalendar = new LunarCalendar(mContext);
        mLaunchCalendarIntent = new Intent();
        mEditEventIntent = new Intent();
        mDateSpanStr = new SpannableString("");
        mJieqiTextSpan = new TextAppearanceSpan(mContext, R.style.jieqi_day);
        mDateNumSpan = new TextAppearanceSpan(mContext, R.style.num_day);
        mDateNumLightSpan = new TextAppearanceSpan(mContext, R.style.num_day_light);
        mDateLunarSpan = new TextAppearanceSpan(mContext, R.style.lunar_day);
        mDateLunarLightSpan = new TextAppearanceSpan(mContext, R.style.lunar_day_light);
        mDateCurrentDayNumSpan = new TextAppearanceSpan(mContext, R.style.current_day_num);
        mDateCurrentDayLunarSpan = new TextAppearanceSpan(mContext, R.style.current_day_lunar);

        mWidgetLayoutIds = new int[] {
                R.layout.widget_layout,
                R.layout.widget_layout3,
                R.layout.widget_layout2,
                R.layout.widget_layout4
        };
        // Start as if index 0 had been shown last, so the first build that is not a forward step
        // picks index 1.
        mPreWidgetLayoutId = mWidgetLayoutIds[0];
        // Must come after setCurrentTime, because updateUri reads mViewCalendar to work out the
        // first grid day and the query window.
        initLoader();
        initContentObserver();
        // Locale code: -1 outside CN/TW/HK, 0 for CN, 1 for TW or HK.
        mLocaleLanguage = isLocalChinese(mContext);
    }

    /**
     * Builds the instances query for the current page, limited to visible calendars and sorted by
     * start day, start minute and title. It then bumps the load counter so that the first result
     * passes the staleness check in onLoadComplete.
     */
    public void initLoader() {
        Uri loaderUri = updateUri();
        String where = updateWhere();

        mLoader = new CursorLoader(mContext, loaderUri, Event.EVENT_PROJECTION, where, null,
                INSTANCES_SORT_ORDER);
        // The loader delivers results at most once every WIDGET_UPDATE_THROTTLE milliseconds, even
        // when the provider changes often.
        mLoader.setUpdateThrottle(WIDGET_UPDATE_THROTTLE);

        synchronized (mLock) {
            mLastLock = ++mLock;
        }

        // Listener id 0 is the only one registered; onLoadComplete does not tell loaders apart.
        mLoader.registerListener(0, this);
        mLoader.startLoading();

    }

    public void initContentObserver() {
        mChangeObserver = new ChangeObserver();
        // notifyForDescendants is true so that changes reported on paths below the Instances URI,
        // such as begin/end ranges, also reach the observer.
        mContext.getContentResolver().registerContentObserver(CalendarContract.Instances.CONTENT_URI, true,
                mChangeObserver);
    }

    /**
     * Fills the four drawable keys that buildUpdate looks up. A theme id that matches none of the
     * branches leaves the earlier entries in place.
     */
    private void initThemeMaps(int themeID) {

        if (themeID == THEME_BLACK) {
            mThemeMaps.put(THEME_WIDGET_BG, R.drawable.widget_month_layout_black);
            mThemeMaps.put(THEME_WIDGET_MARK, R.drawable.widget_mark);
            mThemeMaps.put(THEME_WIDGET_TODAY, R.drawable.widget_today_bg);
            mThemeMaps.put(THEME_WIDGET_TODAY_MARK, R.drawable.widget_today_mark);
        } else if (themeID == THEME_LIGHT) {
            mThemeMaps.put(THEME_WIDGET_BG, R.drawable.widget_month_layout_black);
            mThemeMaps.put(THEME_WIDGET_MARK, R.drawable.widget_mark);
            mThemeMaps.put(THEME_WIDGET_TODAY, R.drawable.widget_today_bg);
            mThemeMaps.put(THEME_WIDGET_TODAY_MARK, R.drawable.widget_today_mark);
        } else if (themeID == THEME_EMPTY) {
            mThemeMaps.put(THEME_WIDGET_BG, 0);
            mThemeMaps.put(THEME_WIDGET_MARK, R.drawable.widget_mark);
            mThemeMaps.put(THEME_WIDGET_TODAY, R.drawable.widget_today_bg);
            mThemeMaps.put(THEME_WIDGET_TODAY_MARK, R.drawable.widget_today_mark);
        }
    }

    /**
     * Each branch that redraws first removes any pending mUpdateLoader and then posts it, so a
     * burst of intents ends in one reload instead of several queued ones.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service with a null intent, so a null intent
        // only returns.
        if (intent != null) {
            final String action = intent.getAction();
            if (TextUtils.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, action)) {
                if (mHandler != null) {
                    mDirection = false;
                    getPrefsTime();
                    getPrefsTheme();
                    mHandler.removeCallbacks(mUpdateLoader);
                    mHandler.post(mUpdateLoader);
                }
            } else if (TextUtils.equals(ACTION_MONTH_PRE, action)) {
                if (mHandler != null) {
                    mDirection = false;
                    // Day 1 is set before the month changes. Otherwise day 31 stepped back into a
                    // 28-day month would normalize to day 3 of the month just left.
                    mViewCalendar.monthDay = 1;
                    mViewCalendar.month--;
                    mViewCalendar.normalize(true);
                    // Landing on the current month snaps the view to today's date, which the
                    // launch intent and today check then use.
                    if (isCurrentMonth(mViewCalendar)) {
                        setCurrentTime();
                    }
                    saveTimeToPrefs(mViewCalendar);
                    mHandler.removeCallbacks(mUpdateLoader);
                    mHandler.post(mUpdateLoader);
                }

            } else if (TextUtils.equals(ACTION_MONTH_NEXT, action)) {
                if (mHandler != null) {
                    // true picks the forward layout pair in getWidgetLayoutId; every other redraw
                    // path sets false.
                    mDirection = true;
                    mViewCalendar.monthDay = 1;
                    mViewCalendar.month++;
                    mViewCalendar.normalize(true);
                    if (isCurrentMonth(mViewCalendar)) {
                        setCurrentTime();
                    }
                    saveTimeToPrefs(mViewCalendar);
                    mHandler.removeCallbacks(mUpdateLoader);
                    mHandler.post(mUpdateLoader);
                }

            } else if (TextUtils.equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED, action)) {
                if (mLoader == null) {
                    initLoader();
                }
                if (mChangeObserver == null) {
                    initContentObserver();
                }
                setCurrentTime();
                saveTimeToPrefs(mViewCalendar);
            } else if (TextUtils.equals(Intent.ACTION_TIMEZONE_CHANGED, action)
                    || TextUtils.equals(Intent.ACTION_DATE_CHANGED, action)
                    || TextUtils.equals(ACTION_BACK_TO_CURRENT_MONTH, action)
                    || TextUtils.equals(Intent.ACTION_TIME_CHANGED, action)) {
                setCurrentTime();
                saveTimeToPrefs(mViewCalendar);
                if (mHandler != null) {
                    mDirection = false;
                    mHandler.removeCallbacks(mUpdateLoader);
                    mHandler.post(mUpdateLoader);
                }
            } else {
                // Any other action only refreshes while widgets are still placed
                int[] widgetIds = mWidgetManager.getAppWidgetIds(mComponentName);
                if (widgetIds.length > 0) {
                    if (mHandler != null) {
                        mDirection = false;
                        mHandler.removeCallbacks(mUpdateLoader);
                        mHandler.post(mUpdateLoader);
                    }
                }
            }
        }
        return START_STICKY;
    }

    /**
     * Milliseconds passed to setUpdateThrottle on the loader.
     */
    static final int WIDGET_UPDATE_THROTTLE = 500;

    /**
     * Because this stays false, updateWhere always adds the declined-attendee filter.
     */
    private static boolean mShowDetailsInMonth = false;

    public static int THEME_BLACK = 0;

    public static int THEME_LIGHT = 1;

    public static int THEME_EMPTY = 2;

    /**
     * Key for the millis of the month on show; a stored 0 means nothing is saved.
     */
    public static final String PREF_TIME_MILLIS = "calendar_time_millis";

    /**
     * Message codes read by CalendarHandler.handleMessage in msg.what.
     */
    public static final int MSG_ACTION_MONTH_PRE = 1;

    public static final int MSG_ACTION_MONTH_NEXT = 2;

    public static final int MSG_ACTION_WIDGET_UPDATE = 3;

    public static final int MSG_DATABASE_EVENT_CHANGE = 4;

    public static final int MSG_DATE_TIMEZONE_LOCALE_CHANGE = 5;

    public static final int MSG_ACTION_BACKTO_CURRENT_MONTH = 6;

    public static final String ACTION_ENTER_CALENDAR_DAY_VIEW = "com.melrolia.calendarwidget.action.enter_calendar_day_view";

    /**
     * Broadcast actions tied to the previous, title and next buttons by initActions and handled in
     * onStartCommand.
     */
    private static final String ACTION_MONTH_PRE = "com.melrolia.calendarwidget.action.month_pre";

    private static final String ACTION_MONTH_NEXT = "com.melrolia.calendarwidget.action.month_next";

    private static final String ACTION_BACK_TO_CURRENT_MONTH = "com.melrolia.calendarwidget.action.back_to_current_month";

    /**
     * Extra weeks added to the load window beyond the visible NUM_WEEKS rows; 0 makes the window
     * exactly the page.
     */
    private static final int WEEKS_BUFFER = 0;

    /**
     * Counts load starts; it is compared with mLastLock to spot results from loads that a newer
     * one has replaced.
     */
    private static volatile Integer mLock = 0;

    /**
     * Selection that keeps instances only from calendars marked visible.
     */
    private static final String WHERE_CALENDARS_VISIBLE = "visible=1";

    private static final String INSTANCES_SORT_ORDER = "startDay,startMinute,title";

    private static DateFormat mFormat = new DateFormat();

    /**
     * Pattern used by formatTime: abbreviated month, two-digit day, four-digit year, then 12-hour
     * time with an AM/PM marker.
     */
    private static CharSequence inFormat = "MMM dd, yyyy h:mmaa";

    /**
     * Keys into mThemeMaps for the cell background drawables.
     */
    private static final String THEME_WIDGET_TODAY = "widget_today";

    private static final String THEME_WIDGET_MARK = "widget_mark";

    private static final String THEME_WIDGET_BG = "widget_bg";

    private static final String THEME_WIDGET_TODAY_MARK = "widget_today_mark";

    /**
     * Month on show. Its monthDay is today's date when the current month is shown; navigation sets
     * it to 1 otherwise.
     */
    private Time mViewCalendar = new Time();

    /**
     * One list per grid cell; index k holds events that cover Julian day mFirstLoadedJulianDay +
     * k.
     */
    private ArrayList<ArrayList<Event>> mEventDayList = new ArrayList<ArrayList<Event>>();

    /**
     * Six rows of seven give the 42 cells that buildUpdate fills.
     */
    protected int NUM_WEEKS = 6;

    /**
     * Scratch time that updateUri and buildUpdate reassign; it holds no state between calls.
     */
    Time mTempTime = new Time();

    SharedPreferences mPrefs;

    private ChangeObserver mChangeObserver;

    private Context mContext;

    private CursorLoader mLoader;

    SpannableString mDateSpanStr;

    LunarCalendar mLunarCalendar;

    private CalendarHandler mHandler = new CalendarHandler(this);

    /**
     * Julian day of the first grid cell; mLastLoadedJulianDay is 42 days later. Both are set by
     * updateUri.
     */
    int mFirstLoadedJulianDay;

    int mLastLoadedJulianDay;

    private Map<String, Integer> mThemeMaps = new HashMap<String, Integer>();

    private Intent mLaunchCalendarIntent;

    private Intent mEditEventIntent;

    /**
     * Direction of the last navigation: true after a next-month step, false after anything else.
     */
    private boolean mDirection = false;

    TextAppearanceSpan mJieqiTextSpan;

    TextAppearanceSpan mDateNumSpan;

    TextAppearanceSpan mDateNumLightSpan;

    TextAppearanceSpan mDateLunarSpan;

    TextAppearanceSpan mDateLunarLightSpan;

    TextAppearanceSpan mDateCurrentDayLunarSpan;

    TextAppearanceSpan mDateCurrentDayNumSpan;

    TextAppearanceSpan mDateWeekendSpan;

    TextAppearanceSpan mDateLunarWeekendSpan;

    TextAppearanceSpan mDateWeekendBoldSpan;

    /**
     * Indices 0 and 1 alternate for non-forward builds, 2 and 3 for forward builds.
     */
    private int[] mWidgetLayoutIds;

    /**
     * Layout id used by the last build, read by getWidgetLayoutId to choose the other member of a
     * pair.
     */
    private int mPreWidgetLayoutId;

    /**
     * Row copy of the last accepted query result, owned by the service and closed when replaced or
     * on destroy.
     */
    Cursor mEventCursor = null;

    private boolean mHideDeclined;

    SharedPreferences mPrefWidgetStyle;

    private int mLocaleLanguage = -1;

    /**
     * Value of mLock when the latest load was started.
     */
    private int mLastLock;

    /**
     * Holds the service only weakly so that queued messages do not keep a destroyed service alive.
     */
    private class CalendarHandler extends Handler {
        /**
         * A weak reference, so the handler does not keep a destroyed service reachable through
         * queued messages.
         */
        private WeakReference<CalendarWidgetService> serviceRef;

        public CalendarHandler(CalendarWidgetService service) {
            serviceRef = new WeakReference<CalendarWidgetService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            CalendarWidgetService service = serviceRef.get();
            if (service != null) {
                switch (msg.what) {
                    // The month moves first, then the day becomes today in the current month or 1
                    // elsewhere, and the result is saved. This case does not schedule a reload
                    // itself.
                    case MSG_ACTION_MONTH_PRE:
                        mViewCalendar.month--;
                        mViewCalendar.normalize(true);
                        if (isCurrentMonth(mViewCalendar)) {
                            setCurrentTime();
                        } else {
                            mViewCalendar.monthDay = 1;
                        }
                        saveTimeToPrefs(mViewCalendar);
                        break;
                    case MSG_ACTION_MONTH_NEXT:
                        mViewCalendar.month++;
                        mViewCalendar.normalize(true);
                        if (isCurrentMonth(mViewCalendar)) {
                            setCurrentTime();
                        } else {
                            mViewCalendar.monthDay = 1;
                        }
                        saveTimeToPrefs(mViewCalendar);
                        break;
                    // Reloads the saved month and theme without starting a query.
                    case MSG_ACTION_WIDGET_UPDATE:
                        getPrefsTime();

                        getPrefsTheme();

                        break;
                    case MSG_DATABASE_EVENT_CHANGE:
                        getPrefsTime();
                        break;

                    default:
                        break;
                }
            }

        }
    }

    /**
     * Watches calendar instances and reloads the page when they change. Callbacks run on a
     * main-looper handler, the same thread as the other handler work.
     */
    private class ChangeObserver extends ContentObserver {
        public ChangeObserver() {
            super(new Handler(Looper.getMainLooper()));
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Also reacts to changes this app makes through the same resolver.
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            if (mHandler != null) {
                mDirection = false;
                getPrefsTime();
                getPrefsTheme();
                mHandler.removeCallbacks(mUpdateLoader);
                // Waits one second and removes any pending run first, so a series of provider
                // changes is folded into one reload.
                mHandler.postDelayed(mUpdateLoader, 1000);
            }

        }
    }

    /**
     * Alternates inside the pair chosen by direction, so each build's layout id differs from the
     * previous one. For example, after widget_layout (index 0) a non-forward build returns
     * widget_layout3 (index 1) and the next returns index 0 again.
     */
    int getWidgetLayoutId(boolean direction) {
        if (direction) {
            return mPreWidgetLayoutId == mWidgetLayoutIds[2] ? mWidgetLayoutIds[3]
                    : mWidgetLayoutIds[2];
        } else {
            return mPreWidgetLayoutId == mWidgetLayoutIds[0] ? mWidgetLayoutIds[1]
                    : mWidgetLayoutIds[0];
        }
    }

    /**
     * Attaches click handlers to the new RemoteViews. Every build must do this because buildUpdate
     * discards the previous views.
     */
    private void initActions() {
        Intent intent = new Intent(ACTION_MONTH_PRE);
        PendingIntent pendingIntent = null;
        // All three broadcasts share request code 0; their different actions keep them as separate
        // PendingIntents.
        pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
        mRemoteView.setOnClickPendingIntent(R.id.pre, pendingIntent);

        intent = new Intent(ACTION_BACK_TO_CURRENT_MONTH);
        pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
        mRemoteView.setOnClickPendingIntent(R.id.date, pendingIntent);

        intent = new Intent(ACTION_MONTH_NEXT);
        pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
        mRemoteView.setOnClickPendingIntent(R.id.next, pendingIntent);

        ComponentName componentCalendar = getCalendarComponent(mContext);
        if (componentCalendar != null) {
            mLaunchCalendarIntent = new Intent();
            mLaunchCalendarIntent.setComponent(componentCalendar);
            mLaunchCalendarIntent.setData(Uri.parse("content://com.android.calendar/time/"
                    + mViewCalendar.toMillis(true)));
            PendingIntent pendingStartIntent = PendingIntent.getActivity(mContext, 0,
                    mLaunchCalendarIntent, 0);
            mRemoteView.setOnClickPendingIntent(R.id.date_month_day, pendingStartIntent);
        }

        mEditEventIntent = getEditEventIntent();
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent. Otherwise
        // the add button would keep the start and end times from the first build, because only the
        // extras change.
        PendingIntent pendingStartIntent = PendingIntent.getActivity(mContext, 0, mEditEventIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mRemoteView.setOnClickPendingIntent(R.id.add, pendingStartIntent);

    }

    /**
     * Redraws the whole widget from mEventCursor and mViewCalendar. It clears all cells, writes
     * the title and weekday row, then for each of the 42 cells sets the background mark and the
     * day text with its optional lunar line.
     */
    private void buildUpdate() {
        int layoutId = getWidgetLayoutId(mDirection);
        mRemoteView = new RemoteViews(mContext.getPackageName(), layoutId);
        mPreWidgetLayoutId = layoutId;
        initActions();

        // Clears text and background on all 42 cells. This relies on R.id.daynum01 to daynum42
        // being consecutive ids in every widget layout.
        for (int i = 0; i < 42; i++) {
            mRemoteView.setTextViewText(R.id.daynum01 + i, null);
            mRemoteView.setInt(R.id.daynum01 + i, "setBackgroundResource", 0);
        }
        mRemoteView.setTextViewText(R.id.date, getDateStr());
        setWeekdayInfo();

        ArrayList<Event> events = new ArrayList<Event>();
        // Events are built only for the loaded Julian window, which starts at the same first grid
        // day that the cells below use.
        Event.buildEventsFromCursor(events, mEventCursor, mContext, mFirstLoadedJulianDay,
                mLastLoadedJulianDay);

        // Leaves mEventDayList with exactly 42 lists, one per cell in the same order as the loop
        // below.
        setEvents(mFirstLoadedJulianDay, NUM_WEEKS * 7, events);
        mTempTime.set(mViewCalendar);
        mTempTime.monthDay = 1;
        // The locale is checked again on each build, so a country change shows up on the next
        // redraw.
        mLocaleLanguage = isLocalChinese(mContext);
        if (mLocaleLanguage != -1) {
            mLunarCalendar = new LunarCalendar(mContext);
        }
        boolean isCurrentMonth = isCurrentMonth(mViewCalendar);
        int TodayMonthDay = getCurrentMonthDay();
        // The cursor is built with 1 as its week-start argument; getOffset gives the number of
        // cells before day 1 and getNumberOfDaysInMonth gives the month length.
        DayOfMonthCursor doc = new DayOfMonthCursor(mViewCalendar.year, mViewCalendar.month,
                mViewCalendar.monthDay, 1);
        int dayOffset = doc.getOffset();
        int numberDays = doc.getNumberOfDaysInMonth();
        for (int i = 1; i <= 42; i++) {
            boolean hasEvent = false;
            boolean hasFestival = false;
            ArrayList<Event> eventlist = null;
            if (mEventDayList != null && mEventDayList.size() > 0) {
                eventlist = mEventDayList.get(i - 1);
                hasEvent = eventlist != null && eventlist.size() > 0;
            }
            boolean hasToday = false;
            if (isCurrentMonth) {
                // Today sits at cell today + offset. With offset 3 and today the 10th, that is
                // cell 13.
                if (i == TodayMonthDay + dayOffset) {
                    hasToday = true;
                }
            }
            int id = R.id.daynum01 + i - 1;
            // Today with events, today alone, or events alone each get their own drawable; a cell
            // with neither keeps the background cleared at the top.
            if (hasToday && hasEvent) {
                mRemoteView.setInt(id, "setBackgroundResource",
                        mThemeMaps.get(THEME_WIDGET_TODAY_MARK));
            } else if (hasToday && !hasEvent) {
                mRemoteView.setInt(id, "setBackgroundResource", mThemeMaps.get(THEME_WIDGET_TODAY));
            } else if (!hasToday && hasEvent) {
                mRemoteView.setInt(id, "setBackgroundResource", mThemeMaps.get(THEME_WIDGET_MARK));
            }
            boolean isCurrentPageMonthDate = isCurrentPageMonthDate(i, dayOffset, numberDays);
            mTempTime = computeDateByPosition(i, mViewCalendar, dayOffset, numberDays);
            String str = String.valueOf(mTempTime.monthDay);
            SpannableString bold;
            if (mLocaleLanguage != -1) {
                str = str + "\n";

                mLunarCalendar = new LunarCalendar(mContext);
                // Time months count from 0, so 1 is added before they are passed to the lunar
                // calendar.
                mLunarCalendar.set(mTempTime.year, mTempTime.month + 1, mTempTime.monthDay);

                String jieqiStr = null;
                boolean hasJieqi = false;
                int slen = 0;
                // CN looks in order at solar festival, lunar festival, solar term, then the lunar
                // month name on a lunar month's first day. TW/HK looks only at the last two.
                if (mLocaleLanguage == 0) {
                    if (mLunarCalendar.chineseSolarFestival != null
                            && !TextUtils.isEmpty(mLunarCalendar.chineseSolarFestival)) {
                        jieqiStr = mLunarCalendar.chineseSolarFestival;
                        hasFestival = true;
                        hasJieqi = true;
                    } else if (mLunarCalendar.chineseLunarFestival != null
                            && !TextUtils.isEmpty(mLunarCalendar.chineseLunarFestival)) {
                        jieqiStr = mLunarCalendar.chineseLunarFestival;
                        hasFestival = true;
                        hasJieqi = true;
                    } else if (mLunarCalendar.solarTerms != null
                            && !TextUtils.isEmpty(mLunarCalendar.solarTerms)) {
                        jieqiStr = mLunarCalendar.solarTerms;
                        hasJieqi = true;
                    } else if (mLunarCalendar.isLunarFirstDay()) {
                        jieqiStr = mLunarCalendar.chinesemonth;
                    }
                } else {
                    if (mLunarCalendar.solarTerms != null
                            && !TextUtils.isEmpty(mLunarCalendar.solarTerms)) {
                        jieqiStr = mLunarCalendar.solarTerms;
                        hasJieqi = true;
                    } else if (mLunarCalendar.isLunarFirstDay()) {
                        jieqiStr = mLunarCalendar.chinesemonth;
                    }

                }
                // Cells of the shown month get the normal spans; festivals and solar terms use the
                // solar-term span, other labels use the lunar span.
                if (isCurrentPageMonthDate) {
                    if (jieqiStr != null && !TextUtils.isEmpty(jieqiStr)) {
                        str = str + jieqiStr;
                        bold = new SpannableString(str);
                        slen = str.length();
                    } else {
                        str = str + mLunarCalendar.getLunarDayString();
                        bold = new SpannableString(str);
                        slen = str.length();
                    }
                    // The trailing two characters, or three for a festival, are
                    // styled as the lunar label and the rest as the number. For day 15 with a
                    // two-character label, str has length 5: the number span is [0,3), covering
                    // "15" and the newline, and the lunar span is [3,5).
                    if (slen >= 2) {
                        if (hasFestival) {
                            bold.setSpan(mDateNumSpan, 0, slen - 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            if (hasJieqi)
                                bold.setSpan(mJieqiTextSpan, slen - 3, slen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            else
                                bold.setSpan(mDateLunarSpan, slen - 3, slen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            bold.setSpan(mDateNumSpan, 0, slen - 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            if (hasJieqi)
                                bold.setSpan(mJieqiTextSpan, slen - 2, slen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            else
                                bold.setSpan(mDateLunarSpan, slen - 2, slen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }

                } else {
                    if (jieqiStr != null && !TextUtils.isEmpty(jieqiStr)) {
                        str = str + jieqiStr;
                        bold = new SpannableString(str);
                        slen = str.length();
                    } else {
                        str = str + mLunarCalendar.getLunarDayString();
                        bold = new SpannableString(str);
                        slen = str.length();
                    }
                    if (slen >= 2) {
                        if (hasFestival) {
                            bold.setSpan(mDateNumLightSpan, 0, slen - 3,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            bold.setSpan(mDateLunarLightSpan, slen - 3, slen,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            bold.setSpan(mDateNumLightSpan, 0, slen - 2,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            bold.setSpan(mDateLunarLightSpan, slen - 2, slen,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }

            } else {
                bold = new SpannableString(str);
                if (isCurrentPageMonthDate) {
                    bold.setSpan(mDateNumSpan, 0, bold.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    bold.setSpan(mDateNumLightSpan, 0, bold.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            mRemoteView.setTextViewText(id, bold);
        }

        // Done again in case the manager was never set, so the final push cannot fail on a null
        // reference.
        if (mWidgetManager == null) {
            mWidgetManager = AppWidgetManager.getInstance(mContext);
        }
        mWidgetManager.updateAppWidget(mComponentName, mRemoteView);

    }

    /**
     * Maps cell i, counting from 1, to its date. Cells up to dayOffset belong to the previous
     * month, the next numberDays cells to this month, and the rest to the next month. Example with
     * offset 3, a 30-day previous month and a 31-day month: cell 1 is the 28th of the previous
     * month, cell 4 is the 1st, and cell 35 is the 1st of the next month.
     */
    private Time computeDateByPosition(int i, Time timeCurrentPage, int dayOffset, int numberDays) {
        Time time = new Time();
        time.set(timeCurrentPage);
        // Set to day 1 before month changes so that normalize cannot roll into a different month.
        time.monthDay = 1;
        if (i <= dayOffset) {
            time.month--;
            time.normalize(true);
            DayOfMonthCursor doc = new DayOfMonthCursor(time.year, time.month, time.monthDay, 1);
            int PreNumbers = doc.getNumberOfDaysInMonth();
            time.monthDay = PreNumbers - dayOffset + i ;
        } else {
            if (dayOffset < i && i <= dayOffset + numberDays) {
                time.monthDay = i - dayOffset;
            } else {
                time.month++;
                time.normalize(true);
                time.monthDay = i - dayOffset - numberDays;
            }
        }
        return time;
    }

    /*
     * return value: -1: not Chinese language. 0:CN; 1:TW or HK
     */
    public int isLocalChinese(Context context) {
        // Only the country decides the result. A locale with English language and country CN still
        // returns 0.
        Locale locale = context.getResources().getConfiguration().locale;
        String country = locale.getCountry();
        if (TextUtils.equals(country, "CN"))
            return 0;
        if (TextUtils.equals(country, "TW") || TextUtils.equals(country, "HK"))
            return 1;

        return -1;
    }

    private Intent getEditEventIntent() {
        Intent editEventIntent = new Intent();
        editEventIntent.setAction(Intent.ACTION_INSERT);
        // Begin and end come from two separate calls, each reading the clock.
        editEventIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, getEditEventInitTime()[0]);
        editEventIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, getEditEventInitTime()[1]);
        editEventIntent.putExtra(CalendarContract.Events.ALL_DAY, false);
        editEventIntent.setType("vnd.android.cursor.item/event");
        editEventIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return editEventIntent;
    }

    /**
     * Rounds the current time up to the next half hour and makes a one-hour slot. 14:10 gives
     * 14:30 to 15:30 and 14:45 gives 15:00 to 16:00. At 23:45 the hour becomes 24, which toMillis
     * normalizes to midnight of the next day.
     */
    private long[] getEditEventInitTime() {
        Time t = new Time();
        Time t2 = new Time();
        long[] time = new long[2];
        long currentTimeMillis = System.currentTimeMillis();
        t.set(currentTimeMillis);
        if (t.minute > 30) {
            t.hour++;
            t.minute = 0;
        } else if (t.minute >= 0 && t.minute <= 30) {
            t.minute = 30;
        }
        t2.set(t);
        t2.hour++;
        time[0] = t.toMillis(true);
        time[1] = t2.toMillis(true);
        return time;

    }

    /**
     * getActivityInfo throws when the first calendar activity is not installed. In that case the
     * alternate component name is returned, and the caller only skips the launch intent when the
     * result is null.
     */
    private ComponentName getCalendarComponent(Context context) {
        ComponentName componentCalendar = null;
        try {
            componentCalendar = new ComponentName("com.android.calendar",
                    "com.android.calendar.LaunchActivity");
            context.getPackageManager().getActivityInfo(componentCalendar, 0);
        } catch (Exception e) {
            try {
                componentCalendar = new ComponentName("com.google.android.calendar",
                        "com.android.calendar.AllInOneActivity");
            } catch (Exception e1) {
            }
        }
        return componentCalendar;

    }

    /**
     * True for cells offset+1 through offset+daysNum, the cells that belong to the shown month.
     */
    private boolean isCurrentPageMonthDate(int i, int dayOffset, int daysNum) {
        return dayOffset < i && i <= dayOffset + daysNum;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only used as a started service; binding is not supported.
        return null;
    }

    @Override
    public void onDestroy() {
        if (mPrefs != null) {
            // Clears every key in the default preferences, including the saved month, so a later
            // start shows the current month.
            mPrefs.edit().clear().apply();
            mPrefs = null;
        }
        if (mChangeObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mChangeObserver);
            mChangeObserver = null;
        }
        if (mEventCursor != null)
            mEventCursor.close();
        if (mLoader != null) {
            // Stops the loader and releases its state once the observer and the copied cursor are
            // gone.
            mLoader.reset();
        }
        super.onDestroy();
    }

    /**
     * Loads the saved month into mViewCalendar. No saved value, or a saved value in the current
     * month, gives today instead, so the today mark and date stay up to date.
     */
    private void getPrefsTime() {
        if (mPrefs == null)
            mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        long millis = mPrefs.getLong(PREF_TIME_MILLIS, 0);
        if (millis == 0) {
            setCurrentTime();
        } else {
            Time time = new Time();
            time.set(millis);
            if (isCurrentMonth(time)) {
                setCurrentTime();
            } else {
                mViewCalendar.set(time);
            }
        }
    }

    private void getPrefsTheme() {

        initThemeMaps(THEME_BLACK);
    }

    private void saveTimeToPrefs(Time time) {
        if (mPrefs == null)
            mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // apply writes in the background; the in-memory value can be read at once.
        mPrefs.edit().putLong(PREF_TIME_MILLIS, mViewCalendar.toMillis(true)).apply();
    }

    private void setWeekdayInfo() {
        // DateUtils numbers days as Calendar does: 1 is Sunday and 7 is Saturday. The labels
        // therefore run Sunday to Saturday across the seven header views.
        String w = DateUtils.getDayOfWeekString(1, DateUtils.LENGTH_MEDIUM);
        mRemoteView.setTextViewText(R.id.weekday1, w);

        w = DateUtils.getDayOfWeekString(2, DateUtils.LENGTH_MEDIUM);
        mRemoteView.setTextViewText(R.id.weekday2, w);

        w = DateUtils.getDayOfWeekString(3, DateUtils.LENGTH_MEDIUM);
        mRemoteView.setTextViewText(R.id.weekday3, w);

        w = DateUtils.getDayOfWeekString(4, DateUtils.LENGTH_MEDIUM);
        mRemoteView.setTextViewText(R.id.weekday4, w);

        w = DateUtils.getDayOfWeekString(5, DateUtils.LENGTH_MEDIUM);
        mRemoteView.setTextViewText(R.id.weekday5, w);

        w = DateUtils.getDayOfWeekString(6, DateUtils.LENGTH_MEDIUM);
        mRemoteView.setTextViewText(R.id.weekday6, w);

        w = DateUtils.getDayOfWeekString(7, DateUtils.LENGTH_MEDIUM);
        mRemoteView.setTextViewText(R.id.weekday7, w);
    }

    private String getDateStr() {

        // Shows month and year only, abbreviated, formatted for the default locale and the current
        // time zone.
        int flags = DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY
                | DateUtils.FORMAT_ABBREV_ALL;
        String tz = Time.getCurrentTimezone();
        StringBuilder mSB = new StringBuilder(50);
        Formatter mF = new Formatter(mSB, Locale.getDefault());
        long millis = mViewCalendar.toMillis(true);

        return DateUtils.formatDateRange(this, mF, millis, millis, flags, tz).toString();
    }

    /**
     * Compares only year and month with the clock; a null time is never the current month.
     */
    private boolean isCurrentMonth(Time cal) {
        boolean isCurrentMonth = false;
        if (cal != null) {
            long currentTimeMillis = System.currentTimeMillis();
            Time t = new Time();
            t.set(currentTimeMillis);
            isCurrentMonth = cal.year == t.year && cal.month == t.month;
        }
        return isCurrentMonth;

    }

    private void setCurrentTime() {
        long now = System.currentTimeMillis();
        mViewCalendar.set(now);
        // Normalizing fills in the derived fields such as weekday from the millis just set.
        mViewCalendar.normalize(true);
    }

    private int getCurrentMonthDay() {
        long currentTimeMillis = System.currentTimeMillis();
        Time t = new Time();
        t.set(currentTimeMillis);
        return t.monthDay;
    }

    /**
     * Returns the date of the first grid cell: day 1 itself when the offset is 0, or else day
     * previousLength - offset + 1 of the month before. With offset 3 and a 30-day previous month
     * that is the 28th.
     */
    private Time getFirstDayOfCurrentPage(Time timeCurrentPage) {
        Time time = new Time();
        DayOfMonthCursor doc = new DayOfMonthCursor(timeCurrentPage.year, timeCurrentPage.month,
                timeCurrentPage.monthDay, 1);
        int dayOffset = doc.getOffset();
        time.set(timeCurrentPage);
        time.monthDay = 1;
        if (dayOffset != 0) {
            time.month--;
            time.normalize(true);
            doc = new DayOfMonthCursor(time.year, time.month, time.monthDay, 1);
            int PreNumbers = doc.getNumberOfDaysInMonth();
            time.monthDay = PreNumbers - dayOffset + 1;
        }
        return time;
    }

    /**
     * Sets the loaded Julian range from the first grid day J: mFirstLoadedJulianDay = J and
     * mLastLoadedJulianDay = J + 42. The URI asks for instances from local midnight of J - 1 to
     * that of J + 43, one extra day on each side.
     */
    private Uri updateUri() {
        mTempTime = getFirstDayOfCurrentPage(mViewCalendar);
        // normalize returns the millis that getJulianDay needs, together with the gmtoff offset
        // that it sets.
        long start = mTempTime.normalize(true);
        mFirstLoadedJulianDay = Time.getJulianDay(start, mTempTime.gmtoff);

        mTempTime.setJulianDay(mFirstLoadedJulianDay - 1);
        start = mTempTime.toMillis(true);
        mLastLoadedJulianDay = mFirstLoadedJulianDay + (NUM_WEEKS + WEEKS_BUFFER) * 7;

        mTempTime.setJulianDay(mLastLoadedJulianDay + 1);
        long end = mTempTime.toMillis(true);

        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, start);
        ContentUris.appendId(builder, end);

        return builder.build();
    }

    /**
     * Always keeps visible calendars. When declined events are hidden, or details are off,
     * instances whose own attendee status is declined are dropped too.
     */
    private String updateWhere() {
        String where = WHERE_CALENDARS_VISIBLE;
        if (mHideDeclined || !mShowDetailsInMonth) {
            where += " AND "
                    + CalendarContract.Instances.SELF_ATTENDEE_STATUS
                    + "!="
                    + CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED;
        }
        return where;
    }

    /**
     * Gives each of numDays cells every event whose Julian span covers it. Spans are clipped to
     * the page. Example with numDays 42: an event on J-2 to J+1 becomes start -2 clamped to 0 and
     * end 2, so cells 0 and 1 get it.
     */
    public void setEvents(int firstJulianDay, int numDays, ArrayList<Event> events) {
        ArrayList<ArrayList<Event>> eventDayList = new ArrayList<ArrayList<Event>>();
        for (int i = 0; i < numDays; i++) {
            ArrayList<Event> list = new ArrayList<Event>();
            eventDayList.add(list);
        }
        if (events == null || events.size() == 0) {
            mEventDayList = eventDayList;
            return;
        }
        for (Event event : events) {
            int startDay = event.startDay - firstJulianDay;
            // End is exclusive, one past the last day the event covers.
            int endDay = event.endDay - firstJulianDay + 1;
            if (startDay >= numDays && endDay < 0) {
                continue;
            }
            if (startDay < 0) {
                startDay = 0;
            }
            // Events that start after the page or end before it are skipped. A start equal to
            // numDays passes here, but the end clamp then leaves an empty loop.
            if (startDay > numDays || endDay < 0) {
                continue;
            }
            if (endDay > numDays) {
                endDay = numDays;
            }
            for (int i = startDay; i < endDay; i++) {
                ArrayList<Event> list = eventDayList.get(i);
                list.add(event);
            }
        }
        mEventDayList = eventDayList;
        return;
    }

    /**
     * Runs on the handler thread after navigation or data changes. It points the existing loader
     * at the new window and selection, records a new load number and forces a query, which later
     * arrives in onLoadComplete.
     */
    private Runnable mUpdateLoader = new Runnable() {
        @Override
        public void run() {
            if (mLoader != null) {
                Uri uri = updateUri();
                mLoader.setUri(uri);

                String where = updateWhere();
                mLoader.setSelection(where);
                synchronized (mLock) {
                    mLastLock = ++mLock;
                }

                mLoader.forceLoad();
            }
        }
    };

    /**
     * Sets the layout pair that the next buildUpdate will use.
     */
    public void setDirection(boolean direction) {
        mDirection = direction;
    }

    @Override
    public void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {
        // A non-null result from a load that a newer one has replaced is closed without drawing. A
        // current result replaces mEventCursor. A null cursor still redraws, using the previous
        // events.
        synchronized (mLock) {
            if (cursor != null) {
                if (mLastLock != mLock) {
                    cursor.close();
                    return;
                } else {
                    // The loader's cursor is copied row by row and closed at once, so the service
                    // owns the only cursor it keeps.
                    MatrixCursor matrixCursor = matrixCursorFromCursor(cursor);
                    cursor.close();
                    if (mEventCursor != null)
                        mEventCursor.close();
                    mEventCursor = matrixCursor;
                }
            }

            buildUpdate();
        }
    }

    /**
     * Copies every row with each column read as a String, so the copy keeps text values instead of
     * the original column types. moveToPosition(-1) makes the loop start at the first row wherever
     * the cursor was left.
     */
    public static MatrixCursor matrixCursorFromCursor(Cursor cursor) {
        MatrixCursor matrixCursor = new MatrixCursor(cursor.getColumnNames());
        int numColumns = cursor.getColumnCount();
        String[] data = new String[numColumns];
        for (cursor.moveToPosition(-1); cursor.moveToNext();) {
            for (int i = 0; i < numColumns; i++) {
                data[i] = cursor.getString(i);
            }
            matrixCursor.addRow(data);
        }
        return matrixCursor;
    }

    /**
     * Formats the millis with the inFormat pattern in the default locale and time zone.
     */
    public static String formatTime(long millis) {
        return DateFormat.format(inFormat, millis).toString();
    }

}
