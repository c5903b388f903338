/*
 * Builds a small contact chooser entirely in code, with no layout file. show copies the phone,
 * email and website of a ContactInfo into the arguments. onCreateView turns the non-blank values,
 * trimmed, into Detail rows that DetailAdapter shows under an optional title. A tap hands the
 * row's type and text to AppUtils.openContactAction and dismisses the dialog. A long tap passes
 * the adapter, the row's DetailViewHolder, the clipboard and the row view to
 * ContactDetailsCopyTask and leaves the dialog open.
 */
package com.velbevik.view.fragment.contact;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.model.ContactInfo;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

import java.util.ArrayList;

/**
 * The ways to reach a place's booking contact (phone, email, website) when it has more than one
 * (ActivityActions.openContact): a tap calls, writes or opens the site; a long tap copies the
 * text to the clipboard (ContactDetailsCopyTask).
 */
public final class ContactDetails extends DialogResultHelper {

    /**
     * The tag used for both dismissByTag and show.
     */
    private static final String TAG = ContactDetails.class.getName();

    public static void show(FragmentManager fm, ContactInfo contact, String title) {
        // A null manager or contact makes show do nothing, instead of opening an empty dialog.
        if (fm == null || contact == null) {
            return;
        }
        DialogResultHelper.dismissByTag(fm, TAG);
        final ContactDetails dialog = new ContactDetails();
        final Bundle args = new Bundle();
        // Only strings go into the arguments, so the dialog can be rebuilt from them alone; the
        // ContactInfo object itself is not kept.
        args.putString("title", title);
        args.putString("phone", contact.phone);
        args.putString("email", contact.email);
        args.putString("website", contact.website);
        dialog.setArguments(args);
        dialog.show(fm, TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context ctx = inflater.getContext();
        // Missing arguments are treated as an empty Bundle, so each getString below returns null
        // and no title or row is added.
        final Bundle args = getArguments() != null ? getArguments() : new Bundle();
        // Converts 16 dp to pixels for this screen. At density 2.0 this gives 32 pixels, and the
        // title's bottom padding is half of that, 16.
        final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, ctx.getResources().getDisplayMetrics());

        final LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        final String title = args.getString("title");
        // The title view is added only when the title is not blank.
        if (!CommonUtils.isBlank(title)) {
            final TextView titleView = new TextView(ctx);
            titleView.setText(title);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            titleView.setPadding(padding, padding, padding, padding / 2);
            layout.addView(titleView);
        }

        // The order here is the row order: phone, email, website. A blank value adds no row, so a
        // contact with only an email shows a single row.
        final ArrayList<Detail> details = new ArrayList<>();
        addDetail(details, "phone", R.string.Phone, args.getString("phone"));
        addDetail(details, "email", R.string.Email, args.getString("email"));
        addDetail(details, "webSite", R.string.Website, args.getString("website"));

        // The adapter keeps this list, and both click handlers index it directly by row position.
        final DetailAdapter adapter = new DetailAdapter(this, details);
        final ListView list = new ListView(ctx);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap after the activity is gone is ignored. Otherwise the cast requires the
                // host activity to be a BaseMtripActivity.
                if (isActivityGone()) {
                    return;
                }
                final Detail detail = adapter.getItem(position);
                AppUtils.openContactAction(detail.type, detail.text, (BaseMtripActivity) getActivity());
                // Dismissed after the action starts, so the chooser does not remain behind it.
                dismiss();
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returns true in both cases, so the long tap is consumed and no item click
                // follows it.
                if (isActivityGone()) {
                    return true;
                }
                final ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // view.getTag() is the DetailViewHolder set in getView, and its text field holds
                // the row's full text.
                new ContactDetailsCopyTask(adapter, (DetailViewHolder) view.getTag(), clipboard, view).execute();
                return true;
            }
        });
        layout.addView(list);
        return layout;
    }

    /**
     * Trims the text before storing it, so every later use sees the trimmed form; blank text adds
     * nothing.
     */
    private static void addDetail(ArrayList<Detail> details, String type, int labelId, String text) {
        if (!CommonUtils.isBlank(text)) {
            details.add(new Detail(type, labelId, text.trim()));
        }
    }

    /** One way of contact: its action type for AppUtils.openContactAction, label and text. */
    static final class Detail {
        final String type;
        final int labelId;
        final String text;

        Detail(String type, int labelId, String text) {
            this.type = type;
            this.labelId = labelId;
            this.text = text;
        }
    }

    /**
     * The per-row views, stored in the row's tag so getView can reuse a row without searching it.
     * text is set on each bind to the current detail's text, for the long-tap copy.
     */
    static final class DetailViewHolder {
        final TextView labelView;
        final TextView textView;
        String text;

        DetailViewHolder(TextView labelView, TextView textView) {
            this.labelView = labelView;
            this.textView = textView;
        }
    }

    /**
     * Shows each Detail as a two-line row built in code: a small label above the larger text.
     */
    static final class DetailAdapter extends BaseAdapter {
        final ContactDetails owner;
        private final ArrayList<Detail> details;

        DetailAdapter(ContactDetails owner, ArrayList<Detail> details) {
            this.owner = owner;
            this.details = details;
        }

        @Override
        public int getCount() {
            return details.size();
        }

        @Override
        public Detail getItem(int position) {
            return details.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DetailViewHolder holder;
            // A new row is built only when there is none to reuse. Its padding is 16 dp at the
            // sides and half that above and below, for example 32 and 16 pixels at density 2.0.
            if (convertView == null) {
                final Context ctx = parent.getContext();
                final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, ctx.getResources().getDisplayMetrics());
                final LinearLayout row = new LinearLayout(ctx);
                row.setOrientation(LinearLayout.VERTICAL);
                row.setPadding(padding, padding / 2, padding, padding / 2);
                final TextView label = new TextView(ctx);
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                final TextView text = new TextView(ctx);
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                row.addView(label);
                row.addView(text);
                holder = new DetailViewHolder(label, text);
                row.setTag(holder);
                convertView = row;
            } else {
                // A reused row already carries its holder in the tag.
                holder = (DetailViewHolder) convertView.getTag();
            }
            final Detail detail = getItem(position);
            // Updated on every bind, because a reused row may have shown another detail before.
            holder.text = detail.text;
            // labelId is a string resource, so setText(int) looks up its text.
            holder.labelView.setText(detail.labelId);
            holder.textView.setText(detail.text);
            return convertView;
        }
    }
}
