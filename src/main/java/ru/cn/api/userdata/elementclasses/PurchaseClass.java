package ru.cn.api.userdata.elementclasses;

/** A purchase made through an app store, with the store's receipt. */
public class PurchaseClass extends BaseClass {
    public String store_id;
    public GooglePlayReceipt purchase_info;
}
