/*
 * Shows a single-choice dialog of BaseRef names and reports the outcome to a view, not to a
 * fragment or activity. ListDialogBuilder gathers every setting into one Bundle, and show() hands
 * that Bundle to a new fragment, so the settings survive recreation; onCreateDialog rebuilds the
 * list from it each time. A pick and a cancel both look the target up again by its stored id in
 * the current activity. Each calls the target only when it implements the matching listener.
 */
package com.prineren.gps.tracker.activity.custom_view.dialogs.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.prineren.gps.tracker.activity.custom_view.dialogs.iface.IListDialogListener;
import com.prineren.gps.tracker.activity.custom_view.dialogs.iface.ISimpleDialogCancelListener;
import com.prineren.gps.tracker.activity.utils.BaseRef;

/**
 * A single-choice list of the items' names. The pick goes to the target view, found by its id in
 * the fragment's own activity, as onListItemSelected; cancel goes to it as onCancelled.
 */
public class ListDialogFragment extends DialogFragment {

    private static final String TITLE = "title";
    private static final String ITEMS = "items";
    private static final String SELECTED = "selected";
    private static final String CANCEL = "cancel";
    private static final String REQUEST_CODE = "request_code";
    private static final String TARGET_VIEW = "target_view";
    private static final String TAG = "list_dialog";

    public static ListDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        return new ListDialogBuilder(fragmentManager);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // ITEMS must have been set: without it items is null and the names loop fails.
        Bundle args = requireArguments();
        BaseRef[] items = (BaseRef[]) args.getSerializable(ITEMS);
        String[] names = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            names[i] = items[i].getName();
        }
        int requestCode = args.getInt(REQUEST_CODE);

        // The SELECTED default of -1 leaves no row checked, while setSelectedItem(2) pre-checks
        // the third name. A tap reports the BaseRef at the tapped index, which matches its name
        // because names was filled in item order.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
                .setTitle(args.getString(TITLE))
                .setSingleChoiceItems(names, args.getInt(SELECTED, -1), (dialog, which) -> {
                    View target = getTargetView();
                    if (target instanceof IListDialogListener) {
                        ((IListDialogListener) target).onListItemSelected(items[which], which, requestCode);
                    }
                    // Dismissing right after the callback closes the list on the first tap;
                    // dismiss does not run onCancel, so a pick never also reports a cancel.
                    dismiss();
                });
        // Without setCancelButtonText there is no button, but back or an outside touch still
        // cancels and reaches onCancel.
        if (args.containsKey(CANCEL)) {
            // The button is routed to onCancel by hand, because an AlertDialog button click
            // dismisses rather than cancels.
            builder.setNegativeButton(args.getInt(CANCEL), (dialog, which) -> onCancel(dialog));
        }
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        View target = getTargetView();
        // Only a target implementing ISimpleDialogCancelListener is told; the request code comes
        // from the arguments, or is 0 when none was set.
        if (target instanceof ISimpleDialogCancelListener) {
            ((ISimpleDialogCancelListener) target).onCancelled(requireArguments().getInt(REQUEST_CODE));
        }
    }

    private View getTargetView() {
        // Null when the fragment is detached; findViewById also gives null when no view has the
        // stored id. Either way the callers skip the callback.
        return getActivity() == null ? null : getActivity().findViewById(requireArguments().getInt(TARGET_VIEW));
    }

    public static class ListDialogBuilder {
        private final FragmentManager mFragmentManager;
        private final Bundle mArgs = new Bundle();

        ListDialogBuilder(FragmentManager fragmentManager) {
            mFragmentManager = fragmentManager;
        }

        public ListDialogBuilder setTitle(String title) {
            mArgs.putString(TITLE, title);
            return this;
        }

        public ListDialogBuilder setItems(BaseRef[] items) {
            mArgs.putSerializable(ITEMS, items);
            return this;
        }

        public ListDialogBuilder setSelectedItem(int position) {
            mArgs.putInt(SELECTED, position);
            return this;
        }

        public ListDialogBuilder setCancelButtonText(int textId) {
            mArgs.putInt(CANCEL, textId);
            return this;
        }

        public ListDialogBuilder setRequestCode(int requestCode) {
            mArgs.putInt(REQUEST_CODE, requestCode);
            return this;
        }

        /**
         * The view must have an id and implement the listener interfaces; it is looked up again
         * when the pick or the cancel comes.
         */
        public ListDialogBuilder setTargetView(View view, int requestCode) {
            // The request code set here replaces any set earlier; a later setRequestCode replaces
            // this one in turn.
            mArgs.putInt(TARGET_VIEW, view.getId());
            mArgs.putInt(REQUEST_CODE, requestCode);
            return this;
        }

        public ListDialogFragment show() {
            ListDialogFragment fragment = new ListDialogFragment();
            fragment.setArguments(mArgs);
            fragment.show(mFragmentManager, TAG);
            return fragment;
        }
    }
}
