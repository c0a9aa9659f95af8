// Stand-in for com.arlib.floatingsearchview.suggestions.model.SearchSuggestion (obfuscated as a.a.a_2).
package com.arlib.floatingsearchview.a.a;

import android.os.Parcelable;

public interface a_2 extends Parcelable {

    /** getBody: the text shown for the suggestion */
    String a();

    /** getCreator */
    Parcelable.Creator b();
}
