package com.belnevo.musix.standout.ui;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.belnevo.musix.standout.StandOutWindow;
import com.belnevo.musix.standout.a.a_2;

/**
 * One floating window of a StandOutWindow service: a frame holding the body that the service
 * creates in a(int, FrameLayout). Raw touches go to the service's a(MotionEvent) first; what it
 * does not consume reaches the body's views, and a drag that no view takes moves the window
 * (flag a_2.f).
 */
public class Window extends FrameLayout {

	public final int id;
	public final int flags;
	private final StandOutWindow service;

	private float downRawX;
	private float downRawY;
	private int downX;
	private int downY;
	/** 0 = undecided, 1 = the body's views take the gesture, 2 = the window is being moved. */
	private int gesture;
	private boolean resized;

	public Window(StandOutWindow service, int id) {
		super(service);
		this.service = service;
		this.id = id;
		this.flags = service.a(id);
		FrameLayout body = new FrameLayout(service);
		addView(body, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		service.a(id, body);
	}

	@Override
	public StandOutWindow.StandOutLayoutParams getLayoutParams() {
		return (StandOutWindow.StandOutLayoutParams) super.getLayoutParams();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		StandOutWindow.StandOutLayoutParams params = getLayoutParams();
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		if (service.a(event)) {
			// The service resizes the window itself; its new size is saved when the gesture ends.
			gesture = 0;
			resized = true;
			return true;
		}
		if (resized && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
			resized = false;
			service.a(params);
			return true;
		}
		if (action == MotionEvent.ACTION_DOWN) {
			downRawX = event.getRawX();
			downRawY = event.getRawY();
			downX = params.x;
			downY = params.y;
			gesture = super.dispatchTouchEvent(event) ? 1 : 0;
			return true;
		}
		if (gesture == 1 || (flags & a_2.f) == 0 || event.getPointerCount() != 1) {
			return super.dispatchTouchEvent(event);
		}
		switch (action) {
			case MotionEvent.ACTION_MOVE:
				float dx = event.getRawX() - downRawX;
				float dy = event.getRawY() - downRawY;
				if (gesture == 0) {
					int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
					if (Math.abs(dx) < slop && Math.abs(dy) < slop) {
						return super.dispatchTouchEvent(event);
					}
					gesture = 2;
					service.e();
				}
				moveTo(downX + (int) dx, downY + (int) dy);
				service.a(id, this, this, event);
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (gesture == 2) {
					gesture = 0;
					service.f();
					service.a(params);
					return true;
				}
				gesture = 0;
				return super.dispatchTouchEvent(event);
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Moves the window, keeping its visible part (the window less the padding f, g, h, i) on
	 * the screen.
	 */
	private void moveTo(int x, int y) {
		StandOutWindow.StandOutLayoutParams params = getLayoutParams();
		Point screen = screenSize();
		params.x = Math.max(-params.f, Math.min(x, screen.x - params.width + params.g));
		params.y = Math.max(-params.h, Math.min(y, screen.y - params.height + params.i));
		service.windowManager().updateViewLayout(this, params);
	}

	private Point screenSize() {
		Point size = new Point();
		service.windowManager().getDefaultDisplay().getSize(size);
		return size;
	}

	/** edit: changes made through the Editor reach the screen on its a() (commit). */
	public Editor a() {
		return new Editor();
	}

	public class Editor {
		private final StandOutWindow.StandOutLayoutParams params = getLayoutParams();

		/** setSize; with flag a_2.k the height follows the width in the current ratio. */
		public Editor a(int width, int height) {
			if ((flags & a_2.k) != 0 && params.width > 0) {
				height = (int) ((long) width * params.height / params.width);
			}
			Point screen = screenSize();
			params.width = Math.max(1, Math.min(width, screen.x));
			params.height = Math.max(1, Math.min(height, screen.y));
			return this;
		}

		/** commit: lays the window out again, then lets the service fit its views to the size. */
		public void a() {
			service.windowManager().updateViewLayout(Window.this, params);
			post(new Runnable() {
				@Override
				public void run() {
					service.i();
				}
			});
		}
	}
}
