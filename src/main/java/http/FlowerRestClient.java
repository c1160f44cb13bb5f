package http;

import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The app's one Retrofit on the API host root, built on first use, with TokenInterceptor like
 * ExpressQueryActivity's own client. Its callbacks run on the main thread, where the callers show
 * toasts and touch views.
 */
public class FlowerRestClient {
    private static Retrofit retrofit;

    public static synchronized Retrofit create_retrofit() {
        if (retrofit == null) {
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .addInterceptor(new TokenInterceptor())
                    .build();
            retrofit = new Retrofit.Builder()
                    .baseUrl("http://api.app.example/")
                    .client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build();
        }
        return retrofit;
    }
}
