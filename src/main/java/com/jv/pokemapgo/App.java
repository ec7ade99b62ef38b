package com.jv.pokemapgo;

import android.app.Application;
import android.content.Context;

/**
 * Application class named in the manifest. Keeps the application context for code that has no
 * other context at hand.
 */
public class App extends Application {
  private static Context sContext;

  @Override
  public void onCreate() {
    super.onCreate();
    sContext = getApplicationContext();
  }

  public static Context getContext() {
    return sContext;
  }
}
