/*
 * Builds the Retrofit client for the API server and exposes its endpoints as RxJava Observables of
 * SimpleResponse. getInstance creates one shared client from the configured base URL the first
 * time it is called, so App.onCreate must already have loaded the config. video() then hands out
 * the endpoint interface.
 */
package app.network;

import com.cn.quatator.downloader.App;
import com.cn.quatator.downloader.bean.SimpleResponse;

import io.reactivex.Observable;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

import java.util.concurrent.TimeUnit;

/**
 * The app's API server, at the address of the "api_base_url" setting.
 */
public class ApiClient {

    /**
     * Built on the first getInstance call and reused afterwards.
     */
    public static ApiClient instance;

    public VideoApi videoApi;

    /**
     * Each method sends a GET relative to the base URL, with its arguments as query parameters;
     * nothing is sent until the Observable is subscribed.
     */
    public interface VideoApi {

        @GET("video/analysis")
        Observable<SimpleResponse> analysis(@Query("url") String url);

        /**
         * @param cursor where the page starts; null for the first page
         */
        @GET("video/analysisAuthor")
        Observable<SimpleResponse> analysisAuthor(@Query("url") String url, @Query("cursor") String cursor);

        @GET("pay/status")
        Observable<SimpleResponse> checkPayStatus(@Query("orderId") int orderId);
    }

    public ApiClient(String baseUrl) {
        // Ten seconds to connect and sixty seconds for each read.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
        // Gson turns each answer into a SimpleResponse, and the RxJava2 adapter lets the methods
        // return Observable. Retrofit rejects a null base URL or one that does not end in "/", so
        // a missing or malformed setting makes this constructor throw.
        videoApi = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(VideoApi.class);
    }

    public static ApiClient getInstance() {
        if (instance == null) {
            synchronized (ApiClient.class) {
                // This second check, made inside the lock, stops a thread that waited on the lock
                // from building a second client.
                if (instance == null) {
                    // Reads the base URL from App's config, which is loaded in App.onCreate.
                    instance = new ApiClient(App.SharedInstance().getConfigValue("api_base_url"));
                }
            }
        }
        return instance;
    }

    public VideoApi video() {
        return videoApi;
    }
}
