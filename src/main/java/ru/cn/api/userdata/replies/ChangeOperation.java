/*
 * The kind of change a ModifyRequestChange makes to an element.
 */
package ru.cn.api.userdata.replies;

public enum ChangeOperation {
    ADD,
    REPLACE
}
