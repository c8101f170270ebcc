package ru.dorvolio.promocode_api;

import java.util.Locale;

import okhttp3.HttpUrl;

/**
 * Builds the address of the promo-code page of the service at the given location.
 */
public class PromoCodeUrlFactory {

    public enum Idiom {
        TV,
        MOBILE
    }

    private final HttpUrl location;

    public PromoCodeUrlFactory(String location) {
        this.location = HttpUrl.get(location);
    }

    /**
     * The page for the device idiom, with the code to enter (if any), the user's token (if
     * signed in) and the app stores the purchase may go through (if any).
     */
    public String mainUrl(Idiom idiom, String promoCode, String token, String stores) {
        HttpUrl.Builder url = location.newBuilder()
                .addQueryParameter("idiom", idiom.name().toLowerCase(Locale.ROOT));
        if (promoCode != null) {
            url.addQueryParameter("code", promoCode);
        }
        if (token != null) {
            url.addQueryParameter("token", token);
        }
        if (stores != null) {
            url.addQueryParameter("stores", stores);
        }
        return url.build().toString();
    }
}
