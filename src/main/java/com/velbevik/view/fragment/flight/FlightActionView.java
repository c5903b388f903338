/*
 * Contract letting other code toggle, refresh validation and close a flight dialog.
 */
package com.velbevik.view.fragment.flight;

public interface FlightActionView {

    void setValidationEnabled(boolean enabled);

    void refreshValidation();

    void dismissDialog();
}
