package com.belnevo.musix;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

/**
 * Animations for album art and the play button. The album art slides down out of sight and up
 * into sight (animators slide_down and slide_up, as the player screen uses them); the play button
 * fades (anims fade_out and fade_in) and pulses while nothing plays.
 */
public class AnimUtils {

	/** Half a pulse: the button grows to PULSE_SCALE and shrinks back in twice this time. */
	private static final long PULSE_DURATION = 600;
	private static final float PULSE_SCALE = 1.15f;

	/**
	 * Slides the image out and leaves it invisible; the next cover then slides in from there.
	 * onEnd, when given, runs afterwards.
	 */
	public static void animateOut(Context context, final ImageView view, final Runnable onEnd) {
		if (view == null) {
			return;
		}
		slide(context, view, "slide_down", new Runnable() {
			@Override
			public void run() {
				view.setVisibility(View.INVISIBLE);
				if (onEnd != null) {
					onEnd.run();
				}
			}
		});
	}

	/** Slides the image out, puts the default cover in and slides it back in. */
	public static void animateDefaultCover(Context context, ImageView view, Runnable onEnd) {
		swapImage(context, view, ResourceHelper.getDrawable2("lib_album_cover"), onEnd);
	}

	/** Slides the image out, puts bitmap in (the default cover when null) and slides it back in. */
	public static void setImageAnimated(Context context, ImageView view, Bitmap bitmap) {
		if (bitmap == null || bitmap.isRecycled()) {
			animateDefaultCover(context, view, null);
		} else {
			swapImage(context, view, new BitmapDrawable(context.getResources(), bitmap), null);
		}
	}

	private static void swapImage(final Context context, final ImageView view, final Drawable image, final Runnable onEnd) {
		if (view == null) {
			return;
		}
		Runnable slideIn = new Runnable() {
			@Override
			public void run() {
				view.setImageDrawable(image);
				view.setVisibility(View.VISIBLE);
				slide(context, view, "slide_up", onEnd);
			}
		};
		// An image out of sight needs no slide out.
		if (view.getVisibility() != View.VISIBLE) {
			slideIn.run();
		} else {
			slide(context, view, "slide_down", slideIn);
		}
	}

	private static void slide(Context context, View view, String animatorName, final Runnable onEnd) {
		Animator animator = AnimatorInflater.loadAnimator(context, ResourceHelper.getAnimatorId(animatorName));
		animator.setTarget(view);
		if (onEnd != null) {
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					onEnd.run();
				}
			});
		}
		animator.start();
	}

	/** Fades the view out and leaves it invisible. */
	public static void animateOut(final View view) {
		if (view == null) {
			return;
		}
		Animation fadeOut = AnimationUtils.loadAnimation(view.getContext(), ResourceHelper.getAnimId("fade_out"));
		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		view.clearAnimation();
		view.startAnimation(fadeOut);
	}

	/** Shows the view and fades it in. */
	public static void animateIn(Context context, View view) {
		if (view == null) {
			return;
		}
		Animation running = view.getAnimation();
		if (running != null) {
			running.setAnimationListener(null);
		}
		view.clearAnimation();
		view.setVisibility(View.VISIBLE);
		view.startAnimation(AnimationUtils.loadAnimation(context, ResourceHelper.getAnimId("fade_in")));
	}

	/** Lets the view grow and shrink around its centre until stopPulse. */
	public static void startPulse(Context context, View view) {
		if (view == null) {
			return;
		}
		ScaleAnimation pulse = new ScaleAnimation(1f, PULSE_SCALE, 1f, PULSE_SCALE,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		pulse.setDuration(PULSE_DURATION);
		pulse.setRepeatMode(Animation.REVERSE);
		pulse.setRepeatCount(Animation.INFINITE);
		view.clearAnimation();
		view.startAnimation(pulse);
	}

	public static void stopPulse(View view) {
		if (view != null) {
			view.clearAnimation();
		}
	}
}
