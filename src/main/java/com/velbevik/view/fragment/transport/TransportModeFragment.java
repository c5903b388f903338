/*
 * Offers route-mode buttons and keeps their checked state in step with the KEY_ROUTE_MODE setting.
 * GuideCache's metroEnabled flag picks the layout. onViewCreated wires the walk button and, with
 * metro, the subway button; their clicks store mode 1 or 2 and notify a TransportModeCallback,
 * while the car button is always hidden. The uber button starts hidden, and if the layout has one,
 * a VisibilityTask launched in onActivityCreated decides on the main thread whether to show it
 * with a mode 4 callback.
 */
package com.velbevik.view.fragment.transport;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.GuideCache;
import com.velbevik.view.component.AddRemoveButtonTextView;
import com.velbevik.view.fragment.BaseMtripFragment;

public class TransportModeFragment extends BaseMtripFragment {

  public interface TransportModeCallback {
    void onModeSelected(int mode);

  }

  /**
   * Package-visible so VisibilityTask can read it; onDestroy clears it, which makes a late task
   * result skip the button.
   */
  View uberButton;


  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

    if (!GuideCache.get(getActivity().getApplicationContext()).metroEnabled) {
      // layout without the metro button
      return inflater.inflate(R.layout.transport_mode_view_fragment_no_metro, container, false);
    }

    return inflater.inflate(R.layout.transport_mode_view_fragment, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    uberButton = view.findViewById(R.id.uberBtn);

    if (uberButton != null) {
      uberButton.setVisibility(View.GONE);
    }

    // Read again here rather than passed from onCreateView; it must agree with the layout chosen
    // there, because subwayBtn is looked up only when it is true.
    final boolean navigationActive = GuideCache.get(getActivity().getApplicationContext()).metroEnabled;

    final AddRemoveButtonTextView walkButton = (AddRemoveButtonTextView) view.findViewById(R.id.walkBtn);

    final AddRemoveButtonTextView subwayButton;

    if (navigationActive) {
      subwayButton = (AddRemoveButtonTextView) view.findViewById(R.id.subwayBtn);
    } else {
      subwayButton = null;
    }

    final AddRemoveButtonTextView carButton = (AddRemoveButtonTextView) view.findViewById(R.id.carBtn);
    // carButton is used without a null check, so every layout here must contain carBtn.
    carButton.setVisibility(View.GONE);

    final AppSettings settings = AppSettings.getInstance(getActivity().getApplicationContext());

    walkButton.setOnClickListener(new OnClickListener() {
      @Override
      public final void onClick(View v) {
        // Each mode click clears KEY_ROUTE_MODIFY_BY_USER before saving the new mode.
        settings.removeKey("KEY_ROUTE_MODIFY_BY_USER");

        if (null != subwayButton) {
          subwayButton.setChecked(false);
        }

        walkButton.setChecked(true);
        // Passes subwayButton.isAdded(), or false when there is no subway button.
        AppSettings.setSecondBtnChecked(null != subwayButton && subwayButton.isAdded(), getActivity().getApplicationContext());
        settings.setInt("KEY_ROUTE_MODE", 1);
        // The parent fragment is preferred; the activity is told only if the parent does not
        // implement the callback.
        if (getParentFragment() instanceof TransportModeCallback) {
          ((TransportModeCallback) getParentFragment()).onModeSelected(1);
        } else if (getActivity() instanceof TransportModeCallback) {
          ((TransportModeCallback) getActivity()).onModeSelected(1);
        }

      }
    });

    if (navigationActive) {
      if (subwayButton != null) {
        subwayButton.setOnClickListener(new OnClickListener() {
          @Override
          public final void onClick(View v) {
            settings.removeKey("KEY_ROUTE_MODIFY_BY_USER");

            if (null != subwayButton) {
              subwayButton.setChecked(true);
            }

            walkButton.setChecked(false);
            AppSettings.setSecondBtnChecked(null != subwayButton && subwayButton.isAdded(), getActivity().getApplicationContext());
            settings.setInt("KEY_ROUTE_MODE", 2);
            if (getParentFragment() instanceof TransportModeCallback) {
              ((TransportModeCallback) getParentFragment()).onModeSelected(2);
            } else if (getActivity() instanceof TransportModeCallback) {
              ((TransportModeCallback) getActivity()).onModeSelected(2);
            }

          }
        });
      }
    }

    // The mode defaults to 1 when unset. Walk is checked for every stored value except 2 (a stored
    // 4 still checks walk), while subway is checked only for 2.
    final boolean isCar = (settings.getInt("KEY_ROUTE_MODE", 1) == 1);

    final boolean isSubway = (settings.getInt("KEY_ROUTE_MODE", 1) == 2);
    settings.getInt("KEY_ROUTE_MODE", 1);
    walkButton.setChecked(isCar || !isSubway);

    if (navigationActive) {
      if (subwayButton != null) {
        subwayButton.setChecked(isSubway);
      }
    }
  }

  @Override
  public void onActivityCreated(Bundle bundle) {
    super.onActivityCreated(bundle);
    // The task runs only when the layout has an uber button.
    if (uberButton != null) {
      final VisibilityTask task = new VisibilityTask(TransportModeFragment.this);
      task.execute();
    }
  }


  static final class VisibilityTask extends AsyncTask {

    final TransportModeFragment fragment;


    VisibilityTask(TransportModeFragment f) {
      super();
      fragment = f;
    }


    @Override
    protected final Object doInBackground(Object[] params) {

      // computeAvailability returns Boolean.FALSE, which onPostExecute turns into hiding the
      // button.
      return computeAvailability();

    }


    @Override
    protected final void onPostExecute(Object result) {

      final Boolean value = (Boolean) result;

      super.onPostExecute(value);

      // Runs on the main thread; nothing changes if the fragment's activity is unavailable or the
      // result is null.
      if (!fragment.isActivityUnavailable() && value != null) {

        if (fragment.uberButton != null) {
          // True installs a listener that reports mode 4 and shows the button; false hides it.
          if (value) {
            fragment.uberButton.setOnClickListener(new OnClickListener() {
              @Override
              public final void onClick(View view) {
                if (fragment.getParentFragment() instanceof TransportModeCallback) {
                  ((TransportModeCallback) fragment.getParentFragment()).onModeSelected(4);
                } else if (fragment.getActivity() instanceof TransportModeCallback) {
                  ((TransportModeCallback) fragment.getActivity()).onModeSelected(4);
                }
              }
            });
            fragment.uberButton.setVisibility(View.VISIBLE);
          } else {
            fragment.uberButton.setVisibility(View.GONE);
          }
        }

      }

    }


      private static Boolean computeAvailability() {

          final Boolean result;

          try {
              result = Boolean.FALSE;

          } catch (Exception err) {

              return Boolean.FALSE;

          }

          return result;

      }

  }


  @Override
  public void onDestroy() {
    super.onDestroy();
    uberButton = null;
  }

}
