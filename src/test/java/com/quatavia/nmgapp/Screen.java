/*
 * Flattens what an activity shows into a list of strings: a depth-first walk from the decor view
 * collects the text of each visible TextView, or its hint when the text is empty. print writes
 * that list to standard output.
 */
package com.quatavia.nmgapp;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** What a screen shows: the texts (or hints of empty fields) of its visible views, in tree order. */
final class Screen {
    static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // Anything not VISIBLE, INVISIBLE included, cuts off its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // A view with neither text nor hint adds nothing to the list.
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null && s.length() > 0) out.add(s.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    static void print(Activity a) {
        System.out.println("== " + a.getClass().getSimpleName() + " shows:");
        for (String s : texts(a)) System.out.println("   " + s);
    }
}
