/*
 * Text view that acts as a spinner: a click opens a list dialog of BaseRef items, and the chosen
 * item's name becomes the view's text. The dialog is sent back to this view with request code
 * REQUEST_LIST_SIMPLE, and onListItemSelected records the choice and passes it to the optional
 * callback. init or setItems must run before the first click or setSelectedItemPosition, because
 * both read the item array.
 */
package com.prineren.gps.tracker.activity.custom_view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.prineren.gps.tracker.R;
import com.prineren.gps.tracker.activity.custom_view.dialogs.fragment.ListDialogFragment;
import com.prineren.gps.tracker.activity.custom_view.dialogs.iface.IListDialogListener;
import com.prineren.gps.tracker.activity.custom_view.dialogs.iface.ISimpleDialogCancelListener;
import com.prineren.gps.tracker.activity.utils.BaseRef;
import com.prineren.gps.tracker.activity.utils.ViewErrorSetter;

import java.util.List;

public class LardiSimpleSpinner extends TextView implements View.OnClickListener, IListDialogListener,  ISimpleDialogCancelListener {

    private static final int REQUEST_LIST_SIMPLE = 9;

    private OnItemSelected mCallback;

    /**
     * -1 means nothing is selected. isEmpty checks only this value.
     */
    private int mSelectedItemPosition = -1;
    private BaseRef mSelectedItemValue;
    private BaseRef[] mItems;

    private String title;

    private int mPaddingLeft;
    private int mPaddingTop;
    private int mPaddingBottom;

    public LardiSimpleSpinner(Context context) {
        this(context, null);
    }

    public LardiSimpleSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnClickListener(this);

        // The paddings are captured at construction so that setError can reuse the padding from
        // the layout.
        mPaddingLeft = getPaddingLeft();
        mPaddingTop = getPaddingTop();
        mPaddingBottom = getPaddingBottom();
    }

    public void init(int title, List<? extends BaseRef> items) {
        init(getContext().getResources().getString(title), items);
    }

    public void init(String title, List<? extends BaseRef> items) {
        this.title = title;
        setHint(title);
        // Only the shown text is cleared, so the hint (title) shows through. The previous position
        // and value are left as they were.
        setText(null);
        setItems(items);
    }

    public void setCallback(OnItemSelected callback) {
        mCallback = callback;
    }

    @Override
    public void onClick(View v) {
        // The onClick cast requires the view to live in a FragmentActivity. setTargetView sends
        // the dialog result back to this view.
        setPressed(false);

        ListDialogFragment.createBuilder(getContext(), ((FragmentActivity)getContext()).getSupportFragmentManager())
                .setTitle(title)
                .setItems(mItems)
                .setSelectedItem(mSelectedItemPosition)
                .setCancelButtonText(R.string.lardi_simple_spinner_cancel)
                .setRequestCode(REQUEST_LIST_SIMPLE)
                .setTargetView(this, REQUEST_LIST_SIMPLE)
                .show();
    }

    public void setItems(List<? extends BaseRef> items) {
        // Copied into an array, so later changes to the list do not reach the dialog or the
        // selection lookups.
        mItems = items.toArray(new BaseRef[items.size()]);
    }

    public BaseRef[] getItems(){
        return mItems;
    }

    public boolean isEmpty() {
        return mSelectedItemPosition == -1;
    }

    public int getSelectedItemPosition() {
        return mSelectedItemPosition;
    }

    /**
     * The position is stored even when it is out of range, but the value and text change only for
     * 0 to length-1. For example, with 3 items, position 5 is stored while the text stays the
     * same, and isEmpty then returns false.
     */
    public void setSelectedItemPosition(int selectedItemPosition) {
        this.mSelectedItemPosition = selectedItemPosition;
        if (this.mSelectedItemPosition < mItems.length && this.mSelectedItemPosition >= 0) {
            mSelectedItemValue = mItems[mSelectedItemPosition];
            setText(mSelectedItemValue.getName());
        }
    }

    public BaseRef getSelectedItemValue() { return mSelectedItemValue; }

    @Override
    public void setError(CharSequence errorMessage) {
        ViewErrorSetter.setError(errorMessage, this, mPaddingLeft, mPaddingTop, mPaddingLeft, mPaddingBottom);
    }

    @Override
    public void onListItemSelected(BaseRef item, int selectedItemPosition, int requestCode) {
        // Other request codes are ignored. The callback fires only for a choice made by the user,
        // not for setSelectedItemPosition.
        if (REQUEST_LIST_SIMPLE == requestCode) {
            mSelectedItemPosition = selectedItemPosition;
            mSelectedItemValue = item;
            setText(mSelectedItemValue.getName());
            if (mCallback != null) mCallback.onSelect(item, selectedItemPosition);
        }
    }

    @Override
    public void onCancelled(int requestCode) {

    }

    public interface OnItemSelected {
        void onSelect(BaseRef item, int selectedItemPosition);
    }
}
