/*
 * Opens and closes a list group with a height animation on each of its on-screen child rows.
 * Expanding adds the rows at once and, after the next layout pass, grows them from near zero to
 * their measured height. Collapsing shrinks the rows first and hides the group only when the last
 * row's animation ends. Each row's own layout height is put back when its animation ends. The
 * adapter base class routes the list's child calls to getRealChildView and getRealChildrenCount.
 */
package com.aa.widget;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView that opens and closes a group by animating the height of its rows.
 */
public class AnimatedExpandableListView extends ExpandableListView {

	/**
	 * Length in milliseconds of every row animation; all rows of a group share it, so they end
	 * together.
	 */
	private static final int	ANIMATION_DURATION	= 300;

	public AnimatedExpandableListView(Context aContext) {
		super(aContext);
	}

	public AnimatedExpandableListView(Context aContext, AttributeSet aAttrs) {
		super(aContext, aAttrs);
	}

	public AnimatedExpandableListView(Context aContext, AttributeSet aAttrs, int aDefStyle) {
		super(aContext, aAttrs, aDefStyle);
	}

	public boolean expandGroupWithAnimation(final int aGroupPos) {
		// The group is expanded first and the animation is posted, so it runs after the list has
		// laid out the new child rows that animateRows looks for.
		boolean retVal = expandGroup(aGroupPos);
		post(new Runnable() {
			@Override
			public void run() {
				animateRows(aGroupPos, true, null);
			}
		});
		return retVal;
	}

	public boolean collapseGroupWithAnimation(final int aGroupPos) {
		// When rows are animated, the last row's end callback collapses the group, so the rows
		// stay in the list while they shrink.
		boolean animated = animateRows(aGroupPos, false, new Runnable() {
			@Override
			public void run() {
				collapseGroup(aGroupPos);
			}
		});
		// With no visible rows nothing animates and the group collapses at once; otherwise true is
		// returned before the collapse has happened.
		return animated || collapseGroup(aGroupPos);
	}

	/**
	 * Animates the visible rows of the group; aOnEnd runs once they are done. Returns false when
	 * the group shows no rows.
	 */
	private boolean animateRows(int aGroupPos, boolean aExpand, Runnable aOnEnd) {
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < getChildCount(); i++) {
			// getChildAt(i) is the row at flat position getFirstVisiblePosition() + i, so only
			// rows now on screen are checked; group headers and other groups' children are
			// skipped.
			long pos = getExpandableListPosition(getFirstVisiblePosition() + i);
			if (getPackedPositionType(pos) == PACKED_POSITION_TYPE_CHILD && getPackedPositionGroup(pos) == aGroupPos) {
				rows.add(getChildAt(i));
			}
		}
		for (int i = 0; i < rows.size(); i++) {
			// Only the last row carries aOnEnd, so the callback runs once per call.
			rows.get(i).startAnimation(new HeightAnimation(rows.get(i), aExpand, i == rows.size() - 1 ? aOnEnd : null));
		}
		return !rows.isEmpty();
	}

	private static class HeightAnimation extends Animation {
		private final View		iRow;
		private final boolean	iExpand;
		private final int		iHeight;
		private final int		iOldHeight;

		HeightAnimation(View aRow, boolean aExpand, final Runnable aOnEnd) {
			iRow = aRow;
			iExpand = aExpand;
			iOldHeight = aRow.getLayoutParams().height;
			// Measures at the parent's exact width with no height limit to get the row's full
			// natural height: the height an expanding row grows to and a collapsing row starts
			// from.
			aRow.measure(MeasureSpec.makeMeasureSpec(((View) aRow.getParent()).getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			iHeight = aRow.getMeasuredHeight();
			setDuration(ANIMATION_DURATION);
			setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation aAnimation) {
				}

				@Override
				public void onAnimationRepeat(Animation aAnimation) {
				}

				@Override
				public void onAnimationEnd(Animation aAnimation) {
					// Puts back the height the row had in its layout params before the animation,
					// so a reused row does not keep the last animated height.
					iRow.getLayoutParams().height = iOldHeight;
					iRow.requestLayout();
					if (aOnEnd != null) {
						aOnEnd.run();
					}
				}
			});
		}

		@Override
		protected void applyTransformation(float aTime, Transformation aTransformation) {
			// Height follows the interpolated time: with iHeight 120, a collapse at aTime 0.25
			// gives 120 * 0.75 = 90 and an expand gives 30; the floor of 1 keeps the value from
			// reaching 0.
			iRow.getLayoutParams().height = Math.max(1, (int) (iHeight * (iExpand ? aTime : 1 - aTime)));
			iRow.requestLayout();
		}
	}

	/**
	 * Serves the list's children through getRealChildView and getRealChildrenCount.
	 */
	public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

		/**
		 * Subclasses supply children here; getChildView and getChildrenCount are final and only
		 * forward to these two.
		 */
		public abstract View getRealChildView(int aGroupPosition, int aChildPosition, boolean aIsLastChild, View aConvertView, ViewGroup aParent);

		public abstract int getRealChildrenCount(int aGroupPosition);

		@Override
		public final View getChildView(int aGroupPosition, int aChildPosition, boolean aIsLastChild, View aConvertView, ViewGroup aParent) {
			return getRealChildView(aGroupPosition, aChildPosition, aIsLastChild, aConvertView, aParent);
		}

		@Override
		public final int getChildrenCount(int aGroupPosition) {
			return getRealChildrenCount(aGroupPosition);
		}
	}
}
