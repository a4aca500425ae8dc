package tools;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.widget.ImageView;

import cn.dalrinex.R;

/**
 * The loading dialog: a centred image (R.layout.mdialog_progress) that turns while it shows. The
 * layout has no text view, so the message becomes the image's content description.
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static CustomProgressDialog createDialog(Context context) {
		CustomProgressDialog dialog = new CustomProgressDialog(context, R.style.CustomProgressDialog);
		dialog.setContentView(R.layout.mdialog_progress);
		// Sets the window gravity so the dialog shows in the centre.
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		return dialog;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// An AnimationDrawable cannot run before its window is shown, so it is started once focus
		// arrives.
		ImageView imageView = (ImageView) findViewById(R.id.loadingImageView);
		// Only a frame-animation background is started; any other background is left as it is.
		if (imageView.getBackground() instanceof AnimationDrawable) {
			((AnimationDrawable) imageView.getBackground()).start();
		}
	}

	public CustomProgressDialog setMessage(String strMessage) {
		// Only after setContentView (as createDialog does). Before that, findViewById returns
		// null.
		findViewById(R.id.loadingImageView).setContentDescription(strMessage);
		return this;
	}
}
