package http;

import com.google.gson.Gson;

import java.io.IOException;

import app.FlowerApp;

import bean.Base;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Passes every reply on untouched. A JSON reply whose code is 106 (Base.isUnlogin) logs the user
 * out. The body is only peeked, so the converter can still read it.
 */
public class TokenInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        try {
            Base base = new Gson().fromJson(response.peekBody(1024 * 1024).string(), Base.class);
            if (base != null && base.isUnlogin()) {
                FlowerApp.logined_out();
            }
        } catch (Exception e) {
            // Not a JSON object: nothing to check.
        }
        return response;
    }
}
