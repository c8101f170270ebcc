/*
 * Registry reply to the contractors request: the listed contractors.
 */
package ru.cn.api.registry.replies;

import java.util.List;

public class ContractorsList {
    public List<Contractor> contractors;
}
