package com.brilazo.tpm.webservice;

import android.os.Handler;
import android.os.Looper;

import com.brilazo.tpm.Constantes;

import java.io.IOException;
import java.util.concurrent.Executor;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit services against Constantes.API_BASE_URL as it is at the time of the call,
 * with HTTP Basic credentials on every request. Callbacks run on the main thread.
 */
public class ServiceGenerator {

    /** Every service's client is built from this one, so they share its connections and threads. */
    private static final OkHttpClient baseClient = new OkHttpClient();

    public static <S> S createService(Class<S> serviceClass, String username, String password) {
        final String credentials = Credentials.basic(username, password);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        OkHttpClient client = baseClient.newBuilder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        return chain.proceed(chain.request().newBuilder()
                                .header("Authorization", credentials)
                                .build());
                    }
                })
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Constantes.API_BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        mainHandler.post(command);
                    }
                })
                .build();
        return retrofit.create(serviceClass);
    }
}
