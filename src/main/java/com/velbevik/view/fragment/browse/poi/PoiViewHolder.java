/*
 * Binds one point-of-interest row of a RecyclerView list from a Cursor and routes its clicks to a
 * Callbacks object. The adapter calls onCursorChanged with the cursor on the row; the method
 * copies the row's id, trip id and position into public fields. It then shows or hides the delete,
 * featured, rating, favorite, in-trip and add-to-list views from both the cursor columns and the
 * answers given by Callbacks. Later clicks on the row or its add-to-list button read those stored
 * fields, so they report the values from the most recent bind.
 */
package com.velbevik.view.fragment.browse.poi;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.types.GuideType;
import com.velbevik.view.component.AddRemoveButtonTextView;
import com.velbevik.view.component.RatingTextView;
import com.velbevik.view.component.list.CursorRecyclerAdapter;

public class PoiViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CursorRecyclerAdapter.OnCursorChangeListener {

  /**
   * The holder queries the display flags here on every bind and reports clicks through the on...
   * methods; onDeleteItem is reached only through ItemClickListener.
   */
  public interface Callbacks {
    boolean onDeleteItem(int poiId);

    void onItemClick2(int poiId, int position, int mtripId);

    void onAddToListChanged(AddRemoveButtonTextView button, int poiId, boolean usedInTrip, int mtripId);

    boolean isDeletable();

    boolean isSelected(int poiId);

    boolean isTitleHighlighted();

    GuideType getListMode();

    boolean isRatingShown();

    boolean isFavoriteHidden();
  }

  protected final PoiViewHolder.Callbacks listener;
  public int cursorPosition;

  private final Button deleteButton;
  private final AddRemoveButtonTextView addToListButton;
  private final View featuredIcon;
  private final TextView titleView;
  private final RatingTextView ratingView;
  private final TextView favoriteIcon;
  private final TextView useInTripIcon;
  private final View yelpLayout;
  private final TextView reviewView;
  private final ImageView yelpStar1;
  private final ImageView yelpStar2;
  private final ImageView yelpStar3;
  private final ImageView yelpStar4;
  private final ImageView yelpStar5;

  /**
   * Set from the _id column on each bind and read by the click handlers and ItemClickListener;
   * mtripId stays -1 until the first bind.
   */
  public int poiId;
  public boolean usedInTrip;
  public int mtripId = -1;
  private final int greyColor;
  private final int accentColor;

  /**
   * widgetType decides whether the delete button gets a click listener; the add-to-list button
   * starts hidden and checked, and the holder itself listens for clicks on the whole row and on
   * that button.
   */
  public PoiViewHolder(View view, int widgetType, PoiViewHolder.Callbacks callbacks) {
    super(view);

    this.greyColor = AppUtils.getColor(view.getContext(), R.color.TGLightGreyColor);
    this.accentColor = AppUtils.getColor(view.getContext(), R.color.mainColor);

    this.listener = callbacks;
    view.setOnClickListener(this);
    this.deleteButton = (Button) view.findViewById(R.id.deleteBtn);
    this.addToListButton = ((AddRemoveButtonTextView) view.findViewById(R.id.addToPoiListTB));
    this.featuredIcon = view.findViewById(R.id.featuredIV);
    this.titleView = ((TextView) view.findViewById(R.id.poiTitleTV));
    this.ratingView = ((RatingTextView) view.findViewById(R.id.poiRatingBarRB));
    this.favoriteIcon = ((TextView) view.findViewById(R.id.favoriteIV));
    this.useInTripIcon = ((TextView) view.findViewById(R.id.useInTripIV));
    // only this widget type wires up the delete button
    if (widgetType == 900001) {
      this.deleteButton.setOnClickListener(new ItemClickListener(this, callbacks));
    }
    this.addToListButton.setVisibility(View.GONE);

    this.addToListButton.setChecked(true);
    this.addToListButton.setOnClickListener(this);

    this.yelpLayout = view.findViewById(R.id.yelpInc);
    this.reviewView = (TextView) view.findViewById(R.id.reviewTV);
    if(yelpLayout!=null)
      yelpLayout.setVisibility(View.GONE);
    this.yelpStar1 = (ImageView) view.findViewById(R.id.startYelp1IV);
    this.yelpStar2 = (ImageView) view.findViewById(R.id.startYelp2IV);
    this.yelpStar3 = (ImageView) view.findViewById(R.id.startYelp3IV);
    this.yelpStar4 = (ImageView) view.findViewById(R.id.startYelp4IV);
    this.yelpStar5 = (ImageView) view.findViewById(R.id.startYelp5IV);
  }

  @Override
  public void onCursorChanged(Cursor cursor) {
    this.getClass().getName();
    new EmptyHolder();

    if(yelpLayout!=null)
      yelpLayout.setVisibility(View.GONE);
    // The _id and ZA_ZIDMTRIP columns are read without a presence check, so the cursor must
    // include them.
    final int id = cursor.getInt(cursor.getColumnIndex("_id"));
    this.mtripId = cursor.getInt(cursor.getColumnIndex("ZA_ZIDMTRIP"));
    final boolean deletable = this.listener.isDeletable();

    if (deletable) {
      this.deleteButton.setVisibility(View.VISIBLE);
    } else {
      this.deleteButton.setVisibility(View.GONE);
    }

    this.cursorPosition = cursor.getPosition();

    // The featured icon is reset first so a recycled view does not keep it from an earlier row;
    // the background changes only when the featured column is found.
    this.featuredIcon.setVisibility(View.GONE);
    if(cursor.getColumnIndex("ZA_ZFEATURED")>0) {
      final int featured = cursor.getInt(cursor.getColumnIndex("ZA_ZFEATURED"));
      if(featured==1) {
        this.featuredIcon.setVisibility(View.VISIBLE);
        this.itemView.setBackgroundResource(R.drawable.guide_html_bkg_row_items_with_selection_featured);
      } else {
        this.itemView.setBackgroundResource(R.drawable.guide_html_bkg_row_items_with_selection);
      }
    }

    // When highlighting is off the title color is left as it was.
    if (this.listener.isTitleHighlighted()) {
      if (this.listener.isSelected(id)) {
        this.titleView.setTextColor(this.accentColor);
      } else {
        this.titleView.setTextColor(this.greyColor);
      }
    }

    this.poiId = id;
    final String name = cursor.getString(cursor.getColumnIndex("ZA_ZNAME"));
    this.titleView.setText(name);

    if (this.listener.isRatingShown()) {
      this.ratingView.setVisibility(View.VISIBLE);
      final float rating = cursor.getFloat(cursor.getColumnIndex("ZA_ZRATING"));
      this.ratingView.setRating(rating);
    } else {
      this.ratingView.setVisibility(View.GONE);
    }

    if (!this.listener.isFavoriteHidden()) {
      final float favorite = cursor.getFloat(cursor.getColumnIndex("ZA_ZFAVORITE"));
      // The favorite column is read as a float and only a value of exactly 1 shows the icon.
      if (favorite == 1) {
        this.favoriteIcon.setVisibility(View.VISIBLE);
      } else {
        this.favoriteIcon.setVisibility(View.GONE);
      }
    } else {
      this.favoriteIcon.setVisibility(View.GONE);
    }

    final int usedInTrip = cursor.getInt(cursor.getColumnIndex("ZA_ZUSEDINTRIP"));
    this.useInTripIcon.setVisibility(usedInTrip == 1 ? View.VISIBLE : View.GONE);
    // Trip modes and accommodation modes show the add-to-list button and return early; any other
    // mode falls through to hide it.
    switch (this.listener.getListMode()) {
      case ADD_TO_MY_TRIP:
      case ADD_TO_MY_TRIP_FROM_FAVORITE:
        this.addToListButton.setVisibility(View.VISIBLE);
        this.usedInTrip = cursor.getInt(cursor.getColumnIndex("ZA_ZUSEDINTRIP")) == 1;
        final boolean checked;
        // Checked unless the row is in the trip and the optional current-day-period column equals
        // 1; e.g. ZA_ZUSEDINTRIP 1 with period 1 gives unchecked, while a missing period column
        // gives checked.
        if (!this.usedInTrip) {
          checked = true;
        } else if (cursor.getColumnIndex("ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD") != -1) {
          checked = cursor.getInt(cursor.getColumnIndex("ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD")) != 1;
        } else {
          checked = true;
        }

        this.addToListButton.setChecked(checked);
        return;
      case ACCOMODATION_GENIUS:
      case ACCOMODATION:
        this.addToListButton.setVisibility(View.VISIBLE);
        this.addToListButton.setChecked(true);
        return;
    }
    this.addToListButton.setVisibility(View.GONE);
  }

  @Override
  public void onClick(View view) {
    if (view.getId() == R.id.deleteBtn) {
      return;
    }else if(view.getId() == R.id.addToPoiListTB){
      listener.onAddToListChanged(addToListButton, poiId, usedInTrip, mtripId);
    } else {
      this.listener.onItemClick2(this.poiId, this.cursorPosition, mtripId);
    }
  }
}
