/*
 * Wraps a Retrofit service for the firmware server: one call fetches the device list as JSON, the
 * other downloads any URL as a raw body. Both calls run on the io scheduler and deliver to the
 * observer on the main looper, so observers may touch views. getInstance compares the cached
 * client's URL with baseUrl and builds a new client when they differ, so a changed baseUrl takes
 * effect on the next getInstance call.
 */
package com.zaltevio.digital.api;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Url;

public class ApiClient {
    /**
     * The firmware server. It points at this machine, where a static file server holds the device list
     * and the firmware zips (see README).
     */
    public static String baseUrl = "http://localhost:8080/";
    /**
     * Resolved against baseUrl; Retrofit requires that base URL to end in a slash.
     */
    private static final String DEVICE_INFO_PATH = "device_info.json";

    private static ApiClient instance;
    private final String url;
    private final ApiService service;
    /**
     * Schedulers.from takes an Executor, and the main-looper Handler's post method serves as one,
     * so each delivery becomes a posted main-thread task.
     */
    private final Scheduler mainThread = Schedulers.from(new Handler(Looper.getMainLooper())::post);

    private interface ApiService {
        @GET(DEVICE_INFO_PATH)
        Observable<JsonElement> getDeviceInfo();

        /**
         * An absolute URL here replaces the base URL entirely; a relative one is resolved against
         * it.
         */
        @GET
        Observable<ResponseBody> download(@Url String url);
    }

    private ApiClient(String url) {
        this.url = url;
        service = new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(ApiService.class);
    }

    public static synchronized ApiClient getInstance() {
        // The URL check lets a test or setting swap baseUrl at runtime without a stale client
        // being reused.
        if (instance == null || !instance.url.equals(baseUrl)) {
            instance = new ApiClient(baseUrl);
        }
        return instance;
    }

    public void requestDeviceInfo(Observer<JsonElement> observer) {
        service.getDeviceInfo().subscribeOn(Schedulers.io()).observeOn(mainThread).subscribe(observer);
    }

    public void download(String url, Observer<ResponseBody> observer) {
        service.download(url).subscribeOn(Schedulers.io()).observeOn(mainThread).subscribe(observer);
    }
}
