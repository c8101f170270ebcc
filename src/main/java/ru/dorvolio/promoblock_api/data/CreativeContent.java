package ru.dorvolio.promoblock_api.data;

/** What a promo block shows; the JSON's "type" names the kind. */
public abstract class CreativeContent {

    public static final class Image extends CreativeContent {
        public String imageUrl;
        public String link;
    }

    public static final class Text extends CreativeContent {
        public String text;
        public String link;
    }
}
