package cc.mivefen.widget;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int ic_kurz_kurz = 2131034112;
    public static int ic_lang_kurz = 2131034113;
    public static int ic_lang_lang = 2131034114;
  }

  public static final class id {
    private id() {}
    public static int btnGps = 2131099688;
    public static int btnOrt = 2131099689;
    public static int gefuehlt = 2131099693;
    public static int h0 = 2131099694;
    public static int h1 = 2131099695;
    public static int h2 = 2131099696;
    public static int icon = 2131099697;
    public static int ort = 2131099707;
    public static int ortEingabe = 2131099708;
    public static int root = 2131099711;
    public static int status = 2131099712;
    public static int urteil = 2131099730;
  }

  public static final class layout {
    private layout() {}
    public static int activity_main = 2131230720;
    public static int widget = 2131230728;
  }

  public static final class string {
    private string() {}
    public static int app_name = 2131296257;
    public static int quelle = 2131296258;
  }

  public static final class xml {
    private xml() {}
    public static int widget_info = 2131492864;
  }
}
