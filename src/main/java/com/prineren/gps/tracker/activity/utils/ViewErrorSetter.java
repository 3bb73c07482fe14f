/*
 * Shows or clears an error on a TextView, optionally swapping its background, and then applies
 * fixed padding.
 */
package com.prineren.gps.tracker.activity.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.prineren.gps.tracker.R;

public class ViewErrorSetter {

    public static void setError(CharSequence error, TextView textView, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        // Passing 0 for both background resources means the background is never changed.
        setError(error, textView, paddingLeft, paddingTop, paddingRight, paddingBottom, 0, 0);
    }

    public static void setError(CharSequence error, TextView textView, int paddingLeft,
                                int paddingTop, int paddingRight, int paddingBottom, int normal, int errorColor) {
        // Null or empty text clears the error message and icon; 0 for a background resource leaves
        // the current background in place.
        if (TextUtils.isEmpty(error)) {
            textView.setError(null, null);

            if (normal != 0) {
                textView.setBackgroundResource(normal);
            }
        } else {
            Context context = textView.getContext();
            Drawable errorDrawable = ContextCompat.getDrawable(context.getApplicationContext(), R.drawable.ic_error);
            // Bounds are set to the drawable's own size because setError with a drawable needs
            // them already set to draw the icon.
            errorDrawable.setBounds(0, 0, errorDrawable.getIntrinsicWidth(), errorDrawable.getIntrinsicHeight());
            textView.setError(error, errorDrawable);

            if (errorColor != 0) {
                textView.setBackgroundResource(errorColor);
            }
        }

        // Padding is applied after either branch because setting a background resource can change
        // the view's padding.
        textView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

}
