/*
 * Gson model for one category entry that exposes only the string read from the JSON "name" field.
 */
package com.bellafen.app.util;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Category {
    @SerializedName("name")
    @Expose
    private String name;

    public String getName() {
        return name;
    }

}
