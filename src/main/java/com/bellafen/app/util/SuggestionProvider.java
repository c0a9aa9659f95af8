/*
 * Turns the saved search history into suggestions. The history JSON from UserSession.getHistory is
 * parsed by Gson into Category objects and reversed, so the latest entries come first, into the
 * shared static list. Both public entry points reload that list before use. getRecentSuggestions
 * returns the first entries marked as history, and filterSuggestions prefix-matches the query
 * through an Android Filter and hands the matches to a listener.
 */
package com.bellafen.app.util;

import android.content.Context;
import android.widget.Filter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SuggestionProvider {
    /**
     * The list is replaced by each refresh, so it only ever reflects the history as of the latest
     * call.
     */
    private static List<Category> categories = new ArrayList<>();

    public interface SuggestionListener {
        void onResults(List<SearchSuggestion> results);
    }

    public static List<SearchSuggestion> getRecentSuggestions(Context context, int limit) {
        refreshCategories(context);

        List<SearchSuggestion> suggestionList = new ArrayList<>();
        // limit must not exceed the number of saved entries; for example, with 3 entries and limit
        // 5, categories.get(3) throws IndexOutOfBoundsException.
        for (int i = 0; i < limit; ++i) {
            SearchSuggestion suggestion=new SearchSuggestion(categories.get(i));
            suggestion.setHistory(true);
            suggestionList.add(suggestion);
        }
        return suggestionList;
    }

    public static void filterSuggestions(Context context, String query, final SuggestionListener listener) {
        refreshCategories(context);
        // Filter runs performFiltering on a worker thread and publishResults on the UI thread, so
        // the listener is called on the UI thread after the match.
        new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<SearchSuggestion> suggestionList = new ArrayList<>();
                // A null or empty query yields an empty list, not the whole history.
                if (constraint != null && constraint.length() != 0) {
                    for (Category color : categories) {
                        // The match ignores case and looks only at the start of the name, so the
                        // query "ca" matches "Cats" and "CAR" but not "Orca".
                        if (color.getName().toUpperCase().startsWith(constraint.toString().toUpperCase())) {
                            suggestionList.add(new SearchSuggestion(color));
                        }
                    }
                }
                FilterResults results = new FilterResults();
                results.values = suggestionList;
                results.count = suggestionList.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (listener != null) {
                    listener.onResults((List<SearchSuggestion>) results.values);
                }
            }
        }.filter(query);
    }

    /**
     * Reloads the cached categories, most recent first.
     */
    private static void refreshCategories(Context context) {
        String jsonString = loadCachedJson(context);
        categories = reverseList(parseCategories(jsonString));
    }

    public static String loadCachedJson(Context context){
        String jsonString = UserSession.getHistory();
        return jsonString;
    }

    /**
     * Builds a new list in reverse order, so [a, b, c] becomes [c, b, a]. A null list, which
     * parseCategories returns when there is no saved JSON, gives an empty list.
     */
    public static List<Category> reverseList(List<Category> list){
        List<Category> revList = new ArrayList<>();
        if( list != null){
            for(int i = 0; i < list.size(); i++){
                revList.add(list.get(list.size() - i - 1));
            }
        }
        return revList;
    }

    /**
     * Gson needs the TypeToken to keep the List<Category> element type, which would otherwise be
     * lost to erasure.
     */
    private static List<Category> parseCategories(String jsonString) {
        Gson gson = new Gson();
        Type collectionType = new TypeToken<List<Category>>(){}.getType();
        return gson.fromJson(jsonString, collectionType);
    }
}
