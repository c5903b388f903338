/*
 * Compound text field that inflates a layout with a TextInputLayoutM, an EditText, a separator and
 * a clean button, and applies the EditTextMtrip styled attributes. It exposes pass-through
 * setters, many of which guard against a missing field. The clean button stays hidden until the
 * field is focused and holds three or more characters. Tapping it notifies an optional listener,
 * empties the field and refocuses it. The tap and focus logic sits in the static
 * onCleanButtonClick and onTextFieldFocusChange methods, which read the package-private fields
 * directly. In the layout editor only a red placeholder is shown and the child fields stay null.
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
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.ui.resources.StyledAttributes.Styleable;
import com.lybianspider.guide.libya.R;
import com.velbevik.tools.UiHelper;

public class EditTextMtrip extends LinearLayout {

    /**
     * Package-private so same-package code such as the static handlers below can reach it; null in
     * the layout editor.
     */
    EditText textField;
    private TextInputLayoutM inputLayout;
    View cleanButton;
    View.OnClickListener cleanClickListener;

    public EditTextMtrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    public EditTextMtrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public EditTextMtrip(Context context) {
        super(context);
        initView(context, null);
    }

    private void initView(Context context, AttributeSet attrs) {
        if(isInEditMode()) {
            // textField is not assigned yet at this point, so setText's null check makes this call
            // do nothing.
            this.setText("edit_mode");
            this.setBackgroundColor(Color.RED);
            this.setMinimumHeight(60);
            this.setMinimumWidth(150);
        } else {
            LayoutInflater
                    .from(context)
                    .inflate(getLayout(), this, true);
            inputLayout = (TextInputLayoutM) findViewById(R.id.textFieldTIL);
            textField = (EditText) findViewById(R.id.textFieldET);

            if (attrs!=null) {
                TypedArray a = context.obtainStyledAttributes(attrs, Styleable.EditTextMtrip, 0, 0);

                // Falls back to the field's current input type when the attribute is absent.
                int inputType = a.getInt(8, textField.getInputType());
                textField.setInputType(inputType);

                // The default 0 equals Gravity.NO_GRAVITY, so without the attribute the layout's
                // gravity is kept.
                int gravity = a.getInt(3, 0);
                if(gravity != Gravity.NO_GRAVITY)
                    textField.setGravity(gravity);

                int l = a.getInt(5, -1);
                if (l >= 0)
                    textField.setLines(l);
                l = a.getInt(6, -1);
                if (l >= 0)
                    textField.setMinLines(l);

                // Zero means no value was given; only a non-zero value replaces the layout's IME
                // options.
                int imeOptions = a.getInt(9, 0);
                if(imeOptions != 0)
                    textField.setImeOptions(imeOptions);

                // The separator is shown by default and removed from layout only when the
                // attribute is explicitly false.
                boolean showSeparator = a.getBoolean(10, true);
                if(!showSeparator) {
                    findViewById(R.id.separatorIV).setVisibility(GONE);
                }

                // The value is in pixels and is applied as pixels; sizes of four or less,
                // including the -1 default, are skipped.
                float textSize = a.getDimensionPixelSize(1, -1);
                if(textSize> 4) {
                    textField.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }
                int textColor = a.getColor(2, -1);
                if(textColor != -1) {
                    textField.setTextColor(textColor);
                }

                // The hint goes to the TextInputLayoutM rather than the EditText.
                inputLayout.setHint(a.getString(4));
                int maxLength = a.getInt(7, -1);
                applyMaxLength(maxLength, textField);

                a.recycle();
            }

            cleanButton = findViewById(R.id.cleanTextFieldITV);
            // Hidden at start; the watcher and focus handler decide its visibility from then on.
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
                    // Same rule as hasEnoughText: with focus, "abc" shows the button and "ab"
                    // hides it.
                    cleanButton.setVisibility(textField.hasFocus() && s.length()>2?VISIBLE:INVISIBLE);
                }
            });

            // Tap and focus handling use separate listener objects that are handed this view.
            cleanButton.setOnClickListener(new CleanButtonListener(this));

            textField.setOnFocusChangeListener(new EditTextFocusListener(this));

        }
    }

    private static void applyMaxLength(int maxLength, EditText editText) {
        if(maxLength <= 0)
            return;
        editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
    }

    /**
     * True for three or more characters, such as "abc"; false for "ab" or when the field was never
     * created.
     */
    public final boolean hasEnoughText() {
        return textField != null && getText() != null && getText().toString().length() > 2;
    }

    /**
     * Called during construction, before a subclass's own fields are initialized, so overrides
     * should just return a layout id.
     */
    protected int getLayout() {
        return R.layout.edit_field_mtrip;
    }

    public Editable getText() {
        return textField.getText();
    }

    public void setText(String text) {
        if(textField != null)
            textField.setText(text);
    }

    public EditText getTextFieldET() {
        return textField;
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
        // After the error is set, the field is also focused through UiHelper.
        textField.setError(text);
        UiHelper.focusEditText(getEditText());
    }

    public EditText getEditText() {
        return textField;
    }

    /**
     * Watchers are attached to the inner EditText, so they run alongside the internal watcher that
     * toggles the clean button.
     */
    public final void addTextChangedListener(TextWatcher watcher) {
        textField.addTextChangedListener(watcher);
    }

    public final void removeTextChangedListener(TextWatcher watcher) {
        textField.removeTextChangedListener(watcher);
    }

    /**
     * Read by onCleanButtonClick at tap time, so replacing it takes effect on the next tap.
     */
    public void setCleanBtnOnClickListener(OnClickListener cleanClickListener) {
        this.cleanClickListener = cleanClickListener;
    }

    public final void clearText() {
        if(textField != null)
            textField.setText("");
    }

    /** Same as clearText. */
    public final void clear() {
        clearText();
    }

    /**
     * Does nothing in the layout editor, where no field exists.
     */
    public void setInputType(int inputType) {
        if(textField != null)
            textField.setInputType(inputType);
    }

    public void setImeOptions(int imeOptions) {
        if(textField != null)
            textField.setImeOptions(imeOptions);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener onEditorActionListener) {
        if(textField != null)
            textField.setOnEditorActionListener(onEditorActionListener);
    }

    // Clean button click: notifies the listener, clears the text and focuses the field.
    static void onCleanButtonClick(EditTextMtrip editTextMtrip, View view) {
        // The listener runs first, while the old text is still present; the clear then fires the
        // watcher, which hides the button because the length drops to 0.
        View.OnClickListener cleanClickListener = editTextMtrip.cleanClickListener;
        if(cleanClickListener != null)
            cleanClickListener.onClick(view);
        editTextMtrip.textField.setText("");
        UiHelper.focusEditText(editTextMtrip.textField);
    }

    // Shows the clean button only while the field is focused and holds enough text.
    static void onTextFieldFocusChange(EditTextMtrip editTextMtrip, boolean hasFocus) {
        // The button is null in the layout editor, so nothing is done there; losing focus always
        // hides it.
        if(editTextMtrip.cleanButton != null) {
            if(hasFocus && editTextMtrip.hasEnoughText()) {
                editTextMtrip.cleanButton.setVisibility(VISIBLE);
                return;
            }
            editTextMtrip.cleanButton.setVisibility(INVISIBLE);
        }
    }

}
