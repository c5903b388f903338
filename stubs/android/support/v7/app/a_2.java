/*
 * Stand-in for the obfuscated support AlertDialog (android.support.v7.app.a_2) and its builder
 * (a_2.a_3): a thin class handing on to the served android.support.v7.app.AlertDialog. The dialog
 * is a real AlertDialog; the builder fills the served AlertController.AlertParams and applies them,
 * as the served AlertDialog.Builder does. Members as the app calls them:
 *   dialog: a(int which) = getButton, a() = getListView;
 *   builder: a_3(context, theme); a(int) / a(String) = title; a(View) = custom title view;
 *   b(String) = message; b(View) = content view; a(String|int, listener) = positive button;
 *   b(String, listener) = negative button; a(listener) = cancel button (negative, "Cancel");
 *   a(Cursor, labelColumn, listener) = single-choice list from a cursor, nothing checked;
 *   b() = create.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

public class a_2 extends AlertDialog {

    protected a_2(Context context, int themeResId) {
        super(context, themeResId);
    }

    public Button a(int whichButton) {
        return getButton(whichButton);
    }

    public ListView a() {
        return getListView();
    }

    public static class a_3 {
        private final AlertController.AlertParams params;
        private final int theme;

        public a_3(Context context, int themeResId) {
            this.theme = resolveDialogTheme(context, themeResId);
            this.params = new AlertController.AlertParams(new ContextThemeWrapper(context, theme));
        }

        public a_3 a(int titleId) {
            params.mTitle = params.mContext.getText(titleId);
            return this;
        }

        public a_3 a(String title) {
            params.mTitle = title;
            return this;
        }

        public a_3 a(View customTitleView) {
            params.mCustomTitleView = customTitleView;
            return this;
        }

        public a_3 b(String message) {
            params.mMessage = message;
            return this;
        }

        public a_3 b(View view) {
            params.mView = view;
            params.mViewLayoutResId = 0;
            params.mViewSpacingSpecified = false;
            return this;
        }

        public a_3 a(String text, DialogInterface.OnClickListener listener) {
            params.mPositiveButtonText = text;
            params.mPositiveButtonListener = listener;
            return this;
        }

        public a_3 a(int textId, DialogInterface.OnClickListener listener) {
            return a(params.mContext.getString(textId), listener);
        }

        public a_3 b(String text, DialogInterface.OnClickListener listener) {
            params.mNegativeButtonText = text;
            params.mNegativeButtonListener = listener;
            return this;
        }

        public a_3 a(DialogInterface.OnClickListener listener) {
            return b(params.mContext.getString(android.R.string.cancel), listener);
        }

        public a_3 a(Cursor cursor, String labelColumn, DialogInterface.OnClickListener listener) {
            params.mCursor = cursor;
            params.mLabelColumn = labelColumn;
            params.mOnClickListener = listener;
            params.mCheckedItem = -1;
            params.mIsSingleChoice = true;
            return this;
        }

        public a_2 b() {
            a_2 dialog = new a_2(params.mContext, theme);
            params.apply(dialog.mAlert);
            dialog.setCancelable(params.mCancelable);
            if (params.mCancelable) {
                dialog.setCanceledOnTouchOutside(true);
            }
            dialog.setOnCancelListener(params.mOnCancelListener);
            dialog.setOnDismissListener(params.mOnDismissListener);
            if (params.mOnKeyListener != null) {
                dialog.setOnKeyListener(params.mOnKeyListener);
            }
            return dialog;
        }
    }
}
