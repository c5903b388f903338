/*
 * Shows a full-screen dialog with no title that hosts an AlbumFragment, passing it the poi id
 * list, the entry id and a starting selection of 0 in one arguments bundle. show32 first calls
 * dismissByTag with the same tag that the new dialog is shown under.
 */
package com.velbevik.view.fragment.journal;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lybianspider.guide.libya.R;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

public class AlbumDialogFragment extends DialogResultHelper {


    public static void show32(FragmentManager supportFragmentManager, int[] poiIds, int entryId) {
        // The tag is the class's toString, so every call to show32 uses one shared tag.
        String tag = AlbumDialogFragment.class.toString();
        dismissByTag(supportFragmentManager, tag);

        AlbumDialogFragment f = new AlbumDialogFragment();
        f.setStyle(STYLE_NO_TITLE, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        args.putInt("current_selection", 0);
        // AlbumFragment.getCursor reads this entry id and KY_POI_LIST, so these key strings must
        // match the ones it reads.
        args.putInt("id_poi_key_of_br", entryId);
        args.putIntArray("KY_POI_LIST", poiIds);
        f.setArguments(args);
        f.show(supportFragmentManager, tag);
    }

    public AlbumDialogFragment() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.trip_journal_album_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // After recreation the child fragment manager restores the AlbumFragment by itself, so
        // adding another here would put a second copy in the container.
        if (savedInstanceState != null) return;
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        AlbumFragment albumFragment = new AlbumFragment();
        // The child receives this dialog's own bundle, with the keys written in show32.
        albumFragment.setArguments(getArguments());
        fragmentTransaction.add(R.id.fragment_container_album, albumFragment);
        fragmentTransaction.commit();
    }

}
