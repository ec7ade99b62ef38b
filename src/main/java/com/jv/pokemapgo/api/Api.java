/*
 * Builds two Retrofit clients once, in a static initializer, and hands them out through static
 * getters. Both clients share one OkHttp client and one Gson converter. ApiService covers the
 * reports backend: the pokemon list, config, reports inside a latitude/longitude box, and a
 * scan/data pair for live results. LiveApiService reads live map data, with the coordinates placed
 * in the URL path. Every call returns an RxJava Observable through the call adapter, so nothing is
 * sent until a caller subscribes.
 */
package com.jv.pokemapgo.api;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jv.pokemapgo.model.Config;
import com.jv.pokemapgo.model.LiveReports;
import com.jv.pokemapgo.model.LiveScan;
import com.jv.pokemapgo.model.Pokemons;
import com.jv.pokemapgo.model.Reports;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public class Api {

    private static final ApiService service;
    private static final LiveApiService liveService;

    static {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // The interceptor is installed but logs nothing at NONE; raising the level here logs every
        // request made by both services.
        interceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .build();

        // With this policy a Java field such as jobStatus is read from and written to the JSON key
        // job_status.
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
        // One converter instance serves both Retrofit builders, so both services parse JSON with
        // the same naming rule.
        GsonConverterFactory converterFactory = GsonConverterFactory.create(gson);

        // The endpoint paths below are relative and resolve against this base URL, which the
        // system property api.url (live.api.url for the live service) can replace.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("api.url", "https://reports-api.example/"))
                .addConverterFactory(converterFactory)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(client)
                .build();

        service = retrofit.create(ApiService.class);

        // Same client and converter as above; only the base URL differs, so the two services
        // differ only in host and paths.
        Retrofit retrofitLive = new Retrofit.Builder()
                .baseUrl(System.getProperty("live.api.url", "https://pokevision.com/"))
                .addConverterFactory(converterFactory)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(client)
                .build();

        liveService = retrofitLive.create(LiveApiService.class);
    }

    public static ApiService get() {
        return service;
    }

    public static LiveApiService getLive() {
        return liveService;
    }

    public interface ApiService {

        @GET("pokemons")
        Observable<Pokemons> getPokemons();

        @GET("config")
        Observable<Config> getConfig();

        /**
         * The four corners describe the visible map box. Retrofit leaves out a query parameter
         * whose value is null, so a null pokemonNumber sends no pokemon_number filter.
         */
        @GET("reports")
        Observable<Reports> getReports(@Query("northeast_latitude") double northEastLatitude,
                                       @Query("northeast_longitude") double northEastLongitude,
                                       @Query("southwest_latitude") double southWestLatitude,
                                       @Query("southwest_longitude") double southWestLongitude,
                                       @Query("pokemon_number") Integer pokemonNumber);

        /**
         * Starts a scan job around a centre point; the job id in the answer is what getLiveReports
         * later sends as job_id.
         */
        @GET("scan")
        Observable<LiveScan> scanLocation(@Query("center_latitude") double latitude,
                                                  @Query("center_longitude") double longitude);

        @GET("data")
        Observable<LiveReports> getLiveReports(@Query("center_latitude") double latitude,
                                               @Query("center_longitude") double longitude,
                                               @Query("job_id") String jobId);
    }

    public interface LiveApiService {

        /**
         * Latitude and longitude become path segments, for example map/data/48.85/2.35, rather
         * than query parameters.
         */
        @GET("map/data/{lat}/{long}")
        Observable<LiveReports> getLiveReports(@Path("lat") double latitude,
                                               @Path("long") double longitude);
    }
}
