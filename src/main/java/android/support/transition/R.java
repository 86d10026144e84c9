package android.support.transition;

public final class R {
    public static final class id {
        public static final int action_container = 2131296303;
        public static final int action_divider = 2131296305;
        public static final int action_image = 2131296306;
        public static final int action_text = 2131296312;
        public static final int actions = 2131296313;
        public static final int async = 2131296321;
        public static final int blocking = 2131296325;
        public static final int chronometer = 2131296341;
        public static final int forever = 2131296401;
        public static final int ghost_view = 2131296408;
        public static final int icon = 2131296419;
        public static final int icon_group = 2131296420;
        public static final int info = 2131296424;
        public static final int italic = 2131296426;
        public static final int line1 = 2131296432;
        public static final int line3 = 2131296433;
        public static final int normal = 2131296456;
        public static final int notification_background = 2131296457;
        public static final int notification_main_column = 2131296458;
        public static final int notification_main_column_container = 2131296459;
        public static final int parent_matrix = 2131296476;
        public static final int right_icon = 2131296559;
        public static final int right_side = 2131296560;
        public static final int save_image_matrix = 2131296562;
        public static final int save_non_transition_alpha = 2131296563;
        public static final int save_scale_type = 2131296564;
        public static final int tag_transition_group = 2131296647;
        public static final int text = 2131296649;
        public static final int text2 = 2131296650;
        public static final int time = 2131296656;
        public static final int title = 2131296657;
        public static final int transition_current_scene = 2131296665;
        public static final int transition_layout_save = 2131296666;
        public static final int transition_position = 2131296667;
        public static final int transition_scene_layoutid_cache = 2131296668;
        public static final int transition_transform = 2131296669;
    }
}
