/*
 * A SurfaceView that draws a character keyboard on its own render thread and turns gestures into
 * KeyboardListener calls. Touch events go to an IGestureDetector, and the inner gesture listener
 * handles its callbacks. Taps resolve a key through the current KeyboardLayout, swipes give space,
 * enter, backspace, shift and layout toggles, and a double tap cycles through the layout
 * factories. The current layout comes from layoutFactories[layoutIndex] and the alt and shifted
 * flags; setLayout swaps it, clears the measure cache and asks the DrawThread to redraw. The
 * DrawThread is created in surfaceChanged and stopped in surfaceDestroyed, and it reads style,
 * layout, highlight and touch state that the UI side writes. setLayoutFactories,
 * setGestureDetector and setListener must run before the surface changes or input arrives, because
 * those paths dereference the layout, detector and listener without null checks.
 */
package name.mivitec.android.keyboard;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import name.mivitec.android.keyboard.gesture.IGestureDetector;
import name.mivitec.android.keyboard.layout.Key;
import name.mivitec.android.keyboard.layout.KeyPosition;
import name.mivitec.android.keyboard.layout.KeyStyle;
import name.mivitec.android.keyboard.layout.KeyboardLayout;
import name.mivitec.android.keyboard.layout.KeyboardLayouts;

public class KeyboardView extends SurfaceView implements SurfaceHolder.Callback
{
    /**
     * Receives characters and editing actions; handleTouch and the gesture callbacks call it
     * without a null check.
     */
    private KeyboardListener listener;

    public KeyboardListener getListener()
    {
        return listener;
    }

    public void setListener(KeyboardListener listener)
    {
        this.listener = listener;
    }

    /**
     * Shared style; each setter changes it and, when a draw thread exists, pushes it into that
     * thread's paints.
     */
    private KeyStyle style = new KeyStyle();
    /**
     * One factory per keyboard; layoutIndex selects the current one and a double tap advances it
     * modulo the array length.
     */
    private KeyboardLayouts[] layoutFactories;
    private int layoutIndex = 0;
    /**
     * Current layout, read both by touch handling on the UI side and by the draw thread.
     */
    private KeyboardLayout layout;
    private IGestureDetector gestureDetector;
    private DrawThread drawThread;
    /**
     * Pixel position of the last tap, or null once the highlight timer clears it; it is drawn as a
     * circle when drawTapPosition is set.
     */
    private KeyPosition pressedPoint;
    /**
     * Grid position resolved from pressedPoint, with x as key index within the row and y as row
     * index; drawFrame indexes rows with it.
     */
    private KeyPosition selectedPoint;    
    /**
     * True from a tap until the unselect runnable runs or the layout changes; atomic because the
     * draw thread reads it.
     */
    private AtomicBoolean highlightPending = new AtomicBoolean(false);
    /**
     * Milliseconds the tapped key stays highlighted; handleTouch passes it to postDelayed.
     */
    private int highlightDelay;
    /**
     * Milliseconds after a right swipe during which a second right swipe sends enter instead of
     * space.
     */
    private int spaceEnterTimeout;    
    private boolean useAltLayout;
    private boolean useShiftedLayout;    

    /**
     * Without attributes, no style attributes are read, so highlightDelay and spaceEnterTimeout
     * keep their default of 0.
     */
    public KeyboardView(Context context)
    {
        super(context);
        init();
    }

    public KeyboardView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        readAttributes(attrs);
        init();
    }

    public KeyboardView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        readAttributes(attrs);
        init();
    }

    /**
     * Reads the view's styled attributes with defaults of black background, blue highlight, red
     * touch and 1000 ms for both delays.
     */
    private void readAttributes(AttributeSet attrs)
    {
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.KeyboardView, 0, 0);
        try
        {
            setBgColor(a.getColor(R.styleable.KeyboardView_bgColor, Color.BLACK));
            setHighlightColor(a.getColor(R.styleable.KeyboardView_hlColor, Color.BLUE));
            setTouchColor(a.getColor(R.styleable.KeyboardView_touchColor, Color.RED));
            setTouchSize(a.getColor(R.styleable.KeyboardView_touchSize, 5));
            setDrawTapPosition(a.getBoolean(R.styleable.KeyboardView_drawTap, false));

            // In the layout editor preview, resources are not resolved, so three fixed colours
            // stand in for the text colour array.
            if (!isInEditMode())
            {
                int textColorsResId = a.getResourceId(R.styleable.KeyboardView_textColors, 0);
                // The textColors attribute must reference a string array; with the attribute
                // missing the id is 0 and getStringArray throws Resources.NotFoundException.
                String[] colors = getResources().getStringArray(textColorsResId);
                int[] textColors = new int[colors.length];
                for (int i = 0; i < colors.length; i++)
                {
                    // Each entry must be a colour string that Color.parseColor accepts, otherwise
                    // it throws IllegalArgumentException and construction fails.
                    textColors[i] = Color.parseColor(colors[i]);
                }
                setTextColor(textColors);
            }
            else
            {
                setTextColor(new int[] { Color.RED, Color.BLUE, Color.GREEN });
            }

            highlightDelay = a.getInt(R.styleable.KeyboardView_hlDelay, 1000);
            spaceEnterTimeout = a.getInt(R.styleable.KeyboardView_spaceDelay, 1000);
        }
        finally
        {
            // The TypedArray goes back to its pool even when a read or parse above throws.
            a.recycle();
        }
    }

    private void init()
    {
        // Registering the callback is what makes surfaceChanged and surfaceDestroyed run; focus
        // settings let the view take focus from a touch.
        getHolder().addCallback(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // The layout is measured against the surface size the first time it is seen unmeasured.
        if (!layout.isMeasured())
            layout.measure(style, width, height);

        boolean isNew = false;
        // A Thread can be started only once, so an existing draw thread is kept and asked to
        // redraw, and only a freshly built one is started.
        if (drawThread == null)
        {
            drawThread = new DrawThread(holder);
            isNew = true;
        }
        // The style is applied before start so the first frame already uses the current colours
        // and typeface.
        drawThread.applyStyle(style);
        drawThread.setPriority(Thread.NORM_PRIORITY);
        if (isNew)
            drawThread.start();
        else
            drawThread.requestRedraw();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        Log.d("KeyboardView", "surfaceDestroyed()");
        // The thread exits at its next loop check; dropping the reference makes the next
        // surfaceChanged build a new one, and the pending unhighlight is cancelled.
        drawThread.requestStop();
        drawThread = null;
        handler.removeCallbacks(unselectCharRunnable);
    }

    public void setBgColor(int bgColor)
    {
        style.setBackgroundColor(bgColor);
        updateDrawerStyle();
    }

    /**
     * Without a draw thread nothing is pushed; surfaceChanged applies the style when the thread is
     * created.
     */
    private void updateDrawerStyle()
    {
        if (drawThread != null)
            drawThread.applyStyle(style);
    }

    public void setTextColor(int[] textColors)
    {
        style.setTextColors(textColors);
        updateDrawerStyle();
    }

    public void setHighlightColor(int highlightColor)
    {
        style.setHighlightColor(highlightColor);
        updateDrawerStyle();
    }

    public void setTouchColor(int touchColor)
    {
        style.setTouchColor(touchColor);
        updateDrawerStyle();
    }

    public void setTouchSize(int touchSize)
    {
        style.setTouchSize(touchSize);
        updateDrawerStyle();
    }

    public void setTypeface(Typeface typeface)
    {
        style.setTypeface(typeface);
        updateDrawerStyle();
    }

    /**
     * Swaps the active layout, measuring it with the view's current size if needed, then triggers
     * a fresh measure pass and a redraw.
     */
    private void setLayout(KeyboardLayout layout)
    {
        this.layout = layout;
        if (!layout.isMeasured())
            layout.measure(style, getWidth(), getHeight());

        // The highlighted grid position belongs to the old layout, so the highlight is dropped
        // before drawFrame could index the new rows with it.
        if (highlightPending.get())
            highlightPending.set(false);

        // measured heights belong to the old layout
        measureCache.clear();
        // With the cache cleared, the next onMeasure recomputes the height for the new layout.
        requestLayout();
        invalidate();
        if (drawThread != null)
            drawThread.requestRedraw();
    }

    public KeyboardLayout getLayout()
    {
        return layout;
    }

    /**
     * Starts on the alt layout of the factory at layoutIndex (0 unless changed) and marks alt as
     * active; the array must not be empty.
     */
    public void setLayoutFactories(KeyboardLayouts[] layoutFactories)
    {
        this.layoutFactories = layoutFactories;
        KeyboardLayout altLayout = layoutFactories[layoutIndex].getAltLayout();
        setLayout(altLayout);
        useAltLayout = true;
    }

    public IGestureDetector getGestureDetector()
    {
        return gestureDetector;
    }

    /**
     * handleTouch, surfaceDestroyed and onDetachedFromWindow post and remove whichever runnable is
     * stored here.
     */
    public Runnable getUnselectCharRunnable()
    {
        return unselectCharRunnable;
    }

    public void setUnselectCharRunnable(Runnable unselectCharRunnable)
    {
        this.unselectCharRunnable = unselectCharRunnable;
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Removes a pending unhighlight so it does not run after the view leaves the window.
        handler.removeCallbacks(unselectCharRunnable);
    }

    /**
     * Handles a tap: records and resolves the position, shows the highlight, restarts the
     * unhighlight timer, then sends the key's action.
     */
    private void handleTouch(MotionEvent event)
    {
        // Taps are ignored until a surface exists and a draw thread is running.
        if (drawThread == null)
            return;
        // Cancels the previous timer so the highlight lasts highlightDelay from this tap, not from
        // an earlier one.
        handler.removeCallbacks(unselectCharRunnable);
        // y is clamped to at least 1, so a touch at y = 0 or above the view resolves as if it were
        // at y = 1.
        pressedPoint = new KeyPosition((int) event.getX(), Math.max(1, (int) event.getY()));
        selectedPoint = layout.resolve(pressedPoint);
        highlightPending.set(true);

        drawThread.requestRedraw();

        handler.postDelayed(unselectCharRunnable, highlightDelay);
        Key key = layout.getKeyAt(selectedPoint);
        if (key.getChar() == '\b')
            listener.backspace();
        else if (key.getCode() == '\u21f3')
            toggleLayout();
        else
            listener.typeChar(key.getChar());
    }

    /**
     * Runs on the handler's thread after highlightDelay; it clears the highlight and tap marker
     * and redraws if the surface is still live.
     */
    private Runnable unselectCharRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            highlightPending.set(false);
            pressedPoint = null;
            if (drawThread != null)
                drawThread.requestRedraw();
        }
    };

    /**
     * Bound to the Looper of the thread that constructs the view, so posted runnables run on that
     * thread.
     */
    private Handler handler = new Handler();

    /**
     * Width is the spec size whatever its mode, and height comes from the layout; results are
     * cached per spec pair until setLayout clears the cache.
     */
    @Override
    protected void onMeasure(int wSpec, int hSpec)
    {
        Log.d("KeyboardView", "onMeasure " + wSpec + " " + hSpec);

        MeasureKey measureKey = new MeasureKey(wSpec, hSpec);
        KeyPosition cached = measureCache.get(measureKey);
        if (cached == null)
        {
            Log.d("KeyboardView", "calc measure params");
            // getSize strips the mode bits; for example an EXACTLY spec of 1080 gives 1080, and a
            // measured layout height of 412.7 then yields 1080 x 412.
            int availableWidth = MeasureSpec.getSize(wSpec);
            int availableHeight = MeasureSpec.getSize(hSpec);

            int computedHeight = computeMeasuredHeight(availableWidth, availableHeight);

            cached = new KeyPosition(availableWidth, computedHeight);
            measureCache.put(measureKey, cached);
        }
        else
        {
            Log.d("KeyboardView", "get from measure params from cache");
        }
        
        setMeasuredDimension(cached.x, cached.y);
    }
    
    /**
     * Keyed by the raw width and height spec values; the KeyPosition stores width in x and height
     * in y.
     */
    private Map<MeasureKey, KeyPosition> measureCache = new HashMap<MeasureKey, KeyPosition>();

    /**
     * Measures the current layout on one helper thread and blocks the caller until it finishes,
     * returning the largest measured height rounded down.
     */
    private int computeMeasuredHeight(int width, int height)
    {
        int layoutCount = 1;
        LayoutThread measureThreads[] = new LayoutThread[layoutCount];

        CountDownLatch startSignal = new CountDownLatch(1);
        CountDownLatch doneSignal = new CountDownLatch(measureThreads.length);
        measureThreads[0] = new LayoutThread(startSignal, doneSignal, layout, width, height);

        Log.d("KeyboardView", "start");
        // The helper thread is already started by its constructor and waits on this latch;
        // counting it down lets it measure.
        startSignal.countDown();

        try
        {
            doneSignal.await();
            Log.d("KeyboardView", "finish");
        }
        catch (InterruptedException e)
        {
        }

        // Picks the largest result; a thread whose measurement threw keeps 0.0, so with one thread
        // the height becomes 0.
        double maxHeight = 0;
        for (int i = 0; i < measureThreads.length; i++)
        {
            if (measureThreads[i].getResultHeight() > maxHeight)
                maxHeight = measureThreads[i].getResultHeight();
        }

        // Floor truncates towards zero, for example 250.9 gives 250.
        return (int) Math.floor(maxHeight);
    }

    private double measureWithLayout(int width, int height, KeyboardLayout layout)
    {
        final double floatMax = Float.valueOf((float) 0.0);

        if (floatMax != 0)
        {
            return floatMax;
        }
        else
        {
            // Runs on the measuring thread and measures with the shared style only if the layout
            // has not been measured yet.
            if (!layout.isMeasured())
                layout.measure(style, width, height);
            return layout.getMeasuredHeight();
        }
    }

    /**
     * Cache key built from the raw spec values; equals compares both fields, and hashCode is
     * constant, so every key shares one bucket and lookups rest on equals.
     */
    private class MeasureKey
    {
        int width;
        int height;

        public MeasureKey(int width, int height)
        {
            this.width = width;
            this.height = height;
        }

        @Override
        public int hashCode()
        {
            return 0;
        }

        @Override
        public boolean equals(Object o)
        {
            if (o != null)
            {
                MeasureKey other = (MeasureKey)o;
                return (other.width == width && other.height == height);
            }
            return false;
        }
    }

    /**
     * Starts itself in its constructor, waits for the start latch, measures, stores either the
     * height or the Throwable, and always counts down the done latch.
     */
    private class LayoutThread extends Thread
    {
        private CountDownLatch startSignal;
        private CountDownLatch doneSignal;
        private KeyboardLayout layout;
        private Throwable error;
        private int width;
        private int height;

        public double getResultHeight()
        {
            return result;
        }

        /**
         * Written before the done latch counts down; the latch gives the waiting thread visibility
         * of this value after await returns.
         */
        private double result;

        public LayoutThread(CountDownLatch startSignal, CountDownLatch doneSignal, KeyboardLayout layout, int width, int height)
        {
            this.startSignal = startSignal;
            this.doneSignal = doneSignal;
            this.layout = layout;
            this.width = width;
            this.height = height;
            start();
        }

        @Override
        public void run()
        {
            try
            {
                startSignal.await();
                Log.d("KeyboardView", Thread.currentThread() + " for " + layout.getClass().getSimpleName() + " started");
                result = measureWithLayout(width, height, layout);
            }
            catch (Throwable e)
            {
                error = e;
            }
            finally
            {
                Log.d("KeyboardView", Thread.currentThread() + " for " + layout.getClass().getSimpleName() + " finished");
                // Runs in finally so the waiting caller is released even when measuring throws.
                signalDone();
            }
        }

        private void signalDone()
        {
            doneSignal.countDown();
        }
    }

    /**
     * Millisecond window used by the right-swipe handling for space versus enter.
     */
    public int getSpaceEnterTimeout()
    {
        return spaceEnterTimeout;
    }

    public void setSpaceEnterTimeout(int spaceEnterTimeout)
    {
        this.spaceEnterTimeout = spaceEnterTimeout;
    }

    /**
     * Switches the current factory between default and alt layouts and flips useAltLayout;
     * useShiftedLayout is left as is.
     */
    private void toggleLayout()
    {
        if (useAltLayout)
            setLayout(getCurrentLayoutFactory().getDefaultLayout());
        else
            setLayout(getCurrentLayoutFactory().getAltLayout());
        useAltLayout = !useAltLayout;
        drawThread.requestRedraw();
    }

    private KeyboardLayouts getCurrentLayoutFactory()
    {
        return layoutFactories[layoutIndex];
    }

    /**
     * Gesture callbacks. A right swipe starts a pending space, and a second right swipe within
     * spaceEnterTimeout sends enter instead; a tap or the timeout commits the space first.
     */
    private IGestureDetector.GestureListener gestureListener = new IGestureDetector.GestureListener()
    {
        // Bound to the Looper of the thread creating the view; the space runnable is posted here.
        private Handler swipeHandler = new Handler();
        private boolean spacePending = false;
        private Runnable spaceRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                commitSpace();
            }
        };

        @Override
        public void onDoubleTap(MotionEvent event)
        {
            // Wraps around; for example with three factories index 2 becomes 0.
            layoutIndex = (layoutIndex + 1) % layoutFactories.length;
            // The new factory's layout is chosen by the current flags: shifted first, then alt,
            // then default.
            setLayout(useShiftedLayout ? getCurrentLayoutFactory().getShiftedLayout() : useAltLayout? getCurrentLayoutFactory().getAltLayout() : getCurrentLayoutFactory().getDefaultLayout());
        }

        @Override
        public void onTap(MotionEvent event)
        {
            // A pending space is sent before the tapped key, so the output order follows the
            // gestures.
            if (spacePending)
                commitSpace();
            handleTouch(event);
        }

        // Sends the space and then clears the pending state; removing the runnable is harmless
        // when it is the runnable itself calling.
        private void commitSpace()
        {
            listener.space();
            cancelPendingSpace();
        }

        @Override
        public void onSwipeRight(int fingers)
        {
            // space or enter
            if (spacePending)
            {
                // For example with a 1000 ms window, swipes at 0 ms and 400 ms cancel the space
                // and send only enter; a single swipe sends a space at 1000 ms.
                cancelPendingSpace();
                listener.enter();
            }
            else
            {
                spacePending = true;
                swipeHandler.postDelayed(spaceRunnable, spaceEnterTimeout);
            }
        }

        private void cancelPendingSpace()
        {
            swipeHandler.removeCallbacks(spaceRunnable);
            spacePending = false;
        }

        @Override
        public void onSwipeLeft(int fingers)
        {
            // Backspace goes out at once; a pending space stays pending and is still sent later.
            listener.backspace();
        }

        @Override
        public void onSwipeUp(int fingers)
        {
            // shift
            if (useShiftedLayout)
                setLayout(useAltLayout ? getCurrentLayoutFactory().getAltLayout() : getCurrentLayoutFactory().getDefaultLayout());
            else
                setLayout(getCurrentLayoutFactory().getShiftedLayout());
            // Leaving shift returns to the alt or default layout, depending on useAltLayout.
            useShiftedLayout = !useShiftedLayout;
        }

        @Override
        public void onSwipeDown(int fingers)
        {
            toggleLayout();
        }

        @Override
        public void onLongPress(MotionEvent event)
        {
        }

        @Override
        public void onDrag(MotionEvent event)
        {
        }
    };

    /**
     * Routes the detector's gesture callbacks into this view; the detector must not be null.
     */
    public void setGestureDetector(IGestureDetector gestureDetector)
    {
        this.gestureDetector = gestureDetector;

        this.gestureDetector.setListener(gestureListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Every touch event is forwarded, and the detector's return value decides whether it is
        // consumed.
        return gestureDetector.handleTouch(event);
    }

    /**
     * Atomic because the draw thread reads it while setters run on the UI side.
     */
    private AtomicBoolean drawTapPosition = new AtomicBoolean(false);

    public void setDrawTapPosition(boolean drawTapPosition)
    {
        this.drawTapPosition.set(drawTapPosition);
    }

    /**
     * Render loop: each pass locks the surface canvas, either replays the cached Picture or
     * re-records it when a redraw was requested, and posts the canvas.
     */
    private class DrawThread extends Thread
    {
        private AtomicBoolean stopRequested = new AtomicBoolean(false);
        private SurfaceHolder holder;
        private Paint fillPaint;
        private Paint textPaint;
        private Paint highlightPaint;
        private Paint markerPaint;
        private Paint touchPaint;
        private Canvas canvas;
        /**
         * Last recorded frame, replayed on passes where no redraw was requested.
         */
        private Picture picture;
        private volatile boolean cacheEnabled = true;
        /**
         * Set by any thread that changes what is shown; the loop clears it when it starts
         * re-recording.
         */
        private AtomicBoolean redrawRequested = new AtomicBoolean(false);
        private int touchRadius;

        public DrawThread(SurfaceHolder holder)
        {
            this.holder = holder;
            initPaints();
        }

        /**
         * Initial colours; applyStyle overwrites them right after construction in surfaceChanged.
         */
        private void initPaints()
        {
            fillPaint = new Paint();
            fillPaint.setStyle(Paint.Style.FILL);

            textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setColor(Color.BLACK);
            // Overwritten per row in drawFrame with the layout's row text size.
            textPaint.setTextSize(30);

            highlightPaint = new Paint();
            highlightPaint.setAntiAlias(true);
            highlightPaint.setColor(Color.BLUE);

            markerPaint = new Paint();
            markerPaint.setAntiAlias(true);
            markerPaint.setColor(Color.GREEN);
            markerPaint.setStyle(Paint.Style.FILL_AND_STROKE);

            touchPaint = new Paint();
            touchPaint.setAntiAlias(true);
            touchPaint.setColor(Color.RED);
            touchPaint.setStyle(Paint.Style.FILL_AND_STROKE);

            touchRadius = 5;
        }

        public void requestStop()
        {
            stopRequested.set(true);
        }

        /**
         * Only raises the flag; the frame is re-recorded on the loop's next pass.
         */
        private void requestRedraw()
        {
            redrawRequested.set(true);
        }

        /**
         * Draws into whatever canvas the field holds, which is the Picture recording canvas when
         * called from run.
         */
        private void drawFrame()
        {
            try
            {
                canvas.drawRect(0, 0, getWidth(), getHeight(), fillPaint);
                for (int rowIndex = 0; rowIndex < layout.getRowCount(); rowIndex++)
                {
                    // set row text size
                    textPaint.setTextSize(layout.getRowTextSize(rowIndex));

                    for (int keyIndex = 0; keyIndex < layout.getRow(rowIndex).length; keyIndex++)
                    {
                        // draw key char
                        KeyPosition p = new KeyPosition(keyIndex, rowIndex);
                        KeyPosition pixelPosition = layout.toPixelPosition(p);

                        // The layout's colour index for this key must be within the style's text
                        // colour array.
                        textPaint.setColor(style.getTextColors()[layout.getColorIndex(p)]);
                        // Draws the single character at keyIndex of the row; Canvas.drawText uses
                        // the y value as the text baseline.
                        canvas.drawText(layout.getRow(rowIndex), keyIndex, 1, pixelPosition.x, pixelPosition.y, textPaint);
                    }
                }

                // Redraws the selected character over its normal glyph in the highlight colour at
                // that row's text size.
                if (highlightPending.get())
                {
                    highlightPaint.setTextSize(layout.getRowTextSize(selectedPoint.y));
                    KeyPosition pixelPosition = layout.toPixelPosition(selectedPoint);
                    canvas.drawText(layout.getRow(selectedPoint.y), selectedPoint.x, 1, pixelPosition.x, pixelPosition.y, highlightPaint);
                }

                // draw touch
                if (pressedPoint != null && drawTapPosition.get())
                    canvas.drawCircle(pressedPoint.x, pressedPoint.y, touchRadius, touchPaint);
            }
            catch (Throwable e)
            {
                // A failing frame is only logged, so the render loop keeps running.
                Log.e("KeyboardView", "draw() error", e);
            }
        }

        @Override
        public void run()
        {
            // Ends when a stop is requested or lockCanvas returns null.
            while (true)
            {
                if (stopRequested.get())
                    break;

                try
                {
                    // A null dirty rect locks the whole surface.
                    canvas = holder.lockCanvas(null);

                    synchronized (holder)
                    {
                        // With a null canvas nothing was locked, so the finally block skips
                        // unlocking.
                        if (canvas == null)
                            break;

                        if (cacheEnabled)
                        {
                            // render to cache
                            // cleared before drawing, so a request arriving meanwhile draws again
                            if (redrawRequested.getAndSet(false) || picture == null)
                            {
                                picture = new Picture();
                                // The surface canvas is kept aside while the field points at the
                                // recording canvas, so drawFrame writes into the Picture.
                                Canvas cacheCanvas = canvas;
                                canvas = picture.beginRecording(getWidth(), getHeight());
                                drawFrame();
                                picture.endRecording();
                                // The fresh recording is replayed onto the surface canvas within
                                // the same pass.
                                picture.draw(cacheCanvas);

                                // unlockCanvasAndPost must receive the canvas lockCanvas returned,
                                // so the field is restored before the finally block.
                                canvas = cacheCanvas;
                            }
                            else
                                picture.draw(canvas);
                        }
                        else
                            drawFrame();
                    }
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    if (canvas != null)
                    {
                        try
                        {
                            // Posts every locked canvas, even after a drawing error; an
                            // IllegalStateException from an already released surface is printed.
                            holder.unlockCanvasAndPost(canvas);
                        }
                        catch (IllegalStateException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }

            }
        }

        /**
         * Copies the style into the paints; text colours are not copied because drawFrame reads
         * them from the style on every frame.
         */
        public void applyStyle(KeyStyle style)
        {
            fillPaint.setColor(style.getBackgroundColor());
            textPaint.setTypeface(style.getTypeface());
            highlightPaint.setColor(style.getHighlightColor());
            highlightPaint.setTypeface(style.getTypeface());
            touchPaint.setColor(style.getTouchColor());
            touchRadius = style.getTouchRadius();

            requestRedraw();
        }
    }
}
