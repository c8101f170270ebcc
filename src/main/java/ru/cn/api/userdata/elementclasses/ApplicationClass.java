package ru.cn.api.userdata.elementclasses;

/** An installation of the app, with the token its push messages go to. */
public class ApplicationClass extends BaseClass {
    public String title;
    public String device_id;
    public String push_token;
    public String version;
}
