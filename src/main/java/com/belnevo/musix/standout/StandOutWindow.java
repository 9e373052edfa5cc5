package com.belnevo.musix.standout;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.belnevo.musix.standout.a.a_2;
import com.belnevo.musix.standout.ui.Window;

import java.util.HashMap;

/**
 * A service that shows floating windows over other apps (the StandOut framework's StandOutWindow,
 * under the short names its subclasses use). Each window has an id; a subclass builds the body in
 * a(int, FrameLayout), gives its geometry in a(int, Window) and its flags in a(int). The service
 * stops itself when its last window closes.
 */
public abstract class StandOutWindow extends Service {

	private static final String ACTION_SHOW = "com.belnevo.musix.standout.action.SHOW";
	private static final String ACTION_CLOSE_ALL = "com.belnevo.musix.standout.action.CLOSE_ALL";
	private static final String EXTRA_ID = "id";

	/** The windows shown, per window class, by id. */
	private static final HashMap<Class<?>, SparseArray<Window>> windows = new HashMap<Class<?>, SparseArray<Window>>();

	private WindowManager windowManager;

	/** show: shows window id of cls (a shown window stays as it is). tag is not read. */
	public static void a(Context context, Class<? extends StandOutWindow> cls, int id, Object tag) {
		context.startService(new Intent(context, cls).setAction(ACTION_SHOW).putExtra(EXTRA_ID, id));
	}

	/** closeAll: closes every window of cls; does nothing when none is shown. */
	public static void a(Context context, Class<? extends StandOutWindow> cls) {
		if (windowsOf(cls).size() > 0) {
			context.startService(new Intent(context, cls).setAction(ACTION_CLOSE_ALL));
		}
	}

	private static SparseArray<Window> windowsOf(Class<?> cls) {
		synchronized (windows) {
			SparseArray<Window> shown = windows.get(cls);
			if (shown == null) {
				shown = new SparseArray<Window>();
				windows.put(cls, shown);
			}
			return shown;
		}
	}

	/** getAppName */
	public abstract String b();

	/** getAppIcon */
	public abstract int c();

	/** createAndAttachView: builds window id's body inside frame. */
	public abstract void a(int id, FrameLayout frame);

	/** getParams: the size and place of window id when it is shown. */
	public abstract StandOutLayoutParams a(int id, Window window);

	/** getFlags: a_2 bits for window id. */
	public int a(int id) {
		return 0;
	}

	/** Sees every raw touch of a window first; true consumes it. */
	public boolean a(MotionEvent event) {
		return false;
	}

	/** onMove: the window was dragged by event. */
	public void a(int id, Window window, View view, MotionEvent event) {
	}

	/** onCloseAll: true keeps the windows open. */
	public boolean d() {
		return false;
	}

	/** A drag of a window began. */
	public void e() {
	}

	/** A drag of a window ended (also called by a subclass once its body is built). */
	public void f() {
	}

	/** The user closes the window (a subclass calls it before n(int)). */
	public void g() {
	}

	/** The window's size changed and its views were laid out again. */
	public void i() {
	}

	/** The window's geometry changed at the end of a move or resize. */
	public void a(StandOutLayoutParams params) {
	}

	/** getWindow: window id of this class, or null. */
	public Window r(int id) {
		return windowsOf(getClass()).get(id);
	}

	/** close: removes window id; the service stops with its last window. */
	public void n(int id) {
		Window window = r(id);
		if (window == null) {
			return;
		}
		windowsOf(getClass()).remove(id);
		try {
			windowManager().removeView(window);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		if (windowsOf(getClass()).size() == 0) {
			stopSelf();
		}
	}

	public WindowManager windowManager() {
		if (windowManager == null) {
			windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		}
		return windowManager;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_SHOW.equals(intent.getAction())) {
				show(intent.getIntExtra(EXTRA_ID, 0));
			} else if (ACTION_CLOSE_ALL.equals(intent.getAction())) {
				if (!d()) {
					closeAll();
				}
			}
		}
		if (windowsOf(getClass()).size() == 0) {
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	private void show(int id) {
		if (r(id) != null) {
			return;
		}
		Window window = new Window(this, id);
		StandOutLayoutParams params = a(id, window);
		if ((window.flags & a_2.m) != 0) {
			params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		}
		windowsOf(getClass()).put(id, window);
		try {
			windowManager().addView(window, params);
		} catch (RuntimeException e) {
			// No permission to draw over other apps.
			Log.w("StandOutWindow", "window " + id + " not shown: " + e);
			windowsOf(getClass()).remove(id);
		}
	}

	private void closeAll() {
		SparseArray<Window> shown = windowsOf(getClass());
		while (shown.size() > 0) {
			n(shown.keyAt(0));
		}
	}

	@Override
	public void onDestroy() {
		closeAll();
		super.onDestroy();
	}

	/**
	 * A window's place and size. x or y Integer.MIN_VALUE centres the window on that axis. f, g, h
	 * and i are the window's transparent margins (left, right, top, bottom), which may go off the
	 * screen.
	 */
	public class StandOutLayoutParams extends WindowManager.LayoutParams {
		public int f;
		public int g;
		public int h;
		public int i;

		@SuppressWarnings("deprecation")
		public StandOutLayoutParams(int id, int width, int height, int x, int y) {
			super(width, height, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
							? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
							: WindowManager.LayoutParams.TYPE_PHONE,
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
							| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
					PixelFormat.TRANSLUCENT);
			Point screen = new Point();
			windowManager().getDefaultDisplay().getSize(screen);
			this.gravity = Gravity.TOP | Gravity.LEFT;
			this.x = x == Integer.MIN_VALUE ? (screen.x - width) / 2 : x;
			this.y = y == Integer.MIN_VALUE ? (screen.y - height) / 2 : y;
			setTitle(StandOutWindow.this.getClass().getSimpleName() + " " + id);
		}
	}
}
