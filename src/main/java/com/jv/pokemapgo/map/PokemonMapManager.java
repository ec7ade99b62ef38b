/*
 * Fetches report markers for the current map view, loads them into a ClusterManager and tells a
 * listener the outcome. A non-live fetch asks the reports endpoint for the visible bounds. A live
 * fetch first starts or reuses a scan job and then asks for that job's data around the camera
 * centre. Items, with their bitmaps, are built on an IO thread. They are then added on the main
 * thread both to mCurrentMarkerList and to the cluster manager. A live fetch that yields nothing
 * is retried through a main-looper Handler; destroy and resume cancel that queued retry and queue
 * it again. fetchPokemonsInRegion is the entry point and resets the retry budget.
 */
package com.jv.pokemapgo.map;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.clustering.ClusterManager;
import com.jv.pokemapgo.AppCache;
import com.jv.pokemapgo.R;
import com.jv.pokemapgo.api.Api;
import com.jv.pokemapgo.model.LiveReport;
import com.jv.pokemapgo.model.LiveReports;
import com.jv.pokemapgo.model.LiveScan;
import com.jv.pokemapgo.model.Pokemon;
import com.jv.pokemapgo.model.Report;
import com.jv.pokemapgo.model.ReportClusterItem;
import com.jv.pokemapgo.model.Reports;
import com.jv.pokemapgo.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class PokemonMapManager {

    private static final float DEFAULT_ZOOM = 16F;
    private static final String TAG = "PokemonMapManager";

    /**
     * Counts retries after the first attempt. fetchPokemonsInRegion sets mRetryCount to 5, retries
     * run while it is 5, 4, 3, 2 and 1, and at 0 the error is reported, so one live fetch makes at
     * most six requests.
     */
    private static final int MAX_RETRY_COUNT = 5;
    private static final String SUCCESS = "success";
    private static final String STATUS_IN_PROGRESS = "in_progress";
    private static final long RETRY_DELAY = 1000L;
    /**
     * Minimum gap in milliseconds between two scan requests that start new jobs.
     */
    private static final long SCAN_INTERVAL = 30000L;

    @NonNull
    private final Activity mActivity;
    @NonNull
    private final GoogleMap mMap;
    @NonNull
    private final ClusterManager<ReportClusterItem> mClusterManager;
    @NonNull
    private OnPokemonLoadedListener mListener;
    @NonNull
    private final List<ReportClusterItem> mCurrentMarkerList = new ArrayList<>();
        /**
         * Set only by centerOnLocation; centerCameraOnMarkers adds it to the bounds so the user
         * stays in view.
         */
        @Nullable private LatLng mUserLocation;
    private int mRetryCount;
    /**
     * True while a retry is queued, so that resume can queue again one that destroy cancelled.
     */
    private boolean mRetryQueued;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The scan job shared by a fetch and its retries. It is cleared when a live fetch delivers
     * results or gives up, so the next fetch can start a new job.
     */
    @Nullable
    private LiveScan mActiveScan;
    /**
     * Start time of the last scan request. The initial 0 lets the first scan go out at once.
     */
    private long lastScanTimestamp = 0;


    public PokemonMapManager(@NonNull Activity activity, @NonNull GoogleMap map,
                             @NonNull OnPokemonLoadedListener listener) {
        this.mActivity = activity;
        this.mMap = map;
        this.mListener = listener;

        // Pads the map by the banner height at the top and the bottom bar height at the bottom, so
        // camera centring and map controls stay clear of them.
        int topPadding = mActivity.getResources().getDimensionPixelSize(R.dimen.ad_height);
        int bottomPadding = mActivity.getResources().getDimensionPixelSize(R.dimen.bottom_bar_height);
        mMap.setPadding(0, topPadding, 0, bottomPadding);

        mClusterManager = new ClusterManager<>(activity, mMap);
        mClusterManager.setRenderer(new PokemonClusterRenderer(activity, mMap, mClusterManager));
        // The cluster manager gets camera changes so it can re-cluster on zoom, and marker clicks
        // so clusters respond to taps.
        mMap.setOnCameraChangeListener(mClusterManager);
        mMap.setOnMarkerClickListener(mClusterManager);
    }

    /**
     * Chooses between three cases: reuse the active job, skip a scan, or start one. For example,
     * if a scan started at t=0s and has since been cleared, a live fetch at t=10s gets a freshly
     * built LiveScan and no request is sent, while one at t=35s sends a new scan.
     */
    private Observable<LiveScan> scan(double latitude, double longitude) {
        Observable<LiveScan> scanObservable;
        if (mActiveScan != null) {
            scanObservable = Observable.just(mActiveScan);
        } else if (System.currentTimeMillis() - lastScanTimestamp < SCAN_INTERVAL) {
            scanObservable = Observable.just(new LiveScan());
        } else {
            // The timestamp is taken before the request goes out, so a scan that fails still
            // counts toward the 30-second gap.
            lastScanTimestamp = System.currentTimeMillis();
            scanObservable = Api.get().scanLocation(latitude, longitude)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(new Func1<LiveScan, Observable<LiveScan>>() {
                        @Override
                        public Observable<LiveScan> call(LiveScan liveScan) {
                            // Keeping the job lets the retries poll the same job instead of
                            // starting new scans.
                            mActiveScan = liveScan;
                            Log.i(TAG, "scanLocation: " + mActiveScan.status + " - " + mActiveScan.jobId);
                            return Observable.just(liveScan);
                        }
                    });
        }
        return scanObservable;
    }

    /**
     * filterPokemonId above 0 becomes the pokemon_number query. Any other value sends null, so no
     * filter is sent; scanAndFetch always passes 0.
     */
    private Observable<ReportClusterItem> getData(String jobId, boolean live, int filterPokemonId) {
        if (live) {
            Log.i(TAG, "getData with job id : " + jobId);
            // Live data is asked for around the camera centre as it stands when the scan finishes,
            // not the full visible bounds.
            LatLng center = mMap.getCameraPosition().target;
            return Api.get().getLiveReports(center.latitude, center.longitude, jobId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(new Func1<LiveReports, Observable<ReportClusterItem>>() {
                        @Override
                        public Observable<ReportClusterItem> call(LiveReports liveReports) {
                            Log.i(TAG, "getLiveReports with results : " + liveReports.pokemon + " - " + liveReports.jobStatus);
                            // Markers are cleared only once a response arrives, so the old markers
                            // stay on screen until new data replaces them.
                            mClusterManager.clearItems();
                            mCurrentMarkerList.clear();
                            // While the job is in progress and has no list, nothing is emitted.
                            // onCompleted then sees an empty list, which queues a retry. An
                            // in-progress job that already has a list is shown as it stands.
                            if (STATUS_IN_PROGRESS.equals(liveReports.jobStatus) && liveReports.pokemon == null) {
                                return Observable.empty();
                            }
                            return toClusterItems(liveReports.pokemon);
                        }
                    });
        } else {
            LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
            return Api.get().getReports(bounds.northeast.latitude, bounds.northeast.longitude,
                    bounds.southwest.latitude, bounds.southwest.longitude,
                    filterPokemonId > 0 ? filterPokemonId : null)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(new Func1<Reports, Observable<ReportClusterItem>>() {
                        @Override
                        public Observable<ReportClusterItem> call(Reports reports) {
                            mClusterManager.clearItems();
                            mCurrentMarkerList.clear();
                            return toClusterItems(reports);
                        }
                    });
        }

    }

    public void fetchPokemonsInRegion(final boolean live) {
        // Each new fetch gets the full retry budget back, whatever an earlier fetch used.
        mRetryCount = MAX_RETRY_COUNT;
        // A new fetch replaces a retry still queued from the previous one.
        mHandler.removeCallbacks(mRetryRunnable);
        mRetryQueued = false;

        scanAndFetch(live);
    }

    private void scanAndFetch(final boolean live) {
        LatLng center = mMap.getCameraPosition().target;
        // Only live fetches need a scan job. Report fetches skip it with a placeholder scan.
        (live ? scan(center.latitude, center.longitude) : Observable.just(new LiveScan())).flatMap(new Func1<LiveScan, Observable<ReportClusterItem>>() {
            @Override
            public Observable<ReportClusterItem> call(LiveScan scan) {
                return getData(scan.jobId, live, 0);
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<ReportClusterItem>() {
            @Override
            public void onCompleted() {
                // An empty non-live result counts as success, and the listener receives an empty
                // list.
                if (mCurrentMarkerList.isEmpty() && live) {
                    // retry only for live
                    if (!retryFetch()) {
                        mListener.onError(live);
                        // Dropping the job after giving up makes the next live fetch start a fresh
                        // scan, once the scan gap has passed.
                        mActiveScan = null;
                    }
                } else {
                    Log.i(TAG, "onCompleted: " + mCurrentMarkerList.size() + " results");
                    mClusterManager.cluster();
                    mListener.onPokemonLoaded(mCurrentMarkerList, live);
                    mActiveScan = null;
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "onError: " + e, e);
                // A failure is reported without a retry, and mActiveScan is left as it is, so the
                // next live fetch reuses that job.
                mListener.onError(live);
            }

            @Override
            public void onNext(ReportClusterItem reportClusterItem) {
                mCurrentMarkerList.add(reportClusterItem);
                mClusterManager.addItem(reportClusterItem);
            }
        });
    }

    /**
     * Removing the callback before posting keeps at most one retry queued. The return value tells
     * onCompleted whether the budget is spent.
     */
    private boolean retryFetch() {
        boolean retry = false;
        if (mRetryCount > 0) {
            mRetryCount--;
            retry = true;
            mHandler.removeCallbacks(mRetryRunnable);
            mHandler.postDelayed(mRetryRunnable, RETRY_DELAY);
            mRetryQueued = true;
            Log.i(TAG, "retryFetch: " + mRetryCount);
        }
        return retry;
    }

    private Runnable mRetryRunnable = new Runnable() {
        @Override
        public void run() {
            mRetryQueued = false;
            scanAndFetch(true);
        }
    };

    /**
     * mRetryQueued stays true here, and that is what lets resume queue the cancelled retry again.
     */
    public void destroy() {
        // Cancels a queued retry so scanAndFetch does not run while the owner is stopped.
        mHandler.removeCallbacks(mRetryRunnable);
    }

    public void resume() {
        // Queues again the retry that destroy cancelled, so the stopped fetch still completes.
        if (mRetryQueued) {
            // The retry waits the full delay again, not the time that was left when destroy ran.
            mHandler.postDelayed(mRetryRunnable, RETRY_DELAY);
        }
    }

    /**
     * observeOn(Schedulers.io()) moves the per-report work, including image loading, off the main
     * thread. scanAndFetch switches back to the main thread before items reach the subscriber.
     */
    private Observable<ReportClusterItem> toClusterItems(List<LiveReport> pokemons) {
        return Observable.from(pokemons).observeOn(Schedulers.io()).flatMap(new Func1<LiveReport, Observable<ReportClusterItem>>() {
            @Override
            public Observable<ReportClusterItem> call(final LiveReport liveReport) {
                return Observable.fromCallable(new Callable<ReportClusterItem>() {
                    @Override
                    public ReportClusterItem call() throws Exception {

                        Bitmap bitmap = null;
                        Pokemon reportedPokemon = AppCache.get().getPokemonCache().get(liveReport.pokemonId);
                        if (reportedPokemon != null) {
                            bitmap = ImageLoader.get(mActivity, reportedPokemon.imageUrl);
                        }
                        // Live items carry no report time (0) and an expiry turned from seconds
                        // into milliseconds, for example 1500 becomes 1500000.
                        return new ReportClusterItem(liveReport.pokemonId, 0L, liveReport.expirationTime * 1000L,
                                new LatLng(liveReport.latitude, liveReport.longitude), bitmap);
                    }
                });
            }
        });
    }

    private Observable<ReportClusterItem> toClusterItems(Reports reports) {
        return Observable.from(reports.reports).observeOn(Schedulers.io()).flatMap(new Func1<Report, Observable<ReportClusterItem>>() {
            @Override
            public Observable<ReportClusterItem> call(final Report report) {
                return Observable.fromCallable(new Callable<ReportClusterItem>() {
                    @Override
                    public ReportClusterItem call() throws Exception {
                        Bitmap bitmap = null;
                        Pokemon reportedPokemon = AppCache.get().getPokemonCache().get(report.pokemonNumber);
                        if (reportedPokemon != null) {
                            bitmap = ImageLoader.get(mActivity, reportedPokemon.imageUrl);
                        }
                        // Reports keep their report time in milliseconds and an expiry of 0, the
                        // reverse of live items.
                        return new ReportClusterItem(report.pokemonNumber, report.reportedAt.getTime(), 0L, report.getPosition(), bitmap);
                    }
                });
            }
        });
    }

    /**
     * Narrows the clustered markers to the clicked item's pokemon number, or shows all of them
     * when that number is 0. The camera moves only in the narrowed case.
     */
    public void onPokemonClick(final ReportClusterItem item) {
        // keep every marker when number is 0, otherwise only those of the clicked pokemon
        List<ReportClusterItem> markerList = Observable.from(mCurrentMarkerList).filter(new Func1<ReportClusterItem, Boolean>() {
            @Override
            public Boolean call(ReportClusterItem reportClusterItem) {
                return item.getPokemonNumber() == 0 || item.getPokemonNumber() == reportClusterItem.getPokemonNumber();
            }
        }).toList().toBlocking().first();
        // Only the cluster manager is narrowed. mCurrentMarkerList keeps the full set, so a later
        // click with number 0 restores every marker.
        mClusterManager.clearItems();
        mClusterManager.addItems(markerList);
        mClusterManager.cluster();
        if (item.getPokemonNumber() > 0) {
            centerCameraOnMarkers(markerList);
        }
    }

    private void centerCameraOnMarkers(List<ReportClusterItem> markers) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (ReportClusterItem item : markers) {
            builder.include(item.getPosition());
        }
        if (mUserLocation != null) {
            builder.include(mUserLocation);
        }
        LatLngBounds bounds = builder.build();
        // Uses twice the banner height in pixels as padding on every edge of the fitted bounds.
        int padding = mActivity.getResources().getDimensionPixelSize(R.dimen.ad_height) * 2;
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        mMap.animateCamera(cu);
    }

    public void centerOnLocation(LatLng latLng) {
        // The location is kept so later marker-centring includes it.
        mUserLocation = latLng;
        CameraPosition cameraPosition =
                new CameraPosition.Builder().target(latLng).zoom(DEFAULT_ZOOM).build();
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    @Nullable
    public LatLng getUserLocation() {
        return mUserLocation;
    }

    public interface OnPokemonLoadedListener {

        /**
         * Receives the manager's own list object, which the next response clears and refills.
         */
        void onPokemonLoaded(List<ReportClusterItem> items, boolean live);

        void onError(boolean live);
    }
}
