package com.welriza.plugin;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
