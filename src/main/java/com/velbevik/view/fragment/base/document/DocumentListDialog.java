/*
 * Lists the main voyage's documents in a dialog. loadCursor reads a JSON array from that voyage's
 * wiki configuration file and turns each entry that has a url into a MatrixCursor row, and
 * DocumentCursorAdapter binds the title and description of each row through a DocumentViewHolder.
 * A click opens the in-app documents screen at that list position for types the app can render.
 * For other types it sends the locally stored file to an external viewer, falling back to the
 * browser with the original url, and the dialog closes after every click.
 */
package com.velbevik.view.fragment.base.document;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.dialog.CursorListFragment;
import com.velbevik.view.fragment.dialog.DialogResultHelper;
import com.velbevik.model.VoyageQueries;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocumentListDialog extends CursorListFragment {
	
	/**
	 * Removes an earlier dialog under the same tag before showing a new one.
	 */
	public static void show(final FragmentManager fragmentManager) {
		// remove older dialogs

		DialogResultHelper.dismissByTag(fragmentManager,DocumentListDialog.class.getName());

		new DocumentListDialog().show(fragmentManager, DocumentListDialog.class.getName());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected final Cursor loadCursor() {

		// Column order is a contract: onItemClick and bindView read by index, 1 type, 2 title, 3
		// description, 4 image_file_name, 5 url, 6 img_path.
		final String[] projection = { "_id",
				"type",
				"title",
				"description",
				"image_file_name",
				"url",
				"img_path" };

		// Build an empty MatrixCursor and create Rows from the stored configuration file

		MatrixCursor matrixCursor = new MatrixCursor(projection);

		// Any failure in storage lookup, reading or JSON parsing is reported and the rows added
		// before it are still returned, possibly none.
		try {

			StoragePaths storagePaths = StoragePaths.getInstance(getActivity()
					.getApplicationContext());
			String lastWikiConfig = storagePaths
					.getWikiConfPath(VoyageQueries.getMainVoyageId(getDaoService()));

			File file = new File(lastWikiConfig);

			// A missing configuration file yields an empty cursor.
			if (file.exists()) {

				String fileContent = CommonUtils
						.readStreamToString(new FileInputStream(file));

				JSONArray jsonArrayDocs = new JSONArray(
						fileContent);

				// Ids count only kept entries, so entries [url, no url, url] get ids 1 and 2 and
				// list positions match the kept order.
				int counterId = 1;

				for (int i = 0; i < jsonArrayDocs.length(); i++) {
					JSONObject doc = jsonArrayDocs.getJSONObject(i);

					if (doc.has("url")) {

						// entries without url are skipped

						String docImageName = "doc_"
								+ doc.optInt("id");
						
						String docUrl = doc
						.optString("url");

						final String destinationDir = StoragePaths
								.getInstance(getDaoService().context)
								.getGraphicsPath();
						// Same suffix-to-type rule as DocumentDialogFragment, so both screens
						// agree: jpg 1, txt 4, pdf 3, anything else 5.
						int type = 5;
						
						
						
						if (docUrl.endsWith("jpg"))
						{
							type = 1;
						}
						else
							if (docUrl.endsWith("txt"))
							{
								type = 4;
							}
							else
							if (docUrl.endsWith("pdf"))
							{
								type = 3;
							}
						
						
						matrixCursor
								.addRow(new Object[] {
										counterId,
										type,
										doc.optString("name"),
										doc.optString("description"),
										docImageName, docUrl,
										destinationDir });

						counterId++;

					}
				}
			}
		} catch (Exception e) {
			AppUtils.handleException(
					e, false);
		}

		return matrixCursor;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
	    Cursor cursor = (Cursor) adapter
				.getItem(position);
		if (cursor != null) {
			int type = cursor.getInt(1);
			// Types 1, 2 and 4 always open in the app, and 3 does so only on API 21 or later; type
			// 5 and PDFs on older devices fall to the external viewer below.
			if (  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && type == 3) ||
					type == 2 || type == 1  || type == 4)
				AppNavigator.openVoyageDocuments(getActivity(), position);
			else {
		String imagePath = cursor.getString(6);
		String fileName = cursor.getString(4);
		// pdf included too
		String docUrl = cursor.getString(5);

		// Built from the img_path and image_file_name columns, e.g. the graphics directory plus
		// "/doc_12".
		File file = new File(imagePath + "/" + fileName);
		if (file.exists()) {
			// extract mime type and choose intent
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				
				intent.setDataAndType(
						AppUtils.getFileUri(getActivity()
								.getApplicationContext(), file), AppUtils.getMimeType(docUrl));
				
				// setFlags replaces all flags, so it must precede addFlags or the read grant for
				// the file uri would be lost.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				getActivity().startActivity(intent);
			} catch (ActivityNotFoundException anf) {

				
				// No installed app handles this mime type, so the original url opens in the
				// browser instead.
				AppNavigator.openUrlInBrowser(
						docUrl,
						(BaseMtripActivity) getActivity());

			}
			} else {

			
				AppNavigator.openUrlInBrowser(docUrl,
						(BaseMtripActivity) getActivity());
			}
		}} // cursor not null

		// Runs for every click, including when the adapter returned no cursor.
		dismiss();
	}

	@Override
	protected final ResourceCursorAdapter createAdapter() {
		return new DocumentListDialog.DocumentCursorAdapter(
				getActivity().getApplicationContext());
	}

	@Override
	protected final int getResultCode() {
		return 1043;
	}

	@Override
	protected final int getLayoutResId() {
		return R.layout.list_view_v3_with_header;
	}

	/**
	 * Adapter listing the documents.
	 */
	private static final class DocumentCursorAdapter extends
			ResourceCursorAdapter {

		/**
		 * Instantiates a new documents adapter.
		 *
		 * @param context
		 *            the context
		 */
		DocumentCursorAdapter(final Context context) {
			super(context, R.layout.guide_voyage_documents_description, null,
					0);
		
			
		}

		@Override
		public final int getViewTypeCount() {

			return super.getViewTypeCount();
		}

		/**
		 * Inflates the row and stores its holder in the view tag, so bindView reuses the looked-up
		 * TextViews instead of searching again.
		 */
		@Override
		public final View newView(android.content.Context context,
				android.database.Cursor cursor, ViewGroup parent) {
			
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View theView = inflater.inflate(
					R.layout.guide_voyage_documents_description, parent,
					false);
			DocumentViewHolder holder = new DocumentViewHolder(theView);
			theView.setTag(holder);
			return theView;
		}

		@Override
		public final void bindView(View view, Context context, Cursor cursor) {

			DocumentViewHolder holder = (DocumentViewHolder) view.getTag();

			if (cursor != null) {

				String description = cursor.getString(3);
				String title = cursor.getString(2);

				// Blank text hides the view and clears it, so a recycled row never shows the
				// previous row's description or title.
				if (!CommonUtils.isBlank(description)) {

					holder.descriptionView.setVisibility(View.VISIBLE);
					holder.descriptionView.setText(description);
				} else {
					holder.descriptionView.setVisibility(View.GONE);
					holder.descriptionView.setText("");
				}

				
				if (!CommonUtils.isBlank(title)) {

					holder.nameView.setVisibility(View.VISIBLE);
					holder.nameView.setText(title);
				} else {
					holder.nameView.setVisibility(View.GONE);
					holder.nameView.setText("");
				}

			}

		}

	}
	
	/**
	 * View holder of a document row.
	 */
	static final class DocumentViewHolder {

		public final TextView descriptionView;
		public final TextView nameView;

		/**
		 * Instantiates a new document view holder.
		 * 
		 * @param v
		 *            the row view
		 */
		public DocumentViewHolder(final View v) {
			this.descriptionView = (TextView) v
					.findViewById(R.id.descriptionTV);

			this.nameView = (TextView) v
					.findViewById(R.id.nameTV);

		}

	}

}
