/*
 * A TextView that loads its typeface from the app's assets. When inflated from XML, it reads the
 * first attribute of the FontTextView styleable and uses fonts/Font-Bold.otf if that value parses
 * to 1, and fonts/Font-Regular.otf otherwise. Views built in code pass null attributes and keep
 * the default typeface.
 */
package com.pelrizo.animetv.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pelrizo.group.animetv.R;

public class FontTextView extends TextView {

    public FontTextView(Context context) {
        super(context);
        applyFont(null);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(attrs);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFont(attrs);
    }

    private void applyFont(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.FontTextView);

            String fontName = "Font-Regular.otf";
            // Index 0 is the first attribute of the styleable. A non-numeric value makes parseInt
            // throw, which is printed, and the regular font is kept.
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

            // Returns the TypedArray to the shared pool. It must not be read after this call.
            ta.recycle();
        }
    }
}
