/*
 * Looks up a row's thumbnail container and photo view, can resize both, and stores the cursor's
 * ZSYMBOL text as the photo's placeholder.
 */
package com.velbevik.view.fragment.browse.poi;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.component.PositionImageView;

public class ThumbnailHolder {
  public final ViewGroup thumbContainer;
  public final PositionImageView photo;

  public ThumbnailHolder(View view, boolean resize) {

    this.thumbContainer = (ViewGroup) view.findViewById(R.id.poiThumbRL);
    this.photo = (PositionImageView) view.findViewById(R.id.photoIV);

    if (resize) {
      final AppSettings settings = AppSettings.getInstance(view.getContext());
      // Integer division truncates the result; for example a screenHeight of 1920 with a variant
      // of 3 gives 640 pixels for both views.
      int scaledScreenWidth = settings.screenHeight / AppSettings.getBuildVariant();

      this.photo.getLayoutParams().height = scaledScreenWidth;
      this.thumbContainer.getLayoutParams().height = scaledScreenWidth;
    }
  }

  public void bindSymbol(Cursor cursor) {
    final String symbolName = cursor.getString(cursor.getColumnIndex("ZSYMBOL"));
    photo.placeholderText = symbolName;
  }
}
