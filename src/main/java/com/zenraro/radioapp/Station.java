/*
 * Holds one station as parsed by Gson from JSON, with category helpers that fold blank or "other"
 * values into "Other".
 */
package com.zenraro.radioapp;

import com.google.gson.annotations.SerializedName;

public class Station {
    @SerializedName("name")
    public String name = "";

    @SerializedName("logo")
    public String logo = "";

    @SerializedName("url")
    public String url = "";

    @SerializedName("category")
    public String category = "";

    @SerializedName("type")
    public int type = 0;

    public int index;

    public String getCategory() {
        // Whitespace is stripped before the comparison, so " O ther " and "OTHER" both become
        // "Other".
        if (category == null || category.trim().equals("") || category.replaceAll("\\s", "").toLowerCase().equals("other")) {
            return "Other";
        } else {
            return category.trim();
        }
    }

    public String getShortCategory() {
        if (category == null || category.trim().equals("") || category.replaceAll("\\s", "").toLowerCase().equals("other")) {
            return "Other";
        } else {
            // A trimmed category over 26 characters keeps its first 25 characters, trimmed again,
            // plus "..". A 30-character category therefore ends up at most 27 characters long.
            return category.trim().length() > 26 ? category.trim().substring(0, 25).trim() + ".." : category.trim();
        }
    }
}
