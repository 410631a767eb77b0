package uk.co.beltavia.receiptcapture;

/**
 * Wrapper class for all resource ids.
 */
public final class R {

  private R() {}

  public static final class color {
    private color() {}

    public static int brand_background = 2131034145;
    public static int brand_navy = 2131034146;
    public static int brand_teal = 2131034147;
  }
  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2131165298;
    public static int ic_receipt_foreground = 2131165299;
  }
  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131492864;
    public static int ic_launcher_round = 2131492865;
  }
  public static final class string {
    private string() {}

    public static int app_name = 2131558430;
  }
  public static final class style {
    private style() {}

    public static int Theme_BeltaviaReceiptCapture = 2131624206;
  }
  public static final class xml {
    private xml() {}

    public static int file_paths = 2131755008;
  }
}
