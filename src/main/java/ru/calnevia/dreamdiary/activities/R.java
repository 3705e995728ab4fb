package ru.calnevia.dreamdiary.activities;

public final class R {
    public static final class array {
        public static final int dream_type_list=0x7f060000;
        public static final int font_size_entries=0x7f060001;
        public static final int font_size_keys=0x7f060002;
        public static final int export_options=0x7f060003;
        public static final int tts_languages_keys=0x7f060004;
        public static final int tts_languages=0x7f060005;
        public static final int sort_modes_keys=0x7f060006;
        public static final int sort_modes=0x7f060007;
    }
    public static final class attr {
        public static final int backgroundColor=0x7f010000;
        public static final int primaryTextColor=0x7f010001;
        public static final int secondaryTextColor=0x7f010002;
        public static final int keywords=0x7f010003;
        public static final int refreshInterval=0x7f010004;
    }
    public static final class drawable {
        public static final int add=0x7f020000;
        public static final int add_button=0x7f020001;
        public static final int add_glow=0x7f020002;
        public static final int button=0x7f020003;
        public static final int button_normal=0x7f020004;
        public static final int button_press=0x7f020005;
        public static final int crazy=0x7f020006;
        public static final int funny=0x7f020007;
        public static final int icon=0x7f020008;
        public static final int logo=0x7f020009;
        public static final int nightmare=0x7f02000a;
        public static final int remove=0x7f02000b;
        public static final int remove_button=0x7f02000c;
        public static final int remove_glow=0x7f02000d;
        public static final int romantic=0x7f02000e;
        public static final int sad=0x7f02000f;
        public static final int screen=0x7f020010;
        public static final int underline_small=0x7f020011;
        public static final int underlinebg=0x7f020012;
        public static final int unknown=0x7f020013;
    }
    public static final class id {
        public static final int Button01=0x7f09001f;
        public static final int Button02=0x7f090020;
        public static final int ad=0x7f09000c;
        public static final int addButtonRow=0x7f090012;
        public static final int addKeywordButton=0x7f090014;
        public static final int addLabelButton=0x7f09001a;
        public static final int add_dream=0x7f09003d;
        public static final int btn_cancel=0x7f090023;
        public static final int btn_ok=0x7f090022;
        public static final int cancel_item=0x7f09003b;
        public static final int cancel_settings=0x7f09002a;
        public static final int date_change_btn=0x7f090001;
        public static final int date_seen_label=0x7f090000;
        public static final int deleteLabels=0x7f09001c;
        public static final int dream=0x7f090031;
        public static final int dreamNameField=0x7f09000d;
        public static final int dream_content_input=0x7f090007;
        public static final int dream_editor_pic=0x7f090002;
        public static final int dream_name_input=0x7f090005;
        public static final int dream_type_change_btn=0x7f090004;
        public static final int type_text=0x7f090003;
        public static final int speak_btn=0x7f090006;
        public static final int text1=0x7f090008;
        public static final int text2=0x7f090009;
        public static final int dream_type_icon=0x7f09000a;
        public static final int top_text=0x7f09000b;
        public static final int seenDateField=0x7f09000e;
        public static final int seenDateButton=0x7f09000f;
        public static final int keywordsView=0x7f090010;
        public static final int tableLayout=0x7f090011;
        public static final int noKeywordsText=0x7f090013;
        public static final int keyText=0x7f090015;
        public static final int meaningText=0x7f090016;
        public static final int labelText=0x7f090017;
        public static final int labelDeleteButton=0x7f090018;
        public static final int separator_text=0x7f09001e;
        public static final int noLabelsText=0x7f090019;
        public static final int saveLabels=0x7f09001b;
        public static final int separator_item_id=0x7f09001d;
        public static final int pass_input=0x7f090021;
        public static final int use_pass_cb=0x7f090024;
        public static final int pass1=0x7f090025;
        public static final int pass2=0x7f090026;
        public static final int restore_email_field=0x7f090027;
        public static final int pass3=0x7f090028;
        public static final int save_settings=0x7f090029;
        public static final int restore_password=0x7f09002b;
        public static final int testSD=0x7f09002c;
        public static final int testSDRestore=0x7f09002d;
        public static final int edit_dream_item=0x7f090034;
        public static final int export_dream_item=0x7f090035;
        public static final int view_fullscreen_item=0x7f090036;
        public static final int full_screen=0x7f090033;
        public static final int full_screen_lt=0x7f090032;
        public static final int share_option_icon=0x7f09002e;
        public static final int share_option_label=0x7f09002f;
        public static final int dt_label=0x7f090030;
        public static final int refresh_item=0x7f09003c;
        public static final int save_item=0x7f09003a;
        public static final int group01=0x7f090039;
        public static final int interpret=0x7f090038;
        public static final int speak=0x7f090037;
        public static final int settings_item=0x7f09003e;
        public static final int security_item=0x7f09003f;
    }
    public static final class layout {
        public static final int dream_editor=0x7f030000;
        public static final int dream_list_item=0x7f030001;
        public static final int dream_list_item_icon=0x7f030002;
        public static final int dreams_list=0x7f030003;
        public static final int editor_view=0x7f030004;
        public static final int interpretation=0x7f030005;
        public static final int label_list_item=0x7f030006;
        public static final int labels_setup=0x7f030007;
        public static final int list_separator=0x7f030008;
        public static final int main=0x7f030009;
        public static final int pass_dialog=0x7f03000a;
        public static final int settings_layout=0x7f03000b;
        public static final int share_option_list=0x7f03000c;
        public static final int sharing_list_item=0x7f03000d;
        public static final int view_dream=0x7f03000e;
        public static final int view_fs=0x7f03000f;
    }
    public static final class menu {
        public static final int dream_view_options_menu=0x7f080000;
        public static final int edit_menu=0x7f080001;
        public static final int interpretation=0x7f080002;
        public static final int list_menu=0x7f080003;
        public static final int main_menu=0x7f080004;
    }
    public static final class string {
        public static final int refresh_interpretation=0x7f050000;
        public static final int interpretations=0x7f050001;
        public static final int speak_dream=0x7f050002;
        public static final int settings=0x7f050003;
        public static final int view_dream=0x7f050004;
        public static final int dreams=0x7f050005;
        public static final int send=0x7f050006;
        public static final int new_dream=0x7f050007;
        public static final int cancel=0x7f050008;
        public static final int save=0x7f050009;
        public static final int edit=0x7f05000a;
        public static final int edit_dream=0x7f05000b;
        public static final int string_settings=0x7f05000c;
        public static final int app_name=0x7f05000d;
        public static final int see_dreams=0x7f05000e;
        public static final int choose_dream=0x7f05000f;
        public static final int no_dreams=0x7f050010;
        public static final int no_description=0x7f050011;
        public static final int date_seen=0x7f050012;
        public static final int dream_content=0x7f050013;
        public static final int dream_name=0x7f050014;
        public static final int change=0x7f050015;
        public static final int dream_saved=0x7f050016;
        public static final int choose_date=0x7f050017;
        public static final int dream_deleted=0x7f050018;
        public static final int choose_action=0x7f050019;
        public static final int delete_dream=0x7f05001a;
        public static final int interpret_dream=0x7f05001b;
        public static final int invalid_input=0x7f05001c;
        public static final int logo_bottom=0x7f05001d;
        public static final int select_action=0x7f05001e;
        public static final int use_password=0x7f05001f;
        public static final int password_not_match=0x7f050020;
        public static final int password_incorrect=0x7f050021;
        public static final int password_enter=0x7f050022;
        public static final int input_current=0x7f050023;
        public static final int settings_top=0x7f050024;
        public static final int your_new_pass=0x7f050025;
        public static final int confirm_your_new_pass=0x7f050026;
        public static final int your_old_pass=0x7f050027;
        public static final int leave_empty=0x7f050028;
        public static final int count=0x7f050029;
        public static final int confirm_identity=0x7f05002a;
        public static final int export=0x7f05002b;
        public static final int choose_export_method=0x7f05002c;
        public static final int send_email=0x7f05002d;
        public static final int fullscreen=0x7f05002e;
        public static final int dream_type=0x7f05002f;
        public static final int unspecified=0x7f050030;
        public static final int string_security=0x7f050031;
        public static final int select_dream_type=0x7f050032;
        public static final int tts_language=0x7f050033;
        public static final int ui_preferences=0x7f050034;
        public static final int show_list_icons=0x7f050035;
        public static final int enter_password=0x7f050036;
        public static final int fullscreen_text_mode=0x7f050037;
        public static final int restore_email_label=0x7f050038;
        public static final int restore=0x7f050039;
        public static final int restore_key_sent=0x7f05003a;
        public static final int restore_email_body=0x7f05003b;
        public static final int restore_email_subject=0x7f05003c;
        public static final int restore_expired=0x7f05003d;
        public static final int fullscreen_help=0x7f05003e;
        public static final int backupToSd=0x7f05003f;
        public static final int restoreFromSd=0x7f050040;
        public static final int backupSuccess=0x7f050041;
        public static final int restoreSuccess=0x7f050042;
        public static final int sortMode=0x7f050043;
        public static final int tts_preferences=0x7f050044;
        public static final int manage_labels=0x7f050045;
        public static final int use_custom_labels=0x7f050046;
        public static final int duplicate_labels_error=0x7f050047;
        public static final int sms=0x7f050048;
        public static final int email=0x7f050049;
    }
    public static final class style {
        public static final int ListHeader=0x7f070000;
        public static final int ListSeparator=0x7f070001;
        public static final int ListSecondLine=0x7f070002;
        public static final int SmallText=0x7f070003;
        public static final int InterpretationText=0x7f070004;
        public static final int InterpretationHeader=0x7f070005;
        public static final int Label=0x7f070006;
    }
    public static final class styleable {
        public static final int[] com_admob_android_ads_AdView = { 0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004 };
        public static final int com_admob_android_ads_AdView_backgroundColor = 0;
        public static final int com_admob_android_ads_AdView_primaryTextColor = 1;
        public static final int com_admob_android_ads_AdView_secondaryTextColor = 2;
        public static final int com_admob_android_ads_AdView_keywords = 3;
        public static final int com_admob_android_ads_AdView_refreshInterval = 4;
   }
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
}
