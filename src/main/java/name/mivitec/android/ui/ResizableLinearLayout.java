package name.mivitec.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * LinearLayout that supports drag&drop resizing of children via touch by separator.
 */
public class ResizableLinearLayout extends LinearLayout {

    // settings
    private boolean resizeFirstChild;
    /**
     * Fixed size in pixels, along the orientation, of whichever child is resized; it comes from
     * that child's layout params, is taken from its laid-out size when a drag starts and changes
     * while dragging.
     */
    private int resizedChildSize;
    /**
     * Width and height of the separator bitmaps. They stay 0 until setSeparator runs, so
     * setSeparator must come before the second child is added.
     */
    private int separatorWidth;
    private int separatorHeight;
    // views
    private View child1;
    private View child2;
    private ImageView separatorView;
    // drawables
    private BitmapDrawable defaultSeparator;
    private BitmapDrawable highlightedSeparator;
    // state
    private float touchStartPosition;
    // listener
    private SeparatorListener listener;

    public interface SeparatorListener {
        void onSeparatorPressed();
        void onSeparatorReleased();
    }

    public SeparatorListener getListener() {
        return listener;
    }

    public void setListener(SeparatorListener listener) {
        this.listener = listener;
    }

    public View getChild1() {
        return child1;
    }

    public void setChild1(View child1) {
        this.child1 = child1;
    }

    public View getChild2() {
        return child2;
    }

    public void setChild2(View child2) {
        this.child2 = child2;
    }

    private void createSeparatorView() {
        separatorView = new ImageView(getContext());
        separatorView.setOnTouchListener(touchListener);
    }

    /**
     * Replaces the resize target's params with resizedChildSize along the orientation and
     * match_parent across it. In vertical orientation resizedChildSize is a height.
     */
    private void updateChildSize() {
        View resizeTarget = getResizeTarget();
        resizeTarget.setLayoutParams(getOrientation() == HORIZONTAL ? new LinearLayout.LayoutParams(resizedChildSize, LinearLayout.LayoutParams.MATCH_PARENT)
                : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, resizedChildSize));
    }

    private View getResizeTarget() {
        return resizeFirstChild ? child1 : child2;
    }

    /**
     * Adds children through super.addView, because this class's own addView overrides would send
     * them back into addChildView. Order is always child1, separator, child2. When child2 is
     * resized, child1 gets zero size with weight 1 so it takes whatever space is left.
     */
    private void layoutChildren() {
        if(resizeFirstChild)  {
            // layout first child with fixed size
            super.addView(child1);
            // Runs after adding, so the fixed size replaces whatever params the child was added
            // with.
            updateChildSize();
            // layout separator
            super.addView(separatorView, getOrientation() == HORIZONTAL ? new LinearLayout.LayoutParams(separatorWidth, LinearLayout.LayoutParams.MATCH_PARENT)
                    : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, separatorHeight));
            // layout second child to fit parent
            super.addView(child2, new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        } else {
            // layout first child to fit parent
            super.addView(child1, getOrientation() == HORIZONTAL ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f)
                    : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
            // layout separator
            super.addView(separatorView, getOrientation() == HORIZONTAL ? new LinearLayout.LayoutParams(separatorWidth, LinearLayout.LayoutParams.MATCH_PARENT)
                    : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, separatorHeight));
            // layout second child with fixed size
            super.addView(child2);
            updateChildSize();
        }
    }

    /**
     * Throws if the two bitmaps differ in size, so swapping backgrounds on press never changes the
     * separator's bounds. Both drawables repeat in X and Y, so a small bitmap fills a longer
     * separator view.
     */
    public void setSeparator(BitmapDrawable defaultSeparator, BitmapDrawable highlightedSeparator) {
        separatorWidth = defaultSeparator.getBitmap().getWidth();
        separatorHeight = defaultSeparator.getBitmap().getHeight();
        if(highlightedSeparator.getBitmap().getWidth() != separatorWidth || highlightedSeparator.getBitmap().getHeight() != separatorHeight) {
            throw new RuntimeException("Default and highlighted separator drawables should have equals dimensions");
        }
        this.defaultSeparator = defaultSeparator;
        setTiling(this.defaultSeparator);
        this.highlightedSeparator = highlightedSeparator;
        setTiling(this.highlightedSeparator);

        showDefaultSeparator();
    }

    private void setTiling(BitmapDrawable drawable) {
        drawable.setTileModeX(Shader.TileMode.REPEAT);
        drawable.setTileModeY(Shader.TileMode.REPEAT);
    }

    private void showDefaultSeparator() {
        separatorView.setBackgroundDrawable(defaultSeparator);
        invalidate();
    }

    private void showHighlightedSeparator() {
        separatorView.setBackgroundDrawable(highlightedSeparator);
        invalidate();
    }

    public ResizableLinearLayout(Context context) {
        super(context);
        createSeparatorView();
    }

    public ResizableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        createSeparatorView();
        readAttributes(attrs);
    }

    public void setSeparatorVisible(boolean isVisible) {
        separatorView.setVisibility(isVisible ? VISIBLE : GONE);
    }

    /**
     * Only two children are accepted, and a third throws. The first child is the resized one
     * unless both its width and height are match_parent; otherwise the second child's size is
     * used. Example: horizontal layout, first child width 200 gives resizeFirstChild true and
     * resizedChildSize 200. Adding the second child triggers layout.
     */
    private void addChildView(View child, ViewGroup.LayoutParams params) {
        if (child1 == null) {
            child1 = child;
            // the child with explicit (non match_parent) size is the one being resized
            resizeFirstChild = params.width != ViewGroup.LayoutParams.MATCH_PARENT || params.height != ViewGroup.LayoutParams.MATCH_PARENT;
            if (resizeFirstChild) {
                resizedChildSize = getOrientation() == HORIZONTAL ? params.width : params.height;
            }
        } else if (child2 == null) {
            child2 = child;
            if (!resizeFirstChild) {
                resizedChildSize = getOrientation() == HORIZONTAL ? params.width : params.height;
            }

            layoutChildren();
        } else {
            throw new RuntimeException("ResizableLinearLayout can have only 2 children");
        }
    }

    @Override
    public void addView(View child) {
        addChildView(child, child.getLayoutParams() != null ? child.getLayoutParams() : generateDefaultLayoutParams());
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        addChildView(child, params);
    }

    /**
     * Wraps width and height in params so addChildView can read them like any other params.
     */
    @Override
    public void addView(View child, int width, int height) {
        addChildView(child, new ViewGroup.LayoutParams(width, height));
    }

    /**
     * Reads defined in XML custom attributes.
     * @param attrs
     */
    private void readAttributes(AttributeSet attrs)
    {
        // Both attributes must resolve to bitmap drawables for the casts below.
        TypedArray array = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.ResizableLinearLayout, 0, 0);

        try {
            setSeparator((BitmapDrawable) array.getDrawable(R.styleable.ResizableLinearLayout_bmpDefault), (BitmapDrawable) array.getDrawable(R.styleable.ResizableLinearLayout_bmpHighlighted));
        } finally {
            // Recycled in finally so the TypedArray is returned even when setSeparator throws on
            // mismatched sizes.
            array.recycle();
        }
    }

    /**
     * Forces a new measure and layout pass. It is posted to run after the current touch callback,
     * and removeCallbacks before post keeps at most one pending run however many move events
     * arrive.
     */
    private Handler handler = new Handler();
    private Runnable layoutRunnable = new Runnable() {
        @Override
        public void run() {
            forceLayout();
            requestLayout();
        }
    };

    private OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Coordinates are local to the separator view, because this listener is attached
                // to it.
                touchStartPosition = getOrientation() == HORIZONTAL  ? event.getX() : event.getY();
                // The drag starts from the laid-out size, as params may hold wrap_content.
                resizedChildSize = getOrientation() == HORIZONTAL ? getResizeTarget().getWidth() : getResizeTarget().getHeight();
                showHighlightedSeparator();
                invalidate();

                // notify listener
                if(listener != null) {
                    listener.onSeparatorPressed();
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                showDefaultSeparator();
                invalidate();

                // notify listener
                if(listener != null) {
                    listener.onSeparatorReleased();
                }
            } else if(event.getAction() == MotionEvent.ACTION_MOVE) {
                // Example: horizontal layout with child2 resized and resizedChildSize 300; a drag 20
                // pixels right makes it 280. If child1 is resized, the same drag makes it 320.
                float delta = (getOrientation() == HORIZONTAL  ? event.getX() : event.getY()) - touchStartPosition;
                if(resizeFirstChild) {
                    // Compound assignment of a float to an int truncates the fraction toward zero.
                    resizedChildSize += delta;
                } else {
                    resizedChildSize -= delta;
                }
                // Past the child's edge it stays 0, as a negative size reads as match_parent or
                // wrap_content.
                resizedChildSize = Math.max(0, resizedChildSize);
                updateChildSize();

                handler.removeCallbacks(layoutRunnable);
                handler.post(layoutRunnable);
            }

            // Returns true for every action so the separator keeps receiving the move and up
            // events of the same gesture.
            return true;
        }
    };

    /**
     * Fills two squares of a separatorWidth by separatorHeight bitmap: one from the origin to
     * halfWidth, and one from (halfWidth, halfWidth) to the far corner. Example: 8x8 gives squares
     * 0..4 and 4..8. Bitmap.createBitmap throws if setSeparator has not yet set a non-zero size.
     */
    public BitmapDrawable createSeparatorDrawable(int color) {
        Bitmap bitmap = Bitmap.createBitmap(separatorWidth, separatorHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        int halfWidth  = separatorWidth / 2;
        canvas.drawRect(0, 0, halfWidth, halfWidth, paint);
        canvas.drawRect(halfWidth, halfWidth, separatorWidth, separatorHeight, paint);

        return new BitmapDrawable(bitmap);
    }


}
