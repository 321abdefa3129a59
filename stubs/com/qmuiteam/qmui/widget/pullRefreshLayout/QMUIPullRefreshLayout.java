/*
 * Stand-in for QMUI 1.x's pull-to-refresh layout
 * (com.qmuiteam.qmui.widget.pullRefreshLayout.QMUIPullRefreshLayout; Maven Central only has the
 * androidx 2.x line): a ViewGroup around one child (the target, e.g. a ListView). Dragging down
 * while the target is at its top moves the target with the finger; let go after at least 64dp and
 * onRefresh is called, and the target stays moved until finishRefresh.
 */
package com.qmuiteam.qmui.widget.pullRefreshLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.qmuiteam.qmui.util.QMUIDisplayHelper;

public class QMUIPullRefreshLayout extends ViewGroup {

    public interface OnPullListener {
        void onMoveTarget(int offset);

        void onMoveRefreshView(int offset);

        void onRefresh();
    }

    private OnPullListener mListener;
    private final int mTouchSlop;
    private final int mRefreshOffset;
    private float mDownY;
    private boolean mDragging;
    private boolean mRefreshing;

    public QMUIPullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mRefreshOffset = QMUIDisplayHelper.dp2px(context, 64);
    }

    public void setOnPullListener(OnPullListener listener) {
        mListener = listener;
    }

    public void finishRefresh() {
        mRefreshing = false;
        moveTarget(0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(getPaddingLeft(), getPaddingTop(),
                    r - l - getPaddingRight(), b - t - getPaddingBottom());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (getTarget() == null || mRefreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfPulled(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getTarget() == null || mRefreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                startDragIfPulled(ev);
                if (mDragging) {
                    moveTarget((int) Math.max(0, ev.getY() - mDownY));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    if (ev.getY() - mDownY >= mRefreshOffset) {
                        mRefreshing = true;
                        moveTarget(mRefreshOffset);
                        if (mListener != null) {
                            mListener.onRefresh();
                        }
                    } else {
                        moveTarget(0);
                    }
                }
                return true;
        }
        return false;
    }

    private View getTarget() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    /**
     * A drag starts once the finger has gone down further than the touch slop while the target
     * cannot scroll up any more.
     */
    private void startDragIfPulled(MotionEvent ev) {
        if (!mDragging && ev.getY() - mDownY > mTouchSlop && !getTarget().canScrollVertically(-1)) {
            mDragging = true;
        }
    }

    private void moveTarget(int offset) {
        View target = getTarget();
        if (target == null) {
            return;
        }
        target.setTranslationY(offset);
        if (mListener != null) {
            mListener.onMoveTarget(offset);
        }
    }
}
