package ru.cn.api.userdata.replies;

import java.util.ArrayList;
import java.util.List;

/** The changes to one element; a null id lets the server name a new element. */
public class ModifyRequest {
    public final String id;
    public final List<ModifyRequestChange> changes = new ArrayList<>();

    public ModifyRequest(String id) {
        this.id = id;
    }
}
