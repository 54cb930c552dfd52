package org.talvinor.android;

public final class R {

  private R() {
  }

  public static final class id {

    private id() {
    }

    public static int editor = 2131230870;
    public static int enable_system = 2131230873;
    public static int status = 2131231105;
  }

  public static final class layout {

    private layout() {
    }

    public static int activity_main = 2131427356;
  }

  public static final class mipmap {

    private mipmap() {
    }

    public static int ic_launcher_round = 2131558401;
    public static int ic_launcher = 2131558400;
  }

  public static final class string {

    private string() {
    }

    public static int context_on = 2131689520;
    public static int no_errors = 2131689635;
    public static int add_to_dictionary = 2131689499;
    public static int loading = 2131689534;
    public static int subtype_bengali_bd = 2131689652;
    public static int app_name = 2131689501;
    public static int enable_help = 2131689522;
    public static int hint = 2131689531;
    public static int subtype_bengali = 2131689651;
    public static int enable_system = 2131689523;
    public static int context_title = 2131689521;
    public static int tagline = 2131689653;
    public static int settings_unavailable = 2131689647;
    public static int sample = 2131689642;
    public static int errors_found = 2131689526;
    public static int no_suggestions = 2131689636;
  }

  public static final class style {

    private style() {
    }

    public static int Theme_Talvinor = 2131755636;
  }

  public static final class xml {

    private xml() {
    }

    public static int spellchecker = 2131886080;
  }
}
