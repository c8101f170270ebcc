package ru.dorvolio.player;

import android.graphics.Rect;

import ru.dorvolio.player.base.FitMode;

/**
 * Places the video surface inside the player's bounds from the video size, the fit mode, the
 * user's zoom and the stream's crop. The rectangle is centred in the bounds and may overflow
 * them (the overflow is clipped).
 */
public class VideoSizeCalculator {
    private FitMode mode = FitMode.FIT_TO_SIZE;
    private float zoom = 1f;
    private int cropX = 100;
    private int cropY = 100;
    private int videoWidth;
    private int videoHeight;

    public FitMode getMode() {
        return mode;
    }

    public void setMode(FitMode mode) {
        this.mode = mode;
    }

    public float getZoom() {
        return zoom;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    /**
     * The share of the picture's width and height, in percent, that holds the picture: the rest
     * is black borders cut off in FIT_TO_SIZE. 0 or over 100 means no crop.
     */
    public void setCrop(int cropX, int cropY) {
        this.cropX = cropX > 0 && cropX <= 100 ? cropX : 100;
        this.cropY = cropY > 0 && cropY <= 100 ? cropY : 100;
    }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
    }

    public Rect calculate(int left, int top, int right, int bottom) {
        int boundsWidth = right - left;
        int boundsHeight = bottom - top;
        if (videoWidth <= 0 || videoHeight <= 0 || boundsWidth <= 0 || boundsHeight <= 0) {
            return new Rect(left, top, right, bottom);
        }

        float widthScale = (float) boundsWidth / videoWidth;
        float heightScale = (float) boundsHeight / videoHeight;
        float scale;
        switch (mode) {
            case FIT_TO_WIDTH:
                scale = widthScale;
                break;
            case FIT_TO_HEIGHT:
                scale = heightScale;
                break;
            case FIT_TO_USER:
                scale = Math.min(widthScale, heightScale) * zoom;
                break;
            default:
                // The visible (cropped) part fits inside the bounds.
                scale = Math.min(widthScale * 100 / cropX, heightScale * 100 / cropY);
                break;
        }

        int width = Math.round(videoWidth * scale);
        int height = Math.round(videoHeight * scale);
        int x = left + (boundsWidth - width) / 2;
        int y = top + (boundsHeight - height) / 2;
        return new Rect(x, y, x + width, y + height);
    }
}
