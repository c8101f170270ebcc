package ru.cn.api.registry.replies;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** A service the registry lists for this client, with the contractor that runs it. */
public class Service {

    public enum Type {
        appconfig,
        auth,
        catalogue,
        iptv,
        media_locator,
        money_miner,
        promo_block,
        promocode,
        tv_guide,
        user_data
    }

    public String name;

    @SerializedName("type")
    public Type serviceType;

    /** Newest first. */
    public List<APIVersion> versions;

    /** 0 for a service no contractor runs (a user's own playlist). */
    private long contractorId;

    public long getContractorId() {
        return contractorId;
    }

    /** The location of the newest version, or null without versions. */
    public String getLocation() {
        if (versions == null || versions.isEmpty()) {
            return null;
        }
        return versions.get(0).location;
    }
}
