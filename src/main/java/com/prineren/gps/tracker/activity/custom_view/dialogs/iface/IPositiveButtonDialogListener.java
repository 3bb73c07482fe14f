/*
 * Told by SimpleDialogFragment when its positive button is pressed.
 */
package com.prineren.gps.tracker.activity.custom_view.dialogs.iface;

public interface IPositiveButtonDialogListener {
    void onPositiveButtonClicked(int requestCode);
}
