package tools;

import android.view.View;
import android.view.animation.AnimationUtils;

import cn.dalrinex.R;

/**
 * Slides the left side menu in and out. The visibility is set at once, so isShown() tells the
 * new state straight after the call.
 */
public class AnimTools {

	public static void viewHidden(View view) {
		// Starts the exit animation before the view is set to GONE.
		view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.dialog_exit_left));
		view.setVisibility(View.GONE);
	}

	public static void viewShow(View view) {
		// Made visible first, so the entering animation has something to draw.
		view.setVisibility(View.VISIBLE);
		view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.dialog_enter_left));
	}
}
