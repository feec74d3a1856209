/*
 * Stand-in for android-gif-drawable's GifDrawable, whose served versions load native code that
 * the JVM can't. It reads the GIF's frame delays to know one loop's length, draws the first
 * frame, and while running tells its listeners at the end of every loop, on the main looper.
 * Set invisible (its view detached or given another drawable), it stops.
 */
package pl.droidsonroids.gif;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class GifDrawable extends Drawable {
    /** Delay used for a frame that gives none, as browsers do. */
    private static final int DEFAULT_FRAME_DELAY = 100;

    private final List<AnimationListener> listeners = new ArrayList<AnimationListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Bitmap firstFrame;
    private final int width;
    private final int height;
    private final long loopDuration;
    /**
     * Starts false, so listeners hear nothing until start() is called; the library's GifDrawable
     * is already running once it is built.
     */
    private boolean running;
    private long loopStart;
    private long position;

    private final Runnable loopEnd = new Runnable() {
        @Override
        public void run() {
            loopStart = SystemClock.uptimeMillis();
            position = 0;
            // Reposts itself for every loop without end and ignores any loop count the GIF sets;
            // the library's GifDrawable stops once that count is reached.
            handler.postDelayed(this, loopDuration);
            for (AnimationListener listener : new ArrayList<AnimationListener>(listeners)) {
                listener.onAnimationCompleted();
            }
        }
    };

    public GifDrawable(AssetManager assetManager, String assetName) throws IOException {
        if (assetName == null) {
            throw new IOException("no GIF named");
        }
        byte[] data = readAll(assetManager.open(assetName));
        if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
            throw new IOException(assetName + " is not a GIF");
        }
        width = (data[6] & 0xff) | (data[7] & 0xff) << 8;
        height = (data[8] & 0xff) | (data[9] & 0xff) << 8;
        loopDuration = readLoopDuration(data);
        firstFrame = BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    private static byte[] readAll(InputStream inputStream) throws IOException {
        try (InputStream in = inputStream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** Sums the delays of the frames, walking the GIF's blocks. */
    private static long readLoopDuration(byte[] data) throws IOException {
        int index = 13;
        if ((data[10] & 0x80) != 0) {
            index += 3 << ((data[10] & 7) + 1);
        }
        long total = 0;
        int delay = 0;
        try {
            while (data[index] != 0x3b) {
                if (data[index] == 0x21) {
                    if ((data[index + 1] & 0xff) == 0xf9) {
                        delay = ((data[index + 4] & 0xff) | (data[index + 5] & 0xff) << 8) * 10;
                    }
                    index = skipSubBlocks(data, index + 2);
                } else if (data[index] == 0x2c) {
                    int packed = data[index + 9];
                    index += 10;
                    if ((packed & 0x80) != 0) {
                        index += 3 << ((packed & 7) + 1);
                    }
                    index = skipSubBlocks(data, index + 1);
                    total += delay > 0 ? delay : DEFAULT_FRAME_DELAY;
                    delay = 0;
                } else {
                    throw new IOException("broken GIF block");
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IOException("truncated GIF");
        }
        if (total == 0) {
            throw new IOException("GIF without frames");
        }
        return total;
    }

    private static int skipSubBlocks(byte[] data, int index) {
        while (data[index] != 0) {
            index += (data[index] & 0xff) + 1;
        }
        return index + 1;
    }

    public void addAnimationListener(AnimationListener listener) {
        listeners.add(listener);
    }

    public void start() {
        if (running) {
            return;
        }
        running = true;
        loopStart = SystemClock.uptimeMillis() - position;
        handler.postDelayed(loopEnd, loopDuration - position);
    }

    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        position = (SystemClock.uptimeMillis() - loopStart) % loopDuration;
        handler.removeCallbacks(loopEnd);
    }

    /** Holds the current frame. */
    public void pause() {
        stop();
    }

    /** Back to the first frame; a running animation goes on from there. */
    public void reset() {
        boolean wasRunning = running;
        stop();
        position = 0;
        if (wasRunning) {
            start();
        }
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        // Only hiding has an effect here and restart is ignored; the library's GifDrawable starts
        // again when shown, resetting first if restart is true.
        if (!visible) {
            stop();
        }
        return super.setVisible(visible, restart);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void draw(Canvas canvas) {
        // Always the first frame; the library's GifDrawable draws whichever frame the animation
        // has reached.
        if (firstFrame != null) {
            canvas.drawBitmap(firstFrame, null, getBounds(), paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // A fixed value; the library's GifDrawable reports OPAQUE for an opaque GIF drawn at full
        // alpha.
        return PixelFormat.TRANSLUCENT;
    }
}
