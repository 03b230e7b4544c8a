package us.zaltevia.dog;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
