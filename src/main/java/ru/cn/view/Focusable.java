package ru.cn.view;

/** A part of the screen that takes the D-pad focus as a whole (e.g. a web page). */
public interface Focusable {
    boolean requestFocus();

    boolean isFocused();
}
