/*
 * Search screen with an input box, a suggestion list and a ViewPager of three result fragments
 * (videos, users, tags) behind a SmartTabLayout. Focusing or editing the box refreshes the
 * suggestions from SuggestionProvider. The search button, the keyboard's search action and a
 * tapped suggestion all lead to search. search saves the term with UserSession, hides the
 * suggestions and the keyboard, and passes the trimmed term to each result fragment found through
 * its static getInstance. Back first dismisses visible suggestions and only then leaves.
 */
package com.bellafen.app.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.a.d_2;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bellafen.app.R;
import com.bellafen.app.fragments.SearchRecyclerFragment;
import com.bellafen.app.fragments.SearchTabFragment;
import com.bellafen.app.fragments.SearchUserFragment;
import com.bellafen.app.util.SearchSuggestion;
import com.bellafen.app.util.SuggestionProvider;
import com.bellafen.app.util.UserSession;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.a.a.b_2;
import com.ogaclejapan.smarttablayout.a.a.c_2;

import java.util.List;

import org.json.JSONException;

/**
 * Search box with the search history as suggestions, and three result tabs: videos, users, tags.
 */
public class SearchActivity extends d_2 {
    private EditText searchInput;
    private ListView suggestionList;
    private ArrayAdapter<String> suggestionAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        g().a("搜索");
        g().a(0.0F);
        g().a(true);

        b_2 adapter = new b_2(f(), c_2.a(this)
                .a("视频", SearchRecyclerFragment.class)
                .a("用户", SearchUserFragment.class)
                .a("标签", SearchTabFragment.class)
                .a());
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        // All three pages must exist, because a search goes to each of them.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(adapter);
        ((SmartTabLayout) findViewById(R.id.smart_tab)).setViewPager(viewPager);

        suggestionList = (ListView) findViewById(R.id.lv_suggestions);
        suggestionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        suggestionList.setAdapter(suggestionAdapter);
        suggestionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // setText fires afterTextChanged and can show the list again; search then clears
                // the focus and hides it.
                String key = suggestionAdapter.getItem(position);
                searchInput.setText(key);
                searchInput.setSelection(key.length());
                search(key);
            }
        });

        searchInput = (EditText) findViewById(R.id.et_search);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed; other actions return false so the default
                // handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(searchInput.getText().toString());
                    return true;
                }
                return false;
            }
        });
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The list is shown only while the box has focus; losing focus hides it.
                if (hasFocus) {
                    updateSuggestions();
                } else {
                    suggestionList.setVisibility(View.GONE);
                }
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit refreshes the suggestions, so the list follows the text as it is
                // typed.
                updateSuggestions();
            }
        });
        findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(searchInput.getText().toString());
            }
        });
        // showSuggestions shows the list only while the box has focus, so this lets suggestions
        // appear without a tap.
        searchInput.requestFocus();
    }

    /**
     * Shows the history: all of it for an empty box, else the entries starting with the text.
     */
    private void updateSuggestions() {
        // Trimming makes a box holding only spaces count as empty.
        String query = searchInput.getText().toString().trim();
        if (query.length() == 0) {
            // An empty box lists recent entries, up to the count from UserSession.
            showSuggestions(SuggestionProvider.getRecentSuggestions(this, UserSession.getHistoryCount()));
        } else {
            SuggestionProvider.filterSuggestions(this, query, new SuggestionProvider.SuggestionListener() {
                @Override
                public void onResults(List<SearchSuggestion> results) {
                    showSuggestions(results);
                }
            });
        }
    }

    private void showSuggestions(List<SearchSuggestion> suggestions) {
        // Clearing first means each call replaces the list rather than adding to it.
        suggestionAdapter.clear();
        for (SearchSuggestion suggestion : suggestions) {
            suggestionAdapter.add(suggestion.a());
        }
        // Filter results may arrive after a search has already taken the focus away.
        boolean show = searchInput.hasFocus() && !suggestionAdapter.isEmpty();
        // An empty result hides the list instead of showing an empty box.
        suggestionList.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void search(String key) {
        // A term of only spaces does nothing: it is neither saved nor searched.
        key = key.trim();
        if (key.length() == 0) {
            return;
        }
        try {
            // A failure to save the term is only logged; the search still runs.
            UserSession.addToHistory(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Clearing the focus also hides the list through the focus listener; it is hidden
        // explicitly here as well.
        searchInput.clearFocus();
        suggestionList.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        // A fragment whose getInstance returns null gets no search.
        if (SearchRecyclerFragment.getInstance() != null) {
            SearchRecyclerFragment.getInstance().search(key);
        }
        if (SearchUserFragment.getInstance() != null) {
            SearchUserFragment.getInstance().search(key);
        }
        if (SearchTabFragment.getInstance() != null) {
            SearchTabFragment.getInstance().search(key);
        }
    }

    @Override
    public void onBackPressed() {
        // The first Back removes the focus, which closes the suggestions; the next Back leaves the
        // screen.
        if (suggestionList.getVisibility() == View.VISIBLE) {
            searchInput.clearFocus();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up button closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
