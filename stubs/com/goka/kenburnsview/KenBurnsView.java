// Stands in for the kenburnsview library's KenBurnsView: an ImageView showing the first of the images
// it is given (no pan or zoom). Items are URL strings or objects with a public String field imageUrl.
package com.goka.kenburnsview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class KenBurnsView extends ImageView {
    public KenBurnsView(Context context) {
        super(context);
    }

    public KenBurnsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KenBurnsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Sets the images; the first one is loaded on a background thread and shown. */
    public void setImages(List<?> images) {
        if (images == null || images.isEmpty() || images.get(0) == null) {
            return;
        }
        Object first = images.get(0);
        String url;
        try {
            url = first instanceof String ? (String) first : (String) first.getClass().getField("imageUrl").get(first);
        } catch (Exception e) {
            return;
        }
        if (url == null) {
            return;
        }
        final String imageUrl = url;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = new URL(imageUrl).openStream();
                    final Bitmap bitmap;
                    try {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                    if (bitmap != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                setImageBitmap(bitmap);
                            }
                        });
                    }
                } catch (Exception ignored) {
                    // nothing shown
                }
            }
        }, "KenBurnsView").start();
    }

    /** Sets the scale type. */
    public void setImageScaleType(ImageView.ScaleType scaleType) {
        setScaleType(scaleType);
    }
}
