package ru.cn.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Transformation;

/**
 * Cuts a loaded image to the shape of a mask drawable: the image's pixels stay only where the
 * mask has alpha (the same drawing as Utils.maskedDrawable, for a Picasso bitmap).
 */
public class MaskTransformation implements Transformation {
    private final Context context;
    private final int maskRes;

    public MaskTransformation(Context context, int maskRes) {
        this.context = context.getApplicationContext();
        this.maskRes = maskRes;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Drawable mask = context.getResources().getDrawable(maskRes);
        Canvas canvas = new Canvas(result);
        mask.setBounds(0, 0, width, height);
        mask.draw(canvas);

        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        paint.setAntiAlias(true);
        canvas.drawBitmap(source, 0, 0, paint);

        source.recycle();
        return result;
    }

    @Override
    public String key() {
        return "mask" + maskRes;
    }
}
