// Stand-in for the Android desugar runtime's ThrowableExtension, which the desugarer injects and
// no registry serves: printStackTrace(t) prints t's stack trace, as t.printStackTrace() does.
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {
    private ThrowableExtension() {
    }

    public static void printStackTrace(Throwable t) {
        t.printStackTrace();
    }
}
