/*
 * Told by ListDialogFragment when its list is cancelled, with the request code.
 */
package com.prineren.gps.tracker.activity.custom_view.dialogs.iface;

public interface ISimpleDialogCancelListener {
    void onCancelled(int requestCode);
}
