package com.privilio;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int rn_edit_text_material = 2131165318;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131296261;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131492864;

    public static int ic_launcher_background = 2131492865;

    public static int ic_launcher_foreground = 2131492866;

    public static int ic_launcher_monochrome = 2131492867;

    public static int ic_launcher_round = 2131492868;
  }

  public static final class string {
    private string() {}

    public static int accessibility_description = 2131623963;

    public static int app_name = 2131623966;

    public static int react_native_dev_server_ip = 2131624040;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131689479;
  }

  public static final class xml {
    private xml() {}

    public static int accessibility_service_config = 2131820544;

    public static int provider_paths = 2131820545;
  }
}
