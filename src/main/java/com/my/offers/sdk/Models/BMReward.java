/*
 * Gson-mapped reward record: an integer amount with its currency and a text field.
 */
package com.my.offers.sdk.Models;

import com.google.gson.annotations.SerializedName;

public class BMReward {
    @SerializedName("amount")
    public int amount;
    @SerializedName("currency")
    public String currency;
    @SerializedName("text")
    public String text;
}
