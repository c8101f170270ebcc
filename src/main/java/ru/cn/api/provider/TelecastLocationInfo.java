package ru.cn.api.provider;

import ru.cn.api.medialocator.replies.Rip;

/** Where a telecast's record plays from, whose it is and whether the user may watch it. */
public class TelecastLocationInfo {
    public Rip.RipStatus status;
    public String location;
    public long contractorId;
    public boolean adTargeting;
    public boolean noAdsPartner;
}
