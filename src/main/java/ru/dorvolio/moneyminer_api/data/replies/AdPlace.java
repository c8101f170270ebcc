package ru.dorvolio.moneyminer_api.data.replies;

import java.util.List;

/** An ad place and the networks to try there, in order. */
public class AdPlace {
    public String placeId;
    public List<AdSystem> networks;
}
