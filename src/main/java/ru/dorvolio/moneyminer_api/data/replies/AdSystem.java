package ru.dorvolio.moneyminer_api.data.replies;

import java.util.Map;

/**
 * One ad network configured for a place: its id, network type, price and the network's own
 * parameters (unit ids and the like).
 */
public class AdSystem {
    public long id;
    public int type;
    public int price;
    public Map<String, String> params;

    public String getParam(String name) {
        return params == null ? null : params.get(name);
    }
}
