/*
 * A modal dialog showing an image above a white message, built in code rather than from a layout.
 * show spins the image one full turn per second without end. Back presses and outside touches
 * cannot cancel it, so the caller must dismiss it.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrizo.group.animetv.R;

public class LoadingDialog extends Dialog {

    private ImageView imageView;
    private TextView messageView;

    public LoadingDialog(Context context, int resId, String message) {
        super(context, R.style.LoadingView);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Only horizontal centering is set on the window; the inner layout centers the image and
        // text within it.
        params.gravity = Gravity.CENTER_HORIZONTAL;
        getWindow().setAttributes(params);
        setTitle(null);
        setCancelable(false);
        setOnCancelListener(null);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The margins are raw pixels on every side of both views, and text size 15 is in sp, which
        // is TextView's default unit.
        subParams.setMargins(10, 10, 10, 10);
        imageView = new ImageView(context);
        imageView.setImageResource(resId);
        imageView.setMaxWidth(500);
        imageView.setMaxHeight(500);
        linearLayout.addView(imageView, subParams);
        messageView = new TextView(context);
        messageView.setText(message);
        messageView.setTextSize(15);
        messageView.setTextColor(context.getResources().getColor(R.color.colorWhite));
        linearLayout.addView(messageView, subParams);
        addContentView(linearLayout, linearParams);
    }

    @Override
    public void show() {
        try {
            super.show();
            // Pivots at 0.5 of the view's own size, so the image turns about its center. The
            // linear interpolator over 1000 ms gives a constant speed, repeating forever.
            RotateAnimation animation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setInterpolator(new LinearInterpolator());
            animation.setRepeatCount(Animation.INFINITE);
            animation.setDuration(1000);
            imageView.setAnimation(animation);
            imageView.startAnimation(animation);
        } catch (Exception ignored) {}
    }

}
