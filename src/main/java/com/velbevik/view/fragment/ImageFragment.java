/*
 * Shows one picture in an ImageView. newInstance packs an ImageFragmentArgs into the argument
 * bundle, and onCreate reads it back into fields. onCreateView picks the logo or normal layout
 * from isLogo. onViewCreated finds the ImageView, and onActivityCreated asks ImageLoader to fill
 * it, searching the app's graphics path by name and URL.
 */
package com.velbevik.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lybianspider.guide.libya.R;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.view.component.ImageLoader;

public final class ImageFragment extends BaseMtripFragment {
    String pictureName;
    String pictureUrl;
    private ImageView pictureView;
    private boolean isLogo;

    public static ImageFragment newInstance(ImageFragmentArgs arg) {
        // The bundle keys must match those read in onCreate. Arguments survive fragment
        // re-creation, while the fields do not.
        ImageFragment instance = new ImageFragment();
        Bundle args = new Bundle();
        args.putString("picture_name", arg.pictureName);
        args.putString("url", arg.pictureUrl);
        args.putBoolean("isLogo", arg.showAsLogo);

        instance.setArguments(args);
        return instance;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();

        // Without arguments the name and URL stay null and isLogo stays false, so the normal
        // layout is used.
        if (args != null) {
            this.pictureName = args.getString("picture_name");
            this.pictureUrl = args.getString("url");
            isLogo = args.getBoolean("isLogo");

        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        this.pictureName = null;
        this.pictureUrl = null;
        this.pictureView = null;
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // isLogo is already set here because onCreate runs before onCreateView.
        View view = inflater.inflate(isLogo ? R.layout.image_logo_fragment : R.layout.image_fragment, container, false);
        return view;
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.pictureView = (ImageView) view.findViewById(R.id.picture_if);

    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Relies on onViewCreated having run first so pictureView is set. The graphics path comes
        // from the application context.
        ImageLoader.loadImageForPath(pictureName, pictureUrl, this.pictureView, StoragePaths.getInstance(getActivity().getApplicationContext()).getGraphicsPath());
    }

    public static final class ImageFragmentArgs {
        public String pictureName;
        public String pictureUrl;
        /**
         * Callers must set showAsLogo to get the logo layout; otherwise the normal layout is used.
         */
        public boolean showAsLogo = false;
    }
}
