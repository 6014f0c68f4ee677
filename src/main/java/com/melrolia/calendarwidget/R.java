package com.melrolia.calendarwidget;

public final class R {
    public static final class anim {
        public static final int effect=0x7f050000;
        public static final int effect2=0x7f050001;
        public static final int layout_grid_animation=0x7f050002;
        public static final int layout_grid_animation2=0x7f050003;
    }
    public static final class array {
        public static final int fih_calendar_Animals_txt=0x7f070002;
        public static final int fih_calendar_Gan_txt=0x7f070000;
        public static final int fih_calendar_SolarTerm_txt=0x7f070003;
        public static final int fih_calendar_Zhi_txt=0x7f070001;
        public static final int fih_calendar_chineseMonthNumber_txt=0x7f070004;
        public static final int fih_calendar_chineseTen_txt=0x7f07000a;
        public static final int fih_calendar_lFtv_txt=0x7f070007;
        public static final int fih_calendar_sFtv_txt=0x7f070005;
        public static final int fih_calendar_twlFtv_txt=0x7f070008;
        public static final int fih_calendar_twsFtv_txt=0x7f070006;
        public static final int fih_calendar_usFtv_txt=0x7f07000b;
        public static final int fih_calendar_usextra_txt=0x7f07000d;
        public static final int fih_calendar_uswFtv_txt=0x7f07000c;
        public static final int fih_calendar_wFtv_txt=0x7f070009;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int date_day_weekend_text_color=0x7f080001;
        public static final int date_festival_text_color=0x7f080006;
        public static final int date_focus_color=0x7f080009;
        public static final int date_lunar_text_color=0x7f080004;
        public static final int date_lunar_text_color_light=0x7f080005;
        public static final int date_num_text_color=0x7f080002;
        public static final int date_num_text_color_light=0x7f080003;
        public static final int week_saturday=0x7f080007;
        public static final int week_sunday=0x7f080008;
        public static final int weekend_info_text_color=0x7f080000;
    }
    public static final class dimen {
        public static final int lunar_day_text_size=0x7f090010;
        public static final int month_days_bottom_margin=0x7f09000c;
        public static final int month_days_left_margin=0x7f09000d;
        public static final int month_days_right_margin=0x7f09000e;
        public static final int month_days_top_margin=0x7f09000b;
        public static final int num_day_text_size=0x7f09000f;
        public static final int title_cell_height=0x7f090003;
        public static final int title_cell_width=0x7f090002;
        public static final int title_date_text_size=0x7f090006;
        public static final int title_left_margin=0x7f090005;
        public static final int title_right_margin=0x7f090011;
        public static final int title_top_margin=0x7f090004;
        public static final int week_days_left_margin=0x7f090008;
        public static final int week_days_right_margin=0x7f090009;
        public static final int week_days_text_size=0x7f09000a;
        public static final int week_days_top_margin=0x7f090007;
        public static final int widget_day_height=0x7f090001;
        public static final int widget_day_width=0x7f090000;
    }
    public static final class drawable {
        public static final int preview=0x7f020000;
        public static final int widget_mark=0x7f020001;
        public static final int widget_month_add=0x7f020002;
        public static final int widget_month_add_on=0x7f020003;
        public static final int widget_month_add_press=0x7f020004;
        public static final int widget_month_date=0x7f020005;
        public static final int widget_month_layout_black=0x7f020006;
        public static final int widget_month_layout_white=0x7f020007;
        public static final int widget_month_left=0x7f020008;
        public static final int widget_month_left_on=0x7f020009;
        public static final int widget_month_left_press=0x7f02000a;
        public static final int widget_month_right=0x7f02000b;
        public static final int widget_month_right_on=0x7f02000c;
        public static final int widget_month_right_press=0x7f02000d;
        public static final int widget_today_bg=0x7f02000e;
        public static final int widget_today_mark=0x7f02000f;
    }
    public static final class id {
        public static final int add=0x7f0c0005;
        public static final int background_image=0x7f0c0000;
        public static final int date=0x7f0c0003;
        public static final int date_month_day=0x7f0c000f;
        public static final int daynum01=0x7f0c0010;
        public static final int daynum02=0x7f0c0011;
        public static final int daynum03=0x7f0c0012;
        public static final int daynum04=0x7f0c0013;
        public static final int daynum05=0x7f0c0014;
        public static final int daynum06=0x7f0c0015;
        public static final int daynum07=0x7f0c0016;
        public static final int daynum08=0x7f0c0017;
        public static final int daynum09=0x7f0c0018;
        public static final int daynum10=0x7f0c0019;
        public static final int daynum11=0x7f0c001a;
        public static final int daynum12=0x7f0c001b;
        public static final int daynum13=0x7f0c001c;
        public static final int daynum14=0x7f0c001d;
        public static final int daynum15=0x7f0c001e;
        public static final int daynum16=0x7f0c001f;
        public static final int daynum17=0x7f0c0020;
        public static final int daynum18=0x7f0c0021;
        public static final int daynum19=0x7f0c0022;
        public static final int daynum20=0x7f0c0023;
        public static final int daynum21=0x7f0c0024;
        public static final int daynum22=0x7f0c0025;
        public static final int daynum23=0x7f0c0026;
        public static final int daynum24=0x7f0c0027;
        public static final int daynum25=0x7f0c0028;
        public static final int daynum26=0x7f0c0029;
        public static final int daynum27=0x7f0c002a;
        public static final int daynum28=0x7f0c002b;
        public static final int daynum29=0x7f0c002c;
        public static final int daynum30=0x7f0c002d;
        public static final int daynum31=0x7f0c002e;
        public static final int daynum32=0x7f0c002f;
        public static final int daynum33=0x7f0c0030;
        public static final int daynum34=0x7f0c0031;
        public static final int daynum35=0x7f0c0032;
        public static final int daynum36=0x7f0c0033;
        public static final int daynum37=0x7f0c0034;
        public static final int daynum38=0x7f0c0035;
        public static final int daynum39=0x7f0c0036;
        public static final int daynum40=0x7f0c0037;
        public static final int daynum41=0x7f0c0038;
        public static final int daynum42=0x7f0c0039;
        public static final int monthdays=0x7f0c000e;
        public static final int next=0x7f0c0004;
        public static final int pre=0x7f0c0002;
        public static final int title_bar=0x7f0c0001;
        public static final int weekday1=0x7f0c0007;
        public static final int weekday2=0x7f0c0008;
        public static final int weekday3=0x7f0c0009;
        public static final int weekday4=0x7f0c000a;
        public static final int weekday5=0x7f0c000b;
        public static final int weekday6=0x7f0c000c;
        public static final int weekday7=0x7f0c000d;
        public static final int weekdays=0x7f0c0006;
    }
    public static final class layout {
        public static final int bottom_layout=0x7f040000;
        public static final int init_widget_layout=0x7f040001;
        public static final int monthdays_layout=0x7f040002;
        public static final int title_layout=0x7f040003;
        public static final int weeklydays_layout=0x7f040004;
        public static final int widget_layout=0x7f040005;
        public static final int widget_layout2=0x7f040006;
        public static final int widget_layout3=0x7f040007;
        public static final int widget_layout4=0x7f040008;
    }
    public static final class mipmap {
        public static final int ic_launcher_calendar=0x7f030000;
    }
    public static final class string {
        public static final int app_label=0x7f0a0000;
        public static final int fih_calendar_qingming_txt=0x7f0a0001;
    }
    public static final class style {
        public static final int MonthView_DayLabel=0x7f0b0000;
        public static final int MonthView_DayLabel_au4=0x7f0b0001;
        public static final int TextAppearance=0x7f0b0002;
        public static final int TextAppearance_MonthView_DayLabel=0x7f0b0003;
        public static final int current_day_lunar=0x7f0b0010;
        public static final int current_day_num=0x7f0b000f;
        public static final int day_week_day=0x7f0b0006;
        public static final int event_bg=0x7f0b0011;
        public static final int jieqi_day=0x7f0b0007;
        public static final int lunar_day=0x7f0b000d;
        public static final int lunar_day_light=0x7f0b000e;
        public static final int lunar_weekend_day=0x7f0b000c;
        public static final int num_day=0x7f0b0008;
        public static final int num_day_light=0x7f0b0009;
        public static final int number_day=0x7f0b0004;
        public static final int number_day_au4=0x7f0b0012;
        public static final int number_day_parent=0x7f0b0005;
        public static final int title_date_text=0x7f0b0013;
        public static final int weekend_day=0x7f0b000a;
        public static final int weekend_day_bold=0x7f0b000b;
    }
    public static final class xml {
        public static final int widget_info=0x7f060000;
    }
}
