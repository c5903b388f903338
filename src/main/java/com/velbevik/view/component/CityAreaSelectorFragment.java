/*
 * Hosts the filter button layout and a TitleEditor built over it. Its TitleEditListener callbacks
 * are passed up to whichever host implements that interface, checking the parent fragment first
 * and the activity second. The editor is only created in onActivityCreated, after the view exists,
 * so methods that use it return early while it is still null. onAreaSelected pushes the chosen
 * BoundingBox's tile text into the editor's label. onActivityResult hands results to the editor
 * together with the same host as listener.
 */
package com.velbevik.view.component;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.MtripDao;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.GuideCache;
import com.velbevik.view.datepicker.TitleEditor;
import com.velbevik.view.fragment.BaseMtripFragment;

public class CityAreaSelectorFragment extends BaseMtripFragment implements TitleEditor.TitleEditListener {

    private TitleEditor filterPresenter;

    public final void onAreaSelected(BoundingBox area) {
        // Nothing happens until onActivityCreated has built the editor, when the area is null, or
        // when isActivityUnavailable() reports true.
        if(filterPresenter == null || area == null || isActivityUnavailable())
            return;

        filterPresenter.setLabelText(area.getTile());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(filterPresenter == null)
            return;

        // The parent fragment takes precedence; when neither host is a listener, the result is not
        // passed to the editor.
        if(getParentFragment() instanceof TitleEditor.TitleEditListener)
            filterPresenter.onActivityResult(requestCode, resultCode, data, (TitleEditor.TitleEditListener) getParentFragment());
        else if(getActivity() instanceof TitleEditor.TitleEditListener)
            filterPresenter.onActivityResult(requestCode, resultCode, data, (TitleEditor.TitleEditListener) getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.filter_btn, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When the cached guide's cityFilter flag is off the whole button is hidden, though the
        // editor is still built in onActivityCreated.
        if (!GuideCache.get(getContext()).cityFilter) {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getFragmentManager();
        View root = getView();

        // hasTitle() is evaluated once here and only its boolean value is passed in; the DAO is
        // fetched with the application context.
        filterPresenter = new TitleEditor(
                root,
                MtripDao.getInstance(getActivity().getApplicationContext()),
                hasTitle(),
                this);

    }

    @Override
    public final void onTitleChanged() {
        // Same host order as onActivityResult; with no listener host the notification is dropped.
        if(getParentFragment() instanceof TitleEditor.TitleEditListener)
            ((TitleEditor.TitleEditListener) getParentFragment()).onTitleChanged();
        else if(getActivity() instanceof TitleEditor.TitleEditListener)
            ((TitleEditor.TitleEditListener) getActivity()).onTitleChanged();

    }

    @Override
    public final boolean hasTitle() {
        boolean res = false;
        // Returns false when neither the parent fragment nor the activity implements the listener.
        if(getParentFragment() instanceof TitleEditor.TitleEditListener)
            return ((TitleEditor.TitleEditListener) getParentFragment()).hasTitle();
        else if(getActivity() instanceof TitleEditor.TitleEditListener)
            res = ((TitleEditor.TitleEditListener) getActivity()).hasTitle();

        return res;
    }

    @Override
    public final boolean canEdit() {
        boolean res = false;
        // Same lookup as hasTitle: parent fragment first, then activity, false otherwise.
        if(getParentFragment() instanceof TitleEditor.TitleEditListener)
            return ((TitleEditor.TitleEditListener) getParentFragment()).canEdit();
        else if(getActivity() instanceof TitleEditor.TitleEditListener)
            res = ((TitleEditor.TitleEditListener) getActivity()).canEdit();

        return res;
    }
}
