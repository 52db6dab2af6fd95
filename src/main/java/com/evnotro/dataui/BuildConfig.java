package com.evnotro.dataui;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
