package ru.cn.api.userdata.elementclasses;

/** A reference to a catalogue item (e.g. a favourite channel) by catalogue and item id. */
public class CatalogueItemClass extends BaseClass {
    public String catalogue_item_id;
    public String catalogue_id;
}
