/*
 * Base for detail dialogs with a header image and back, share, edit and delete buttons. onCreate
 * splits resource colors into RGB parts once; bindViews wires the buttons, banner and parallax
 * scroll view. Each scroll then calls updateHeaderAlpha, which fades the banner in over four
 * button-heights of scroll and shifts the buttons' default text color from translucent white to
 * the bottom bar color. Subclasses override isParallaxDisabled to keep the header static.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.services.LocationService;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ScrollViewParallaxAnim;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

public abstract class TravelHeaderFragment extends DialogResultHelper implements ScrollViewParallaxAnim.ScrollListener {
  protected final String lyftUrlFormat = "https://lyft.com/ride?id=lyft&pickup[latitude]=%f&pickup[longitude]=%f&destination[latitude]=%f&destination[longitude]=%f";
  /**
   * Order matters: a ColorStateList uses the first matching row, so pressed wins over disabled and
   * the empty row is the default; each colors array below lines up with these three rows.
   */
  protected int[][] stateColors = new int[][]{new int[]{android.R.attr.state_pressed},
          new int[]{-android.R.attr.state_enabled},
          new int[]{}
  };
  protected int pressedTextColor;
  protected int lightGreyColor;
  protected int darkGreyColor;
  protected int shadowRed;
  protected int shadowGreen;
  protected int shadowBlue;
  protected int topBarRed;
  protected int topBarGreen;
  protected int topBarBlue;
  protected int bottomBarRed;
  protected int bottomBarGreen;
  protected int bottomBarBlue;

  protected TextView shareButton;
  protected TextView editButton;
  protected TextView backButton;
  protected TextView deleteButton;
  private View bannerView;
  private ScrollView parallaxScrollView;

  /**
   * Asks the location service for a fix; it arrives in onLocationResult with requestCode. With
   * showDialog the user may be asked to turn location on.
   */
  final boolean requestLocation(int requestCode, boolean showDialog) {
    return LocationService.requestLocation((BaseMtripActivity) getActivity(), showDialog, requestCode);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Context context = getActivity().getApplicationContext();

    int color = AppUtils.getColor(context, R.color.TGTopBarBkgColor);
    // The alpha byte is dropped; example: 0xFF3366CC gives red 51, green 102, blue 204.
    topBarRed = (color >> 16) & 0xFF;
    topBarGreen = (color >> 8) & 0xFF;
    topBarBlue = (color >> 0) & 0xFF;

    color = AppUtils.getColor(getActivity().getApplicationContext(), R.color.darkGreyColor_shadow);
    shadowRed = (color >> 16) & 0xFF;
    shadowGreen = (color >> 8) & 0xFF;
    shadowBlue = (color >> 0) & 0xFF;

    color = AppUtils.getColor(context, R.color.bottomBarTextIconColor);
    bottomBarRed = (color >> 16) & 0xFF;
    bottomBarGreen = (color >> 8) & 0xFF;
    bottomBarBlue = (color >> 0) & 0xFF;

    pressedTextColor = AppUtils.getColor(context, R.color.bottomBarTextIconColor_pressed);
    lightGreyColor = AppUtils.getColor(context, R.color.ultraLightGreyColor);
    darkGreyColor = AppUtils.getColor(context, R.color.darkGreyColor);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    bindViews(view);
  }

  protected void bindViews(View view) {
    view.findViewById(R.id.backBtn).setOnClickListener(new DismissClickListener(this));

    // Only with parallax on is the scroll view cast to ScrollViewParallaxAnim, so the layout must
    // supply that type; this fragment then receives each scroll through onScroll.
    if (!isParallaxDisabled()) {
      parallaxScrollView = (ScrollView) view.findViewById(R.id.parallaxId);
      ScrollViewParallaxAnim scrollViewParallaxFramelayout = (ScrollViewParallaxAnim)parallaxScrollView;
      scrollViewParallaxFramelayout.setOnScrollChangedListener(this);
      scrollViewParallaxFramelayout.setParallaxView(R.id.travelHeaderIV);
    }

    bannerView = view.findViewById(R.id.bannerPoiViewFL);
    bannerView.setOnTouchListener(TouchBlocker.INSTANCE);
    // Starts transparent, matching a banner alpha of 0 at scroll 0.
    bannerView.setBackgroundColor(Color.TRANSPARENT);

    backButton = (TextView) view.findViewById(R.id.backBtn);
    shareButton = (TextView) view.findViewById(R.id.shareBtn);

    editButton = (TextView) view.findViewById(R.id.editBtn);
    editButton.setVisibility(View.GONE);

    deleteButton = (TextView) view.findViewById(R.id.deleteBtn);

    // With parallax off, the buttons keep the layout's text colors and updateHeaderAlpha never
    // changes them.
    if (!isParallaxDisabled()) {
      ColorStateList colorStateList = new ColorStateList(stateColors, new int[]{
              pressedTextColor,
              lightGreyColor,
              Color.WHITE
      });

      deleteButton.setTextColor(colorStateList);
      shareButton.setTextColor(colorStateList);
      editButton.setTextColor(colorStateList);
      backButton.setTextColor(colorStateList);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    backButton = null;
    editButton = null;
    shareButton = null;
    deleteButton = null;
    bannerView = null;
    parallaxScrollView = null;
    // After this, updateHeaderAlpha returns early on the null backButton, so the null stateColors
    // is not read there.
    stateColors = null;
  }

  @Override
  public final void onScroll(int scrollY) {
    updateHeaderAlpha(scrollY);
  }

  // Fades the banner background in and adjusts the button text colors as the content scrolls.
  protected void updateHeaderAlpha(int scrollY) {
    if (isParallaxDisabled() || isActivityGone() || backButton == null) return;

    // Before layout the button height is 0; the divisions then give NaN, which casts to 0, so the
    // banner stays clear and the text alpha becomes 255.
    int maxY = 4 * backButton.getHeight();

    int bannerAlpha = (int) (((float) Math.min(scrollY, maxY) / (float) maxY) * 255.0f);
    // Negative overscroll values clamp to 0.
    bannerAlpha = Math.max(0, Math.min(255, bannerAlpha));

    // Example with a 50px button: maxY 200, halfMaxY 100; at scrollY 50 the banner alpha is 63
    // and, scroll being raised to 60, the white text alpha is 255 - 153 = 102; at 90 it is 26,
    // raised to the floor of 35.
    int clampedScrollY = Math.max(scrollY, 60);
    int halfMaxY = maxY / 2;
    int alpha = 255 - (int) (((float) Math.min(clampedScrollY, halfMaxY) / (float) halfMaxY) * 255.0f);
    alpha = Math.max(0, Math.min(255, alpha));

    if (bannerView != null) {
      bannerView.setBackgroundColor(Color.argb(bannerAlpha, topBarRed, topBarGreen, topBarBlue));
    }

    ColorStateList colorStateList;

    // Below half opacity the text stays white; from banner alpha 127 it switches to the bottom bar
    // color, whose alpha grows as scrollY nears maxY: with a 50px button, 30 at scrollY 100 and
    // 102 from 140 on.
    if (bannerAlpha < 127) {
      colorStateList = new ColorStateList(stateColors, new int[]{pressedTextColor, lightGreyColor, Color.argb(Math.max(35, alpha), 0xFF, 0xFF, 0xFF)});
    } else {
      alpha = (int) (((float) Math.min(Math.max(maxY - scrollY, 60), halfMaxY) / (float) halfMaxY) * 255.0f);
      alpha = Math.max(0, Math.min(255, alpha));
      alpha = 255 - alpha;

      colorStateList = new ColorStateList(stateColors, new int[]{pressedTextColor, lightGreyColor, Color.argb(Math.max(30, alpha), bottomBarRed, bottomBarGreen, bottomBarBlue)});
    }

    if (editButton != null) {
      editButton.setTextColor(colorStateList);
    }

    if (shareButton != null) {
      shareButton.setTextColor(colorStateList);
    }

    if (deleteButton != null) {
      deleteButton.setTextColor(colorStateList);
    }

    if (backButton != null) {
      backButton.setTextColor(colorStateList);
    }
  }

  /**
   * Default keeps parallax on; returning true skips the parallax view lookup and all scroll-driven
   * coloring.
   */
  protected boolean isParallaxDisabled() {
    return false;
  }
}
