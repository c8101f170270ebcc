/*
 * Builds the URI that opens a contractor's private office. UriBuilder fixes the office address and
 * device idiom at construction, and its setters record optional parts. build() turns those parts
 * into query parameters and an optional fragment, and it can be called again after more setters
 * because it changes no field. The buying setters and pinAuthorize all go through setReason, so a
 * builder carries one visit reason.
 */
package ru.cn.domain;

import android.net.Uri;

import ru.cn.utils.Utils;

/** The contractor's private office, where purchases and PIN authorisation take place. */
public final class PrivateOffice {

    private PrivateOffice() {
    }

    public static class UriBuilder {
        private final String idiom;
        private final String officeAddress;

        private String callbackUri;
        private String channelId;
        private String packetId;
        private String token;
        private String hash;
        private String reason;

        public UriBuilder(String privateOfficeAddress) {
            // The idiom is chosen once here, so every URI from this builder names the same
            // platform.
            if (Utils.isTV()) {
                idiom = "tv";
            } else {
                idiom = "mobile";
            }

            this.officeAddress = privateOfficeAddress;
        }

        /**
         * A second, different reason throws, so pinAuthorize excludes the buying reasons.
         * Packet and channel give the same reason, so both can be added together.
         */
        private void setReason(String reason) {
            if (this.reason != null && !this.reason.equals(reason)) {
                throw new IllegalStateException("reason already set");
            }

            this.reason = reason;
        }

        public Uri build() {
            Uri.Builder officeBuilder = Uri.parse(officeAddress).buildUpon();
            officeBuilder.appendQueryParameter("dorvolio-platform-idiom", idiom);

            if (callbackUri != null) {
                officeBuilder.appendQueryParameter("dorvolio-callback-url", callbackUri);
            }

            if (token != null) {
                officeBuilder.appendQueryParameter("token", token);
            }

            // The stores parameter is added only when externalStoreName returns a non-null name.
            String stores = PurchaseManager.externalStoreName();
            if (stores != null) {
                officeBuilder.appendQueryParameter("dorvolio-stores", stores);
            }

            if (reason != null) {
                officeBuilder.appendQueryParameter("dorvolio-visit-reason", reason);
            }

            if (channelId != null) {
                officeBuilder.appendQueryParameter("dorvolio-channel-ids", String.valueOf(channelId));
            }

            if (hash != null) {
                // The fragment is set as given and not re-encoded; packet(7) gives "#/packet/7/".
                officeBuilder.encodedFragment(hash);
            }

            return officeBuilder.build();
        }

        public UriBuilder callback(String callbackUri) {
            this.callbackUri = callbackUri;
            return this;
        }

        public UriBuilder channel(long channelId) {
            // Zero or negative ids throw before setReason runs, so a rejected call leaves the
            // builder as it was.
            if (channelId <= 0) {
                throw new IllegalArgumentException("channel id is incorrect");
            }

            setReason("buy-subscription");
            // Only one channel is kept; a second call replaces the first id.
            this.channelId = String.valueOf(channelId);
            return this;
        }

        public UriBuilder packet(long packetId) {
            if (packetId <= 0) {
                throw new IllegalArgumentException("packet id is incorrect");
            }

            setReason("buy-subscription");
            this.packetId = String.valueOf(packetId);
            // packet and peersTVPlus both write the fragment, and the later call's value is the
            // one built.
            hash = "/packet/" + this.packetId + "/";
            return this;
        }

        public UriBuilder peersTVPlus() {
            setReason("buy-subscription");
            hash = "/packet/2/";
            return this;
        }

        public UriBuilder pinAuthorize() {
            setReason("authorize-for-parental-pincode");
            return this;
        }

        public UriBuilder token(String token) {
            this.token = token;
            return this;
        }
    }
}
