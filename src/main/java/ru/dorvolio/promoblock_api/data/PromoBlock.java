package ru.dorvolio.promoblock_api.data;

import java.util.Date;

/** A promo block shown from {@code since} until {@code till}, with its creative. */
public class PromoBlock {
    public long id;
    public String title;
    public Date since;
    public Date till;
    public CreativeContent content;
}
