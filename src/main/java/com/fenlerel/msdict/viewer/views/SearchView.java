/*
 * A horizontal bar of a single-line text field and a camera button, built in code. Every text
 * change is forwarded to the query listener as it happens, including changes made by setQuery and
 * clearText. setQuery can also submit through the main activity, and clearText calls the close
 * listener after emptying the field. The activity and both listeners are optional; each is checked
 * for null at the moment it is used.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.os.LocaleList;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;

import java.util.Locale;

/**
 * The search field of the toolbar with its camera button. Each change of its text goes to the
 * OnQueryTextListener; a submitted query, unless empty, is searched by the search activity.
 */
public class SearchView extends LinearLayout {
    private final EditText field;
    private final Button cameraButton;
    private MainActivity searchActivity;
    private OnQueryTextListener onQueryTextListener;
    private OnCloseListener onCloseListener;

    public interface OnQueryTextListener {
        boolean onQueryTextChanged(String newText);
    }

    public interface OnCloseListener {
        boolean onClose();
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        field = new EditText(context);
        field.setSingleLine();
        // Zero width with weight 1 lets the field take all the room the button leaves.
        addView(field, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        cameraButton = new Button(context);
        cameraButton.setText(R.string.btn_camera);
        addView(cameraButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This fires for programmatic setText as well as typing, so setQuery("dog", false)
                // still reaches the listener with "dog". The listener's boolean result is ignored.
                if (onQueryTextListener != null) {
                    onQueryTextListener.onQueryTextChanged(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void setSearchActivity(MainActivity activity) {
        searchActivity = activity;
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        onQueryTextListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        onCloseListener = listener;
    }

    public void setOnCameraClickListener(OnClickListener listener) {
        cameraButton.setOnClickListener(listener);
    }

    public void setImeOptions(int options) {
        field.setImeOptions(options);
    }

    public void setQueryHint(CharSequence hint) {
        field.setHint(hint);
    }

    /** The keyboard is asked for the search language. */
    public void setLanguage(String language) {
        if (language != null) {
            // A null language leaves any earlier hint locales in place.
            field.setImeHintLocales(new LocaleList(new Locale(language)));
        }
    }

    public CharSequence getQuery() {
        return field.getText();
    }

    public void setQuery(String query, boolean submit) {
        field.setText(query);
        // Moves the cursor to the end of the new text.
        field.setSelection(field.length());
        // Submission needs text, so setQuery("", true) only empties the field. searchCurrentQuery
        // takes no argument, so it runs only after the text is already in place.
        if (submit && searchActivity != null && field.length() > 0) {
            searchActivity.searchCurrentQuery();
        }
    }

    /** Empties the field, which closes the search. */
    public void clearText() {
        // Setting "" calls the query listener with an empty string before the close listener runs.
        field.setText("");
        if (onCloseListener != null) {
            onCloseListener.onClose();
        }
    }
}
