/*
 * Registry reply to the territories request: the listed territories.
 */
package ru.cn.api.registry.replies;

import java.util.List;

public class TerritoriesList {
    public List<Territory> territories;
}
