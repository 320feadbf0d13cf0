// Stand-in for the LoadingBar library's (com.dyhdyh) LoadingFactory interface, which no registry
// serves: onCreateView(parent) creates the loading view for parent.
package com.dyhdyh.widget.loading.factory;

import android.view.View;
import android.view.ViewGroup;

public interface LoadingFactory {
    /** The loading view to lay over parent. */
    View onCreateView(ViewGroup parent);
}
