/*
 * Body of UserDataApi.modify: the element requests, sent in order.
 */
package ru.cn.api.userdata.replies;

import java.util.ArrayList;
import java.util.List;

public class ModifyRequests {
    public final List<ModifyRequest> modifyRequests = new ArrayList<>();
}
