package com.evrodex.disploy;

/** Application resource IDs. */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int banner = 2131230799;
        public static int bg_btn_primary = 2131230800;
        public static int bg_btn_secondary = 2131230801;
        public static int bg_error_card = 2131230802;
        public static int bg_otp_card = 2131230803;
        public static int bg_pair_left = 2131230804;
        public static int bg_pair_right = 2131230805;
        public static int bg_plan_card = 2131230806;
        public static int ic_timer_balloons = 2131230902;
        public static int ic_timer_smile = 2131230903;
        public static int ic_timer_thumbs_up = 2131230904;
        public static int ic_timer_tick = 2131230905;
        public static int ic_warning_orange = 2131230906;
        public static int ic_weather_moon = 2131230907;
        public static int ic_weather_sun = 2131230908;
        public static int shape_dot = 2131231048;
        public static int shape_pair_rule = 2131231049;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131623964;
        public static int activity_preview = 2131623965;
        public static int activity_subscription = 2131623966;
        public static int item_plan_card = 2131623980;
        public static int view_section = 2131624068;
        public static int view_section_player = 2131624069;
    }

    public static final class id {
        private id() {}
        public static int aqiBox = 2131427401;
        public static int askQuestionBox = 2131427402;
        public static int btnDismiss = 2131427424;
        public static int btnRestore = 2131427425;
        public static int btnRetry = 2131427426;
        public static int btnTermAnnual = 2131427427;
        public static int btnTermMonthly = 2131427428;
        public static int buildingDirectoryBox = 2131427429;
        public static int cardError = 2131427434;
        public static int cardPlan = 2131427435;
        public static int clockBox = 2131427444;
        public static int compositionRoot = 2131427447;
        public static int currenciesBox = 2131427460;
        public static int currencyBox = 2131427461;
        public static int dateBox = 2131427465;
        public static int digitalSignsBox = 2131427482;
        public static int dot1 = 2131427484;
        public static int dot2 = 2131427485;
        public static int dot3 = 2131427486;
        public static int facebookBox = 2131427547;
        public static int followUsBox = 2131427555;
        public static int googleCalendarBox = 2131427560;
        public static int googleReviewsBox = 2131427561;
        public static int googleSheetsBox = 2131427562;
        public static int googleTrendsBox = 2131427563;
        public static int imageView = 2131427599;
        public static int ivErrorIcon = 2131427609;
        public static int layoutError = 2131427611;
        public static int layoutErrorOverlay = 2131427612;
        public static int layoutLoading = 2131427613;
        public static int layoutOtp = 2131427614;
        public static int layoutPairArt = 2131427615;
        public static int layoutPlans = 2131427616;
        public static int meetTheTeamBox = 2131427671;
        public static int menuBox = 2131427672;
        public static int newsBox = 2131427679;
        public static int noticeBoardBox = 2131427682;
        public static int playerView = 2131427699;
        public static int qrCodeBox = 2131427704;
        public static int screenOffOverlay = 2131427715;
        public static int secDot1 = 2131427730;
        public static int secDot2 = 2131427731;
        public static int secDot3 = 2131427732;
        public static int sectionAqiBox = 2131427734;
        public static int sectionAskQuestionBox = 2131427735;
        public static int sectionBuildingDirectoryBox = 2131427736;
        public static int sectionClockBox = 2131427737;
        public static int sectionCurrenciesBox = 2131427738;
        public static int sectionCurrencyBox = 2131427739;
        public static int sectionDateBox = 2131427740;
        public static int sectionDigitalSignsBox = 2131427741;
        public static int sectionFacebookBox = 2131427742;
        public static int sectionFollowUsBox = 2131427743;
        public static int sectionGoogleCalendarBox = 2131427744;
        public static int sectionGoogleReviewsBox = 2131427745;
        public static int sectionGoogleSheetsBox = 2131427746;
        public static int sectionGoogleTrendsBox = 2131427747;
        public static int sectionHoldFrame = 2131427748;
        public static int sectionImage = 2131427749;
        public static int sectionLoader = 2131427750;
        public static int sectionMeetTheTeamBox = 2131427751;
        public static int sectionMenuBox = 2131427752;
        public static int sectionNewsBox = 2131427753;
        public static int sectionNoticeBoardBox = 2131427754;
        public static int sectionPlayer = 2131427755;
        public static int sectionQrCodeBox = 2131427756;
        public static int sectionStockExchangeBox = 2131427757;
        public static int sectionStocksBox = 2131427758;
        public static int sectionTaggboxBox = 2131427759;
        public static int sectionText = 2131427760;
        public static int sectionTextBox = 2131427761;
        public static int sectionTextScroll = 2131427762;
        public static int sectionTimerBox = 2131427763;
        public static int sectionWeatherBox = 2131427764;
        public static int sectionWorldClockBox = 2131427765;
        public static int stockExchangeBox = 2131427783;
        public static int stocksBox = 2131427784;
        public static int taggboxBox = 2131427804;
        public static int textBox = 2131427807;
        public static int textContent = 2131427808;
        public static int textScroll = 2131427809;
        public static int timerBox = 2131427815;
        public static int tvErrorMessage = 2131427827;
        public static int tvErrorMsg = 2131427828;
        public static int tvErrorTitle = 2131427829;
        public static int tvExpiry = 2131427830;
        public static int tvOtp = 2131427831;
        public static int tvPlanFeatures = 2131427832;
        public static int tvPlanPrice = 2131427833;
        public static int tvPlanTerm = 2131427834;
        public static int tvPlanTitle = 2131427835;
        public static int tvRetryStatus = 2131427836;
        public static int tvStatus = 2131427837;
        public static int weatherBox = 2131427851;
        public static int webView = 2131427852;
        public static int worldClockBox = 2131427855;
    }

    public static final class dimen {
        private dimen() {}
        public static int plan_card_gap = 2131165579;
    }

    public static final class font {
        private font() {}
        public static int poppins_extrabold = 2131296256;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131886108;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131886116;
        public static int com_google_firebase_crashlytics_version_control_info = 2131886117;
        public static int gcm_defaultSenderId = 2131886189;
        public static int google_api_key = 2131886190;
        public static int google_app_id = 2131886191;
        public static int google_crash_reporting_api_key = 2131886192;
        public static int google_storage_bucket = 2131886193;
        public static int loading = 2131886232;
        public static int no_content = 2131886239;
        public static int play = 2131886241;
        public static int project_id = 2131886242;
    }

    public static final class style {
        private style() {}
        public static int Theme_Disploy = 2131951943;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131689472;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2132148224;
        public static int data_extraction_rules = 2132148225;
        public static int network_security_config = 2132148226;
    }

    public static final class raw {
        private raw() {}
        public static int sectigo_root_r46 = 2131820550;
    }
}
