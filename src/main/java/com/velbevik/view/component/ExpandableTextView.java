/*
 * TextView in the OpenSans Light style that can show a trimmed preview of long text and expand to
 * the full text on tap. Everything depends on the static expandable flag: while it is false, the
 * constructor stops before reading attributes or adding the click listener, and setText passes
 * straight through. With the flag set, setText keeps the full text, derives the preview from
 * trimLength, and applyFont shows one or the other according to collapsed. Clicks flip collapsed
 * and animate the layout height, switching the text before an expand and after a collapse.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.app.ui.resources.StyledAttributes.Styleable;
import com.velbevik.view.component.police.TextViewOpenSansLight;

public class ExpandableTextView extends TextViewOpenSansLight {
    /**
     * Measured heights recorded on the first taps; -1 means not yet recorded.
     */
    int collapsedHeight = -1, expandedHeight = -1;
    /**
     * Static, so a single value applies to every instance.
     */
    private static boolean expandable = false;
    private boolean collapsed = true;
    private CharSequence originalText;
    private CharSequence trimmedText;
    private TextView.BufferType bufferType;
    private int trimLength;

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if(!expandable)
            return;

        TypedArray a = context.obtainStyledAttributes(attrs, Styleable.ExpandableTextView);
        // The preview length defaults to 200 characters when the attribute is absent.
        trimLength = a.getInt(0, 200);
        a.recycle();
        final ExpandableTextView self = this;
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View tv) {
                // The collapsed height is captured before the first toggle changes the text.
                if (collapsedHeight == -1 && collapsed) {
                    collapsedHeight = tv.getMeasuredHeight();
                }
                collapsed = !collapsed;
                if (collapsed) {

                    animateCollapse(tv);
                    return;
                } else {
                    // The full text is set before measuring, so the wrap-content measure below
                    // sees the expanded text.
                    applyFont();
                    if (expandedHeight == -1 && !collapsed) {
                        expandedHeight = tv.getMeasuredHeight();
                    }

                    if (!collapsed) {
                        final int originalHeight = tv.getMeasuredHeight();

                        // Distance to expand
                        tv.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        final int newHeight = tv.getMeasuredHeight();
                        // The height is pinned to the old value so the animation starts there
                        // instead of jumping to full size.
                        tv.getLayoutParams().height = originalHeight;

                        Animation a = new Animation() {
                            @Override
                            protected void applyTransformation(float interpolatedTime, Transformation t) {

                                if (interpolatedTime == 1) {
                                    tv.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    self.requestFocusFromTouch();

                                } else {

                                    // With originalHeight 100 and newHeight 300, the halfway point
                                    // (t = 0.5) gives 250; at t = 1 the height returns to
                                    // WRAP_CONTENT.
                                    tv.getLayoutParams().height = (int) (newHeight * interpolatedTime) + originalHeight;
                                }
                                tv.requestLayout();
                            }

                            @Override
                            public boolean willChangeBounds() {
                                return true;
                            }
                        };

                        a.setDuration(200);

                        tv.startAnimation(a);
                    }
                }

                self.requestFocusFromTouch();
            }
        });

    }

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // When disabled the text goes straight to the superclass; otherwise the superclass only
        // ever receives the trimmed or full text through applyFont.
        if(!expandable) {
            super.setText(text, type);
            return;
        }
        originalText = text;
        // The preview depends on trimLength, so setTrimLength rebuilds it as well.
        trimmedText = getTrimmedText();
        bufferType = type;
        applyFont();
    }

    private CharSequence getTrimmedText(){
        // Keeps the first trimLength + 1 characters and appends "...": with trimLength 200, a
        // 250-character text becomes 201 characters plus "...", while text of 200 characters or
        // fewer is returned unchanged.
        if (originalText != null && originalText.length() > trimLength) {
                return new SpannableStringBuilder(originalText, 0,
                        trimLength + 1).append("...");
        } else {
            return originalText;
        }
    }

    private void applyFont() {
        // Shows the preview or the full text, depending on collapsed, with the buffer type saved
        // by setText.
        super.setText(getDisplayableText(), bufferType);
    }

    private CharSequence getDisplayableText() {
        return collapsed ? trimmedText : originalText;
    }

    public CharSequence getOriginalText() {
        return originalText;
    }

    public int getTrimLength() {
        return trimLength;
    }

    /**
     * Rebuilds the preview and refreshes the shown text immediately.
     */
    public void setTrimLength(int trimLength) {
        this.trimLength = trimLength;
        trimmedText = getTrimmedText();
        this.applyFont();
    }

    /**
     * Shrinks the height over 500 ms; the trimmed text replaces the full text only when the
     * animation ends.
     */
    public final void animateCollapse(final View tv) {
        final int originalHeight = tv.getMeasuredHeight();
        tv.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // trimLength is used here as the floor, in pixels, for the shrinking height.
        final int endHeight = trimLength;
        
        Animation a = new Animation()
        {
           @Override
           protected void applyTransformation(float interpolatedTime, Transformation t) {
               // At the end the trimmed text is shown; this final step leaves the height as it
               // was.
               if (interpolatedTime == 1) {
                   applyFont();
                   requestFocusFromTouch();

               } else {

                   // With originalHeight 400 and trimLength 200: t = 0.25 gives 300, and t = 0.75
                   // gives 100, which is raised to 200.
                   tv.getLayoutParams().height = Math.max(originalHeight - (int)(originalHeight * interpolatedTime), endHeight);
                   tv.requestLayout();
               }
           }

           @Override
           public boolean willChangeBounds() {
               return true;
           }
       };

       a.setDuration(500);
       tv.startAnimation(a);
    }
}
