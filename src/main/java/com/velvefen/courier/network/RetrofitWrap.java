/*
 * Builds the HTTP stack that callers reach through getInstance().getApi(). Each request passes
 * through an OkHttp interceptor that adds the token header. The Retrofit instance on top of that
 * client turns the Api interface into calls that return RxJava streams.
 */
package com.velvefen.courier.network;

import com.velvefen.courier.R;
import com.velvefen.courier.application.VelvefenApplication;
import com.velvefen.courier.global.GlobalVariables;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/** One Retrofit for the server whose address is the server_url setting; the token goes with each request. */
public class RetrofitWrap {

    private static RetrofitWrap instance;
    private final Api api;

    private RetrofitWrap() {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    // The token is read on every request, not when the client is built, so a login
                    // or logout after first use takes effect without rebuilding. A null token
                    // still sends the header, with an empty value.
                    String token = GlobalVariables.INSTANCE.getToken();
                    return chain.proceed(chain.request().newBuilder()
                            .header("token", token == null ? "" : token)
                            .build());
                })
                .build();
        // The base URL is read from resources only here, so it stays fixed for the life of the
        // singleton.
        api = new Retrofit.Builder()
                .baseUrl(VelvefenApplication.getInstance().getString(R.string.server_url))
                .client(client)
                .addConverterFactory(new FastJsonConverterFactory())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(Api.class);
    }

    /**
     * synchronized keeps two threads that call this first from building two clients.
     */
    public static synchronized RetrofitWrap getInstance() {
        if (instance == null) {
            instance = new RetrofitWrap();
        }
        return instance;
    }

    public Api getApi() {
        return api;
    }
}
