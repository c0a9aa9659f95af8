package com.bellafen.app.util;

public class Category {
    @com.e.a.a.c_2(a = "name")
    @com.e.a.a.a_2
    private String name;

    public String getName() {
        return name;
    }

}
