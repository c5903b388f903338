/*
 * Compound input field that inflates a layout holding a TextInputLayoutM, an AutoCompleteTextView
 * and a clean button, then configures them from the EditTextMtrip styled attributes. Listeners
 * keep the clean button visible only while the field has focus and three or more characters.
 * Tapping the button clears the text, and every edit is forwarded to an optional
 * OnTextChangeListener. Subclasses swap the layout by overriding getLayout(), which must supply
 * views with the same ids. In the layout editor nothing is inflated, so the child fields stay
 * null.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.design.widget.TextInputLayoutM;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.app.ui.resources.StyledAttributes.Styleable;
import com.lybianspider.guide.libya.R;
import com.velbevik.tools.UiHelper;

public class EditTextAutoCompleteTVMtrip extends LinearLayout {

    private AutoCompleteTextView textField;
    private View cleanButton;
    private View.OnClickListener cleanClickListener;
    private OnTextChangeListener textChangeListener;
    private TextInputLayoutM inputLayout;

    public EditTextAutoCompleteTVMtrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    public EditTextAutoCompleteTVMtrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public EditTextAutoCompleteTVMtrip(Context context) {
        super(context);
        initView(context, null);
    }

    private void initView(Context context, AttributeSet attrs) {
        // Layout-editor branch: only a red placeholder with a minimum size is shown, and no child
        // views are created.
        if(isInEditMode()) {
            this.setBackgroundColor(Color.RED);
            this.setMinimumHeight(60);
            this.setMinimumWidth(150);
        } else {
            LayoutInflater
                    .from(context)
                    .inflate(getLayout(), this, true);
            inputLayout = (TextInputLayoutM) findViewById(R.id.textFieldTIL);
            textField = (AutoCompleteTextView) findViewById(R.id.textFieldET);
            // Suggestions start only once three characters have been typed.
            textField.setThreshold(3);

            int l;
            // Attributes are read only when inflated from XML; the one-argument constructor passes
            // null and keeps the layout's own settings.
            if (attrs!=null) {
                TypedArray a = context.obtainStyledAttributes(attrs, Styleable.EditTextMtrip, 0, 0);

                // With no input type set, the field keeps its current input type, so the soft
                // keyboard text input stays on.
                int inputType = a.getInt(8, textField.getInputType());
                textField.setInputType(inputType);

                String hint = a.getString(4);
                inputLayout.setHint(hint);

                // Line counts default to -1 (not set), so only values of zero or more override the
                // layout.
                l = a.getInt(5, -1);
                if (l >= 0)
                    textField.setLines(l);
                l = a.getInt(6, -1);
                if (l >= 0)
                    textField.setMinLines(l);

                inputLayout.setHint(a.getString(4));
                // A missing value (-1) or zero is ignored by applyMaxLength.
                int maxLength = a.getInt(7, -1);
                applyMaxLength(maxLength, textField);

                // The TypedArray must be recycled after the last read and not used afterwards.
                a.recycle();
            }

            cleanButton = findViewById(R.id.cleanTextFieldITV);
            // The button starts hidden; the watcher and the focus listener below are the only code
            // that shows it.
            cleanButton.setVisibility(INVISIBLE);

            textField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // s.length() > 2 matches hasEnoughText: "ab" keeps the button hidden, "abc"
                    // shows it while the field is focused.
                    cleanButton.setVisibility(textField.hasFocus() && s.length()>2?VISIBLE:INVISIBLE);

                    // Runs after every edit, including the clear done by the clean button.
                    if(textChangeListener != null)
                        textChangeListener.onTextChanged2(s);
                }
            });

            cleanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The external listener runs before the text is cleared, so it can still read
                    // the old text; the clear then fires the watcher, which hides the button
                    // because the length drops to 0.
                    if(cleanClickListener != null)
                        cleanClickListener.onClick(v);

                    textField.setText("");
                    UiHelper.focusEditText(textField);
                }
            });

            textField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(cleanButton == null)
                        return;
                    // On gaining focus the button reappears only if enough text is already there;
                    // losing focus always hides it.
                    if(hasFocus && hasEnoughText())
                        cleanButton.setVisibility(VISIBLE);
                    else
                        cleanButton.setVisibility(INVISIBLE);
                }
            });

        }
    }

    /**
     * setFilters replaces any existing filters with one length cap, so a value of 20 limits input
     * to 20 characters; zero or negative leaves the filters untouched.
     */
    private static void applyMaxLength(int maxLength, EditText editText) {
        if(maxLength <= 0)
            return;
        editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
    }

    /**
     * True for three or more characters, and false when the field was never created.
     */
    public final boolean hasEnoughText() {
        return textField != null && getText() != null && getText().toString().length() > 2;
    }

    /**
     * Called from initView during construction, so an override runs before the subclass's own
     * fields are initialized and must not rely on them.
     */
    protected int getLayout() {
        return R.layout.edit_field_auto_complete_mtrip;
    }

    public Editable getText() {
        return textField.getText();
    }

    public void setText(String text) {
        if(textField != null)
            textField.setText(text);
    }

    public void setHint(String hint) {
        inputLayout.setHint(hint);
        // Removes hint of EditText, because a TextInputLayout hint has been attached to it.
        textField.setHint("");
    }

    @Override
    public void setEnabled(boolean enabled) {
        textField.setEnabled(enabled);
        cleanButton.setEnabled(enabled);
    }

    public void setError(String text) {
        textField.setError(text);
    }

    public EditText getEditText() {
        return textField;
    }

    /**
     * Runs on each clean-button tap, before the field is emptied.
     */
    public void setCleanBtnOnClickListener(OnClickListener listener) {
        cleanClickListener = listener;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        textField.setOnItemClickListener(onItemClickListener);
    }

    /**
     * The bound demands an adapter that is both a ListAdapter and Filterable, as
     * AutoCompleteTextView.setAdapter requires.
     */
    public <T extends ListAdapter & Filterable> void setAdapter(T adapter) {
        textField.setAdapter(adapter);
    }

    public void setOnTextChange(OnTextChangeListener listener) {
        textChangeListener = listener;
    }

    /**
     * Receives the field's Editable after each change.
     */
    public interface OnTextChangeListener {
        void onTextChanged2(Editable s);
    }

}
