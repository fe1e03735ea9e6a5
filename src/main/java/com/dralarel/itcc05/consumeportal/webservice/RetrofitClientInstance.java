/*
 * Builds one Retrofit with Gson conversion on the first call to getRetrofitInstance and hands that
 * same one back afterwards; UploadImageTask builds its URL from the same BASE_URL.
 */
package com.dralarel.itcc05.consumeportal.webservice;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClientInstance {
    /**
     * Retrofit refuses a base URL whose path does not end in "/", and relative paths such as
     * "SelfMeterReading" resolve under it.
     */
    public static final String BASE_URL = "http://meter-reading.example:50000/";
    private static Retrofit retrofit;

    public static Retrofit getRetrofitInstance() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
