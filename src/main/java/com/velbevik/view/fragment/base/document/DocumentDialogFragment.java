/*
 * Shows one document full-screen inside a dialog. The static show method packs the title, url,
 * storage path and file name into the fragment arguments. When the view is created, a numeric type
 * is chosen from the url suffix and a DocumentItem is built from those arguments. The item is used
 * twice: createDocumentFragment turns it into the viewer placed in the document container, and the
 * share button's listener receives it for shareDocument, which starts a share task with the file
 * path, mime type and a temporary copy path.
 */
package com.velbevik.view.fragment.base.document;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.detail.DocumentItem;
import com.velbevik.view.fragment.dialog.DialogResultHelper;
import com.velbevik.view.fragment.pdf.PdfViewerFragment;
import com.velbevik.view.travel.document.GuideVoyageDocumentsActivity;

public class DocumentDialogFragment extends DialogResultHelper {
	public static void show(final FragmentManager fragmentManager,
			String docTitle,String docUrl , String docPath,String fileName)
	{
		// remove older dialogs
		
		
		dismissByTag(fragmentManager,DocumentDialogFragment.class.getName());
		
		DocumentDialogFragment fragment = new DocumentDialogFragment ();
		
		fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
		
		// These four keys are read back in onViewCreated; a key left unset there reads as null.
		Bundle args = new Bundle();
		args.putString("url_doc", docUrl);
		args.putString("title_doc", docTitle);
		args.putString("path_doc", docPath);
		args.putString("file_name_doc", fileName);
		fragment.setArguments(args);
		
				
		fragment.show(fragmentManager,
				DocumentDialogFragment.class.getName());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Log Activity
		Analytics.logActivityView("Document");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.document_dialog, container);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		view.findViewById(R.id.backBtn).setOnClickListener(new BackClickListener(this));
		
		Bundle args = getArguments();
		
		// Suffix test is case-sensitive and has no dot, e.g. ".../guide.pdf" gives 3 but
		// ".../GUIDE.PDF" stays at the default 5, which createDocumentFragment sends to the
		// unsupported viewer.
		int type =  5;
		
		String url = args.getString("url_doc");
		if (url.endsWith("jpg"))
		{
			type = 1;
		}
		else
		if (url.endsWith("txt"))
		{
			type = 4;
		}
		else
		if (url.endsWith("pdf"))
		{
			type = 3;
		}
		
		DocumentItem docItem = new DocumentItem();
		docItem.title = args.getString("title_doc");
		docItem.type = type;
		docItem.fileName = args.getString("file_name_doc");
		docItem.url = url;
		docItem.path = args.getString("path_doc");
		
		view.findViewById(R.id.shareBtn).setOnClickListener(new ShareClickListener(this,docItem));
		
		// recreate document view.
		try {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

			// The child fragment manager restores its fragments after recreation, so adding only
			// when the container is empty avoids stacking a second viewer; the commit still runs
			// on an empty transaction.
			if (getChildFragmentManager().findFragmentById(R.id.fragment_container_document) == null) {
				transaction.add(R.id.fragment_container_document, createDocumentFragment(docItem));
			}

			transaction.commit();
		} catch (Exception e) {
			AppUtils.handleException(e,
					false);
		}
		
	}
	
	/**
	 * Maps a type code to a viewer fragment and returns null for a null item. Codes 2 and 4 both
	 * give the text viewer; code 3 gives the PDF viewer only on Lollipop (API 21) or later and the
	 * unsupported viewer below it, as does any other code such as 5.
	 */
	public static Fragment createDocumentFragment(DocumentItem item) {
        if (item == null) {
            return null;
        }
        
        switch (item.type) {
            case 1:
                return GuideVoyageDocumentsActivity.PhotoFragment.newInstance(item);
            case 2:
                return GuideVoyageDocumentsActivity.TextDocumentFragment.newInstance(item);
            case 3:
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            		return PdfViewerFragment.newInstance(item);
            	else return GuideVoyageDocumentsActivity.UnsupportedDocumentFragment.newInstance(item);
            case 4:
                return GuideVoyageDocumentsActivity.TextDocumentFragment.newInstance(item);
            default:
                return GuideVoyageDocumentsActivity.UnsupportedDocumentFragment.newInstance(item);
        }
    }
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		GuideUtils.runGarbageCollection();
	}

	static void shareDocument(DocumentDialogFragment fragment, DocumentItem item) {
		// hands the document file, its mime type and a temporary copy path to the task
		String filePath = item.path + "/" + item.fileName;
		GuideVoyageDocumentsActivity.ShareDocumentTask task = new GuideVoyageDocumentsActivity.ShareDocumentTask(
				(BaseMtripActivity) fragment.getActivity());
		Object[] params = new Object[3];
		params[0] = filePath;
		params[1] = AppUtils.getMimeType(item.url);
		String path = item.path;
		String url = item.url;
		// substring keeps the last slash, so path "/docs", file name "doc_7" and url ending in
		// "/a/guide.pdf" give "/docs/doc_7" and "/docs/temp/guide.pdf".
		params[2] = path + "/temp" + url.substring(url.lastIndexOf("/"));
		task.execute(params);
	}
	
	
}
