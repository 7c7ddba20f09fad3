/*
 * Each onDraw rebuilds the line from the volume and the phase, and while running and not paused it
 * advances the phase and requests the next frame, so startAnim and onResume restart the loop.
 */
package jaygoo.widget.wlv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the WaveLineView library view (not served): a sine line whose height follows the
 * last volume given and which moves while the animation runs.
 */
public class WaveLineView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int volume;
    private float phase;
    private boolean running;
    private boolean paused;

    public WaveLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(Color.parseColor("#0A6CF1"));
    }

    /**
     * Volume from 0 to 100; larger values are drawn at full height.
     */
    public void setVolume(int volume) {
        this.volume = Math.min(100, Math.max(0, volume));
        invalidate();
    }

    public void startAnim() {
        running = true;
        invalidate();
    }

    public void stopAnim() {
        running = false;
        volume = 0;
        invalidate();
    }

    public void onResume() {
        paused = false;
        invalidate();
    }

    public void onPause() {
        paused = true;
    }

    public void release() {
        stopAnim();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        float middle = getHeight() / 2f;
        float amplitude = middle * volume / 100f;
        path.reset();
        path.moveTo(0, middle);
        for (int x = 0; x <= width; x += 4) {
            path.lineTo(x, middle + amplitude * (float) Math.sin(x / 40f + phase));
        }
        canvas.drawPath(path, paint);
        if (running && !paused) {
            phase += 0.2f;
            postInvalidateOnAnimation();
        }
    }
}
