/*
 * Loads the remote configuration and the Pokemon catalogue and keeps them in one shared instance.
 * load asks the Api for the config, stores it, then requests the Pokemon list on an io thread.
 * Each Pokemon is stored by its number and its image is prefetched. The caller's listener is then
 * called on the main thread. isReady, getConfig and withIcons return false or null until a load
 * has succeeded.
 */
package com.jv.pokemapgo;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jv.pokemapgo.api.Api;
import com.jv.pokemapgo.model.Config;
import com.jv.pokemapgo.model.Pokemon;
import com.jv.pokemapgo.model.Pokemons;
import com.jv.pokemapgo.util.ImageLoader;

import java.util.concurrent.ConcurrentHashMap;

import rx.Observable;
import rx.SingleSubscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class AppCache {
  public static final int ICON_SIZE = 200;
  public static final String TAG = "AppCache";
  private static AppCache sInstance;
  /**
   * Set from the installed package's versionCode in the constructor; it stays 0 if that lookup
   * throws.
   */
  private static int sAppVersion;
  private Config mConfig;
  private Handler mHandler;
  private ConcurrentHashMap<Integer, Pokemon> mPokemonCache;

  static {
    sAppVersion = 0;
  }

  public AppCache() {
    // Bound to the main looper, so listener callbacks are posted from the io thread and run on the
    // UI thread.
    this.mHandler = new Handler(Looper.getMainLooper());
    this.mPokemonCache = new ConcurrentHashMap<>();
    try {
      sAppVersion = App.getContext().getPackageManager().getPackageInfo(App.getContext().getPackageName(), 0).versionCode;
    } catch (PackageManager.NameNotFoundException e) {
    }
  }

  /**
   * Singleton getter.
   */
  public static AppCache get() {
    if (sInstance == null) {
      sInstance = new AppCache();
    }
    return sInstance;
  }

  public ConcurrentHashMap<Integer, Pokemon> getPokemonCache() {
    return this.mPokemonCache;
  }

  public boolean withIcons() {
    // False until a config has loaded; after that, true when the version code is at most
    // config.minVesionLvA, e.g. version 5 against 7 gives true and against 4 gives false.
    return this.mConfig != null && sAppVersion <= this.mConfig.minVesionLvA;
  }

  public Config getConfig() {
    return this.mConfig;
  }

  /**
   * Loads all the remote data and triggers ready callback.
   */
  public void load(final CacheLoadListener listener) {
    fetchConfig(listener);
  }

  /**
   * Makes an async request to download config, then the pokemon list.
   */
  private void fetchConfig(final CacheLoadListener listener) {
    Api.get().getConfig()
      .subscribeOn(Schedulers.io())
      .observeOn(Schedulers.io())
      .flatMap(new Func1<Config, Observable<Pokemons>>() {
        @Override
        public Observable<Pokemons> call(Config config) {
          // The config is stored before the list is requested, so it stays set even if the list
          // request then fails.
          AppCache.this.mConfig = config;
          Log.i(TAG, "onSuccess: loaded config");
          return Api.get().getPokemons();
        }
      })
      .toSingle()
      .subscribe(new SingleSubscriber<Pokemons>() {
        @Override
        public void onSuccess(Pokemons pokemons) {
          for (Pokemon pokemon : pokemons.pokemons) {
            // Keyed by number, so a repeated number replaces the earlier entry; entries from
            // earlier loads are not cleared.
            AppCache.this.mPokemonCache.put(pokemon.number, pokemon);
            ImageLoader.fetch(App.getContext(), pokemon.imageUrl);
          }
          Log.i(TAG, "onSuccess: loaded " + pokemons.pokemons.size() + " pokemons");
          notifySuccess(listener);
        }

        @Override
        public void onError(Throwable error) {
          notifyError(listener);
          Log.e(TAG, "onError: " + error, error);
        }
      });
  }

  private void notifySuccess(final CacheLoadListener listener) {
    if (listener != null) {
      this.mHandler.post(new Runnable() {
        public void run() {
          listener.onCacheReady();
        }
      });
    }
  }

  private void notifyError(final CacheLoadListener listener) {
    if (listener != null) {
      this.mHandler.post(new Runnable() {
        public void run() {
          listener.onError();
        }
      });
    }
  }

  public boolean isReady() {
    // A successful load that returned an empty list still reports not ready.
    return this.mConfig != null && !this.mPokemonCache.isEmpty();
  }

  public interface CacheLoadListener {
    void onCacheReady();

    void onError();
  }
}
