// Stand-in for the ad service's splash settings: it only keeps the chosen theme.
package com.startapp.android.publish.ads.splash;

public class SplashConfig {

    public enum Theme {
        DEEP_BLUE
    }

    private Theme theme;

    public SplashConfig setTheme(Theme theme) {
        this.theme = theme;
        return this;
    }
}
