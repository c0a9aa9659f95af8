/*
 * Search-suggestion item for the floating search view. It carries display text taken from a
 * Category and a flag marking it as a history entry. Only the text is parcelled, so the category
 * and the flag do not survive a trip through a Parcel.
 */
package com.bellafen.app.util;

import android.os.Parcel;
import android.os.Parcelable;

public class SearchSuggestion implements com.arlib.floatingsearchview.a.a.a_2 {

    private String text;
    private Category category;
    private boolean history;

    /**
     * Copies the name at construction, so a later change to the category does not change the text
     * that a() returns.
     */
    public SearchSuggestion(Category color) {
        this.category = color;
        this.text=category.getName();
    }

    public void setHistory(boolean isHistory){
        history = isHistory;
    }

    public boolean getHistory(){
        return history;
    }

    @Override
    public String a() {
        return this.text;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.text);
    }

    /**
     * Reads back the single string that writeToParcel wrote. The category stays null and history
     * stays false.
     */
    public SearchSuggestion(Parcel source) {
        this.text=source.readString();
    }

    public static final Parcelable.Creator<SearchSuggestion> CREATOR=new Parcelable.Creator() {

        @Override
        public Object createFromParcel(Parcel parcel) {
            return fromParcel(parcel);
        }

        @Override
        public Object[] newArray(int i) {
            return newSuggestionArray(i);
        }

        public SearchSuggestion fromParcel(Parcel in) {
            return new SearchSuggestion(in);
        }

        public SearchSuggestion[] newSuggestionArray(int size) {
            return new SearchSuggestion[size];
        }
    };

    /**
     * b hands out the shared CREATOR so that the suggestion can be rebuilt from a Parcel.
     */
    @Override
    public Parcelable.Creator b() {
        return this.CREATOR;
    }


}
