/*
 * Builds the news feed as one list of typed entries: a ports status row first, then a rate-the-app
 * row while the setting allows it, then one row per news item. Callers hand in data with setNews
 * and setPorts and then call rebuildEntries, which rebuilds mEntries and refreshes the list. Each
 * entry type has its own holder, created in onCreateViewHolder by its type constant. News items
 * the user has expanded are kept by id in a set shared by every NewsHolder, and that set survives
 * recreation through onSaveInstanceState and the constructor's Bundle.
 */
package ru.mibevia.parom.ui.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.norlavia.android.comments.Cmt;
import com.norlavia.android.commons.ui.GalleryActivity;
import com.norlavia.android.commons.ui.adapter.Entry;
import com.norlavia.android.commons.ui.adapter.EntryAdapter;
import com.norlavia.android.commons.ui.adapter.EntryHolder;
import com.norlavia.android.commons.util.Market;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import ru.mibevia.parom.R;
import ru.mibevia.parom.io.GA;
import ru.mibevia.parom.manager.SettingsManager;
import ru.mibevia.parom.model.news.News;
import ru.mibevia.parom.model.news.Port;
import ru.mibevia.parom.ui.util.OldPatterns;
import ru.mibevia.parom.ui.widget.AspectRatioImageView;

public class NewsAdapter extends EntryAdapter<NewsAdapter> {

    private static final String EXTRA_EXPANDED_NEWS = "expanded_news";

    private static final int TYPE_PORTS = 0;
    private static final int TYPE_NEWS = 1;
    private static final int TYPE_RATE_APP = 2;

    private List<News> news;
    private Port[] ports;
    /**
     * Ids of news items that show their full text; a news id stays in the set once added.
     */
    private Set<Integer> expandedNews;

    public NewsAdapter(Context context, @Nullable Bundle savedInstanceState) {
        // A non-null Bundle must hold the list written by onSaveInstanceState, which the assert
        // checks.
        if (savedInstanceState == null) {
            expandedNews = new HashSet<>();
        } else {
            ArrayList<Integer> list = savedInstanceState.getIntegerArrayList(EXTRA_EXPANDED_NEWS);
            assert list != null;
            expandedNews = new HashSet<>(list);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putIntegerArrayList(EXTRA_EXPANDED_NEWS, new ArrayList<>(expandedNews));
    }

    @Override
    protected NewsAdapter getData() {
        return this;
    }

    @Override
    public EntryHolder<NewsAdapter> onCreateViewHolder(ViewGroup parent, int viewType) {
        EntryHolder<NewsAdapter> holder = null;
        switch (viewType) {
            case TYPE_PORTS:
                holder = new PortsHolder(parent);
                break;
            case TYPE_NEWS:
                holder = new NewsHolder(parent);
                break;
            case TYPE_RATE_APP:
                holder = new RateAppHolder(parent);
                break;
        }
        return holder;
    }

    public void setNews(List<News> news) {
        this.news = news;
    }

    public void setPorts(Port[] ports) {
        this.ports = ports;
    }

    /**
     * setNews and setPorts must be called first: news is iterated without a null check and
     * PortsEntry reads two ports. The rate row goes between ports and news, so hiding it shifts
     * every news position by one.
     */
    public void rebuildEntries() {
        mEntries.clear();
        mEntries.add(new PortsEntry(TYPE_PORTS, ports));
        if (SettingsManager.getInstance().isShowRateApp()) {
            mEntries.add(new Entry(TYPE_RATE_APP));
        }
        for (News news : this.news) {
            mEntries.add(new NewsAdapter.NewsEntry(TYPE_NEWS, news));
        }
        notifyDataSetChanged();
    }

    private class PortsHolder extends EntryHolder<NewsAdapter> {

        TextView crimeaStatus;
        TextView caucasusStatus;
        TextView updateTime;

        public PortsHolder(ViewGroup parent) {
            super(R.layout.item_ports, parent);
            crimeaStatus = (TextView) findView(R.id.crimea_status);
            caucasusStatus = (TextView) findView(R.id.caucasus_status);
            updateTime = (TextView) findView(R.id.update_time);
        }

        @Override
        public void bind(int position, NewsAdapter adapter, Entry entry) {
            PortsEntry portsEntry = (PortsEntry) entry;
            Port crimea = portsEntry.crimea;
            Port caucasus = portsEntry.caucasus;

            crimeaStatus.setText(crimea.statusTime);
            caucasusStatus.setText(caucasus.statusTime);
            // Shows the later of the two update times; both are in seconds, as formatUpdateTime
            // expects.
            long updateTime = crimea.updateTime > caucasus.updateTime
                    ? crimea.updateTime : caucasus.updateTime;

            crimeaStatus.setBackgroundResource(getStatusDrawable(crimea.status));
            caucasusStatus.setBackgroundResource(getStatusDrawable(caucasus.status));

            this.updateTime.setText(formatUpdateTime(updateTime));
        }

        /**
         * Converts seconds to milliseconds, then measures against the time Cmt.remoteTime reports,
         * or the device clock when it returns -1. An update time at or after now leaves the count
         * at zero. Worked case: 150 minutes ago gives 150 / 60 = 2 in integer division, so the
         * hour form shows 2; 45 minutes ago stays in the minute form.
         */
        private String formatUpdateTime(long updateTime) {
            updateTime *= 1000;
            int minutesFromUpdate = 0;
            long currentTime = Cmt.remoteTime() == -1 ?
                    System.currentTimeMillis() : Cmt.remoteTime();
            if (currentTime > updateTime) {
                minutesFromUpdate = (int) ((currentTime - updateTime) / 60000);
            }
            return minutesFromUpdate == 0
                    ? "обновлено: только что"
                    : "обновлено: " + (minutesFromUpdate >= 60
                    ? Math.round(minutesFromUpdate / 60) + " ч."
                    : minutesFromUpdate + " мин.") + " назад";

        }

        /**
         * "medium" maps to yellow and "high" to red; any other status, unknown values included,
         * falls back to green.
         */
        private int getStatusDrawable(String status) {
            int drawable;
            switch (status) {
                case "medium":
                    drawable = R.drawable.port_yellow;
                    break;
                case "high":
                    drawable = R.drawable.port_red;
                    break;
                default:
                    drawable = R.drawable.port_green;
            }
            return drawable;
        }
    }

    private class NewsHolder extends EntryHolder<NewsAdapter> {

        /**
         * Each holder has its own formatters, and neither is shared between holders.
         */
        private SimpleDateFormat newsDateFormat = new SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.US);
        private SimpleDateFormat newsTimeFormat = new SimpleDateFormat("HH:mm", Locale.US);

        View important;
        TextView title;
        TextView subtitle;
        AspectRatioImageView image;
        TextView text;
        View moreBtn;

        public NewsHolder(ViewGroup parent) {
            super(R.layout.item_news, parent);

            important = findView(R.id.news_important);
            title = (TextView) findView(R.id.news_title);
            subtitle = (TextView) findView(R.id.news_subtitle);
            image = (AspectRatioImageView) findView(R.id.news_img);
            text = (TextView) findView(R.id.news_text);
            moreBtn = findView(R.id.news_more_btn);
        }

        @Override
        public void bind(int position, NewsAdapter adapter, Entry entry) {
            final News news = ((NewsEntry) entry).news;
            important.setVisibility(news.isImportant() ? View.VISIBLE : View.GONE);
            title.setText(news.title);
            String newsDate = getNewsDateTime(news);
            if (!TextUtils.isEmpty(news.sourceUrl)) {
                newsDate += " | " + news.getFormattedSrcUrl();
            }
            subtitle.setText(newsDate);

            if (!TextUtils.isEmpty(news.imageUrl)) {
                image.setVisibility(View.VISIBLE);
                // Ratio is height over width: a 600 by 400 image gives 400 / 600, about 0.67.
                // Missing or zero dimensions fall back to 0.66 so the view still has a height
                // before Picasso loads the image.
                if (news.imageWidth > 0 && news.imageHeight > 0) {
                    image.setAspectRatio((float) news.imageHeight / news.imageWidth);
                } else {
                    image.setAspectRatio(0.66f);
                }
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GA.event(R.string.ga_category_news, R.string.ga_news_gallery);
                        context.startActivity(GalleryActivity.newIntent(context, news.imageUrl));
                    }
                });
                Picasso.with(context).load(news.imageUrl).into(image);
            } else {
                image.setVisibility(View.GONE);
            }

            // An expanded item shows the full text with no button; otherwise the short text shows,
            // and the button only when there is full text to expand into.
            if (expandedNews.contains(news.id)) {
                text.setText(Html.fromHtml(news.fullText));
                moreBtn.setVisibility(View.GONE);
            } else {
                text.setText(Html.fromHtml(news.shortText));
                moreBtn.setVisibility(!TextUtils.isEmpty(news.fullText) ? View.VISIBLE : View.GONE);
            }

            // The mask call runs first because it clears existing URL spans; placed after the
            // pattern call it would remove the web links just added.
            Linkify.addLinks(text, Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
            Linkify.addLinks(text, OldPatterns.WEB_URL, "http://");

            moreBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GA.event(R.string.ga_category_news, R.string.ga_news_more);
                    // The position is read at click time rather than captured at bind, since
                    // entries above may have moved the row; notifyItemChanged then rebinds it with
                    // the full text.
                    NewsEntry newsEntry = (NewsEntry) mEntries.get(getAdapterPosition());
                    expandedNews.add(newsEntry.news.id);
                    notifyItemChanged(getAdapterPosition());
                }
            });
        }

        private String getNewsDateTime(News news) {
            // showTime is in seconds. Today and yesterday get a label with time only; any other
            // day gets the full date and time.
            final long timeMillis = news.showTime * 1000L;
            return DateUtils.isToday(timeMillis)
                    ? "Сегодня, " + newsTimeFormat.format(new Date(timeMillis))
                    : isYesterday(timeMillis)
                    ? "Вчера, " + newsTimeFormat.format(new Date(timeMillis))
                    : newsDateFormat.format(new Date(timeMillis));
        }

        /**
         * Subtracting one day through Calendar rolls over month and year, so on 1 March yesterday
         * is the last day of February.
         */
        public boolean isYesterday(long timeMillis) {
            Calendar yesterday = Calendar.getInstance();
            Calendar messageCal = Calendar.getInstance();
            messageCal.setTimeInMillis(timeMillis);
            yesterday.add(Calendar.DAY_OF_MONTH, -1);
            return yesterday.get(Calendar.YEAR) == messageCal.get(Calendar.YEAR)
                    && yesterday.get(Calendar.MONTH) == messageCal.get(Calendar.MONTH)
                    && yesterday.get(Calendar.DAY_OF_MONTH) == messageCal.get(Calendar.DAY_OF_MONTH);
        }
    }

    private class RateAppHolder extends EntryHolder<NewsAdapter>
            implements View.OnClickListener {

        /**
         * The whole row and the rate button both run onClick; the hide button only turns the row
         * off without opening the store.
         */
        public RateAppHolder(ViewGroup parent) {
            super(R.layout.item_news_rate, parent);
            itemView.setOnClickListener(this);
            findView(R.id.news_rate_btn).setOnClickListener(this);
            findView(R.id.news_rate_hide).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Turning the setting off before rebuildEntries is what makes the rebuild
                    // leave the row out.
                    SettingsManager.getInstance().setShowRateApp(false);
                    rebuildEntries();
                }
            });
        }

        @Override
        public void bind(int position, NewsAdapter adapter, Entry entry) {
        }

        @Override
        public void onClick(View v) {
            SettingsManager.getInstance().setShowRateApp(false);
            rebuildEntries();
            // The row is removed before the store page opens, so it is gone when the user returns.
            context.startActivity(Market.newAppPageIntent(context.getPackageName()));
        }
    }

    /**
     * Expects at least two ports: index 0 fills crimea and index 1 fills caucasus.
     */
    private class PortsEntry extends Entry {
        Port crimea;
        Port caucasus;

        public PortsEntry(int type, Port[] ports) {
            super(type);
            crimea = ports[0];
            caucasus = ports[1];
        }
    }

    private class NewsEntry extends Entry {
        News news;

        public NewsEntry(int type, News news) {
            super(type);
            this.news = news;
        }
    }

}
