/*
 * Paged help walkthrough: a ViewPager with five inflated layouts and a circle indicator, over a
 * background whose colour blends between PAGE_COLORS entries as the user swipes. On Lollipop and
 * later the status bar follows the same colour. Opening the screen marks the help as shown in
 * SettingsManager. The from_drawer extra relabels the close button at once, while other launches
 * relabel it only when the last page is selected.
 */
package ru.mibevia.parom.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import ru.mibevia.parom.R;
import ru.mibevia.parom.io.GA;
import ru.mibevia.parom.manager.SettingsManager;
import ru.mibevia.parom.ui.widget.CirclePageIndicator;

public class HelpActivity extends AppCompatActivity {

    private static final String EXTRA_FROM_DRAWER = "from_drawer";

    /**
     * One colour per page, indexed by pager position; the length must stay equal to the adapter
     * count of five, because the scroll listener reads position + 1.
     */
    private static final int[] PAGE_COLORS = new int[]{
            0xff88c7ff, 0xff692657, 0xffe54b4b, 0xff534b8d, 0xff6189b4
    };

    private TextView mCloseBtn;
    private ColorDrawable backgroundDrawable;

    public static Intent newIntent(Context context, boolean fromDrawer) {
        Intent intent = new Intent(context, HelpActivity.class);
        intent.putExtra(EXTRA_FROM_DRAWER, fromDrawer);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        // Recorded as soon as the screen is created, before any page is viewed.
        SettingsManager.getInstance().setIsHelpShown(true);
        View container = findViewById(R.id.container);
        ViewPager pager = (ViewPager) findViewById(R.id.help_pager);
        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.help_pager_indicator);
        mCloseBtn = (TextView) findViewById(R.id.help_close);

        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        pager.setAdapter(new Adapter());
        indicator.setViewPager(pager);
        // A single drawable instance is kept so the scroll listener can recolour it in place
        // instead of replacing the background.
        backgroundDrawable = new ColorDrawable(PAGE_COLORS[pager.getCurrentItem()]);
        // setBackground exists from Jelly Bean on; older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            container.setBackground(backgroundDrawable);
        } else {
            container.setBackgroundDrawable(backgroundDrawable);
        }

        if (isFromDrawer()) {
            mCloseBtn.setText("Закрыть");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(PAGE_COLORS[pager.getCurrentItem()]);
        }
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Each channel is blended linearly from the current page's colour to the next
                // page's colour by positionOffset; for example, red going from 100 to 200 at
                // offset 0.25 gives 100 + (int)(100 * 0.25) = 125. The last page is skipped
                // because it has no next colour and position + 1 would run past the array.
                if (position != PAGE_COLORS.length - 1) {

                    int prevColor = PAGE_COLORS[position];
                    int nextColor = PAGE_COLORS[position + 1];
                    int red = Color.red(prevColor) +
                            (int) ((Color.red(nextColor) - Color.red(prevColor)) * positionOffset);
                    int green = Color.green(prevColor) +
                            (int) ((Color.green(nextColor) - Color.green(prevColor)) * positionOffset);
                    int blue = Color.blue(prevColor) +
                            (int) ((Color.blue(nextColor) - Color.blue(prevColor)) * positionOffset);

                    int color = Color.argb(255, red, green, blue);
                    backgroundDrawable.setColor(color);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        getWindow().setStatusBarColor(color);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Only launches not made from the drawer relabel the button, and only on the last
                // page; drawer launches already got their label in onCreate.
                if (!isFromDrawer() && position == (PAGE_COLORS.length - 1)) {
                    mCloseBtn.setText("Поехали!");
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // no-op
            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
        GA.screen(R.string.ga_screen_help);
    }

    private boolean isFromDrawer() {
        return getIntent().getBooleanExtra(EXTRA_FROM_DRAWER, false);
    }

    private class Adapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Fixed at five to match the five layouts in instantiateItem and the entries of
            // PAGE_COLORS.
            return 5;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page object is the inflated view returned from instantiateItem, so comparing it
            // with the view is enough.
            return view.equals(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            int layoutId;
            switch (position) {
                case 0:
                    layoutId = R.layout.item_help_page1;
                    break;
                case 1:
                    layoutId = R.layout.item_help_page2;
                    break;
                case 2:
                    layoutId = R.layout.item_help_page3;
                    break;
                case 3:
                    layoutId = R.layout.item_help_page4;
                    break;
                case 4:
                    layoutId = R.layout.item_help_page5;
                    break;
                default:
                    // Cannot be reached while getCount stays at five.
                    throw new IllegalArgumentException("no layout for pos=" + position);
            }

            View page = LayoutInflater.from(container.getContext())
                    .inflate(layoutId, container, false);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem added, using the object that instantiateItem
            // returned.
            container.removeView((View) object);
        }
    }
}
