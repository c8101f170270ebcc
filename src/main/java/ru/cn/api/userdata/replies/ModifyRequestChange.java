/*
 * One change to an element: the operation, fixed at construction, and attributes assigned
 * afterwards.
 */
package ru.cn.api.userdata.replies;

public class ModifyRequestChange {
    public final ChangeOperation operation;
    public Attributes attributes;

    public ModifyRequestChange(ChangeOperation operation) {
        this.operation = operation;
    }
}
