package com.welriza.plugin;

public class Constants {
    public static final String BASE_URL = "http://%s/";
	public static final String LOADING_URL = "loading.html";
	public static final String NETWORK_PROBLEM_URL = "network_problem.html";
	public static final String CONNECTION_FAILED_URL = "connection_failed.html";


  // Middleware
  public static final String EVENT_UPDATE = "update";
  public static final String MIDDLEWARE_URL = "http://%s/middleware?os=android";
  public static final String DEBUG_MIDDLEWARE_URL = "http://%s/debugmiddleware?os=android";
  public static final String OPERATOR_MIDDLEWARE_URL = "http://%s/middleware?os=android&operator=%s";
  public static final String OPERATOR_DEBUG_MIDDLEWARE_URL = "http://%s/debugmiddleware?os=android&operator=%s";
    /**
     * These are the path segments used in the full middleware URLs above.
     */
    public static final String MIDDLEWARE_DEBUG = "debugmiddleware";
    public static final String MIDDLEWARE_RELEASE = "middleware";


    /**
   * Middleware URL parameters.
   */
  public static final String PARAMS_URL = "?os=android";
  /**
   * The query part alone, for appending to a host URL built elsewhere; its one %s is the operator.
   */
  public static final String OPERATOR_PARAMS_URL = "?os=android&operator=%s";
  public static final int DEFAULT_OPERATOR = 0;


  // Log tag prefix
  public static final String PRE_TAG = "TBPlayer/";

  // Local proxy
  public static final String PROXY_URL_TS = "http://127.0.0.1:8081/play?url=%s";
  /**
   * The %s becomes the url query parameter value of the proxy request.
   */
  public static final String PROXY_URL_TORRENT = "http://127.0.0.1:8081/torrent?url=%s";
  public static final String PROXY_URL_M3U8 = "http://127.0.0.1:8081/play.m3u8?url=%s";

  // URL white list.
  public static final String[] WHITE_LIST_URL = {"google", "facebook"};

  // JS interface and file loading.
  public static final String TELEBREEZE_PLAYER_JS_OBJECT = "tbplayer";
  public static final String TELEBREEZE_APK = "pluing.apk";

  public static final String VND_PACKAGE = "application/vnd.android.package-archive";

  public static final String DEFAULT_MIDDLEWARE_SERVER = "middleware.example";
  public static final String DEFAULT_DEBUG_MIDDLEWARE = "0";
  /**
   * Matches DECODER_HARDWARE, so the default is one of the three decoder names below.
   */
  public static final String DEFAULT_DECODER = "hardware";
  public static final String DEFAULT_AUTOSTART = "0";

  public static final String DECODER_HARDWARE = "hardware";
  public static final String DECODER_HARDWARE_PLUS = "hardware_plus";
  public static final String DECODER_SOFTWARE = "software";

  public static final String USER_AGENT_STRING = "tbplayer/android";

  public static final String DOWNLOAD_FOLDER_NAME = "plugin";

  public static final int RECONNECT_INTERVAL = 5000;

  public static final String EMAIL_SEND_LOG = "error@mail.example";

  public static final int KEYCODE_BACK = 8;
  public static final int KEYCODE_TOOLS = 32;

    public static final String CUSTOM_MIDDLEWARE_SERVER= "custom-middleware.example";
    public static final String DEFAULT_CUSTOM_MIDDLEWARE_SERVER = "custom.com";
}
