/*
 * Stand-in for Android Browser Helper's TwaLauncher, which Maven Central does not serve. It has
 * only the members MainActivity uses, and launch opens the builder's URL as a browser would: an
 * ACTION_VIEW intent for builder.getUri(). androidx.browser itself is the real package.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

public class TwaLauncher {
    /** The library's splash-screen strategy; this stand-in shows no splash screen. */
    public interface SplashScreenStrategy { }

    private final Context context;

    public TwaLauncher(Context context) { this.context = context; }

    public void launch(TrustedWebActivityIntentBuilder builder, CustomTabsCallback customTabsCallback,
            SplashScreenStrategy splashScreenStrategy, Runnable completionCallback) {
        Intent intent = new Intent(Intent.ACTION_VIEW, builder.getUri());
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        if (completionCallback != null) completionCallback.run();
    }

    public void destroy() { }
}
