package com.quavolix.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int accent = 2131034136;

    public static int background = 2131034141;

    public static int surface = 2131034251;

    public static int surface_alt = 2131034252;

    public static int text_primary = 2131034259;

    public static int text_secondary = 2131034260;
  }

  public static final class drawable {
    private drawable() {}

    public static int apercu_calyne = 2131165270;

    public static int apercu_fripon = 2131165271;

    public static int apercu_looping = 2131165272;

    public static int apercu_marvin = 2131165273;

    public static int banner_quavolix = 2131165274;

    public static int dialog_bg_dark = 2131165358;

    public static int dialog_bg_light = 2131165359;

    public static int ic_quavolix = 2131165454;
  }

  public static final class font {
    private font() {}

    public static int outfit_demi = 2131230720;

    public static int outfit_normal = 2131230721;

    public static int outfit_variable = 2131230722;

    public static int unbounded_demi = 2131230724;

    public static int unbounded_gras = 2131230725;

    public static int unbounded_variable = 2131230726;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;

    public static int ic_launcher_background = 2131558401;

    public static int ic_launcher_foreground = 2131558402;

    public static int ic_launcher_round = 2131558403;
  }

  public static final class raw {
    private raw() {}

    public static int garder = 2131689472;

    public static int zapeo_attente = 2131689473;
  }

  public static final class style {
    private style() {}

    public static int CastBoutonTheme = 2131820544;

    public static int QuavoLixAccent_BLUE_Dark = 2131820709;

    public static int QuavoLixAccent_BLUE_Light = 2131820710;

    public static int QuavoLixAccent_BROWN_Dark = 2131820711;

    public static int QuavoLixAccent_BROWN_Light = 2131820712;

    public static int QuavoLixAccent_CYAN_Dark = 2131820713;

    public static int QuavoLixAccent_CYAN_Light = 2131820714;

    public static int QuavoLixAccent_GOLD_Dark = 2131820715;

    public static int QuavoLixAccent_GOLD_Light = 2131820716;

    public static int QuavoLixAccent_GREEN_Dark = 2131820717;

    public static int QuavoLixAccent_GREEN_Light = 2131820718;

    public static int QuavoLixAccent_INDIGO_Dark = 2131820719;

    public static int QuavoLixAccent_INDIGO_Light = 2131820720;

    public static int QuavoLixAccent_ORANGE_Dark = 2131820721;

    public static int QuavoLixAccent_ORANGE_Light = 2131820722;

    public static int QuavoLixAccent_PINK_Dark = 2131820723;

    public static int QuavoLixAccent_PINK_Light = 2131820724;

    public static int QuavoLixAccent_PURPLE_Dark = 2131820725;

    public static int QuavoLixAccent_PURPLE_Light = 2131820726;

    public static int QuavoLixAccent_RED_Dark = 2131820727;

    public static int QuavoLixAccent_RED_Light = 2131820728;

    public static int QuavoLixAccent_SLATE_Dark = 2131820729;

    public static int QuavoLixAccent_SLATE_Light = 2131820730;

    public static int QuavoLixAccent_TEAL_Dark = 2131820731;

    public static int QuavoLixAccent_TEAL_Light = 2131820732;

    public static int QuavoLixDialog_BLUE_Dark = 2131820733;

    public static int QuavoLixDialog_BLUE_Light = 2131820734;

    public static int QuavoLixDialog_BROWN_Dark = 2131820735;

    public static int QuavoLixDialog_BROWN_Light = 2131820736;

    public static int QuavoLixDialog_CYAN_Dark = 2131820737;

    public static int QuavoLixDialog_CYAN_Light = 2131820738;

    public static int QuavoLixDialog_GOLD_Dark = 2131820739;

    public static int QuavoLixDialog_GOLD_Light = 2131820740;

    public static int QuavoLixDialog_GREEN_Dark = 2131820741;

    public static int QuavoLixDialog_GREEN_Light = 2131820742;

    public static int QuavoLixDialog_INDIGO_Dark = 2131820743;

    public static int QuavoLixDialog_INDIGO_Light = 2131820744;

    public static int QuavoLixDialog_ORANGE_Dark = 2131820745;

    public static int QuavoLixDialog_ORANGE_Light = 2131820746;

    public static int QuavoLixDialog_PINK_Dark = 2131820747;

    public static int QuavoLixDialog_PINK_Light = 2131820748;

    public static int QuavoLixDialog_PURPLE_Dark = 2131820749;

    public static int QuavoLixDialog_PURPLE_Light = 2131820750;

    public static int QuavoLixDialog_RED_Dark = 2131820751;

    public static int QuavoLixDialog_RED_Light = 2131820752;

    public static int QuavoLixDialog_SLATE_Dark = 2131820753;

    public static int QuavoLixDialog_SLATE_Light = 2131820754;

    public static int QuavoLixDialog_TEAL_Dark = 2131820755;

    public static int QuavoLixDialog_TEAL_Light = 2131820756;

    public static int Theme_QuavoLix = 2131820913;

    public static int Widget_QuavoLix_FlatButton = 2131821004;
  }
}
