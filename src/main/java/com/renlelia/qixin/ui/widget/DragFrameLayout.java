/*
 * Makes chosen direct children of a FrameLayout draggable within its bounds through one shared
 * ViewDragHelper, and can slide each of them back to its laid-out position after a delay. View ids
 * named in XML are cached during construction, resolved in onFinishInflate, and turned by
 * addCapturedView into one VdhCbDelegator per view, stored in that view's tag and recorded in a
 * LinkedHashSet. Touch events go to the helper, whose ViewDragHelperCallback reads the touched
 * view's tag and forwards clamping, range, capture and release calls to its delegator. On release
 * with auto-back on, an AutoBackRunnable posts a delayed main-looper message that starts
 * smoothSlideViewTo, and computeScroll drives the settle frame by frame. onLayout re-applies
 * dragged offsets that the FrameLayout pass would otherwise discard, and children implementing
 * IProgressPresenter are told when a slide-back countdown starts or is cancelled.
 */
package com.renlelia.qixin.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.IdRes;
import android.support.annotation.MainThread;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.renlelia.qixin.R;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.threadsupport.core.WeakReferenceHandler;
import com.renlelia.qixin.threadsupport.utils.Preconditions;

import java.lang.ref.WeakReference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A FrameLayout which makes its child views drag-capable with the help of {@link ViewDragHelper}.
 */
public class DragFrameLayout extends FrameLayout {

    /**
     * Log tag also used by the nested static classes, so all their messages share one tag.
     */
    public static final String TAG = DragFrameLayout.class.getSimpleName();

    /**
     * One helper serves every captured child; ViewDragHelper drags a single captured view at a
     * time.
     */
    private ViewDragHelper mDragHelper;
    /**
     * Holds no per-view state itself; each view's delegator lives in that view's tag.
     */
    private ViewDragHelperCallback<VdhCbDelegator> mDragHelperCallBack;

    /**
     * Ids read from XML before the children exist; set back to null once onFinishInflate has
     * resolved them.
     */
    private Set<Integer> mCapturedViewsIdsCache;
    /**
     * Created lazily by getCapturedViews; LinkedHashSet keeps views in the order they were added
     * and ignores duplicates.
     */
    private Set<View> mCapturedViews;

    /**
     * Initial capacity for both sets, not a limit; they grow past five entries.
     */
    private static final int CAPACITY = 5;

    //configurations
    private boolean mIsDragEdgeEnable;
    /**
     * Stored here and passed to the helper only by setEdgeTrackingEnabled; init never hands it to
     * mDragHelper.
     */
    private int mAffectedDragEdgeFlag;

    /**
     * These layout-wide flags are copied into each new delegator in addCapturedView; the setters
     * below also push them to existing delegators.
     */
    private boolean mIsDragHorizontalEnabled;
    private boolean mIsDragVerticalEnabled;

    private boolean mIsDragCaptureEnabled;

    public DragFrameLayout(Context context) {
        // Every public constructor ends in the three- or four-argument one, so init runs exactly
        // once per instance.
        this(context, null);
    }

    public DragFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs, defStyleAttr, 0);
    }

    /**
     * The four-argument super constructor exists only from API 21, hence the target annotation.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DragFrameLayout(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Creates the helper before reading attributes, sets defaults, then lets each styled attribute
     * override its default.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        mDragHelperCallBack = new ViewDragHelperCallback<>();
        // A sensitivity of 1.0 keeps ViewDragHelper's normal touch slop.
        mDragHelper = ViewDragHelper.create(DragFrameLayout.this, 1.f, mDragHelperCallBack);

        // Each read below passes the current field as its fallback, so these values hold whenever
        // an attribute is absent.
        mIsDragEdgeEnable = false;
        mAffectedDragEdgeFlag = ViewDragHelper.DIRECTION_HORIZONTAL;// default dragEdge is from left
        mIsDragHorizontalEnabled = true;
        mIsDragVerticalEnabled = true;

        mIsDragCaptureEnabled = true;

        final Resources res = getResources();
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ViewDragHelper, defStyleAttr,
                defStyleRes);
        TypedArray capturedViewsIdsArray = null;
        try {
            // Attributes are read by index into R.styleable.ViewDragHelper; each index fills the
            // field it is assigned to.
            mIsDragEdgeEnable = typedArray.getBoolean(1,
                    mIsDragEdgeEnable);
            mAffectedDragEdgeFlag = typedArray.getInt(0,
                    mAffectedDragEdgeFlag);
            mIsDragHorizontalEnabled = typedArray.getBoolean(2,
                    mIsDragHorizontalEnabled);
            mIsDragVerticalEnabled = typedArray.getBoolean(3,
                    mIsDragVerticalEnabled);

            // A value of 0 means no array was given; any positive id is read as an array resource
            // whose entries are view ids.
            int multipleCapturedViewsId = typedArray.getResourceId(4,
                    0);
            if (multipleCapturedViewsId > 0) {
                capturedViewsIdsArray = res.obtainTypedArray(multipleCapturedViewsId);
                int len = capturedViewsIdsArray.length();
                Log.i(TAG, "The id's name of captured views defined by 'Attribute:multiple_captured_views' int XML: \n(Total count = " + len + ")");
                int[] capturedViewsIds = new int[len];
                for (int i = 0; i < len; i++) {
                    int cvId = capturedViewsIdsArray.getResourceId(i, 0);
                    capturedViewsIds[i] = cvId;
                    Log.i(TAG,
                            "capturedViewsIds[" + i + "] = " + res.getResourceName(cvId) + "(" + Integer
                                    .toHexString(cvId) + ")");
                    // Only cached, since children are not inflated yet and findViewById would find
                    // nothing during construction.
                    cacheCapturedViewId(cvId);
                }
            }

            // The single id goes into the same set, so an id listed both here and in the array is
            // kept once.
            int singleCapturedViewId = typedArray.getResourceId(5, 0);
            if (singleCapturedViewId > 0) {
                Log.i(TAG, "The id's name of single captured view defined by 'Attribute:single_captured_view' int XML: \n"
                        + res.getResourceName(singleCapturedViewId) + "(" + Integer.toHexString(singleCapturedViewId)
                        + ")");
                cacheCapturedViewId(singleCapturedViewId);
            }

        } finally {
            // Recycling in finally releases both arrays even if a read or getResourceName throws.
            if (capturedViewsIdsArray != null) {
                capturedViewsIdsArray.recycle();
            }
            typedArray.recycle();
        }
    }

    private void cacheCapturedViewId(@IdRes int viewId) {
        if (mCapturedViewsIdsCache == null) {
            // Created on first use, so a layout with no captured ids in XML never allocates it.
            mCapturedViewsIdsCache = new LinkedHashSet<>(CAPACITY);
        }
        mCapturedViewsIdsCache.add(viewId);
    }

    /**
     * Resolves every cached id to a view; ids with no matching descendant are skipped because
     * addCapturedView(int) returns false. The cache is then cleared and nulled, so a second call
     * does nothing.
     */
    private void addCapturedViewFromIdsCache() {
        Set<Integer> capturedViewsIdsCache = mCapturedViewsIdsCache;
        if (capturedViewsIdsCache != null && !capturedViewsIdsCache.isEmpty()) {
            for (int cvIdDefinedInXml : capturedViewsIdsCache) {
                addCapturedView(cvIdDefinedInXml);
            }
            capturedViewsIdsCache.clear();
            mCapturedViewsIdsCache = null;
        }
    }

    /**
     * findViewById searches all descendants, but a match that is not a direct child makes the
     * protected overload throw IllegalArgumentException. Returns false when no view has the id;
     * the id's resource entry name becomes the view's name tag.
     */
    public boolean addCapturedView(@IdRes int viewId) {
        boolean result = false;
        View foundView = findViewById(viewId);
        if (foundView != null) {
            String name = getResources().getResourceName(viewId);
            result = addCapturedView(foundView, name);
        }
        return result;
    }

    /**
     * Accepts only direct children: no parent, or a parent other than this layout, throws
     * IllegalArgumentException. Adding a view already in the set still creates and registers a
     * fresh delegator, with new origin and drag state, while the set add returns false.
     */
    protected boolean addCapturedView(View view) {
        Preconditions.checkNotNull(view);

        boolean result = false;
        View childView = view;

        if (childView.getParent() == null) {
            throw new IllegalArgumentException("captureChildView(parent == null): parameter(" + childView
                    .getTag(R.id.view_name) + " must be a descendant of the ViewDragHelper's tracked parent view ("
                    + toString() + ")");
        } else if (indexOfChild(childView) == -1) {
            throw new IllegalArgumentException("captureChildView(parent == other ViewGroup): parameter(" + childView
                    .getTag(R.id.view_name) + " must be a descendant of the ViewDragHelper's tracked parent view ("
                    + toString() + ")");
        } else {
            VdhCbDelegator delegator = new VdhCbDelegator(childView, mDragHelper);
            // Posted to the view, so a presenter child starts without countdown UI once it is
            // attached.
            delegator.hideProgress();

            // Auto-back is not copied; it starts off in every delegator and is switched per view
            // with setAutoBackEnabledFor.
            delegator.setDragEdgeEnable(mIsDragEdgeEnable);
            delegator.setDragCaptureEnabled(mIsDragCaptureEnabled);
            delegator.setDragHorizontalEnabled(mIsDragHorizontalEnabled);
            delegator.setDragVerticalEnabled(mIsDragVerticalEnabled);
            // The delegator is kept in the view's tag, which is how ViewDragHelperCallback finds
            // it for each callback.
            mDragHelperCallBack.registerDelegator(childView, delegator);

            result = getCapturedViews().add(childView);
        }

        return result;
    }

    /**
     * The name is stored under R.id.view_name and used only in log and exception messages.
     */
    public boolean addCapturedView(View view, String name) {
        Preconditions.checkNotNull(view);
        Preconditions.checkNotNull(name);
        Preconditions.checkNotEmpty(name);

        view.setTag(R.id.view_name, name);
        return addCapturedView(view);
    }

    /**
     * Returns false if no descendant has the id.
     */
    public boolean removeCapturedView(@IdRes int viewId) {
        View foundView = findViewById(viewId);
        if (foundView != null) {
            return removeCapturedView(foundView);
        }
        return false;
    }

    /**
     * Clears the tag first, so the callback stops forwarding for this view even when it was not in
     * the set.
     */
    public boolean removeCapturedView(View view) {
        Preconditions.checkNotNull(view);
        mDragHelperCallBack.unRegisterDelegator(view);
        return getCapturedViews().remove(view);
    }

    /**
     * Never returns null; the set is created on first call.
     */
    protected Set<View> getCapturedViews() {
        if (mCapturedViews == null) {
            mCapturedViews = new LinkedHashSet<>(CAPACITY);
        }
        return mCapturedViews;
    }

    /**
     * Returns an array copy in insertion order; later adds or removals do not change it.
     */
    public View[] getCapturedViewsSnap() {
        return getCapturedViews().toArray(new View[0]);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs after XML children have been added, so the cached ids can now be found; layouts
        // built without inflation never reach this.
        addCapturedViewFromIdsCache();
    }

    /**
     * Changes the default for views added later and updates each current delegator; the next clamp
     * call for that view sees the new value.
     */
    public void setDragHorizontalEnabled(boolean enabled) {
        mIsDragHorizontalEnabled = enabled;

        Set<View> capturedViews = getCapturedViews();
        if (capturedViews != null && !capturedViews.isEmpty()) {
            for (View capturedView : capturedViews) {
                VdhCbDelegator delegator = mDragHelperCallBack.getDelegator(capturedView);
                delegator.setDragHorizontalEnabled(enabled);
            }
        }
    }

    public void setDragVerticalEnabled(boolean enabled) {
        mIsDragVerticalEnabled = enabled;

        Set<View> capturedViews = getCapturedViews();
        if (capturedViews != null && !capturedViews.isEmpty()) {
            for (View capturedView : capturedViews) {
                VdhCbDelegator delegator = mDragHelperCallBack.getDelegator(capturedView);
                delegator.setDragVerticalEnabled(enabled);
            }
        }
    }

    /**
     * Stores the flag for delegators created afterwards and re-sends the stored edge flags to the
     * helper; existing delegators keep their old value.
     */
    public void setDragEdgeEnabled(boolean enabled) {
        mIsDragEdgeEnable = enabled;
        setEdgeTrackingEnabled(mAffectedDragEdgeFlag);
    }

    /**
     * edgeFlags is a ViewDragHelper EDGE_* bitmask; it is saved so setDragEdgeEnabled can re-apply
     * it.
     */
    public void setEdgeTrackingEnabled(int edgeFlags) {
        mAffectedDragEdgeFlag = edgeFlags;
        mDragHelper.setEdgeTrackingEnabled(edgeFlags);
    }

    /**
     * With capture off, each delegator's tryCaptureView returns false, so no new drag starts; a
     * drag already under way is not stopped.
     */
    public void setDragCaptureEnabled(boolean enabled) {
        mIsDragCaptureEnabled = enabled;

        Set<View> capturedViews = getCapturedViews();
        if (capturedViews != null && !capturedViews.isEmpty()) {
            for (View capturedView : capturedViews) {
                VdhCbDelegator delegator = mDragHelperCallBack.getDelegator(capturedView);
                delegator.setDragCaptureEnabled(enabled);
            }
        }
    }

    public boolean getDragCaptureEnabled() {
        return mIsDragCaptureEnabled;
    }

    /**
     * Returns true only when the view is in the captured set and has a delegator; the setting
     * takes effect at the view's next release.
     */
    public boolean setAutoBackEnabledFor(View view, boolean enabled) {
        Preconditions.checkNotNull(view);

        boolean result = false;

        View capturedViewTmp = view;

        Set<View> capturedViews = getCapturedViews();
        if (capturedViews.contains(capturedViewTmp)) {
            VdhCbDelegator delegator = mDragHelperCallBack.getDelegator(capturedViewTmp);
            if (delegator != null) {
                delegator.setAutoBackEnabled(enabled);
                result = true;
            }
        }

        return result;
    }

    public boolean setAutoBackEnabledFor(@IdRes int viewId, boolean enabled) {
        View foundView = findViewById(viewId);
        if (foundView != null) {
            return setAutoBackEnabledFor(foundView, enabled);
        }
        return false;
    }

    /**
     * Asks each delegator to slide its view toward the origin recorded at layout time, through the
     * single shared helper.
     */
    public void smoothSlideCaptureViewToOriginPos() {
        Set<View> capturedViews = getCapturedViews();
        if (capturedViews != null && !capturedViews.isEmpty()) {
            for (View capturedView : capturedViews) {
                VdhCbDelegator delegator = mDragHelperCallBack.getDelegator(capturedView);
                delegator.smoothSlideViewTo(capturedView);
            }
        }
    }

    public void abortCapture() {
        // ViewDragHelper.abort cancels tracking and, if a settle is running, jumps the view to the
        // settle's end position.
        mDragHelper.abort();
    }

    public void cancleCapture() {
        // Same effect as abortCapture.
        mDragHelper.abort();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Masked action ignores the pointer-index bits of multi-touch events.
        final int action = MotionEventCompat.getActionMasked(ev);

        // always reset any drag-in-progress
        if ((action == MotionEvent.ACTION_CANCEL) || (action == MotionEvent.ACTION_UP)) {
            // Clears the helper's pointer state so the next ACTION_DOWN starts a fresh gesture;
            // not intercepting lets children see the up or cancel.
            mDragHelper.cancel();

            return false;
        }

        // Becomes true once the helper has captured a view and is dragging it, after which events
        // come to onTouchEvent.
        return mDragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Call {@link ViewDragHelper#processTouchEvent(MotionEvent ev)}
        // to pass the results of the received
        // touch event back to {@link #mDragHelper}.
        // {@link #mDragHelper} will handle all touch events, including initiating
        // a capture and drag the captured view.
        mDragHelper.processTouchEvent(ev);

        // Consuming every event, ACTION_DOWN included, keeps the rest of the gesture coming here;
        // returning false would stop the helper from seeing later moves.
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // FrameLayout places children by gravity and margins, wiping the offsets the helper
        // applied with offsetLeftAndRight and offsetTopAndBottom.
        super.onLayout(changed, l, t, r, b);

        //re-apply the position of captured views moved by {@link ViewDragHelper}, which the parent's layout pass resets
        Set<View> capturedViews = getCapturedViews();
        if (capturedViews != null && !capturedViews.isEmpty()) {
            for (View capturedView : capturedViews) {
                View childView = capturedView;
                // The same direct-child check as addCapturedView: a captured view detached or
                // moved elsewhere without removeCapturedView makes the next layout throw.
                if (childView.getParent() == null) {
                    throw new IllegalArgumentException("captureChildView(parent == null): parameter("
                            + childView.getTag(R.id.view_name)
                            + " must be a descendant of the ViewDragHelper's tracked parent view ("
                            + toString() + ")");
                } else if (indexOfChild(childView) == -1) {
                    throw new IllegalArgumentException("captureChildView(parent == other ViewGroup): parameter("
                            + childView.getTag(R.id.view_name)
                            + " must be a descendant of the ViewDragHelper's tracked parent view ("
                            + toString() + ")");
                } else {
                    VdhCbDelegator delegator = mDragHelperCallBack.getDelegator(childView);
                    // Either records the laid-out position as origin or moves the view back to
                    // where it was last dragged.
                    delegator.onLayout();
                }
            }
        }
    }

    @Override
    public void computeScroll() {
        // continueSettling(true) moves the settling view one step and returns true while motion
        // remains; postInvalidate brings another draw and another call here until it stops.
        if (mDragHelper.continueSettling(true)) {
            postInvalidate();
        }
    }

    /**
     * Forwards each ViewDragHelper callback to the delegator in the view's tag; views without one
     * cannot be captured and get the superclass's ranges and clamps.
     */
    public static class ViewDragHelperCallback<DELEGATOR extends VdhCbDelegator> extends ViewDragHelper.Callback {

        @SuppressWarnings("unchecked")
        public DELEGATOR getDelegator(View child) {
            // The cast is unchecked; whatever object sits under this tag key is returned as the
            // delegator.
            return (DELEGATOR) child.getTag(R.id.viewdraghelper_callback_delegator);
        }

        public void registerDelegator(View child, DELEGATOR delegator) {
            child.setTag(R.id.viewdraghelper_callback_delegator, delegator);
        }

        public void unRegisterDelegator(View child) {
            // Setting the tag to null makes every later lookup return null, so the view falls back
            // to default behaviour.
            child.setTag(R.id.viewdraghelper_callback_delegator, null);
        }

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Unregistered children return false, so the helper never captures them.
            VdhCbDelegator cbDelegator = getDelegator(child);
            if (cbDelegator != null) {
                return cbDelegator.tryCaptureView(child, pointerId);
            }
            return false;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            super.onViewPositionChanged(changedView, left, top, dx, dy);
            VdhCbDelegator cbDelegator = getDelegator(changedView);
            if (cbDelegator != null) {
                cbDelegator.onViewPositionChanged(changedView, left, top, dx, dy);
            }
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            super.onViewCaptured(capturedChild, activePointerId);
            VdhCbDelegator cbDelegator = getDelegator(capturedChild);
            if (cbDelegator != null) {
                cbDelegator.onViewCaptured(capturedChild, activePointerId);
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            super.onViewReleased(releasedChild, xvel, yvel);
            VdhCbDelegator cbDelegator = getDelegator(releasedChild);
            if (cbDelegator != null) {
                cbDelegator.onViewReleased(releasedChild, xvel, yvel);
            }
        }

        @Override
        public void onEdgeDragStarted(int edgeFlags, int pointerId) {
            // Edge drags are not forwarded to delegators, so the helper starts no capture from an
            // edge here.
            super.onEdgeDragStarted(edgeFlags, pointerId);
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            // ViewDragHelper uses these ranges in its touch-slop check; a child whose ranges are
            // zero on both axes never passes it.
            VdhCbDelegator cbDelegator = getDelegator(child);
            if (cbDelegator != null) {
                return cbDelegator.getViewHorizontalDragRange(child);
            }
            return super.getViewHorizontalDragRange(child);
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            VdhCbDelegator cbDelegator = getDelegator(child);
            if (cbDelegator != null) {
                return cbDelegator.getViewVerticalDragRange(child);
            }
            return super.getViewVerticalDragRange(child);
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            VdhCbDelegator cbDelegator = getDelegator(child);
            if (cbDelegator != null) {
                return cbDelegator.clampViewPositionHorizontal(child, left, dx);
            }
            return super.clampViewPositionHorizontal(child, left, dx);
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            VdhCbDelegator cbDelegator = getDelegator(child);
            if (cbDelegator != null) {
                return cbDelegator.clampViewPositionVertical(child, top, dy);
            }
            return super.clampViewPositionVertical(child, top, dy);
        }
    }

    /**
     * Holds one captured view's drag state: its flags, the origin it slides back to, its last
     * dragged position and its slide-back timer. Extends Callback so the router can forward the
     * same methods to it.
     */
    public static class VdhCbDelegator extends ViewDragHelper.Callback {

        private View mCapturedView;
        private ViewDragHelper mViewDragHelper;
        private ViewDragHelper.Callback mPrincipal;

        /**
         * Static, so it is shared by every delegator in the process; set on the first capture of
         * any view and never reset.
         */
        private static boolean IS_DRAGED_AT_LEAST_ONCE;

        /**
         * Per-view flag that switches onLayout from recording the origin to re-applying the last
         * position.
         */
        private boolean mIsDragedAtLeastOnce;

        private boolean mIsAutoBackEnabled;

        private boolean mIsDragEdgeEnable;

        private boolean mIsDragVerticalEnabled;

        private boolean mIsDragHorizontalEnabled;

        private boolean mIsDragCaptureEnabled;

        /**
         * Target of the slide-back; written by initialize on each layout until the view is first
         * captured.
         */
        private Point mAutoBackOriginPos;

        /**
         * Updated on every position change, including settle steps, and restored after each layout
         * pass.
         */
        private Point mLastPos;

        private long mAutoBackDelayMillis;

        /**
         * Two seconds between release and the start of the slide-back.
         */
        public static final long DEFAULT_AUTO_BACK_DELAY_MILLIS = 2000L;

        /**
         * The runnable holds only weak references, so a pending message does not keep this
         * delegator alive.
         */
        private AutoBackRunnable<VdhCbDelegator> mAutoBackRunnable;

        public VdhCbDelegator(View capturedView, ViewDragHelper viewDragHelper) {
            mCapturedView = capturedView;
            mViewDragHelper = viewDragHelper;

            mAutoBackRunnable = new AutoBackRunnable<>(this);

            mIsDragedAtLeastOnce = false;

            mIsAutoBackEnabled = false;

            mAutoBackOriginPos = new Point(0, 0);
            mAutoBackDelayMillis = DEFAULT_AUTO_BACK_DELAY_MILLIS;

            mLastPos = new Point(0, 0);
        }

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // mIsDragCaptureEnabled starts false, so a delegator captures nothing until
            // addCapturedView copies the layout's flag; views that are not VISIBLE are never
            // captured.
            return mIsDragCaptureEnabled && (child.getVisibility() == View.VISIBLE);
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            super.onViewPositionChanged(changedView, left, top, dx, dy);

            // left and top are the new positions in parent coordinates.
            setLastPos(left, top);
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            super.onViewCaptured(capturedChild, activePointerId);

            if (!isDragedAtLeastOnce()) {
                IS_DRAGED_AT_LEAST_ONCE = true;
            }
            // From here on, onLayout restores mLastPos instead of moving the origin, so the origin
            // stays at the pre-drag position.
            mIsDragedAtLeastOnce = true;

            Log.i(TAG, "onViewCaptured(" + capturedChild.getTag(R.id.view_name) + ") !");

            // Grabbing the view again while a slide-back is pending cancels that message and hides
            // the countdown.
            if (mAutoBackRunnable.removeSelf(capturedChild)) {
                Log.i(TAG, "cancel the previous \"auto back animation\" schedule(" + capturedChild
                        .getTag(R.id.view_name) + " success !");
                hideProgress();
            }

            ViewGroup parent = (ViewGroup) capturedChild.getParent();
            if (parent != null) {
                // Reorders the children so the dragged view draws above its siblings; this
                // requests a layout, and onLayout then keeps the view at its dragged position.
                parent.bringChildToFront(capturedChild);
                parent.postInvalidate();
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            super.onViewReleased(releasedChild, xvel, yvel);

            Log.i(TAG,
                    "onViewReleased(" + releasedChild.getTag(R.id.view_name) + ") IsAutoBackEnabled = " + mIsAutoBackEnabled
                            + " !");

            final boolean isAutoBackEnabled = mIsAutoBackEnabled;

            if (isAutoBackEnabled) {
                // The same delay is passed to showProgress so a presenter can show a countdown of
                // matching length.
                mAutoBackRunnable.postDelayedSelf(releasedChild, mAutoBackDelayMillis);
                showProgress(mAutoBackDelayMillis);
            } else {
                // Allow the default behavior
                ViewGroup parent = (ViewGroup) releasedChild.getParent();
                // No settle is started, so the view stays where it was released.
                if (parent != null) {
                    parent.postInvalidate();
                }
            }
        }

        @Override
        public void onEdgeTouched(int edgeFlags, int pointerId) {
            super.onEdgeTouched(edgeFlags, pointerId);
        }

        @Override
        public void onEdgeDragStarted(int edgeFlags, int pointerId) {
            if (mIsDragEdgeEnable) {
            }
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Keeps left within paddingLeft and parent width minus child width; right padding is
            // not subtracted. Example: width 1080, padding 0, child 200 gives range 0 to 880, so
            // left -50 becomes 0 and 900 becomes 880.
            ViewGroup parent = (ViewGroup) child.getParent();
            if (parent != null) {
                if (mIsDragHorizontalEnabled) {
                    int leftBound = parent.getPaddingLeft();
                    int rightBound = parent.getWidth() - child.getWidth();

                    return Math.min(Math.max(left, leftBound), rightBound);
                } else {
                    // not allow user horizontal drag !!!
                    return child.getLeft();
                }
            }
            return super.clampViewPositionHorizontal(child, left, dx);
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            ViewGroup parent = (ViewGroup) child.getParent();
            if (parent != null) {
                if (mIsDragVerticalEnabled) {
                    int topBound = parent.getPaddingTop();
                    // Same clamping vertically: height 1920, padding 0, child 300 allows top 0 to
                    // 1620, so 1700 becomes 1620.
                    int bottomBound = parent.getHeight() - child.getHeight();

                    return Math.min(Math.max(top, topBound), bottomBound);
                } else {
                    // not allow user vertical drag !!!
                    return child.getTop();
                }
            }
            return super.clampViewPositionVertical(child, top, dy);
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            // Zero or negative when the child is at least as wide as the parent.
            ViewGroup parent = (ViewGroup) child.getParent();
            if (parent != null) {
                return parent.getWidth() - child.getWidth();
            }
            return super.getViewHorizontalDragRange(child);
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            ViewGroup parent = (ViewGroup) child.getParent();
            if (parent != null) {
                return parent.getHeight() - child.getHeight();
            }
            return super.getViewVerticalDragRange(child);
        }

        /**
         * Until this view has been captured, each layout re-records the laid-out position as the
         * auto-back origin. After that, the last dragged position is re-applied instead.
         */
        public final void onLayout() {
            if (!mIsDragedAtLeastOnce) {
                initialize();
            } else {
                reapplyCapturedViewPos();
            }
        }

        /**
         * Both points get the current laid-out position, so the next re-apply computes zero
         * offsets.
         */
        protected void initialize() {
            View capturedView = mCapturedView;

            final int FIRST_TIME_LEFT = capturedView.getLeft();
            final int FIRST_TIME_TOP = capturedView.getTop();

            setAutoBackOriginPos(FIRST_TIME_LEFT, FIRST_TIME_TOP);
            setLastPos(FIRST_TIME_LEFT, FIRST_TIME_TOP);
        }

        protected void reapplyCapturedViewPos() {
            View capturedView = mCapturedView;

            final Point lastPos = mLastPos;

            // Offset from the freshly laid-out position to the saved one. Example: laid out at
            // left 0 after a drag to 300 gives +300 and shifts the view right; if layout already
            // put it at 300, the offset is 0 and nothing moves.
            final int next2CurXOffset = lastPos.x - capturedView.getLeft();
            final int next2CurYOffset = lastPos.y - capturedView.getTop();

            if (next2CurXOffset != 0) {
                capturedView.offsetLeftAndRight(next2CurXOffset);
            }
            if (next2CurYOffset != 0) {
                capturedView.offsetTopAndBottom(next2CurYOffset);
            }

            if (next2CurXOffset != 0 || next2CurYOffset != 0) {
                Log.i(TAG, "onLayout() reapply vdh offsets: (" + capturedView.getTag(R.id.view_name) + " ) lastPos = " + lastPos
                        .toString());
            }
        }

        public void showProgress(final long timeMillis) {
            // Posted to the view's queue, so it runs on the UI thread; views not implementing
            // IProgressPresenter ignore it.
            mCapturedView.post(new Runnable() {
                @Override
                public void run() {
                    if (mCapturedView instanceof IProgressPresenter) {
                        ((IProgressPresenter) mCapturedView).showProgress(timeMillis);
                    }
                }
            });
        }

        public void hideProgress() {
            mCapturedView.post(new Runnable() {
                @Override
                public void run() {
                    if (mCapturedView instanceof IProgressPresenter) {
                        ((IProgressPresenter) mCapturedView).hideProgress();
                    }
                }
            });
        }

        /**
         * Slides toward mAutoBackOriginPos, not toward the view's current layout slot.
         * smoothSlideViewTo returns true when motion is needed, and the posted invalidate starts
         * the parent's computeScroll loop.
         */
        protected final void smoothSlideViewTo(View view) {
            Log.i(TAG, "smoothSlideViewTo( " + mCapturedView.getTag(R.id.view_name) + " ) mAutoBackOriginPos.x = "
                    + mAutoBackOriginPos.x + ", mAutoBackOriginPos.y = "
                    + mAutoBackOriginPos.y);
            JeLog.i(TAG, "smoothSlideViewTo( " + mCapturedView.getTag(R.id.view_name) + " ) mAutoBackOriginPos.x = "
                    + mAutoBackOriginPos.x + ", mAutoBackOriginPos.y = "
                    + mAutoBackOriginPos.y);
            if (mViewDragHelper.smoothSlideViewTo(view, mAutoBackOriginPos.x, mAutoBackOriginPos.y)) {
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null) {
                    parent.postInvalidate();
                }
            }
        }

        /**
         * Reports the shared helper's state, so it is true while any view of this layout is
         * settling.
         */
        public final boolean isAutoBackAniRunning() {
            return mViewDragHelper.getViewDragState() == ViewDragHelper.STATE_SETTLING;
        }

        /**
         * Reads the static flag, which any delegator may have set.
         */
        public static final boolean isDragedAtLeastOnce() {
            return IS_DRAGED_AT_LEAST_ONCE;
        }

        public void setLastPos(int x, int y) {
            mLastPos.set(x, y);
        }

        public Point getLastPos() {
            // Returns a copy, so callers cannot move the stored point.
            return new Point(mLastPos);
        }

        public void setAutoBackEnabled(boolean enabled) {
            mIsAutoBackEnabled = enabled;
        }

        public boolean getAutoBackEnabled() {
            return mIsAutoBackEnabled;
        }

        public void setAutoBackOriginPos(int x, int y) {
            Log.i(TAG, "setAutoBackOriginPos( " + mCapturedView.getTag(R.id.view_name) + " ) x = " + x + ", y = " + y);
            JeLog.i(TAG, "setAutoBackOriginPos( " + mCapturedView.getTag(R.id.view_name) + " ) x = " + x + ", y = " + y);
            mAutoBackOriginPos.set(x, y);
        }

        public Point getAutoBackOriginPos() {
            // Returns a copy, so callers cannot move the stored origin.
            return new Point(mAutoBackOriginPos);
        }

        public void setAutoBackDelayMillis(long delayMillis) {
            // Applies from the next release; a message already posted keeps its old delay.
            mAutoBackDelayMillis = delayMillis;
        }

        public long getAutoBackDelayMillis() {
            return mAutoBackDelayMillis;
        }

        public void setDragCaptureEnabled(boolean enabled) {
            mIsDragCaptureEnabled = enabled;
        }

        public void setDragEdgeEnable(boolean enable) {
            mIsDragEdgeEnable = enable;
        }

        public void setDragVerticalEnabled(boolean enabled) {
            mIsDragVerticalEnabled = enabled;
        }

        public void setDragHorizontalEnabled(boolean enabled) {
            mIsDragHorizontalEnabled = enabled;
        }
    }

    /**
     * The class implements {@link Runnable} to slide the released view back to its origin position after a
     * delay. It's encapsulation of {@link WeakReferenceHandler}.
     */
    @MainThread
    public static class AutoBackRunnable<DELEGATOR extends VdhCbDelegator> implements Runnable {

        /**
         * Message code; handleMessage and removeSelf also match the runnable as msg.obj, so only
         * this runnable's messages are run or removed.
         */
        private static final int MSG_AUTO_BACK = 7;

        private WeakReferenceHandler<AutoBackRunnable> mUIHandler;

        private WeakReference<DELEGATOR> mDelegator;
        private WeakReference<View> mReleasedChild;

        public AutoBackRunnable(DELEGATOR delegator) {
            mDelegator = new WeakReference<>(delegator);

            // Bound to the main looper, so run() always executes on the UI thread.
            mUIHandler = new WeakReferenceHandler<AutoBackRunnable>(AutoBackRunnable.this, Looper.getMainLooper()) {
                @Override
                protected void handleMessage(AutoBackRunnable reference, Message msg) {
                    // Runs only messages carrying this runnable as obj, as posted by
                    // postDelayedSelf.
                    if (msg.what == MSG_AUTO_BACK && msg.obj == reference) {
                        reference.run();
                    }
                }
            };
        }

        /**
         * Replaces the stored child, then queues one message. Since onViewCaptured removes a
         * pending message before each new release, only one is usually queued. Returns the
         * handler's send result.
         */
        public boolean postDelayedSelf(View releasedChild, long delayMillis) {
            setReleasedChild(releasedChild);
            Message msg = mUIHandler.obtainMessage(MSG_AUTO_BACK, this);
            return mUIHandler.sendMessageDelayed(msg, delayMillis);
        }

        /**
         * Returns true only when a matching message was queued and has now been removed; the view
         * argument is not read.
         */
        public boolean removeSelf(View view) {
            boolean result = false;
            if (mUIHandler.hasMessages(MSG_AUTO_BACK, this)) {
                mUIHandler.removeMessages(MSG_AUTO_BACK, this);
                result = true;
            }
            return result;
        }

        @Override
        public void run() {
            // If the delegator or the view has been collected, the slide-back is skipped.
            DELEGATOR delegator = mDelegator.get();
            View releasedChild = mReleasedChild.get();
            if (delegator != null && releasedChild != null) {
                delegator.smoothSlideViewTo(releasedChild);
            }
        }

        public void setReleasedChild(View releasedChild) {
            mReleasedChild = new WeakReference<>(releasedChild);
        }
    }

    /**
     * Optional interface for captured views that show the slide-back countdown; showProgress
     * receives the delay in milliseconds.
     */
    public interface IProgressPresenter {
        void showProgress(long delayMillis);

        void hideProgress();
    }
}
