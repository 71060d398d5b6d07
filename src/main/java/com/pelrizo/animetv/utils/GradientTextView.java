/*
 * A TextView with the same asset-font choice as FontTextView, read from the GradientTextView
 * styleable. It also paints its text with a red three-stop gradient. onLayout rebuilds a
 * LinearGradient spanning the view's full width and height whenever the bounds change, and
 * installs it as the text paint's shader.
 */
package com.pelrizo.animetv.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pelrizo.group.animetv.R;

public class GradientTextView extends TextView {

    public GradientTextView(Context context) {
        super(context);
        applyFont(null);
    }

    public GradientTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(attrs);
    }

    public GradientTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFont(attrs);
    }

    private void applyFont(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.GradientTextView);

            String fontName = "Font-Regular.otf";
            // "1" selects the bold font. Anything else, including a missing or unparsable value,
            // keeps the regular font.
            String indexFont = ta.getString(0);

            try {
                if (indexFont != null && Integer.parseInt(indexFont) == 1) {
                    fontName = "Font-Bold.otf";
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + fontName);
            setTypeface(typeface);

            ta.recycle();
        }
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // The gradient depends on the view's size, so it is rebuilt only when the bounds change.
        // That rebuild allocates during layout, which the lint suppression above acknowledges.
        if (changed) {
            try {
                final int[] colorCodes = {
                        ContextCompat.getColor(getContext(),R.color.gradient_red_start),
                        ContextCompat.getColor(getContext(),R.color.gradient_red_center),
                        ContextCompat.getColor(getContext(),R.color.gradient_red_end)
                };

                TextPaint textPaint = getPaint();
                // The gradient runs diagonally from the top-left corner to the bottom-right
                // corner; for a 200×50 view, that is from (0,0) to (200,50). Null positions spread
                // the three colours evenly at 0, 0.5 and 1. MIRROR reflects the gradient outside
                // that span.
                Shader shader = new LinearGradient(0, 0, getWidth(), getHeight(), colorCodes, null, Shader.TileMode.MIRROR);
                textPaint.setShader(shader);
            } catch (Exception ignored) {
            }
        }
    }
}
