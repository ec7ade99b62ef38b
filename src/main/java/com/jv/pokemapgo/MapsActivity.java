/*
 * Main screen: a map on which the user searches the visible region for Pokemon reports, with a
 * bottom-sheet grid of the results and an animated count. onCreate binds the views, starts the
 * shared AppCache load and asks for the map. Everything that needs the map is set up in
 * onMapReady: the PokemonMapManager, the location client connection and the button handlers.
 * Searches go through the manager, which reports back through mPokemonLoadedListener to update the
 * count, list and empty view. onStop disconnects the client and destroys the manager; onStart
 * reconnects and resumes it once it exists.
 */
package com.jv.pokemapgo;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.jv.pokemapgo.map.PokemonMapManager;
import com.jv.pokemapgo.model.ReportClusterItem;
import com.jv.pokemapgo.ui.PokemonListAdapter;
import com.robinhood.ticker.TickerUtils;
import com.robinhood.ticker.TickerView;

import java.util.List;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {
  /**
   * Lets onRequestPermissionsResult recognise the answer to the request made in
   * centerCameraOnUser.
   */
  private static final int REQUEST_PERMISSION_CODE = 123;
  private static final String TAG = "MapsActivity";
  private PokemonListAdapter adapter;
  private BottomSheetBehavior<View> mBottomSheetBehavior;
  private View mEmptyView;
  private View mFilterButton;
  private GoogleApiClient mGoogleApiClient;
  private GoogleMap mMap;
  /**
   * Passed to every search. It starts true and is recomputed from the config after each successful
   * cache load.
   */
  private boolean mLive = true;
  private PokemonMapManager mPokemonMapManager;
  private View mSearchButton;
  private View mSearchLoader;
  private View mServerErrorView;
  private TickerView tickerView;
  private PokemonListAdapter.OnPokemonSelectedListener mPokemonSelectedListener = new PokemonListAdapter.OnPokemonSelectedListener() {
    public void onPokemonSelected(ReportClusterItem pok) {
      MapsActivity.this.mPokemonMapManager.onPokemonClick(pok);
      // Picking an item folds the sheet and shows the map.
      MapsActivity.this.mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }
  };
  private PokemonMapManager.OnPokemonLoadedListener mPokemonLoadedListener = new PokemonMapManager.OnPokemonLoadedListener() {
    // The loader, ticker and list update run 500 ms later, but the empty view and toast change at
    // once. For 0 items the message shows now and the ticker reads "0" half a second later. The
    // live flag is not used here.
    public void onPokemonLoaded(final List<ReportClusterItem> clusterItems, boolean live) {
      MapsActivity.this.mSearchLoader.postDelayed(new Runnable() {
        public void run() {
          MapsActivity.this.mSearchLoader.setVisibility(View.GONE);
          MapsActivity.this.mSearchButton.setEnabled(true);
          MapsActivity.this.tickerView.setText(String.valueOf(clusterItems.size()));
          MapsActivity.this.adapter.updateItems(clusterItems);
        }
      }, 500);
      if (clusterItems.size() == 0) {
        MapsActivity.this.mEmptyView.setVisibility(View.VISIBLE);
        Toast.makeText(MapsActivity.this, R.string.no_pokemon_found, Toast.LENGTH_SHORT).show();
        return;
      }
      MapsActivity.this.mEmptyView.setVisibility(View.GONE);
    }

    // shouldRetry opens the server error panel with its choices; otherwise only a long toast
    // appears.
    public void onError(boolean shouldRetry) {
      MapsActivity.this.mSearchLoader.setVisibility(View.GONE);
      MapsActivity.this.mSearchButton.setEnabled(true);
      if (shouldRetry) {
        MapsActivity.this.showRetryDialog();
      } else {
        Toast.makeText(MapsActivity.this, R.string.error_loading_data, Toast.LENGTH_LONG).show();
      }
    }
  };
  private GoogleApiClient.ConnectionCallbacks mConnectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
    // Moves the camera only while the manager reports no user location, so a reconnect after
    // onStart does not pull the view back once a location is known.
    public void onConnected(@Nullable Bundle bundle) {
      if (MapsActivity.this.mPokemonMapManager.getUserLocation() == null) {
        MapsActivity.this.centerCameraOnUser();
      }
    }

    public void onConnectionSuspended(int i) {
      Log.e(TAG, "onConnectionSuspended");
    }
  };
  private GoogleApiClient.OnConnectionFailedListener mConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
      Log.e(TAG, "onConnectionFailed: " + connectionResult);
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_maps);
    mSearchLoader = findViewById(R.id.search_loader);
    mSearchButton = findViewById(R.id.fab);
    mFilterButton = findViewById(R.id.filters);
    mEmptyView = findViewById(R.id.empty_text);
    mServerErrorView = findViewById(R.id.server_error_view);
    View bottomSheet = findViewById(R.id.bottom_sheet);

    tickerView = findViewById(R.id.tickerView);
    // The default number list lets the ticker roll between counts; it starts at 0 before any
    // search.
    tickerView.setCharacterList(TickerUtils.getDefaultNumberList());
    tickerView.setText(String.valueOf(0));

    mBottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
    RecyclerView recyclerView = findViewById(R.id.bottom_recycler_view);
    // Four columns per row in the bottom-sheet grid.
    recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
    this.adapter = new PokemonListAdapter(this.mPokemonSelectedListener);
    recyclerView.setAdapter(this.adapter);
    ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    // Starts loading config and catalogue early, with no extra listener, so a first search usually
    // finds the cache ready.
    loadCacheData(null);
    AdView adView = findViewById(R.id.adMobView);
    AdRequest adRequest = new AdRequest.Builder()
            .addTestDevice("3102833EA2E5999106E82AB9F7C74826")
            .build();
    adView.loadAd(adRequest);
    // Only built here. It is connected in onMapReady on the first start and in onStart after that.
    this.mGoogleApiClient = new GoogleApiClient.Builder(this)
      .addConnectionCallbacks(this.mConnectionCallbacks)
      .addOnConnectionFailedListener(this.mConnectionFailedListener)
      .addApi(LocationServices.API)
      .build();
  }

  protected void onStart() {
    super.onStart();
    // After a stop, reconnects the client and queues again the retry that onStop cancelled. On the
    // first start the map is not ready yet, and onMapReady connects.
    if (this.mPokemonMapManager != null) {
      this.mGoogleApiClient.connect();
      this.mPokemonMapManager.resume();
    }
  }

  protected void onStop() {
    // The client is disconnected in every case; the manager is destroyed only if the map was ready
    // and created it.
    this.mGoogleApiClient.disconnect();
    if (this.mPokemonMapManager != null) {
      this.mPokemonMapManager.destroy();
    }
    super.onStop();
  }

  /**
   * Wraps the cache load so that every success refreshes mLive and every failure shows a toast;
   * extraListener, when not null, is called afterwards with the same outcome.
   */
  private void loadCacheData(@Nullable final AppCache.CacheLoadListener extraListener) {
    AppCache.get().load(new AppCache.CacheLoadListener() {
      public void onCacheReady() {
        // On success the config is set, so getConfig is not null here. Example: with enLiA true
        // but withIcons false, searches run with live false.
        MapsActivity.this.mLive = AppCache.get().getConfig().enLiA && AppCache.get().withIcons();
        if (extraListener != null) {
          extraListener.onCacheReady();
        }
      }

      public void onError() {
        Toast.makeText(MapsActivity.this, R.string.error_loading_data, Toast.LENGTH_SHORT).show();
        if (extraListener != null) {
          extraListener.onError();
        }
      }
    });
  }

  public void onMapReady(GoogleMap googleMap) {
    this.mMap = googleMap;
    this.mGoogleApiClient.connect();
    // The manager needs the map, so it is created here and not in onCreate.
    this.mPokemonMapManager = new PokemonMapManager(this, this.mMap, this.mPokemonLoadedListener);
    this.mSearchButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        // With a ready cache the search runs at once. Otherwise the cache is loaded first, and the
        // search runs only if that load succeeds.
        if (AppCache.get().isReady()) {
          MapsActivity.this.mSearchLoader.setVisibility(View.VISIBLE);
          MapsActivity.this.mSearchButton.setEnabled(false);
          MapsActivity.this.mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
          MapsActivity.this.mPokemonMapManager.fetchPokemonsInRegion(MapsActivity.this.mLive);
          // Clears the list selection, since the results are about to change.
          MapsActivity.this.adapter.resetSelection();
          return;
        }
        MapsActivity.this.mSearchLoader.setVisibility(View.VISIBLE);
        MapsActivity.this.mSearchButton.setEnabled(false);
        // On failure the outer listener shows the toast, and this one hides the loader and
        // re-enables the button so the user can try again.
        MapsActivity.this.loadCacheData(new AppCache.CacheLoadListener() {
          public void onCacheReady() {
            MapsActivity.this.mPokemonMapManager.fetchPokemonsInRegion(MapsActivity.this.mLive);
            MapsActivity.this.adapter.resetSelection();
          }

          public void onError() {
            MapsActivity.this.mSearchLoader.setVisibility(View.GONE);
            MapsActivity.this.mSearchButton.setEnabled(true);
          }
        });
      }
    });
    // Toggles the sheet: an expanded sheet collapses, and any other state expands it.
    this.mFilterButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        if (MapsActivity.this.mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
          MapsActivity.this.mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
          MapsActivity.this.mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
      }
    });
  }

  /**
   * Shows the error panel and sets its three handlers on each call. Two open an external page in a
   * viewer and hide the panel; the third searches again with live set to false.
   */
  private void showRetryDialog() {
    this.mServerErrorView.setVisibility(View.VISIBLE);
    this.mServerErrorView.findViewById(R.id.twitter).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        Intent in = new Intent(Intent.ACTION_VIEW);
        in.setData(Uri.parse("https://twitter.com/mapapp_example"));
        MapsActivity.this.startActivity(in);
        MapsActivity.this.mServerErrorView.setVisibility(View.GONE);
      }
    });
    this.mServerErrorView.findViewById(R.id.website).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        Intent in = new Intent(Intent.ACTION_VIEW);
        in.setData(Uri.parse("http://ispokemongodownornot.com"));
        MapsActivity.this.startActivity(in);
        MapsActivity.this.mServerErrorView.setVisibility(View.GONE);
      }
    });
    this.mServerErrorView.findViewById(R.id.older_reports).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        MapsActivity.this.mSearchLoader.setVisibility(View.VISIBLE);
        // Asks for non-live data; the loaded listener hides the loader and re-enables the button
        // as usual.
        MapsActivity.this.mPokemonMapManager.fetchPokemonsInRegion(false);
        MapsActivity.this.mServerErrorView.setVisibility(View.GONE);
      }
    });
  }

  private void centerCameraOnUser() {
    // Either location permission is enough, but only fine location is requested.
    if (ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
      // Can be null when no fix is known yet. The my-location layer is still turned on, but the
      // camera does not move.
      Location location = LocationServices.FusedLocationApi.getLastLocation(this.mGoogleApiClient);
      this.mMap.setMyLocationEnabled(true);
      if (location != null) {
        this.mPokemonMapManager.centerOnLocation(new LatLng(location.getLatitude(), location.getLongitude()));
        return;
      }
      return;
    }
    // Reached only when neither permission is held; the answer comes back in
    // onRequestPermissionsResult.
    ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, REQUEST_PERMISSION_CODE);
  }

  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Tries again only when granted, so a denial is not asked again.
    if (requestCode == REQUEST_PERMISSION_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      centerCameraOnUser();
    }
  }

  /**
   * Back closes the error panel first, then an expanded sheet, and only then leaves the screen.
   */
  public void onBackPressed() {
    if (this.mServerErrorView.getVisibility() == View.VISIBLE) {
      this.mServerErrorView.setVisibility(View.GONE);
    } else if (this.mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
      this.mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    } else {
      super.onBackPressed();
    }
  }
}
