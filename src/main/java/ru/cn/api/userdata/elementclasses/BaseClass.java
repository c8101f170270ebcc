package ru.cn.api.userdata.elementclasses;

/** The attributes of a user-data element of one kind; each field is one attribute. */
public abstract class BaseClass {
}
