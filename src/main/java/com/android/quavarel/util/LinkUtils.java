/*
 * Makes a TextView's text clickable by attaching a ClickableSpan to a range and giving the view a
 * LinkMovementMethod so taps reach the span.
 */
package com.android.quavarel.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.widget.TextView;

public class LinkUtils {

    private LinkUtils() {
    }

    public static void addClickableSpan(TextView textView, ClickableSpan clickableSpan) {
        CharSequence s = textView.getText();
        addClickableSpanRange(textView, clickableSpan, 0, s.length());
    }

    public static void addClickableSpanRange(TextView textView, ClickableSpan clickableSpan,
                                             int start, int end) {
        CharSequence s = textView.getText();
        // A start of -1, as indexOf returns on a miss, leaves the view unchanged.
        if (start == -1) {
            return;
        }
        // Spannable text takes the span in place; other text is copied into a SpannableString that
        // is then set back on the view.
        if (s instanceof Spannable) {
            Spannable spannable = (Spannable) s;
            spannable.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            SpannableString spannable = SpannableString.valueOf(s);
            spannable.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spannable);
        }
        MovementMethod mm = textView.getMovementMethod();
        // An existing LinkMovementMethod is kept; any other movement method is replaced.
        if ((mm == null) || !(mm instanceof LinkMovementMethod)) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
