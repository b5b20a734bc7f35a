package com.solritro.SolritroPlayer;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
