/*
 * Retrofit declares one call: a POST to "SelfMeterReading" relative to the base URL, sending a
 * Gson JsonObject as body and converting the reply into ValidationResponseModel.
 */
package com.dralarel.itcc05.consumeportal.webservice;

import com.dralarel.itcc05.consumeportal.modal.ValidationResponseModel;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ApiInterface {
    @POST("SelfMeterReading")
    Call<ValidationResponseModel> validateUser(@Body JsonObject body);
}
