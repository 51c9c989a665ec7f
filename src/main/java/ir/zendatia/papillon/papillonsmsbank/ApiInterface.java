/*
 * Retrofit service of generic endpoints. The URL and headers are supplied on each call through
 * @Url and a header map, and every method returns the raw ResponseBody for the caller to parse.
 */
package ir.zendatia.papillon.papillonsmsbank;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface ApiInterface {
    /**
     * Entries of params are appended to the URL as query parameters.
     */
    @GET
    Call<ResponseBody> get(@Url String url, @HeaderMap HashMap<String, String> headers, @QueryMap HashMap<String, String> params);

    @GET
    Call<ResponseBody> get(@Url String url, @HeaderMap HashMap<String, String> headers);

    /**
     * Sends text parts from the map plus a single file part as multipart data.
     */
    @Multipart
    @POST
    Call<ResponseBody> uploadFile(@Url String url, @HeaderMap HashMap<String, String> headers, @PartMap Map<String, RequestBody> params, @Part MultipartBody.Part file);

    @Multipart
    @POST
    Call<ResponseBody> uploadMultiFile(@Url String url, @HeaderMap HashMap<String, String> headers, @PartMap Map<String, RequestBody> params, @Part List<MultipartBody.Part> files);

    /**
     * Sends params as form-encoded fields in the request body.
     */
    @FormUrlEncoded
    @POST
    Call<ResponseBody> post(@Url String url, @HeaderMap HashMap<String, String> headers, @FieldMap HashMap<String, String> params);
}
