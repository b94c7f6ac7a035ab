/*
 * Adds a list picker to the dialog input, with entries supplied by an RxJava Observable that
 * subclasses build from some dependent data. setDependentData cancels and clears the previous
 * list, hides the row, then subscribes again. Each emitted list replaces the items and labels,
 * matches the current text against them, and refreshes the dialog list if the dialog exists.
 * transformToPref and transformFromPref look values up in the items, so preferences store each
 * item's save value while the field shows its label. An optional listener is told which item
 * matches the text whenever text is set while items are loaded.
 */
package com.garrino.snapschool.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garrino.snapschool.R;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscription;

public abstract class ListDialogInputWithImage<DEP, IT> extends DialogInputWithImage {

    protected List<IT> dataItems = new ArrayList<>();
    private DEP dependentData;

    private String nextValue;

    /**
     * Labels in the same order as dataItems, so position i in the dialog list is item i; it starts
     * empty.
     */
    private String[] mListChoices = new String[0];
    private ListView dialogListView;
    private Subscription subscription;

    private AdapterView.OnItemClickListener internalDialogListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Positions past the end of the current labels array are ignored.
            if (i < mListChoices.length) {
                setText(mListChoices[i]);
                dialog.dismiss();
            }
        }
    };

    /**
     * String resource id used as the dialog title.
     */
    protected int dialogTitle;

    public ListDialogInputWithImage(Context context, AttributeSet attrs, int dialogTitle) {
        super(context, attrs);
        this.dialogTitle = dialogTitle;
    }

    @Override
    public void setText(String visibleValue) {
        super.setText(visibleValue);

        // Non-empty text makes the row visible; empty text leaves its visibility unchanged.
        if (!TextUtils.isEmpty(visibleValue)) {
            setVisibilityWithoutFocusChanges(View.VISIBLE);
        }

        // The listener receives the item whose save value matches the text, or null when none
        // matches, but only once some items are loaded.
        if (dataSetListener != null && this.dataItems != null && this.dataItems.size() > 0) {
            this.dataSetListener.onDataSet(findSavedItem());
        }
    }

    @Override
    protected void showDialog() {
        super.showDialog();
    }

    private void loadData() {
        // A load is only started with dependent data present, unless a subclass allows null
        // through canDependentDataBeNull.
        if (dependentData != null || canDependentDataBeNull()) {
            setVisibilityWithoutFocusChanges(View.VISIBLE);
            subscription = buildObservable(dependentData).subscribe(new Observer<List<IT>>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }

                @Override
                public void onNext(List<IT> items) {
                    dataItems = items;
                    mListChoices = transformItems(items);
                    // Text set before the items arrived is now checked against them: a matching
                    // label is kept, and anything else is cleared.
                    restoreVisibleValue();
                    if (dialog != null) {
                        // A null dialog means it has not been built yet, and buildDialog will then
                        // use the current labels.
                        dialogListView.setAdapter(buildAdapter());
                    }
                    // A value queued with setTextAtNextLoading is applied once, after the list
                    // arrives, and then dropped.
                    if (nextValue != null) {
                        setText(nextValue);
                        nextValue = null;
                    }
                }
            });
        }
    }

    public void setDependentData(DEP dependentData) {
        this.dependentData = dependentData;
        // The old list is cleared and the row hidden first, then shown again for non-null data;
        // loadData may also show it if nulls are allowed.
        clearFocus();
        clearDependantValue();
        if (dependentData != null) {
            setVisibilityWithoutFocusChanges(View.VISIBLE);
        }
        loadData();
    }

    protected boolean canDependentDataBeNull() {
        return false;
    }

    private void restoreVisibleValue() {
        final IT item = findSavedItem();

        if (item != null) {
            setText(getVisibleValue(item));
        } else {
            clearChoice();
        }
    }

    /**
     * Example: the text "Math" maps through transformToPref to "3" when an item with label "Math"
     * has save value "3", and that item is returned. Empty text returns null, and the first item
     * that matches wins.
     */
    protected IT findSavedItem() {
        final String saveValue = getSaveValue();

        if (!TextUtils.isEmpty(saveValue)) {
            for (IT item : dataItems) {
                if (TextUtils.equals(getSaveValue(item), saveValue)) {
                    return item;
                }
            }
        }

        return null;
    }

    protected abstract Observable<List<IT>> buildObservable(DEP dependentData);

    protected abstract String getVisibleValue(IT object);

    protected abstract String getSaveValue(IT object);

    /**
     * Builds labels index-aligned with items, which the item-click handler relies on.
     */
    protected String[] transformItems(List<IT> items) {
        String[] transformedItems = new String[items.size()];

        for (int index = 0; index < items.size(); index++) {
            IT item = items.get(index);
            transformedItems[index] = getVisibleValue(item);
        }

        return transformedItems;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels a pending load, so a late emission does not update a view that has been
        // detached.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected Dialog buildDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppDialogAlertTheme)
                .setTitle(this.dialogTitle);

        // The inflater uses the same theme as the dialog, so the list and empty views are styled
        // to match.
        LayoutInflater dialogInflater = LayoutInflater.from(new ContextThemeWrapper(getContext(), R.style.AppDialogAlertTheme));
        View dialogView = dialogInflater.inflate(R.layout.dialog_list_empty, null);

        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        dialogListView = (ListView) dialogView.findViewById(R.id.listview);

        dialogListView.setOnItemClickListener(internalDialogListener);
        // The empty view is shown while the labels array has no entries, for example before the
        // first load finishes.
        dialogListView.setEmptyView(dialogView.findViewById(R.id.emptyView));
        dialogListView.setAdapter(buildAdapter());

        return dialog;
    }

    private ListAdapter buildAdapter() {
        return new ArrayAdapter<String>(getContext(),
                R.layout.select_dialog_item_material, mListChoices);
    }

    public void clearChoice() {
        setText("");
    }

    public void clearDependantValue() {
        // Cancelling first keeps a late result from the previous data from filling in the cleared
        // list; the text itself is left as it is.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        mListChoices = new String[0];
        dataItems = new ArrayList<>();
        setVisibilityWithoutFocusChanges(View.GONE);
    }

    private OnDataSetListener<IT> dataSetListener;

    public void setDataSetListener(OnDataSetListener<IT> listener) {
        this.dataSetListener = listener;
    }

    public interface OnDataSetListener<IT> {
        void onDataSet(IT item);
    }

    @Override
    protected boolean needRestore() {
        // Saved text is not put back on restore; the value comes back through data loading and
        // setTextAtNextLoading.
        return false;
    }

    @Override
    protected String transformToPref(String visibleValue) {
        String returnedValue = visibleValue;

        // The loop does not stop at a match, so the last one wins: labels "A" with save values 1
        // and 2 give "2". Text with no match is returned unchanged.
        if (dataItems != null) {
            for (IT item : dataItems) {
                if (TextUtils.equals(getVisibleValue(item), visibleValue)) {
                    returnedValue = getSaveValue(item);
                }
            }
        }

        return returnedValue;
    }

    @Override
    protected String transformFromPref(String preferenceValue) {
        String returnedValue = preferenceValue;

        // Same last-match rule in the other direction; an unknown stored value is shown as it is.
        if (dataItems != null) {
            for (IT item : dataItems) {
                if (TextUtils.equals(getSaveValue(item), preferenceValue)) {
                    returnedValue = getVisibleValue(item);
                }
            }
        }

        return returnedValue;
    }

    public void setTextAtNextLoading(String value) {
        this.nextValue = value;
    }

    /**
     * Raises the inherited focusBlocked flag only while the visibility changes.
     */
    protected void setVisibilityWithoutFocusChanges(int visibility) {
        focusBlocked = true;
        setVisibility(visibility);
        focusBlocked = false;
    }
}
