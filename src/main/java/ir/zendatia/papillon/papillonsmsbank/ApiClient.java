/*
 * Lazily builds two shared Retrofit instances on the same base URL. The general one uses fixed
 * timeouts of 15 s to connect and 20 s to read and write. The upload one takes its three timeouts
 * from UI properties, defaulting to 20 s. Each is created on its first call and reused afterwards,
 * so later changes to those properties don't reach an existing upload client.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public class ApiClient {
    private static Retrofit retrofit = null;
    private static Retrofit retrofitUpload = null;

    public static Retrofit getClient() {
        if (retrofit == null) {
            OkHttpClient okClient;
            PapillonUtils.TO_CHANGE_THINGS_INJA();
            okClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .build();
            retrofit = new Retrofit.Builder()
                    .baseUrl("http://backend.example/")
                    .client(okClient)
                    .build();
        }
        return retrofit;
    }

    /**
     * The context is read only on the first call, when the timeouts are resolved.
     */
    public static Retrofit getClient_UploadFile(Context context) {
        if (retrofitUpload == null) {
            OkHttpClient okClient;
            okClient = new OkHttpClient.Builder()
                    .connectTimeout(PapillonUtils.getUiPropertyInt(context, "sp_file_time_out_connect", 20), TimeUnit.SECONDS)
                    .readTimeout(PapillonUtils.getUiPropertyInt(context, "sp_file_time_out_read", 20), TimeUnit.SECONDS)
                    .writeTimeout(PapillonUtils.getUiPropertyInt(context, "sp_file_time_out_write", 20), TimeUnit.SECONDS)
                    .build();
            retrofitUpload = new Retrofit.Builder()
                    .baseUrl("http://backend.example/")
                    .client(okClient)
                    .build();
        }
        return retrofitUpload;
    }
}
