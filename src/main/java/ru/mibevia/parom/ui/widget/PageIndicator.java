package ru.mibevia.parom.ui.widget;

import android.support.v4.view.ViewPager;

/**
 * A PageIndicator is responsible to show an visual indicator on the total views
 * number and the current visible view.
 */
public interface PageIndicator	extends ViewPager.OnPageChangeListener
{
	/**
	 * Bind the PageIndicator to the given ViewPager.
	 */
	void setViewPager(ViewPager view);

	/**
	 * Bind the PageIndicator to the given ViewPager with an initial position.
	 */
	void setViewPager(ViewPager view, int initialPosition);

	/**
	 * Moves to the given page of the bound ViewPager.
	 */
	void setCurrentItem(int item);

	/**
	 * The indicator itself is the pager's page listener, so outside listeners are registered here
	 * to receive events.
	 */
	void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
	/**
	 * Notify that the data set of the adapter has changed.
	 */
	void notifyDataSetChanged();
}
