/*
 * Looks up a Button in an activity's view tree by its visible text, given either as a string or as
 * a string resource. The resource form resolves the label with getString and then calls the string
 * form. The search is depth-first from the decor view and returns the first match in child order.
 * A missing button fails the calling test with an AssertionError naming the label and the screen.
 */
package com.galtetor.sms;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * Finds a screen's button by its label, as a person would.
 */
public class Screens {

    public static Button button(Activity screen, String label) {
        Button button = find(screen.getWindow().getDecorView(), label);
        if (button == null) {
            throw new AssertionError("no button " + label + " on " + screen.getClass().getSimpleName());
        }
        return button;
    }

    public static Button button(Activity screen, int labelId) {
        return button(screen, screen.getString(labelId));
    }

    private static Button find(View view, String label) {
        // contentEquals compares the label with the button's CharSequence text, including styled
        // text. Visibility is not checked, so a hidden button can match.
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
