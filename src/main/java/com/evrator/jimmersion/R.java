package com.evrator.jimmersion;

public final class R {
    public static final class anim {
        public static final int cube_face_fade_in=0x7f040000;
        public static final int cube_face_fade_out=0x7f040001;
        public static final int fade_in=0x7f040002;
        public static final int fade_out=0x7f040003;
        public static final int slide_in_up=0x7f040004;
        public static final int slide_out_down=0x7f040005;
    }
    public static final class attr {
        public static final int textStroke=0x7f010000;
        public static final int textStrokeColor=0x7f010002;
        public static final int textStrokeWidth=0x7f010001;
    }
    public static final class color {
        public static final int buttonTitleShadowColor=0x7f080004;
        public static final int cellTextColor=0x7f080005;
        public static final int clear=0x7f080001;
        public static final int galleryItemBackground=0x7f080007;
        public static final int galleryPlaqueText=0x7f080008;
        public static final int navButtonTitleShadowColor=0x7f080003;
        public static final int navTitleShadowColor=0x7f080002;
        public static final int orange=0x7f080000;
        public static final int stickerButtonLabel=0x7f080006;
    }
    public static final class dimen {
        public static final int audio_progress_bar_height=0x7f090005;
        public static final int audio_progress_bar_offset=0x7f090006;
        public static final int challenge_box_dimension=0x7f090001;
        public static final int challenge_box_top_padding=0x7f090002;
        public static final int challenge_menu_padding=0x7f090000;
        public static final int completion_3d_image_height=0x7f090011;
        public static final int completion_3d_image_width=0x7f090010;
        public static final int custom_challenge_image_height=0x7f090004;
        public static final int custom_challenge_image_width=0x7f090003;
        public static final int gallery_completion_image_height=0x7f09000f;
        public static final int gallery_completion_image_width=0x7f09000e;
        public static final int gallery_picture_bottom_margin=0x7f090014;
        public static final int gallery_picture_spacing=0x7f090012;
        public static final int gallery_sticker_spacing=0x7f090016;
        public static final int gallery_video_bottom_margin=0x7f090015;
        public static final int gallery_video_spacing=0x7f090013;
        public static final int profile_image_preview_height=0x7f090008;
        public static final int profile_image_preview_width=0x7f090007;
        public static final int profile_thumbnail_height=0x7f09000a;
        public static final int profile_thumbnail_width=0x7f090009;
        public static final int slider_thumb_height=0x7f09000b;
        public static final int slider_thumb_height_half=0x7f09000c;
        public static final int slider_thumb_offset=0x7f09000d;
    }
    public static final class drawable {
        public static final int audio_progress_bar_background=0x7f020000;
        public static final int bg_selection_frame=0x7f020001;
        public static final int bg_selection_panel=0x7f020002;
        public static final int blue_button=0x7f020003;
        public static final int bonus_congratulations=0x7f020004;
        public static final int bottom_shading=0x7f020005;
        public static final int bt_cancel=0x7f020006;
        public static final int bt_cancel_notext=0x7f020007;
        public static final int bt_create_challenge=0x7f020008;
        public static final int camera=0x7f020009;
        public static final int camera_button_cancel_up=0x7f02000a;
        public static final int camera_button_confirm_up=0x7f02000b;
        public static final int camera_button_retake_up=0x7f02000c;
        public static final int camera_button_snap_up=0x7f02000d;
        public static final int camera_frame_confirm_photo=0x7f02000e;
        public static final int camera_frame_take_photo=0x7f02000f;
        public static final int cell_bottom_background_selector=0x7f020010;
        public static final int cell_bottom_background_with_divider_selector=0x7f020011;
        public static final int cell_middle_background_selector=0x7f020012;
        public static final int cell_middle_background_with_divider_selector=0x7f020013;
        public static final int cell_single_background_selector=0x7f020014;
        public static final int cell_top_background_selector=0x7f020015;
        public static final int cell_top_background_with_divider_selector=0x7f020016;
        public static final int challenge_11_thumb=0x7f020017;
        public static final int challenge_accept_accept_button=0x7f020018;
        public static final int challenge_accept_audio_button=0x7f020019;
        public static final int challenge_accept_cancel_button=0x7f02001a;
        public static final int challenge_accept_done_button=0x7f02001b;
        public static final int challenge_accept_question_button=0x7f02001c;
        public static final int challenge_accept_title_background=0x7f02001d;
        public static final int challenge_block_detail_blue=0x7f02001e;
        public static final int challenge_block_detail_gold=0x7f02001f;
        public static final int challenge_block_detail_green=0x7f020020;
        public static final int challenge_block_detail_green_dark=0x7f020021;
        public static final int challenge_block_detail_pink=0x7f020022;
        public static final int challenge_block_detail_purple=0x7f020023;
        public static final int challenge_block_detail_red=0x7f020024;
        public static final int challenge_block_intermediate_overlay=0x7f020025;
        public static final int challenge_complete=0x7f020026;
        public static final int challenge_complete_not_finished_button=0x7f020027;
        public static final int challenge_complete_picture_button=0x7f020028;
        public static final int challenge_complete_title_text=0x7f020029;
        public static final int challenge_menu_home_button=0x7f02002a;
        public static final int challenge_menu_icon=0x7f02002b;
        public static final int challenge_menu_reset_button=0x7f02002c;
        public static final int challenge_menu_tips_button=0x7f02002d;
        public static final int challenge_menu_tray=0x7f02002e;
        public static final int challenge_open_menu_icon=0x7f02002f;
        public static final int challenge_slider_background=0x7f020030;
        public static final int challenge_slider_handle=0x7f020031;
        public static final int challenge_tips_button=0x7f020032;
        public static final int challenge_to_gallery_button=0x7f020033;
        public static final int challenge_to_gallery_overlay=0x7f020034;
        public static final int crayon_blue=0x7f020035;
        public static final int crayon_green=0x7f020036;
        public static final int crayon_orange=0x7f020037;
        public static final int crayon_purple=0x7f020038;
        public static final int crayon_red=0x7f020039;
        public static final int custom_challenge_audio_background=0x7f02003a;
        public static final int custom_challenge_name_background=0x7f02003b;
        public static final int custom_challenge_play_button=0x7f02003c;
        public static final int custom_challenge_play_progress_background=0x7f02003d;
        public static final int custom_challenge_play_progress_foreground=0x7f02003e;
        public static final int custom_challenge_record_button_background=0x7f02003f;
        public static final int custom_challenge_record_icon=0x7f020040;
        public static final int custom_challenge_stop_icon=0x7f020041;
        public static final int downloading_background=0x7f020042;
        public static final int downloading_progress=0x7f020043;
        public static final int elmo_slide_background=0x7f020044;
        public static final int gallery_back_button=0x7f020045;
        public static final int gallery_email_button=0x7f020046;
        public static final int gallery_frame_challenge_blue=0x7f020047;
        public static final int gallery_frame_challenge_darkgreen=0x7f020048;
        public static final int gallery_frame_challenge_green=0x7f020049;
        public static final int gallery_frame_challenge_pink=0x7f02004a;
        public static final int gallery_frame_challenge_purple=0x7f02004b;
        public static final int gallery_frame_challenge_red=0x7f02004c;
        public static final int gallery_frame_completion_placeholder=0x7f02004d;
        public static final int gallery_frame_superchallenge=0x7f02004e;
        public static final int gallery_item_placeholder=0x7f02004f;
        public static final int gallery_lock_icon=0x7f020050;
        public static final int gallery_plaque=0x7f020051;
        public static final int gallery_play_icon=0x7f020052;
        public static final int gallery_toggle_pictures=0x7f020053;
        public static final int gallery_toggle_videos=0x7f020054;
        public static final int gallery_tv_frame=0x7f020055;
        public static final int green_button=0x7f020056;
        public static final int green_nav_bar=0x7f020057;
        public static final int green_nav_bar_noshadow=0x7f020058;
        public static final int icon=0x7f020059;
        public static final int icon_my_gallery=0x7f02005a;
        public static final int icon_sesame_gallery=0x7f02005b;
        public static final int icon_take_photo=0x7f02005c;
        public static final int list_background=0x7f02005d;
        public static final int modal_background=0x7f02005e;
        public static final int modal_background_transition=0x7f02005f;
        public static final int modal_initial_background=0x7f020060;
        public static final int modal_transparent_background=0x7f020061;
        public static final int new_board_game=0x7f020062;
        public static final int notification_background=0x7f020063;
        public static final int parquet_texture512=0x7f020064;
        public static final int profile_challenges_button=0x7f020065;
        public static final int profile_name_field=0x7f020066;
        public static final int profile_name_tag=0x7f020067;
        public static final int profile_photo_inner_shadow=0x7f020068;
        public static final int profile_photo_tag=0x7f020069;
        public static final int profiles_edit_players_editplayers_up=0x7f02006a;
        public static final int profiles_mychallenges_up=0x7f02006b;
        public static final int sc_10_sharing=0x7f02006c;
        public static final int sc_1_threejarsv2=0x7f02006d;
        public static final int sc_2_plantflower=0x7f02006e;
        public static final int sc_3_pretendstore=0x7f02006f;
        public static final int sc_4_laundrytime=0x7f020070;
        public static final int sc_5_atms=0x7f020071;
        public static final int sc_6_groceryshopping=0x7f020072;
        public static final int sc_7_helpgivemoney=0x7f020073;
        public static final int sc_8_sortingcoins=0x7f020074;
        public static final int sc_9_workvisits=0x7f020075;
        public static final int sesame_gallery_01=0x7f020076;
        public static final int sesame_gallery_02=0x7f020077;
        public static final int sesame_gallery_03=0x7f020078;
        public static final int sesame_gallery_04=0x7f020079;
        public static final int sesame_gallery_05=0x7f02007a;
        public static final int sesame_gallery_06=0x7f02007b;
        public static final int sesame_gallery_07=0x7f02007c;
        public static final int sesame_gallery_box=0x7f02007d;
        public static final int shadow_table_bottom=0x7f02007e;
        public static final int shadow_table_bottom_selected=0x7f02007f;
        public static final int shadow_table_bottom_withdivider=0x7f020080;
        public static final int shadow_table_bottom_withdivider_selected=0x7f020081;
        public static final int shadow_table_center=0x7f020082;
        public static final int shadow_table_center_selected=0x7f020083;
        public static final int shadow_table_center_withdivider=0x7f020084;
        public static final int shadow_table_center_withdivider_selected=0x7f020085;
        public static final int shadow_table_single=0x7f020086;
        public static final int shadow_table_single_selected=0x7f020087;
        public static final int shadow_table_top=0x7f020088;
        public static final int shadow_table_top_selected=0x7f020089;
        public static final int shadow_table_top_withdivider=0x7f02008a;
        public static final int shadow_table_top_withdivider_selected=0x7f02008b;
        public static final int single_profile_blue_border=0x7f02008c;
        public static final int single_profile_paper_background1=0x7f02008d;
        public static final int single_profile_paper_background2=0x7f02008e;
        public static final int single_profile_paper_background3=0x7f02008f;
        public static final int single_profile_paper_background4=0x7f020090;
        public static final int single_profile_paper_background5=0x7f020091;
        public static final int single_profile_paper_foreground=0x7f020092;
        public static final int single_profile_paperclip=0x7f020093;
        public static final int sticker_02=0x7f020094;
        public static final int sticker_03=0x7f020095;
        public static final int sticker_04=0x7f020096;
        public static final int sticker_05=0x7f020097;
        public static final int sticker_06=0x7f020098;
        public static final int sticker_07=0x7f020099;
        public static final int sticker_refresh_button=0x7f02009a;
        public static final int stickers_tray_gradient=0x7f02009b;
        public static final int titlebar_logos=0x7f02009c;
        public static final int wall_bottom_texture=0x7f02009d;
        public static final int yellow_button=0x7f02009e;
    }
    public static final class id {
        public static final int bonusImageView1=0x7f0a0013;
        public static final int bonusImageView2=0x7f0a0014;
        public static final int bonusImageView3=0x7f0a0015;
        public static final int bonusImageView4=0x7f0a0016;
        public static final int bonusTextView=0x7f0a0011;
        public static final int borderView=0x7f0a0088;
        public static final int bottomGradient=0x7f0a0001;
        public static final int cameraOverlaySwitcher=0x7f0a0080;
        public static final int cameraSurfaceView=0x7f0a007d;
        public static final int cancelButton=0x7f0a0084;
        public static final int cellCheckBox=0x7f0a0075;
        public static final int cellContentStub=0x7f0a006f;
        public static final int cellContentView=0x7f0a0070;
        public static final int cellImageView=0x7f0a0071;
        public static final int cellInfoButton=0x7f0a0077;
        public static final int cellLeftTitle=0x7f0a0073;
        public static final int cellRightTitle=0x7f0a0074;
        public static final int cellTitleTextView=0x7f0a0072;
        public static final int challengeAcceptAcceptButton=0x7f0a0009;
        public static final int challengeAcceptAudioButton=0x7f0a000d;
        public static final int challengeAcceptBoxFrameImageView=0x7f0a000a;
        public static final int challengeAcceptCancelButton=0x7f0a000c;
        public static final int challengeAcceptCompleteButton=0x7f0a0008;
        public static final int challengeAcceptContentView=0x7f0a0003;
        public static final int challengeAcceptImageView=0x7f0a0004;
        public static final int challengeAcceptQuestionButton=0x7f0a000e;
        public static final int challengeBoxStripedFrameImageView=0x7f0a000b;
        public static final int challengeCompleteText=0x7f0a0019;
        public static final int challengeElmoSlider=0x7f0a0022;
        public static final int challengeGalleryButton=0x7f0a0023;
        public static final int challengeGalleryOverlayImageView=0x7f0a0025;
        public static final int challengeGalleryStickerLayout=0x7f0a0024;
        public static final int challengeHomeButton=0x7f0a002b;
        public static final int challengeMenuButton=0x7f0a0028;
        public static final int challengeMenuButtonOpen=0x7f0a002a;
        public static final int challengeMenuPopoutTrayContentView=0x7f0a0029;
        public static final int challengeMenuView=0x7f0a0027;
        public static final int challengeModalContainerLayout=0x7f0a002e;
        public static final int challengeResetButton=0x7f0a002d;
        public static final int challengeStickersLabel=0x7f0a0026;
        public static final int challengeTipButton=0x7f0a002c;
        public static final int challengeTitleBackgroundImageView=0x7f0a0006;
        public static final int challengeTitleGrouping=0x7f0a0005;
        public static final int challengeTitleView=0x7f0a0007;
        public static final int challengeView=0x7f0a0021;
        public static final int challenge_selection_activity_list=0x7f0a001a;
        public static final int challenge_selection_cell_buttonAndName=0x7f0a001b;
        public static final int challenge_selection_cell_challengename=0x7f0a001e;
        public static final int challenge_selection_cell_tick=0x7f0a001f;
        public static final int challenge_selection_cell_tickLayout=0x7f0a001c;
        public static final int challenge_selection_cell_tipbutton=0x7f0a001d;
        public static final int challenge_type_selection_activity_list=0x7f0a0020;
        public static final int confirmPhotoButton=0x7f0a0083;
        public static final int contentBorderView=0x7f0a006e;
        public static final int contentStub=0x7f0a0053;
        public static final int contentView=0x7f0a000f;
        public static final int custom_challenge_list_activity_list=0x7f0a002f;
        public static final int download_notification_icon=0x7f0a0030;
        public static final int download_notification_progress=0x7f0a0032;
        public static final int download_notification_text=0x7f0a0031;
        public static final int editCustomChallengesButton=0x7f0a006c;
        public static final int editProfileButton=0x7f0a006d;
        public static final int edit_custom_challenge_cell_checkBox=0x7f0a0036;
        public static final int edit_custom_challenge_cell_text=0x7f0a0035;
        public static final int edit_custom_challenge_cell_text_layout=0x7f0a0033;
        public static final int edit_custom_challenge_cell_tick_layout=0x7f0a0034;
        public static final int edit_custom_challenge_list_activity_list=0x7f0a0037;
        public static final int footerView=0x7f0a0066;
        public static final int galleryBackButton=0x7f0a0045;
        public static final int galleryGallery=0x7f0a0044;
        public static final int galleryItemCompletionContents=0x7f0a0039;
        public static final int galleryItemDownloadingBackground=0x7f0a0042;
        public static final int galleryItemDownloadingProgress=0x7f0a0043;
        public static final int galleryItemFrame=0x7f0a003c;
        public static final int galleryItemImage=0x7f0a003a;
        public static final int galleryItemPlaque=0x7f0a0040;
        public static final int galleryItemPlaqueContainer=0x7f0a003f;
        public static final int galleryItemProgressSpinner=0x7f0a003e;
        public static final int galleryItemSelectButton=0x7f0a003d;
        public static final int galleryItemStickerImageView=0x7f0a0041;
        public static final int galleryModalContainerLayout=0x7f0a0047;
        public static final int galleryStickerBackButton=0x7f0a004b;
        public static final int galleryStickerEmailButton=0x7f0a004d;
        public static final int galleryStickerResetButton=0x7f0a004c;
        public static final int galleryStickerToucher=0x7f0a004a;
        public static final int galleryToggleButton=0x7f0a0046;
        public static final int galleryView=0x7f0a006b;
        public static final int gallery_sticker_scroll=0x7f0a0048;
        public static final int gallery_sticker_tray=0x7f0a0049;
        public static final int galleryitemcompletionwrapper=0x7f0a0038;
        public static final int headerTitleText=0x7f0a0058;
        public static final int imageLinearLayout=0x7f0a0012;
        public static final int image_picker_activity_list=0x7f0a004e;
        public static final int imagepickercell_image=0x7f0a004f;
        public static final int imagepickercell_text=0x7f0a0050;
        public static final int leftNavButton=0x7f0a0055;
        public static final int nameSection=0x7f0a0059;
        public static final int navBar=0x7f0a0052;
        public static final int navBarInfoButton=0x7f0a0056;
        public static final int navBarTitleTextView=0x7f0a0057;
        public static final int new_or_edit_custom_challenge_audioInstructionText=0x7f0a005c;
        public static final int new_or_edit_custom_challenge_nameText=0x7f0a005a;
        public static final int new_or_edit_custom_challenge_photoButton=0x7f0a005b;
        public static final int new_or_edit_custom_challenge_playButton=0x7f0a005e;
        public static final int new_or_edit_custom_challenge_progressBar=0x7f0a005d;
        public static final int new_or_edit_custom_challenge_stopOrRecordButton=0x7f0a005f;
        public static final int new_or_edit_custom_challenge_stopOrRecordIcon=0x7f0a0060;
        public static final int new_or_edit_custom_challenge_tips_overlay=0x7f0a0062;
        public static final int new_or_edit_custom_challenge_tips_webView=0x7f0a0061;
        public static final int notFinishedButton=0x7f0a0017;
        public static final int overlayContainer=0x7f0a0002;
        public static final int parent_tip_view_activity_text=0x7f0a0063;
        public static final int parent_tips_header_notificationsButton=0x7f0a0064;
        public static final int parent_tips_header_videoButton=0x7f0a0065;
        public static final int photoView=0x7f0a007e;
        public static final int pictureButton=0x7f0a0018;
        public static final int playerNameTextView=0x7f0a0089;
        public static final int profileNameField=0x7f0a0069;
        public static final int profilePhotoImageView=0x7f0a0067;
        public static final int profiledetailsactivity_photo_button=0x7f0a0068;
        public static final int retakePhotoButton=0x7f0a0082;
        public static final int rightNavButton=0x7f0a0054;
        public static final int selectChallengesButton=0x7f0a006a;
        public static final int sesame_gallery_activity_grid=0x7f0a0079;
        public static final int sesame_gallery_cell_button=0x7f0a007b;
        public static final int sesame_gallery_cell_image=0x7f0a007a;
        public static final int singleProfileImage=0x7f0a0085;
        public static final int singleProfilePaperView=0x7f0a0086;
        public static final int singleProfileUserImageView=0x7f0a0087;
        public static final int stickerContainer=0x7f0a003b;
        public static final int takePhotoButton=0x7f0a0081;
        public static final int testPhotoView=0x7f0a007f;
        public static final int textView1=0x7f0a0078;
        public static final int titleView=0x7f0a0010;
        public static final int topLayout=0x7f0a007c;
        public static final int topNavLayout=0x7f0a0051;
        public static final int touchableArea=0x7f0a0076;
        public static final int video_player_activity_videoView=0x7f0a008a;
        public static final int world=0x7f0a0000;
    }
    public static final class layout {
        public static final int bigbadlayout=0x7f030000;
        public static final int challenge_accept_layout=0x7f030001;
        public static final int challenge_bonus_layout=0x7f030002;
        public static final int challenge_complete_layout=0x7f030003;
        public static final int challenge_selection_activity=0x7f030004;
        public static final int challenge_selection_cell=0x7f030005;
        public static final int challenge_type_selection_activity=0x7f030006;
        public static final int challengelayout=0x7f030007;
        public static final int custom_challenge_list_activity=0x7f030008;
        public static final int download_notification_layout=0x7f030009;
        public static final int edit_custom_challenge_cell=0x7f03000a;
        public static final int edit_custom_challenge_list_activity=0x7f03000b;
        public static final int galleryitemcompletionlayout=0x7f03000c;
        public static final int galleryitemvideolayout=0x7f03000d;
        public static final int gallerylayout=0x7f03000e;
        public static final int gallerystickerlayout=0x7f03000f;
        public static final int imagepickeractivity=0x7f030010;
        public static final int imagepickercell=0x7f030011;
        public static final int layout_with_navbar=0x7f030012;
        public static final int list_header_title_layout=0x7f030013;
        public static final int main=0x7f030014;
        public static final int new_or_edit_custom_challenge_activity=0x7f030015;
        public static final int new_or_edit_custom_challenge_tips_activity=0x7f030016;
        public static final int parent_tip_view_activity=0x7f030017;
        public static final int parent_tips_footer_layout=0x7f030018;
        public static final int parent_tips_header_layout=0x7f030019;
        public static final int profiledetailsactivity=0x7f03001a;
        public static final int profilelistlayout=0x7f03001b;
        public static final int rounded_corner_rectangle=0x7f03001c;
        public static final int row_cell=0x7f03001d;
        public static final int row_image_text_content_layout=0x7f03001e;
        public static final int row_left_right_text_content_layout=0x7f03001f;
        public static final int row_text_content_layout=0x7f030020;
        public static final int row_tick_info_content_layout=0x7f030021;
        public static final int sd_card_mounted_layout=0x7f030022;
        public static final int sesame_gallery_activity=0x7f030023;
        public static final int sesame_gallery_cell=0x7f030024;
        public static final int sesamephotoactivity=0x7f030025;
        public static final int singleprofilelayout=0x7f030026;
        public static final int video_player_activity_layout=0x7f030027;
    }
    public static final class raw {
        public static final int intro_video=0x7f050000;
    }
    public static final class string {
        public static final int app_name=0x7f060001;
        public static final int full_app_name=0x7f060002;
        public static final int hello=0x7f060000;
    }
    public static final class style {
        public static final int AudioProgressBarStyle=0x7f070001;
        public static final int ElmoSliderStyle=0x7f070000;
    }
    public static final class styleable {
        /** Attributes that can be used with a com_evrator_jimmersion_CustomTextView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #CustomTextView_textStroke com.evrator.jimmersion:textStroke}</code></td><td></td></tr>
           <tr><td><code>{@link #CustomTextView_textStrokeColor com.evrator.jimmersion:textStrokeColor}</code></td><td></td></tr>
           <tr><td><code>{@link #CustomTextView_textStrokeWidth com.evrator.jimmersion:textStrokeWidth}</code></td><td></td></tr>
           </table>
           @see #CustomTextView_textStroke
           @see #CustomTextView_textStrokeColor
           @see #CustomTextView_textStrokeWidth
         */
        public static final int[] CustomTextView = {
            0x7f010000, 0x7f010001, 0x7f010002
        };
        /**
          <p>This symbol is the offset where the {@link com.evrator.jimmersion.R.attr#textStroke}
          attribute's value can be found in the {@link #CustomTextView} array.
        */
        public static final int CustomTextView_textStroke = 0;
        /**
          <p>This symbol is the offset where the {@link com.evrator.jimmersion.R.attr#textStrokeColor}
          attribute's value can be found in the {@link #CustomTextView} array.
        */
        public static final int CustomTextView_textStrokeColor = 2;
        /**
          <p>This symbol is the offset where the {@link com.evrator.jimmersion.R.attr#textStrokeWidth}
          attribute's value can be found in the {@link #CustomTextView} array.
        */
        public static final int CustomTextView_textStrokeWidth = 1;
    };
}
