package ru.cn.api.registry.replies;

/** A contractor's logo in one profile (shape and background). */
public class ContractorImage {

    public enum ProfileType {
        SQUARE_SOLID
    }

    public ProfileType profile;
    public String url;

    public String getUrl() {
        return url;
    }
}
