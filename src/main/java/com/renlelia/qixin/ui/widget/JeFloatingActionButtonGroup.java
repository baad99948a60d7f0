/*
 * Keeps a set of floating action buttons in one FrameLayout and switches which one is visible by
 * index, with an optional scale-out/scale-in transition. Buttons enter mFabs through addFab or
 * through a rescan of direct children in setTabsFromPagerAdapter. The first button added becomes
 * selected and later ones are hidden. Clicks on any registered button go to the
 * OnFabSelectedListener list, while selection changes go through selectFab, which ViewPager page
 * changes drive. Indexes in mExcludeIndexs keep their button hidden on every switch, and the
 * nested OnPageChangeListener also hides the whole group on those pages.
 */
package com.renlelia.qixin.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build.VERSION_CODES;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;

import com.renlelia.qixin.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * JeFloatingActionButton 切换器
 * <p/>
 * useage: <br/> 1) manual: JeFloatingActionButtonGroup jeFabg = new JeFloatingActionButtonGroup(this); jeFabg.addFab(mFab1); jeFabg.addFab(mFab2);
 * jeFabg.addOnFabSelectedListener(new OnFabSelectedListener() { public void onFabSelected(JeFloatingActionButton fab) { ... } });
 * <p/>
 * 2) automatic: JeFloatingActionButtonGroup jeFabg = (JeFloatingActionButtonGroup) findViewById(R.id.... ); jeFabg.addOnFabSelectedListener(new OnFabSelectedListener() { ... });
 * jeFabg.setupWithViewPager(pager);
 */
public class JeFloatingActionButtonGroup extends FrameLayout {
	/**
	 * Sentinel value for mCurrentSelectedIndex, used at start and again after removeAllFabs clears
	 * the list.
	 */
	public static final int NO_SELECTED = -1;
	public static final String TAG = JeFloatingActionButtonGroup.class
			.getSimpleName();
	/**
	 * Total switch time: executeSwitchWithAnimation halves it, so each of the two scale animations
	 * gets 140 ms.
	 */
	private static final long SWITCH_ANIMATION_DEFAULT_DURATION = 280L;

	/**
	 * The position in this list is the selection index, and with a ViewPager it matches the page
	 * position.
	 */
	private List<JeFloatingActionButton> mFabs;
	/**
	 * Stays null until the first addOnFabSelectedListener call.
	 */
	private List<OnFabSelectedListener> mFabSelectedListeners;
	/**
	 * Indexes whose button is forced invisible on every switch; nothing here removes entries once
	 * they are added.
	 */
	private List<Integer> mExcludeIndexs;

	/**
	 * Selection index into mFabs. selectFab updates it only after the switch, so the switch
	 * methods still read the old index as the button to hide.
	 */
	private int mCurrentSelectedIndex = NO_SELECTED;

	private ScaleAnimation mSelectAnimation;
	private ScaleAnimation mSelectCenterAnimation;
	private ScaleAnimation mUnSelectAnimation;
	private DecelerateInterpolator mDecelerateInterpolator;
	private AccelerateInterpolator mAccelerateInterpolator;

	private OnPageChangeListener mOnPageChangeListener;

	public JeFloatingActionButtonGroup(Context context) {
		this(context, null);
	}

	public JeFloatingActionButtonGroup(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public JeFloatingActionButtonGroup(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs, defStyleAttr, 0);
	}

	@TargetApi(VERSION_CODES.LOLLIPOP)
	public JeFloatingActionButtonGroup(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * All fabs share these animation objects, so each switch replaces their listener. The scale
	 * animations pivot at the view centre (type 1 is Animation.RELATIVE_TO_SELF, pivot 0.5).
	 * mFabSelectedListeners is deliberately left null here.
	 */
	private void init(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {

		// select animation
		mSelectAnimation = new ScaleAnimation((float) 0.0, (float) 1.0,
				(float) 0.0, (float) 1.0, 1, (float) 0.5, 1, (float) 0.5);
		// Keeps full width and grows height from 30% to full.
		mSelectCenterAnimation = new ScaleAnimation((float) 1.0, (float) 1.0,
				(float) 0.3, (float) 1.0, 1, (float) 0.5, 1, (float) 0.5);
		// unselect animation
		mUnSelectAnimation = new ScaleAnimation((float) 1.0, (float) 0.0,
				(float) 1.0, (float) 0.0, 1, (float) 0.5, 1, (float) 0.5);

		mDecelerateInterpolator = new DecelerateInterpolator();
		mAccelerateInterpolator = new AccelerateInterpolator();

		// A capacity of 7 is only a sizing hint; the list grows past it.
		mFabs = new ArrayList<JeFloatingActionButton>(7);
		mExcludeIndexs = new ArrayList<Integer>(7);
	}

	/**
	 * Inflated children are not collected here; they are picked up later by
	 * setTabsFromPagerAdapter through addFabs.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	/**
	 * Scans direct children only, in child order, so fab order follows layout order; nested fabs
	 * and other views are skipped.
	 */
	private void addFabs() {
		int childCount = getChildCount();
		for (int index = 0; index < childCount; index++) {
			View childView = getChildAt(index);

			if (childView instanceof JeFloatingActionButton) {
				JeFloatingActionButton fab = (JeFloatingActionButton) childView;

				addFab(fab);
			}
		}
	}

	/**
	 * 动态添加JeFloatingActionButton
	 */
	public boolean addFab(JeFloatingActionButton fab) {
		// getResourceName throws Resources.NotFoundException when the fab has no resolvable id.
		fab.setTag(R.id.view_name,
				String.valueOf(getResources().getResourceName(fab.getId())));
		// Only the first fab added to an empty list is selected; each later one is hidden.
		return addFab(fab, mFabs.isEmpty());
	}

	/**
	 * Returns false for a fab already in the list (View equality is identity), leaving its
	 * visibility and listener untouched.
	 */
	private boolean addFab(JeFloatingActionButton fab, boolean setSelected) {
		boolean isAddSuccess = false;

		if (!mFabs.contains(fab)) {
			isAddSuccess = mFabs.add(fab);

			if (setSelected) {
				// Selection without animation: the fab is shown at once and its index becomes the
				// current one.
				selectFab(mFabs.indexOf(fab), false);
			} else {
				fab.setVisibility(View.INVISIBLE);
			}

			// Replaces any click listener the fab already had. A click only notifies listeners and
			// does not change the selection by itself.
			setListenerForFab(fab);
		}

		return isAddSuccess;
	}

	/**
	 * 获取指定的 JeFloatingActionButton
	 */
	public JeFloatingActionButton getFab(int fabIndex) {
		// An out-of-range index gives null instead of throwing.
		if (fabIndex >= 0 && fabIndex < mFabs.size()) {
			return mFabs.get(fabIndex);
		} else {
			return null;
		}
	}

	private void setListenerForFab(final JeFloatingActionButton fab) {
		fab.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				dispatchOnFabSelected(fab);
			}
		});
	}

	/**
	 * The argument is used only on first creation, so later calls return the same listener even if
	 * they pass a different dragFrameLayout.
	 */
	private OnPageChangeListener getOnPCLSingleInstance(
			DragFrameLayout dragFrameLayout) {
		if (null == mOnPageChangeListener) {
			mOnPageChangeListener = new OnPageChangeListener(this,
					dragFrameLayout);
		}
		return mOnPageChangeListener;
	}

	/**
	 * Each call registers another anonymous listener that is never removed, so calling this twice
	 * makes each page change call selectFab twice. The second call is a no-op.
	 */
	public void setupWithViewPager(ViewPager viewPager) {

		final PagerAdapter adapter = viewPager.getAdapter();

		if (adapter == null) {
			throw new IllegalArgumentException(
					"ViewPager does not have a PagerAdapter set");
		}

		// set Tabs from pager adapter
		setTabsFromPagerAdapter(adapter);

		// Page count equals fab count at this point, so every position maps to a fab.
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectFab(position);
			}
		});
	}

	public void setupWithViewPager(ViewPager viewPager,
			DragFrameLayout dragFrameLayout) {
		final PagerAdapter adapter = viewPager.getAdapter();

		if (adapter == null) {
			throw new IllegalArgumentException(
					"ViewPager does not have a PagerAdapter set");
		}

		// set Tabs from pager adapter
		setTabsFromPagerAdapter(adapter);

		// Removing the shared instance before adding it keeps it registered only once across
		// repeated calls.
		viewPager.removeOnPageChangeListener(getOnPCLSingleInstance(dragFrameLayout));
		viewPager.addOnPageChangeListener(getOnPCLSingleInstance(dragFrameLayout));
	}

	/**
	 * Clears the list and selection, then rescans the children, so the first child fab is selected
	 * again. The count check runs after the rescan: for example, 3 pages with 2 fabs throws, but
	 * the fabs stay added and selected.
	 */
	public void setTabsFromPagerAdapter(PagerAdapter adapter) {
		removeAllFabs();
		addFabs();

		if (adapter.getCount() != mFabs.size()) {
			throw new IllegalArgumentException(
					"ViewPager's page Count must equals FloatActionButtonGroup's fab count");
		}

		final int count = adapter.getCount();

		for (int i = 0; i < count; i++) {
			// tag each fab with its page title

			final JeFloatingActionButton fab = mFabs.get(i);

			if (fab != null) {
				String idName = getResources().getResourceName(fab.getId());

				// Overwrites the tag set by addFab. PagerAdapter.getPageTitle returns null by
				// default, which makes the tag end in "_null".
				fab.setTag(R.id.view_name, "Fab: " + idName + "_"
						+ adapter.getPageTitle(i));
			}
		}
	}

	/**
	 * 删除所有JeFloatingActionButton
	 */
	private void removeAllFabs() {
		// The views stay children and keep their click listeners and current visibility; only the
		// list and selection are reset.
		mFabs.clear();
		mCurrentSelectedIndex = NO_SELECTED;
	}

	/**
	 * notify fab selected listener
	 */
	private void dispatchOnFabSelected(JeFloatingActionButton fab) {
		// Listeners are called in the order they were added, and null entries are skipped. The
		// size is read once, so a listener added during dispatch is not called for this click.
		if (mFabSelectedListeners != null) {

			final int z = mFabSelectedListeners.size();
			for (int i = 0; i < z; i++) {
				final OnFabSelectedListener listener = mFabSelectedListeners
						.get(i);
				if (listener != null) {
					listener.onFabSelected(fab);
				}
			}
		}
	}

	/**
	 * Add a {@link OnFabSelectedListener} that will be invoked when a fab is clicked.
	 *
	 * @param listener
	 *            the listener to add
	 */
	public void addOnFabSelectedListener(OnFabSelectedListener listener) {
		if (mFabSelectedListeners == null) {
			mFabSelectedListeners = new ArrayList<OnFabSelectedListener>();
		}
		// Duplicates are allowed; a listener added twice is notified twice per click.
		mFabSelectedListeners.add(listener);
	}

	/**
	 * Remove the given {@link OnFabSelectedListener} that was previously added via
	 * {@link #addOnFabSelectedListener(JeFloatingActionButtonGroup.OnFabSelectedListener)}.
	 *
	 * @param listener
	 *            the listener to remove
	 */
	public void removeOnFabSelectedListener(OnFabSelectedListener listener) {
		if (mFabSelectedListeners != null) {
			// List.remove drops only the first matching entry.
			mFabSelectedListeners.remove(listener);
		}
	}

	/**
	 * Remove all previously added {@link OnFabSelectedListener}s.
	 */
	public void clearOnFabSelectedListeners() {
		if (mFabSelectedListeners != null) {
			mFabSelectedListeners.clear();
		}
	}

	/**
	 * 设置选中项
	 */
	public void selectFab(int expectIndex) {
		selectFab(expectIndex, true);
	}

	/**
	 * Ignores an out-of-range index and the current index. For example, with 3 fabs and 1
	 * selected, selectFab(3) and selectFab(1) do nothing, while selectFab(2) hides fab 1 and shows
	 * fab 2.
	 */
	public void selectFab(int expectIndex, boolean hasTransition) {
		// 如果参数错误或者是本次选中的项，直接返回
		if (!(expectIndex < 0 || expectIndex >= mFabs.size())
				&& mCurrentSelectedIndex != expectIndex) {
			switchFabTo(expectIndex, hasTransition);

			// Must follow the switch, because the switch methods use the old value to find the fab
			// to hide.
			mCurrentSelectedIndex = expectIndex;
		}
	}

	/**
	 * 进行预期项的选中
	 * 
	 * @param expectIndex
	 *            预期选中的项
	 * @param hasTransition
	 *            是否需要伴随切换动画
	 */
	protected void switchFabTo(int expectIndex, boolean hasTransition) {

		if (hasTransition) { // 有切换动画
			executeSwitchWithAnimation(expectIndex,
					SWITCH_ANIMATION_DEFAULT_DURATION);
		} else { // 无切换动画
			executeSwitchWithoutAnimation(expectIndex);
		}
	}

	public boolean isExcludeIndex(int expectIndex) {
		return mExcludeIndexs.contains(expectIndex);
	}

	/**
	 * Returns false if the index is already excluded. It takes effect on the next switch only; a
	 * fab that is visible now is not hidden.
	 */
	public boolean addExcludeIndex(int expectindex) {
		return isExcludeIndex(expectindex) ? false : mExcludeIndexs
				.add(expectindex);
	}

	/**
	 * Exclusion is checked first, so an excluded expectIndex stays hidden even though it becomes
	 * the current index.
	 */
	private void executeSwitchWithoutAnimation(int expectIndex) {
		int size = mFabs.size();
		for (int i = 0; i < size; i++) {
			JeFloatingActionButton fab = mFabs.get(i);

			if(isExcludeIndex(i)) {
				fab.setVisibility(View.INVISIBLE);
				continue;
			}

			// Dropping any running scale animation first keeps a half-finished transition from
			// being left on screen.
			if (i == mCurrentSelectedIndex) {
				fab.clearAnimation();
				fab.setVisibility(View.INVISIBLE);
			} else if (i == expectIndex) {
				fab.clearAnimation();
				fab.setVisibility(View.VISIBLE);
			} else {
				fab.setVisibility(View.INVISIBLE);
			}
		}

	}

	private void executeSwitchWithAnimation(int expectIndex, long duration) {
		// With 280 ms each animation gets 140 ms. Both start in the same pass, so the outgoing and
		// incoming fabs animate at the same time.
		long perDuration = duration / 2;
		int size = mFabs.size();
		for (int i = 0; i < size; i++) {
			JeFloatingActionButton fab = mFabs.get(i);

			if(isExcludeIndex(i)) {
				fab.setVisibility(View.INVISIBLE);
				continue;
			}

			// The old selection scales out and the new one scales in; every other fab is hidden
			// without animation.
			if (i == mCurrentSelectedIndex) {

				executeUnselectAnimation(perDuration, fab);

			} else if (i == expectIndex) {

				executeSelectAnimation(perDuration, fab);
			} else {
				fab.setVisibility(View.INVISIBLE);
			}
		}

	}

	/**
	 * Does nothing if the old fab is not visible.
	 */
	private void executeUnselectAnimation(long perDuration,
			final JeFloatingActionButton fab) {
		if (View.VISIBLE == fab.getVisibility()) { // only if fab visible
			fab.clearAnimation();

			fab.setVisibility(View.INVISIBLE);
			// The fab is hidden and raised above the incoming one, and onAnimationStart shows it
			// again for the scale-out. bringToFront also reorders the children, which a later
			// addFabs rescan will see.
			fab.bringToFront();
			postInvalidate();

			if (mUnSelectAnimation != null) {
				mUnSelectAnimation
						.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {

								fab.setVisibility(View.VISIBLE);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {

							}

							@Override
							public void onAnimationEnd(Animation animation) {

								fab.clearAnimation();
								// Ending hidden leaves only the incoming fab showing.
								fab.setVisibility(View.INVISIBLE);
							}
						});
				mUnSelectAnimation.setInterpolator(mAccelerateInterpolator);
				mUnSelectAnimation.setDuration(perDuration);
				fab.setAnimation(mUnSelectAnimation);
				mUnSelectAnimation.start();
			}
		}
	}

	/**
	 * Does nothing if the fab is already visible; otherwise it is shown at once and grows from
	 * zero size.
	 */
	private void executeSelectAnimation(long perDuration,
			final JeFloatingActionButton fab) {

		if (View.VISIBLE != fab.getVisibility()) {
			fab.clearAnimation();
			fab.setVisibility(View.VISIBLE);

			if (mSelectAnimation != null) {
				mSelectAnimation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

						fab.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						fab.clearAnimation();
						fab.setVisibility(View.VISIBLE);
					}
				});
				// The incoming fab decelerates and the outgoing one accelerates.
				mSelectAnimation.setInterpolator(mDecelerateInterpolator);
				mSelectAnimation.setDuration(perDuration);
				fab.setAnimation(mSelectAnimation);
				mSelectAnimation.start();
			}
		}
	}

	public interface OnFabSelectedListener {
		/**
		 * it will be called when fab selected
		 *
		 * @param fab
		 *            the fab selected
		 */
		void onFabSelected(JeFloatingActionButton fab);
	}

	/**
	 * A {@link ViewPager.OnPageChangeListener} class which contains the necessary calls back to the provided
	 * {@link JeFloatingActionButtonGroup} so that the {@link JeFloatingActionButtonGroup} can be updated when a page of the {@link ViewPager} is
	 * selected.
	 * 
	 * used: fabGroup.setupWithViewPager(viewPager, dragFrameLayout) or viewPager.addOnPageChangeListener(new OnPageChangeListener(jeFloatingActionButtonGroup,
	 * dragFrameLayout))
	 */
	public static class OnPageChangeListener implements ViewPager.OnPageChangeListener {
		/**
		 * Weak references stop the pager's listener from keeping the group or drag layout alive.
		 * Once either is collected, page selection does nothing.
		 */
		private final WeakReference<JeFloatingActionButtonGroup> mFabGroupRef;
		private final WeakReference<DragFrameLayout> mDragFrameLayoutRef;
		private int mScrollState;

		public OnPageChangeListener(JeFloatingActionButtonGroup fabgroup,
				DragFrameLayout dragFrameLayout) {
			mFabGroupRef = new WeakReference<JeFloatingActionButtonGroup>(
					fabgroup);
			mDragFrameLayoutRef = new WeakReference<DragFrameLayout>(
					dragFrameLayout);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			mScrollState = state;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			final JeFloatingActionButtonGroup fabg = mFabGroupRef.get();
			final DragFrameLayout dragFrameLayout = mDragFrameLayoutRef.get();

			if (fabg != null && dragFrameLayout != null) {

				// 选中某项JeFloatingActionButton
				onPageSelected(position, fabg, dragFrameLayout);
			}
		}

		/**
		 * Public, so a caller holding both views can run the same steps directly.
		 */
		public void onPageSelected(int position,
				JeFloatingActionButtonGroup fabg, DragFrameLayout dragFrameLayout) {
			fabg.selectFab(position);
			// Runs on every page selection, even when selectFab did nothing because the page was
			// already selected.
			dragFrameLayout.smoothSlideCaptureViewToOriginPos();
			// Hides the whole group, not one fab, on excluded pages; selectFab has already kept
			// that page's fab hidden.
			if(fabg.isExcludeIndex(position)) {
				fabg.setVisibility(View.INVISIBLE);
			} else {
				fabg.setVisibility(View.VISIBLE);
			}
		}
	}

}
