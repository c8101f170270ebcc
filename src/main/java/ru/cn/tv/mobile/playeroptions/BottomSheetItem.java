package ru.cn.tv.mobile.playeroptions;

/** One row of the player options sheet: its text and its own icon (0 for none). */
public class BottomSheetItem {
    private final int imageResource;
    private final String text;

    public BottomSheetItem(int imageResource, String text) {
        this.imageResource = imageResource;
        this.text = text;
    }

    public int getImageResource() {
        return imageResource;
    }

    public String getText() {
        return text;
    }
}
