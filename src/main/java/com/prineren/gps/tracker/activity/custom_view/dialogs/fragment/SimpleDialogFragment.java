/*
 * Shows an alert built from resource ids or a text message, and tells listeners when its positive
 * button is pressed. SimpleDialogBuilder fills a Bundle and owns the fragment from the start, so
 * addListener puts listeners straight into that instance before show attaches the Bundle. The
 * listener list is not in the Bundle: a recreated fragment starts with it empty and falls back to
 * its activity.
 */
package com.prineren.gps.tracker.activity.custom_view.dialogs.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.prineren.gps.tracker.activity.custom_view.dialogs.iface.IPositiveButtonDialogListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A message dialog with optional title and buttons. The texts travel in the arguments and are
 * resolved from the fragment's own activity; the positive button reaches the added listeners, or
 * the activity when it is a listener itself (after the fragment is recreated).
 */
public class SimpleDialogFragment extends DialogFragment {

    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String MESSAGE_ID = "message_id";
    private static final String POSITIVE = "positive";
    private static final String NEGATIVE = "negative";
    private static final String TAG = "simple_dialog";
    /**
     * Every positive click reports 0; this dialog has no per-use request code.
     */
    private static final int REQUEST_CODE = 0;

    /**
     * Called in insertion order; a listener added twice is called twice.
     */
    private final List<IPositiveButtonDialogListener> mListeners = new ArrayList<>();

    public static SimpleDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        return new SimpleDialogBuilder(fragmentManager);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        if (args.containsKey(TITLE)) {
            builder.setTitle(args.getInt(TITLE));
        }
        // A message id wins over a text when both were set; with neither, getCharSequence gives
        // null and the dialog shows no message.
        if (args.containsKey(MESSAGE_ID)) {
            builder.setMessage(args.getInt(MESSAGE_ID));
        } else {
            builder.setMessage(args.getCharSequence(MESSAGE));
        }
        // The empty check keeps the activity from being added again when the dialog is rebuilt,
        // and leaves it out when listeners were added by hand.
        if (mListeners.isEmpty() && getActivity() instanceof IPositiveButtonDialogListener) {
            mListeners.add((IPositiveButtonDialogListener) getActivity());
        }
        // Without setPositiveButtonText there is no positive button, so no listener is ever
        // called.
        if (args.containsKey(POSITIVE)) {
            builder.setPositiveButton(args.getInt(POSITIVE), (dialog, which) -> {
                for (IPositiveButtonDialogListener listener : mListeners) {
                    listener.onPositiveButtonClicked(REQUEST_CODE);
                }
            });
        }
        if (args.containsKey(NEGATIVE)) {
            // A null handler still closes the dialog, since AlertDialog dismisses on any button
            // click, but no one is told.
            builder.setNegativeButton(args.getInt(NEGATIVE), null);
        }
        return builder.create();
    }

    public static class SimpleDialogBuilder {
        private final FragmentManager mFragmentManager;
        private final Bundle mArgs = new Bundle();
        /**
         * One fragment per builder, made at construction so addListener can reach it before show.
         */
        private final SimpleDialogFragment mFragment = new SimpleDialogFragment();

        SimpleDialogBuilder(FragmentManager fragmentManager) {
            mFragmentManager = fragmentManager;
        }

        public SimpleDialogBuilder setTitle(int titleId) {
            mArgs.putInt(TITLE, titleId);
            return this;
        }

        public SimpleDialogBuilder setMessage(int messageId) {
            mArgs.putInt(MESSAGE_ID, messageId);
            return this;
        }

        public SimpleDialogBuilder setMessage(CharSequence message) {
            mArgs.putCharSequence(MESSAGE, message);
            return this;
        }

        public SimpleDialogBuilder setPositiveButtonText(int textId) {
            mArgs.putInt(POSITIVE, textId);
            return this;
        }

        public SimpleDialogBuilder setNegativeButtonText(int textId) {
            mArgs.putInt(NEGATIVE, textId);
            return this;
        }

        public SimpleDialogBuilder addListener(IPositiveButtonDialogListener listener) {
            mFragment.mListeners.add(listener);
            return this;
        }

        public SimpleDialogFragment show() {
            mFragment.setArguments(mArgs);
            mFragment.show(mFragmentManager, TAG);
            return mFragment;
        }
    }
}
