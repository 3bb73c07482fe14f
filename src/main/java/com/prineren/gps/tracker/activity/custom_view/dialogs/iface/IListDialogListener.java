/*
 * Receives the BaseRef picked in ListDialogFragment, with its position and request code.
 */
package com.prineren.gps.tracker.activity.custom_view.dialogs.iface;

import com.prineren.gps.tracker.activity.utils.BaseRef;

public interface IListDialogListener {
    void onListItemSelected(BaseRef item, int selectedItemPosition, int requestCode);
}
