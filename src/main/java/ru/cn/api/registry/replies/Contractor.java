package ru.cn.api.registry.replies;

import java.util.List;

/** A content provider (operator) with its brand, private office and partner tags. */
public class Contractor {

    /** The devices the contractor's private office supports. */
    public enum SupportedOfficeIdioms {
        TV,
        MOBILE
    }

    public long contractorId;
    public String name;
    public String brandName;
    public String privateOfficeURL;
    public List<SupportedOfficeIdioms> supportedOfficeIdioms;
    public List<String> partnerTags;
    public List<ContractorImage> images;

    public boolean hasPartnerTag(String tag) {
        return partnerTags != null && partnerTags.contains(tag);
    }

    /** The first image of the profile, or null. */
    public ContractorImage getImage(ContractorImage.ProfileType profile) {
        if (images != null) {
            for (ContractorImage image : images) {
                if (image.profile == profile) {
                    return image;
                }
            }
        }
        return null;
    }
}
