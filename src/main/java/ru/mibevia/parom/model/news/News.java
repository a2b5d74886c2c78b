/*
 * Gson-mapped news item with display helpers: an importance check, a short source host for
 * captions, and ordering by show time.
 */
package ru.mibevia.parom.model.news;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

public class News implements Comparable<News>{

    @SerializedName("id")
    public int id;

    @SerializedName("title")
    public String title;

    @SerializedName("brief")
    public String shortText;

    @SerializedName("text")
    public String fullText;

    @SerializedName("image_url")
    public String imageUrl;

    @SerializedName("image_width")
    public int imageWidth;

    @SerializedName("image_height")
    public int imageHeight;

    @SerializedName("source_url")
    public String sourceUrl;

    @SerializedName("importance")
    public String importance;

    @SerializedName("show_time")
    public long showTime;

    /**
     * Case-sensitive: only the exact string "high" counts, and a null importance gives false.
     */
    public boolean isImportant() {
        return "high".equals(importance);
    }

    public String getFormattedSrcUrl() {
        String formattedUrl = sourceUrl;
        if (formattedUrl.startsWith("http://")) {
            formattedUrl = formattedUrl.substring("http://".length());
        } else if (formattedUrl.startsWith("https://")) {
            formattedUrl = formattedUrl.substring("https://".length());
        }
        if (formattedUrl.startsWith("www.")) {
            formattedUrl = formattedUrl.substring("www.".length());
        }
        int trim_position = formattedUrl.indexOf("/");

        if (trim_position != -1) {
            formattedUrl = formattedUrl.substring(0, trim_position);
        }

        return formattedUrl;
    }

    /**
     * Orders by ascending showTime, so sorting puts the smallest showTime first; equal times
     * compare as 0.
     */
    @Override
    public int compareTo(@NonNull News another) {
        if (this.showTime < another.showTime) {
            return -1;
        } else if (this.showTime == another.showTime) {
            return 0;
        } else {
            return 1;
        }
    }
}
