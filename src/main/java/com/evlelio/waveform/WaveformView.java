package com.evlelio.waveform;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Live waveform: draws the last block of 16-bit samples it was given as a line across its width,
 * centred on the middle of its height.
 */
public class WaveformView extends View {
    private final Paint paint = new Paint();
    private short[] samples;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2f);
        paint.setAntiAlias(true);
    }

    /**
     * Shows these samples; may be called from any thread.
     */
    public void setSamples(short[] samples) {
        this.samples = samples.clone();
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        short[] data = samples;
        if (data == null || data.length < 2) {
            return;
        }
        float width = getWidth();
        float middle = getHeight() / 2f;
        float scale = middle / Short.MAX_VALUE;
        float step = width / (data.length - 1);
        for (int i = 1; i < data.length; i++) {
            canvas.drawLine((i - 1) * step, middle - data[i - 1] * scale, i * step, middle - data[i] * scale, paint);
        }
    }
}
