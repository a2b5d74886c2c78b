/*
 * Shows a full-screen, swipeable gallery of comment image attachments, loaded in pages from a
 * repository that a subclass supplies along with the image to open first. The activity subscribes
 * to the repository in onResume and fetches around the start image. Each onSuccess merges the
 * returned items into the pager adapter's sorted list and positions the pager, and selecting a
 * page near the front fetches more. Page 0 is always an end page showing either a loading clock or
 * an end-reached marker, with image pages after it. Tapping any page toggles immersive mode
 * together with the author bar at the bottom.
 */
package com.norlavia.android.comments.chat.ui;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.util.SortedList;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.norlavia.android.comments.chat.CmtImagesRepository;
import com.norlavia.android.comments.chat.R;
import com.norlavia.android.comments.entity.CmtAttachComment;
import com.norlavia.android.comments.entity.CmtAttachViewerImage;
import com.norlavia.android.comments.util.LazyFetchResult;
import com.norlavia.android.commons.error.ErrorInfo;
import com.norlavia.android.commons.loader.LoadCallback;
import com.norlavia.android.commons.ui.PresenterActivity;
import com.norlavia.android.commons.ui.adapter.AdapterItem;
import com.norlavia.android.commons.util.DisplayUtils;

import java.util.Collection;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public abstract class CmtAttachViewerActivity<T extends CmtAttachViewerImage> extends PresenterActivity implements LoadCallback<T, LazyFetchResult<T>> {

	/**
	 * Bundle key for the current pager page; it is read back only by the first onSuccess after
	 * recreation.
	 */
	private final static String EXTRA_PAGER_POS = "pager_pos";

	private ViewPager pager;
	private Adapter adapter;
	private ViewGroup bottomView;
	private TextView userNameView;
	private T startImage;
	/**
	 * Kept from onCreate because the saved page can only be restored once the first result has
	 * filled the adapter.
	 */
	private Bundle savedState;
	private boolean hasMore;
	/**
	 * Set by the first onSuccess, so later results keep the visible image instead of jumping to
	 * the start image or the saved page.
	 */
	private boolean isInited;
	/**
	 * Starts true so that no page selection triggers a fetch before the first result arrives;
	 * onLoading sets it and onSuccess clears it.
	 */
	private boolean isLoading = true;
	private View decorView;
	private boolean isUIVisible = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		decorView = getWindow().getDecorView();
		startImage = getStartImage();
		savedState = savedInstanceState;
		setContentView(R.layout.cmt_activity_attach_viewer);
		pager = (ViewPager) findView(R.id.view_pager);
		bottomView = (ViewGroup) findView(R.id.bottom_view);
		int softButtonsHeight = getSoftButtonsHeight();
		// The bottom padding clears the navigation bar, because content is laid out under it; with
		// no soft buttons it falls back to 12dp. For example, 126px of soft buttons gives 126px of
		// padding.
		bottomView.setPadding(DisplayUtils.dpToPixels(12), 0, DisplayUtils.dpToPixels(12),
			softButtonsHeight == 0 ? DisplayUtils.dpToPixels(12) : softButtonsHeight);
		onCreateBottomViewContent(bottomView);
		pager.setBackgroundColor(Color.BLACK);
		pager.setAdapter(adapter = new Adapter());
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Loads more when the selected position is below 24, no fetch is in flight and the
				// last result reported more. The request is anchored on index 1, the first image
				// after the end page.
				if (!isLoading && hasMore && position + 1 < 25) {
					getRepoInstance().fetch(((ImageViewEntry) adapter.items.get(1)).attach);
				}
				// Position 0 is the end page, which has no attachment, so it passes null.
				onPageChanged(position, position > 0 ? ((ImageViewEntry) adapter.items.get(position)).attach : null);

			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		setTitle("");
	}

	/**
	 * onPageChanged writes to userNameView, so an override that does not set it must also override
	 * onPageChanged.
	 */
	protected void onCreateBottomViewContent(ViewGroup bottomView) {
		bottomView.removeAllViews();
		bottomView.addView(userNameView = new TextView(this));
		userNameView.setTextColor(Color.WHITE);
	}

	/**
	 * The bottom bar appears on image pages only while the UI is visible, and it is hidden on the
	 * end page. The entry's comment is cast to CmtAttachComment to read the author name.
	 */
	protected void onPageChanged(int position, @Nullable T entry) {
		if (entry != null) {
			if (isUIVisible())
				bottomView.setVisibility(View.VISIBLE);
			userNameView.setText(((CmtAttachComment) entry.comment).name);
		} else {
			bottomView.setVisibility(View.GONE);
		}
	}

	public boolean isUIVisible() {
		return isUIVisible;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Subscribing before fetching lets this activity receive the result of the fetch. onPause
		// undoes the subscription, and each resume fetches again from the start image.
		getRepoInstance().subscribe(this);
		getRepoInstance().fetch(startImage);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// Content is drawn behind the system bars without hiding them, so toggling to and from
			// immersive mode later does not resize the layout.
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			bottomView.setVisibility(View.VISIBLE);
			isUIVisible = true;
		}
	}

	@Override
	protected void onPause() {
		getRepoInstance().unsubscribe(this);
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(EXTRA_PAGER_POS, pager.getCurrentItem());
	}

	@Override
	public void onError(T attach, ErrorInfo errorInfo) {
	}

	@Override
	public void onSuccess(T attach, LazyFetchResult<T> result) {
		hasMore = result.hasMore;
		isLoading = false;

		if (!isInited) {
			if (savedState == null) {
				adapter.setData(result.items);
				// indexOf locates the entry through the SortedList compare and areItemsTheSame
				// callbacks, so a new wrapper around startImage matches the stored entry when the
				// image ids are equal.
				int firstElementPos = adapter.items.indexOf(new ImageViewEntry(Adapter.TYPE_IMAGE, startImage));
				pager.setCurrentItem(firstElementPos, false);
			} else {
				adapter.setData(result.items);
				pager.setCurrentItem(savedState.getInt(EXTRA_PAGER_POS));
			}
			isInited = true;
		} else {
			// On a later result the visible entry is remembered, the data is merged, and the pager
			// moves to that entry's new index without animation, so the user stays on the same
			// image.
			int currentPos = pager.getCurrentItem();
			// The end page has no entry, so the first image is the anchor and the pager lands one
			// page before it. For example, with [end, A, B] and the pager on 0, adding X and Y
			// that sort before A gives [end, X, Y, A, B]. A is then at index 3, so the pager moves
			// to 2, which shows Y.
			ImageViewEntry currentEntry = currentPos == 0 ? (ImageViewEntry) adapter.items.get(1)
					: (ImageViewEntry) adapter.items.get(currentPos);
			adapter.setData(result.items);
			if (currentPos == 0)
				pager.setCurrentItem(adapter.items.indexOf(currentEntry) - 1, false);
			else
				pager.setCurrentItem(adapter.items.indexOf(currentEntry), false);
		}
	}

	@Override
	public void onLoading(T attach) {
		isLoading = true;
		// This also rebinds the end page, so its clock or end marker follows hasMore.
		adapter.notifyDataSetChanged();
	}

	public void toggleUiVisibility() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			int systemUiVisibility = decorView.getSystemUiVisibility();
			// A set immersive flag means the bars are hidden, so this call shows them again;
			// otherwise it hides them.
			if ((systemUiVisibility & View.SYSTEM_UI_FLAG_IMMERSIVE) == View.SYSTEM_UI_FLAG_IMMERSIVE) {
				decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
				isUIVisible = true;
				bottomView.setVisibility(pager.getCurrentItem() == 0 ? View.GONE : View.VISIBLE);
			} else {
				decorView.setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_LAYOUT_STABLE
								| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
								| View.SYSTEM_UI_FLAG_FULLSCREEN
								| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_IMMERSIVE);
				isUIVisible = false;
				bottomView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Estimates the navigation bar height as the real screen height minus the usable display
	 * height. For example, 1920px minus 1794px gives 126. It returns 0 when the two heights match,
	 * and before Jelly Bean MR1, which lacks getRealMetrics.
	 */
	public int getSoftButtonsHeight() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			int height;
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int displayHeight = metrics.heightPixels;
			getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
			int windowHeightWithSoftButton = metrics.heightPixels;
			if (windowHeightWithSoftButton > displayHeight) {
				height = windowHeightWithSoftButton - displayHeight;
			} else {
				height = 0;
			}
			return height;
		} else {
			return 0;
		}
	}

	public abstract T getStartImage();

	public abstract CmtImagesRepository<T> getRepoInstance();

	/**
	 * The single end item always sorts first because TYPE_END is lower than TYPE_IMAGE, and images
	 * follow in the order of the attachment's own compareTo.
	 */
	private class Adapter extends PagerAdapter {

		/**
		 * Instantiated views, keyed by pager position.
		 */
		private SparseArray<View> views = new SparseArray<>();
		private SortedList<AdapterItem> items;
		private static final int TYPE_END = 0;
		private static final int TYPE_IMAGE = 1;

		public Adapter() {
			// The insert, remove, move and change callbacks are empty, so the pager learns of
			// changes only through notifyDataSetChanged.
			items = new SortedList<>(AdapterItem.class, new SortedList.Callback<AdapterItem>() {

				@Override
				public int compare(AdapterItem o1, AdapterItem o2) {
					if (o1.type == TYPE_IMAGE && o2.type == TYPE_IMAGE) {
						return ((ImageViewEntry) o1).attach.compareTo(((ImageViewEntry) o2).attach);
					} else if (o1.type < o2.type) {
						return -1;
					} else if (o1.type == o2.type) {
						return 0;
					} else {
						return 1;
					}
				}

				@Override
				public void onInserted(int position, int count) {
				}

				@Override
				public void onRemoved(int position, int count) {
				}

				@Override
				public void onMoved(int fromPosition, int toPosition) {
				}

				@Override
				public void onChanged(int position, int count) {
				}

				@Override
				public boolean areContentsTheSame(AdapterItem oldItem, AdapterItem newItem) {
					if (oldItem.type == TYPE_IMAGE && newItem.type == TYPE_IMAGE)
						return ((ImageViewEntry) oldItem).attach.image.id == ((ImageViewEntry) newItem).attach.image.id;
					else
						return false;
				}

				@Override
				public boolean areItemsTheSame(AdapterItem item1, AdapterItem item2) {
					// Images with equal ids are the same item, so SortedList.add replaces a
					// repeated image instead of adding it twice. The end item matches nothing.
					if (item1.type == TYPE_IMAGE && item2.type == TYPE_IMAGE)
						return ((ImageViewEntry) item1).attach.image.id == ((ImageViewEntry) item2).attach.image.id;
					else
						return false;
				}
			});
			// The end item is added once here and never removed, so getCount is at least 1.
			items.add(new AdapterItem(Adapter.TYPE_END));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			AdapterItem item = items.get(position);
			View view = null;
			switch (item.type) {
				case Adapter.TYPE_END:
					view = getEndView(container, null);
					break;
				case Adapter.TYPE_IMAGE:
					view = getImageView((ImageViewEntry) item, container, null);
					break;
			}
			views.put(position, view);
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			views.remove(position);
			container.removeView((View) object);
		}

		/**
		 * Given an existing view, this only rebinds it, which is how notifyDataSetChanged
		 * refreshes the end page without a container.
		 */
		private View getEndView(ViewGroup container, View view) {
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.cmt_item_attach_end, container, false);
			}
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleUiVisibility();
				}
			});
			view.findViewById(R.id.end_reached).setVisibility(hasMore ? View.GONE : View.VISIBLE);
			view.findViewById(R.id.stub_clock).setVisibility(hasMore ? View.VISIBLE : View.GONE);
			return view;
		}

		private View getImageView(final ImageViewEntry item, ViewGroup container, View view) {
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.cmt_item_attach_img, container, false);
			}
			PhotoView photoView = ((PhotoView) view.findViewById(R.id.photo_view));
			final View stubClock = view.findViewById(R.id.stub_clock);
			// The clock stub stays visible until Picasso reports that the image has loaded, and it
			// remains visible if the load fails.
			Picasso.with(CmtAttachViewerActivity.this).load(item.attach.image.high).into(photoView, new Callback() {
				@Override
				public void onSuccess() {
					stubClock.setVisibility(View.GONE);
				}

				@Override
				public void onError() {
				}
			});
			photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
				@Override
				public void onPhotoTap(View view, float x, float y) {
					toggleUiVisibility();
				}

				@Override
				public void onOutsidePhotoTap() {
					toggleUiVisibility();
				}
			});
			return view;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			// Keys are pager positions, and the end item always sits at position 0, which equals
			// TYPE_END. This lookup therefore finds the live end view and rebinds it to the
			// current hasMore.
			if (views.indexOfKey(Adapter.TYPE_END) > -1) {
				getEndView(null, views.get(Adapter.TYPE_END));
			}
		}

		public void setData(Collection<T> data) {
			items.beginBatchedUpdates();
			for (T entry : data) {
				items.add(new ImageViewEntry(Adapter.TYPE_IMAGE, entry));
			}
			items.endBatchedUpdates();
			notifyDataSetChanged();
		}
	}

	/**
	 * Wraps one attachment for the pager; every caller shown passes TYPE_IMAGE.
	 */
	private class ImageViewEntry extends AdapterItem {

		public T attach;

		public ImageViewEntry(int type, T item) {
			super(type);
			this.attach = item;
		}
	}

}
