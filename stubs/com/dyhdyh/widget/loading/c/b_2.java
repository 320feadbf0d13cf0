// Stand-in for the LoadingBar library's (com.dyhdyh) LoadingFactory interface, which no registry
// serves, under the scrambled name the code writes: a(parent) creates the loading view for parent.
package com.dyhdyh.widget.loading.c;

import android.view.View;
import android.view.ViewGroup;

public interface b_2 {
    /** onCreateView(parent): the loading view to lay over parent. */
    View a(ViewGroup parent);
}
