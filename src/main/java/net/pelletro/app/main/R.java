package net.pelletro.app.main;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  public static final class color {
    public static int colorAccent=0x7f05002b;
    public static int colorPrimary=0x7f05002c;
    public static int colorPrimaryDark=0x7f05002d;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background=0x7f070072;

    private drawable() {}
  }

  public static final class id {
    public static int MainLayout=0x7f080004;
    public static int button_continue=0x7f080063;
    public static int button_exit=0x7f080064;
    public static int button_relaunch=0x7f080065;
    public static int button_test_rfid=0x7f080066;
    public static int button_toggle_home_app=0x7f080067;
    public static int button_update=0x7f080068;
    public static int buttonshowdeviceid=0x7f080069;
    public static int guideline1=0x7f0800a9;
    public static int guideline2=0x7f0800aa;
    public static int swtAutoUpgrade=0x7f08011d;
    public static int textView1=0x7f080130;

    private id() {}
  }

  public static final class layout {
    public static int activity_main=0x7f0b001c;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f0c0000;
    public static int ic_launcher_foreground=0x7f0c0001;
    public static int ic_launcher_round=0x7f0c0002;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name=0x7f0e001c;
    public static int com_google_firebase_crashlytics_mapping_file_id=0x7f0e0024;
    public static int com_google_firebase_crashlytics_version_control_info=0x7f0e0025;
    public static int default_web_client_id=0x7f0e0038;
    public static int device_admin_disabled=0x7f0e0039;
    public static int device_admin_enabled=0x7f0e003a;
    public static int device_admin_warning=0x7f0e003b;
    public static int firebase_database_url=0x7f0e003c;
    public static int gcm_defaultSenderId=0x7f0e003d;
    public static int google_api_key=0x7f0e003e;
    public static int google_app_id=0x7f0e003f;
    public static int google_crash_reporting_api_key=0x7f0e0040;
    public static int google_storage_bucket=0x7f0e0041;
    public static int kiosk_mode_disabled=0x7f0e0042;
    public static int kiosk_mode_enabled=0x7f0e0043;
    public static int project_id=0x7f0e0044;

    private string() {}
  }

  public static final class style {
    public static int AppTheme=0x7f0f0005;

    private style() {}
  }

  public static final class xml {
    public static int device_admin=0x7f110000;
    public static int provider_paths=0x7f110001;

    private xml() {}
  }
}
