package com.quarevo.app;

public final class R {
    public static final class xml { public static final int widget_info=0x7f090000; }
    public static final class string { public static final int app_name=0x7f080000,widget_desc=0x7f080001; }
    public static final class raw { public static final int guide=0x7f070000; }
    public static final class mipmap { public static final int ic_launcher=0x7f060000,ic_launcher_fg=0x7f060001,ic_launcher_round=0x7f060002; }
    public static final class layout { public static final int widget_main=0x7f050000; }
    public static final class id { public static final int w_bar=0x7f040000,w_face=0x7f040001,w_icon=0x7f040002,w_root=0x7f040003,w_tag=0x7f040004,w_time=0x7f040005,w_title=0x7f040006; }
    public static final class drawable { public static final int deco_catface=0x7f030000,deco_heart=0x7f030001,deco_moon=0x7f030002,deco_sparkle=0x7f030003,deco_zzz=0x7f030004,guide_1=0x7f030005,guide_2=0x7f030006,guide_3=0x7f030007,guide_4=0x7f030008,ic_notify=0x7f030009,ic_notify_alert=0x7f03000a,ill_done=0x7f03000b,ill_empty=0x7f03000c,ill_reminding=0x7f03000d,ill_timeup=0x7f03000e,mood_angry=0x7f03000f,mood_happy=0x7f030010,mood_sleepy=0x7f030011,mood_surprised=0x7f030012,mood_tired=0x7f030013,pose_cat=0x7f030014,pose_course=0x7f030015,pose_sleep=0x7f030016,pose_think=0x7f030017,pose_todo=0x7f030018,pose_wave=0x7f030019,prop_clock=0x7f03001a,q_avatar=0x7f03001b,splash=0x7f03001c,week_base=0x7f03001d,widget_bar=0x7f03001e,widget_bg=0x7f03001f,widget_bg_dark=0x7f030020;}
    public static final class color { public static final int ic_launcher_bg=0x7f020000; }
    public static final class anim { public static final int page_in=0x7f010000,page_out=0x7f010001,tab_in=0x7f010002,tab_out=0x7f010003; }
}
