package com.galravex.thebestcompassen;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
