/*
 * Holds one process-wide Retrofit instance with a 15-second connect timeout and 20-second write
 * and read timeouts. Its base URL is overridden by the full URL that every ApiService method
 * takes. Asynchronous callbacks run on one dedicated background thread instead of the Android main
 * thread.
 */
package io.oblavio.sdk;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

class RetrofitProvider {

    private static Retrofit retrofit;

    static synchronized Retrofit getRetrofit() {
        // Built lazily on first use and shared afterwards; the null check runs under the class
        // lock.
        if (retrofit == null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .build();
            retrofit = new Retrofit.Builder()
                    .baseUrl("http://not_important_for_now")
                    .callbackExecutor(Executors.newSingleThreadExecutor())
                    .client(client)
                    .build();
        }
        return retrofit;
    }
}
