/*
 * A bookmark element's attributes: a title and a URL.
 */
package ru.cn.api.userdata.elementclasses;

public class BookmarkClass extends BaseClass {
    public String bookmark_title;
    public String bookmark_url;
}
