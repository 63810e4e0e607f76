/*
 * Builds one-shot OkHttp calls for GET, DELETE and POST. Each call gets a new client and a
 * "Connection: close" header. The call is returned unstarted, so the caller chooses to execute or
 * enqueue it. GET and POST use 3 s connect and read timeouts, while DELETE keeps the client
 * defaults.
 */
package com.evmero.netstream;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

class OKHttpUtils {

    static Call get(String url) {
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .get()
                .addHeader("Connection", "close")
                .build();
        return okHttpClient.newCall(request);
    }

    static Call delete(String url) {
        Request request = new Request.Builder()
                .url(url)
                .delete()
                .addHeader("Connection", "close")
                .build();
        return new OkHttpClient().newCall(request);
    }

    /**
     * Sends an empty form body, so the POST carries no fields.
     */
    static Call post(String url){
        //client
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .build();
        //body
        FormBody formBody = new FormBody.Builder().build();
        //request
        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .addHeader("Connection", "close")
                .build();
        return okHttpClient.newCall(request);
    }
}
