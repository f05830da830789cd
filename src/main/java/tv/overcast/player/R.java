package tv.overcast.player;

public final class R {
  private R() {}

  public static final class color {
    public static int accent=2130903040;
    public static int bg=2130903043;
    public static int btn=2130903045;
    public static int live=2130903055;
    public static int muted=2130903056;
    public static int on_accent=2130903060;
    public static int panel=2130903061;
    public static int text=2130903064;
    private color() {}
  }

  public static final class drawable {
    public static int banner=2131034112;
    public static int btn_icon=2131034113;
    public static int btn_primary=2131034114;
    public static int btn_secondary=2131034115;
    public static int ic_aspect=2131034197;
    public static int ic_back=2131034198;
    public static int ic_forward=2131034205;
    public static int ic_next=2131034206;
    public static int ic_pause=2131034207;
    public static int ic_play=2131034208;
    public static int ic_prev=2131034209;
    public static int ic_rewind=2131034210;
    public static int ic_tracks=2131034211;
    public static int live_pill=2131034212;
    public static int panel_bg=2131034226;
    public static int scrim_bottom=2131034227;
    public static int scrim_top=2131034228;
    public static int seek_thumb=2131034229;
    public static int seek_track=2131034230;
    private drawable() {}
  }

  public static final class id {
    public static int bottom_bar=2131165228;
    public static int btn_action=2131165229;
    public static int btn_aspect=2131165230;
    public static int btn_back=2131165231;
    public static int btn_err_close=2131165232;
    public static int btn_err_other=2131165233;
    public static int btn_err_retry=2131165234;
    public static int btn_fwd=2131165235;
    public static int btn_next=2131165236;
    public static int btn_next_cancel=2131165237;
    public static int btn_next_now=2131165238;
    public static int btn_play=2131165239;
    public static int btn_prev=2131165240;
    public static int btn_resume=2131165241;
    public static int btn_rew=2131165242;
    public static int btn_startover=2131165243;
    public static int btn_tracks=2131165244;
    public static int controls=2131165252;
    public static int dur=2131165254;
    public static int error_panel=2131165258;
    public static int error_text=2131165259;
    public static int live_pill=2131165327;
    public static int next_count=2131165330;
    public static int next_panel=2131165331;
    public static int next_title=2131165332;
    public static int player_root=2131165340;
    public static int pos=2131165343;
    public static int resume_panel=2131165348;
    public static int resume_text=2131165349;
    public static int seek=2131165353;
    public static int seek_row=2131165354;
    public static int spinner=2131165356;
    public static int subtitle=2131165359;
    public static int title=2131165386;
    public static int top_bar=2131165388;
    public static int video=2131165389;
    private id() {}
  }

  public static final class layout {
    public static int exo_texture_view=2131296266;
    public static int player_overlay=2131296285;
    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher=2131361792;
    public static int ic_launcher_fg=2131361793;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name=2131492865;
    private string() {}
  }

  public static final class style {
    public static int IconBtn=2131558432;
    public static int IconBtn_Big=2131558433;
    public static int Panel=2131558434;
    public static int TextBtn=2131558445;
    public static int TextBtn_Primary=2131558446;
    public static int Theme_Overcast=2131558447;
    public static int Theme_Overcast_Dialog=2131558448;
    private style() {}
  }

  public static final class xml {
    public static int network_security_config=2131689472;
    private xml() {}
  }
}
