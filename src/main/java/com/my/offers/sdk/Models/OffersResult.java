/*
 * Gson model of an offers response: a list of offer items, integer callback, mode and reject
 * fields, and display strings for currency, bottom text and two task titles. Each OfferItem holds
 * its texts, icon, link, price, package name, integer type and developer name.
 */
package com.my.offers.sdk.Models;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OffersResult {
    @SerializedName("data")
    public List<OfferItem> data;
    @SerializedName("callback")
    public int callback;
    @SerializedName("mode")
    public int mode;
    @SerializedName("currency")
    public String currency;
    @SerializedName("bottom_text")
    public String bottom_text;
    @SerializedName("all_task_title")
    public String all_task_title;
    @SerializedName("extra_task_title")
    public String extra_task_title;
    @SerializedName("reject")
    public int reject;

    /**
     * A non-static inner class, so code that builds one directly needs an enclosing OffersResult
     * instance.
     */
    public class OfferItem {
        @SerializedName("title")
        public String title;
        @SerializedName("icon")
        public String icon;
        /**
         * An Android Bitmap kept beside the icon string, not a plain JSON value like the other
         * fields.
         */
        @SerializedName("loadedIcon")
        public Bitmap loadedIcon;
        @SerializedName("description")
        public String description;
        @SerializedName("offer_id")
        public String offer_id;
        @SerializedName("url")
        public String url;
        @SerializedName("price")
        public int price;
        @SerializedName("package_name")
        public String package_name;
        @SerializedName("type")
        public int type;
        @SerializedName("task_description")
        public String task_description;
        @SerializedName("task_title")
        public String task_title;
        @SerializedName("key_word")
        public String key_word;
        @SerializedName("developer_name")
        public String developer_name;
    }

}
