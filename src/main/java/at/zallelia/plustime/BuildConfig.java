package at.zallelia.plustime;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
