/*
 * Declares the HTTP calls the SDK makes, each taking a full URL through @Url, so the URL given on
 * each call overrides the Retrofit base URL, and each response comes back as a raw ResponseBody
 * for the caller to parse. The variants differ only in HTTP method (GET, POST, PATCH) and in
 * whether query parameters, url-encoded form fields or extra headers are added from a HashMap.
 */
package io.oblavio.sdk;

import java.util.HashMap;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

interface ApiService {
    @POST
    Call<ResponseBody> postUrl(@Url String url);

    @GET
    Call<ResponseBody> getUrl(@Url String url);

    @GET
    Call<ResponseBody> getUrlWithQuery(@Url String url, @QueryMap HashMap<String, String> queryParams);

    @GET
    Call<ResponseBody> getUrlWithQueryAndHeaders(@Url String url, @QueryMap HashMap<String, String> queryParams, @HeaderMap HashMap<String, String> headers);

    @POST
    @FormUrlEncoded
    Call<ResponseBody> postForm(@Url String url, @FieldMap HashMap<String, String> parameters);

    @POST
    @FormUrlEncoded
    Call<ResponseBody> postFormWithHeaders(@Url String url, @FieldMap HashMap<String, String> parameters, @HeaderMap HashMap<String, String> headers);

    @PATCH
    Call<ResponseBody> patchUrl(@Url String url);

    @PATCH
    @FormUrlEncoded
    Call<ResponseBody> patchForm(@Url String url, @FieldMap HashMap<String, String> parameters);

    @GET
    Call<ResponseBody> getUrlHeaders(@Url String url, @HeaderMap HashMap<String, String> headers);

    @POST
    Call<ResponseBody> postUrlHeaders(@Url String url, @HeaderMap HashMap<String, String> headers);
}
