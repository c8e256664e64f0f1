/*
 * Pages its children sideways: each visible child is laid out one parent width after the last, and
 * the group scrolls its own content to show one page. Touch moves scroll the view directly, held
 * between the first and last page. On release, the fling speed or the half-page rule picks a page,
 * and snapToScreen animates there with a Scroller that computeScroll steps through frame by frame.
 * mCurScreen is the page that snapping last chose, and the listener hears only when it changes.
 */
package com.brabeno.myView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.brabeno.myListener.OnViewChangeListener;

/**
 * 引导页的横向分页布局：子View并排，每个占满整个宽度，滑动后停在某一页
 */
public class IntroScrollLayout extends ViewGroup {

	private static final int SNAP_VELOCITY = 600;// 翻页的最小速度（像素/秒）

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mCurScreen = 0;// 当前页
	/**
	 * The distance in pixels a finger must move sideways before a touch counts as a drag and is
	 * taken away from the children.
	 */
	private int mTouchSlop;
	private float mLastMotionX;
	/**
	 * Tells onInterceptTouchEvent whether to take the gesture; it is cleared on up and cancel.
	 */
	private boolean mIsBeingDragged = false;
	private OnViewChangeListener mOnViewChangeListener;

	public IntroScrollLayout(Context context) {
		this(context, null);
	}

	public IntroScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Every child is measured at exactly the group's width, while heights get the parent's
		// spec unchanged; the group itself takes whatever sizes the specs carry.
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidthSpec, heightMeasureSpec);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int childLeft = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				// GONE children take no page slot, so the pages are the visible children placed in
				// order.
				child.layout(childLeft, 0, childLeft + width, child.getMeasuredHeight());
				childLeft += width;
			}
		}
		// 尺寸变化后保持在当前页
		if (mScroller.isFinished()) {
			// Skipped while a snap animation runs, so the animation is not cut off. For example,
			// page 2 at width 720 jumps to x=1440.
			scrollTo(mCurScreen * width, 0);
		}
	}

	@Override
	public void computeScroll() {
		// computeScrollOffset returns true while the Scroller animation is still going. Each frame
		// applies the new offset and asks for another draw, which calls computeScroll again until
		// the animation ends.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The mask removes the pointer-index bits so the action can be compared with the plain
		// constants.
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			// 正在滚动时直接接管；静止的点击交给子View
			mIsBeingDragged = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			// Once the sideways distance from the down point passes the slop, the gesture belongs
			// to this layout. Resetting mLastMotionX keeps the first move handled in onTouchEvent
			// from jumping by the slop distance.
			if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
				mIsBeingDragged = true;
				mLastMotionX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			break;
		}
		// Returning true sends the rest of the gesture to onTouchEvent and a cancel to the child
		// that had it.
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null) {
			// Obtained lazily for each gesture and released again on up or cancel.
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		float x = event.getX();

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				// A touch during a snap stops the animation where it is, so the finger picks up
				// the page from its current offset.
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// A finger moving left gives a positive deltaX, which scrolls toward later pages.
			int deltaX = (int) (mLastMotionX - x);
			mLastMotionX = x;
			// 不超出第一页和最后一页
			int maxScroll = Math.max(0, (getChildCount() - 1) * getWidth());
			// Clamp example: three pages 720 wide give maxScroll 1440, so scrollX 1400 with deltaX
			// 100 stops at 1440. With no children, maxScroll is 0.
			int target = Math.max(0, Math.min(maxScroll, getScrollX() + deltaX));
			scrollTo(target, 0);
			break;
		case MotionEvent.ACTION_UP:
			// Units of 1000 give pixels per second to compare with SNAP_VELOCITY; a positive value
			// means the finger moved right.
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			// A fast flick moves one page from mCurScreen, not from the nearest page, and only if
			// that page exists; otherwise the half-page rule decides.
			if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {
				// 向右快速滑动，前一页
				snapToScreen(mCurScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
				// 向左快速滑动，后一页
				snapToScreen(mCurScreen + 1);
			} else {
				snapToDestination();
			}
			releaseVelocityTracker();
			mIsBeingDragged = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			snapToDestination();
			releaseVelocityTracker();
			mIsBeingDragged = false;
			break;
		}
		return true;
	}

	private void releaseVelocityTracker() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	/**
	 * 滑过半页则翻页，否则回到原页
	 */
	private void snapToDestination() {
		int screenWidth = getWidth();
		if (screenWidth <= 0) {
			return;
		}
		// Adding half a width rounds to the nearest page: at width 720, scrollX 350 gives
		// (350+360)/720 = 0, and scrollX 370 gives 1.
		snapToScreen((getScrollX() + screenWidth / 2) / screenWidth);
	}

	/**
	 * 滚动到指定页，页码变化时通知监听器
	 */
	public void snapToScreen(int whichScreen) {
		// Indices out of range are clamped. With no children the upper bound is -1, so the result
		// is page 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = whichScreen * getWidth() - getScrollX();
		if (delta != 0) {
			// The duration is 2 ms per pixel, capped at 800 ms: 300 px takes 600 ms, and a full
			// 720 px page takes 800 ms.
			mScroller.startScroll(getScrollX(), 0, delta, 0, Math.min(Math.abs(delta) * 2, 800));
		}
		// The listener is told when the animation starts, not when it ends.
		if (whichScreen != mCurScreen) {
			mCurScreen = whichScreen;
			if (mOnViewChangeListener != null) {
				mOnViewChangeListener.OnViewChange(mCurScreen);
			}
		}
		// The redraw calls computeScroll, which drives the animation started above.
		invalidate();
	}

	/**
	 * Holds a single listener; a later call replaces it, and null stops the calls.
	 */
	public void SetOnViewChangeListener(OnViewChangeListener listener) {
		mOnViewChangeListener = listener;
	}
}
