package ru.cn.api.userdata.elementclasses;

/** What the store hands over for a purchase, for the server to verify it. */
public class GooglePlayReceipt {
    public String product_id;
    public String purchase_token;
}
