package ru.cn.tv.mobile.vod;

/** Who supplies the VOD content: the contractor whose media locator has its videos. */
public enum VodContentProvider {
    RENRITEC(2, "Видеотека партнёра");

    private final long contractorId;
    private final String providerName;

    VodContentProvider(long contractorId, String providerName) {
        this.contractorId = contractorId;
        this.providerName = providerName;
    }

    public long getValue() {
        return contractorId;
    }

    public String getProviderName() {
        return providerName;
    }
}
