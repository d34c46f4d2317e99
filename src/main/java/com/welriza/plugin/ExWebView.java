/*
 * A WebView that turns swipe flings into jQuery document events and runs JavaScript built from
 * Java values. Touches pass through a gesture detector before normal WebView handling. A fling
 * goes to jsDocumentTrigger("swipe", direction), then jsFunction, toJSLine, toJS and finally
 * loadJS, which runs the code through a javascript: URL. Plain postInvalidate calls become a
 * delayed invalidate on a Handler. The class also loads bundled asset pages and switches between a
 * transparent and a white background.
 */
package com.welriza.plugin;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class ExWebView extends WebView {
	private static final String TAG = Constants.PRE_TAG + "ExWebView";

	public static final String FILE_ANDROID_ASSET = "file:///android_asset/";

	private static final long DEFAULT_POST_INVALIDATE = 300;
	/**
	 * Every constructor creates the detector, so swipe detection works however the view is
	 * inflated.
	 */
	private GestureDetectorCompat mDetector;

	public ExWebView(Context context) {
		super(context);

		mDetector = new GestureDetectorCompat(context, new SwipeGestureListener());
	}

	public ExWebView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mDetector = new GestureDetectorCompat(context, new SwipeGestureListener());
	}

	public ExWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mDetector = new GestureDetectorCompat(context, new SwipeGestureListener());
	}

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the view, so the
     * posted invalidate runs on that thread.
     */
    Handler mHandler = new Handler();
    private Runnable triggerInvalidate = new Runnable() {
		@Override
		public void run() {
			invalidate();
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector's result is ignored and the event still reaches WebView, so scrolling and
		// clicks keep working alongside swipes.
		this.mDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	@Override
	public void postInvalidate() {
		// Every plain call is delayed by 300 ms instead of being scheduled at once.
		postInvalidate(DEFAULT_POST_INVALIDATE);
	}

	public void postInvalidate(long delayMillis) {
		// Posting the same Runnable several times queues one invalidate per call; earlier posts
		// are not replaced.
		mHandler.postDelayed(triggerInvalidate, delayMillis);
	}

	public void loadAssets(String assets) {
		loadAssets(this, assets);
	}

	public static void loadAssets(WebView webView, String assets) {
		webView.loadUrl(FILE_ANDROID_ASSET.concat(assets));
	}

	public void enableTransparent(boolean enable) {
		enableTransparent(this, enable);
	}

	public static void enableTransparent(WebView web_view, boolean enable) {
		Log.d(TAG, "Enable transparent " + enable);

		web_view.setBackgroundColor(enable ? Color.TRANSPARENT : Color.WHITE);

		// The layer type is set only on Honeycomb or later: a hardware layer when the view is
		// accelerated, a software layer otherwise.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			web_view.setLayerType(
					web_view.isHardwareAccelerated() ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
	}

	public void jsDocumentKeyDown(int key_code) {
		// This needs jQuery as $ on the page; for example, key_code 8 sets e.keyCode = 8 on a
		// "keydown.navigation" event fired at document.body.
		loadJS(String.format("var e = $.Event(\"keydown.navigation\"); e.keyCode = %d; $(document.body).trigger(e);", key_code));
	}

	public void jsDocumentTrigger(Object... params) {
		jsFunction("$(document).trigger", params);
	}

	public void jsFunction(String functionName, Object... params) {
		// For example, jsFunction("f", "a", 3, true) runs f("a", 3, true);.
		loadJS(String.format("%s(%s);", functionName, toJSLine(params)));
	}

	/**
	 * Convert Java values to JS variables
	 *
	 * @param params JS values
	 * @return JS code with values
	 */
	private static String toJSLine(Object... params) {
		StringBuilder stringBuilder = new StringBuilder();

		for (Object param : params) {
			String js = toJS(param);
			// Values of unsupported types return null and are dropped, so no empty slot appears,
			// and commas go only between emitted values.
			if (js != null) {
				if (stringBuilder.length() > 0)
					stringBuilder.append(", ");

				stringBuilder.append(js);
			}
		}

		return stringBuilder.toString();
	}

	/**
	 * Convert java object to the JS code
	 *
	 * @param param java param
	 * @return JS code
	 */
	private static String toJS(Object param) {
		String js = null;

		// Text values are escaped and wrapped in double quotes. Float and double values use %f,
		// which always gives six decimals, for example 1.5 becomes 1.500000. A locale decimal
		// comma is then turned into a dot.
		if(CharSequence.class.isInstance(param))
			js = String.format("\"%s\"", escape((CharSequence) param));
		else if(String.class.isInstance(param))
			js = String.format("\"%s\"", escape((String) param));
		else if(Long.class.isInstance(param))
			js = String.format("%d", param);
		else if(Integer.class.isInstance(param))
			js = String.format("%d", param);
		else if(Short.class.isInstance(param))
			js = String.format("%d", param);
        else if(Double.class.isInstance(param))
            js = String.format("%f", param).replace(',','.');
        else if(Float.class.isInstance(param))
            js = String.format("%f", param).replace(',','.');
		else if(Boolean.class.isInstance(param))
			js = ((Boolean) param) ? "true" : "false";
		else if(Character.class.isInstance(param))
			js = String.format("\"%s\"", param);
		else
			Log.e(TAG, "Unknown class " + param.getClass().getSimpleName() + " to JS var");

		return js;
	}


	private void loadJS(String js) {
		Log.d(TAG, "JS: " + js);

		// The code is wrapped in a function that is called at once, so its var declarations stay
		// local; for example, "f(1);" becomes "javascript: (function() {f(1);})();".
		loadUrl(String.format("javascript: (function() {%s})();", js));
	}

	// Escapes a value for use inside a double-quoted JS string literal
	private static String escape(CharSequence char_sequence) {
		// Backslashes are doubled first, so the backslashes added before quotes and newlines are
		// not doubled again.
		return char_sequence.toString()
				.replace("\\", "\\\\")
				.replace("\"", "\\\"")
				.replace("\n", "\\n")
				.replace("\r", "\\r");
	}


	class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Returning true from onDown keeps GestureDetector tracking the gesture, so it can still
		 * report onFling.
		 */
		@Override
		public boolean onDown(MotionEvent event) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
			// The 50-unit threshold applies along one axis, to the distance between the start and
			// end touch points.
			float min_distance = 50;

			float delta_x = event1.getX() - event2.getX();
			float delta_y = event1.getY() - event2.getY();

			// A positive delta means the finger moved left or up. Horizontal swipes need the X
			// delta to dominate; the vertical checks do not. For example, (200,100) to (100,120)
			// gives delta_x 100, which beats both 50 and 20, so "left" fires.
			if(delta_x > min_distance && Math.abs(delta_x) > Math.abs(delta_y))
				jsDocumentTrigger("swipe", "left");
			else if(-delta_x > min_distance && Math.abs(delta_x) > Math.abs(delta_y))
				jsDocumentTrigger("swipe", "right");
			else if(delta_y > min_distance)
				jsDocumentTrigger("swipe", "up");
			else if(-delta_y > min_distance)
				jsDocumentTrigger("swipe", "down");

			return true;
		}
	}
}
