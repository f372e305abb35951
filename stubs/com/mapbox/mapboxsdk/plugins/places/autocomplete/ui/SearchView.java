// Stand-in for the Mapbox places plugin com.mapbox.mapboxsdk.plugins.places.autocomplete.ui.SearchView: a back
// button and the search field (id R.id.edittext_search); the fragment listens to both.
package com.mapbox.mapboxsdk.plugins.places.autocomplete.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.jallalio.gpsfaker.R;

public class SearchView extends LinearLayout {

    public interface QueryListener {
        void onQueryChange(CharSequence charSequence);
    }

    public interface BackButtonListener {
        void onBackButtonPress();
    }

    private final EditText searchEditText;
    private QueryListener queryListener;
    private BackButtonListener backButtonListener;

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        ImageButton back = new ImageButton(context);
        back.setImageResource(android.R.drawable.ic_menu_revert);
        back.setContentDescription("Back");
        back.setOnClickListener(v -> {
            if (backButtonListener != null) backButtonListener.onBackButtonPress();
        });
        addView(back, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        searchEditText = new EditText(context);
        searchEditText.setId(R.id.edittext_search);
        searchEditText.setSingleLine(true);
        searchEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        searchEditText.setHint("Search");
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (queryListener != null) queryListener.onQueryChange(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        addView(searchEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public void setQueryListener(QueryListener queryListener) {
        this.queryListener = queryListener;
    }

    public void setBackButtonListener(BackButtonListener backButtonListener) {
        this.backButtonListener = backButtonListener;
    }
}
