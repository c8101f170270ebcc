package ru.cn.api.registry.replies;

import java.util.List;

/** The registry's view of this client: its contractor, territories, address and services. */
public class WhereAmI {
    public Contractor contractor;
    public List<Territory> territories;
    public String ipAddress;
    public List<Service> services;
}
