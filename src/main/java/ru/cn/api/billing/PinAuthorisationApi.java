package ru.cn.api.billing;

import com.google.gson.Gson;

import okhttp3.Request;
import okhttp3.Response;

import ru.dorvolio.auth.Auth;
import ru.dorvolio.auth.ContractorAuth;
import ru.dorvolio.auth.ContractorAuthInterceptor;
import ru.dorvolio.httpclient.HttpClient;
import ru.dorvolio.httpclient.HttpException;

/**
 * Asks the contractor's private office whether the user, signed in there, authorised the adult
 * PIN code for this device's account. A blocking call, for a background thread.
 */
public class PinAuthorisationApi {

    public PinAuthorisationStatus getStatus(String officeUrl) throws Exception {
        HttpClient.Builder builder = new HttpClient.Builder();
        ContractorAuth auth = Auth.INSTANCE.getDorvolioAuth();
        if (auth != null) {
            ContractorAuthInterceptor interceptor = new ContractorAuthInterceptor(auth);
            builder.addInterceptor(interceptor).setAuthenticator(interceptor);
        }

        Request request = new Request.Builder().url(officeUrl + "pincode_authorisation").build();
        try (Response response = builder.build().callFactory().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new HttpException(response.code(), response.message());
            }
            return new Gson().fromJson(response.body().charStream(), PinAuthorisationStatus.class);
        }
    }
}
