// Stand-in for the LoadingBar library (com.dyhdyh), which no registry serves: make(View, factory),
// setOnClickListener and cancel(View). The loading view is laid over the nearest FrameLayout (the
// view itself, or its closest FrameLayout ancestor such as the content view) inside a
// MATCH_PARENT overlay that swallows taps; cancel finds that overlay again among the host's
// children and removes it.
package com.dyhdyh.widget.loading.bar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.dyhdyh.widget.loading.factory.LoadingFactory;

public final class LoadingBar {
    /** The overlay's own type marks it, so cancel(View) can find it among the host's children. */
    private static final class Overlay extends FrameLayout {
        Overlay(Context context) {
            super(context);
        }
    }

    private final ViewGroup host;
    private final Overlay overlay;

    private LoadingBar(ViewGroup host, View loadingView) {
        this.host = host;
        overlay = new Overlay(host.getContext());
        overlay.setClickable(true);
        overlay.setFocusable(true);
        if (loadingView != null) {
            overlay.addView(loadingView);
        }
    }

    /** Builds the overlay for parent's host; show() puts it on screen. */
    public static LoadingBar make(View parent, LoadingFactory factory) {
        ViewGroup host = findHost(parent);
        return new LoadingBar(host, factory.onCreateView(host));
    }

    /** Removes any loading overlay shown over parent's host. */
    public static void cancel(View parent) {
        if (parent == null) {
            return;
        }
        ViewGroup host = findHost(parent);
        for (int i = host.getChildCount() - 1; i >= 0; i--) {
            if (host.getChildAt(i) instanceof Overlay) {
                host.removeViewAt(i);
            }
        }
    }

    /** Taps on the overlay go to listener (and never reach the views below). */
    public LoadingBar setOnClickListener(View.OnClickListener listener) {
        overlay.setOnClickListener(listener);
        return this;
    }

    /** Lays the overlay over the host, replacing one already shown there. */
    public void show() {
        cancel(host);
        host.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        overlay.bringToFront();
    }

    /**
     * The view itself when it is a FrameLayout, else its nearest FrameLayout ancestor (at the
     * latest the window's content view); without one, the topmost ViewGroup reached.
     */
    private static ViewGroup findHost(View view) {
        if (view == null) {
            throw new NullPointerException("LoadingBar needs a parent view");
        }
        ViewGroup topmost = view instanceof ViewGroup ? (ViewGroup) view : null;
        View current = view;
        while (current != null) {
            if (current instanceof FrameLayout) {
                return (FrameLayout) current;
            }
            if (current instanceof ViewGroup) {
                topmost = (ViewGroup) current;
            }
            ViewParent p = current.getParent();
            current = p instanceof View ? (View) p : null;
        }
        if (topmost == null) {
            throw new IllegalArgumentException("No ViewGroup to show the loading bar in: " + view);
        }
        return topmost;
    }
}
