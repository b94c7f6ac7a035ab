/*
 * Builds an input row from an inflated layout holding an image and a TextInputLayout, and
 * configures it in the constructor from the InputWithImage styleable attributes. The text can be
 * loaded from and written back to user form fields kept by PreferenceHelper. It passes through
 * transformFromPref and transformToPref, so subclasses can map between the shown text and the
 * stored value. initFromPrefAndWatcher also adds a watcher that writes each edit back. Saved
 * instance state holds only the visible text, and a tap anywhere on the row focuses the edit text
 * and asks for the soft keyboard.
 */
package com.garrino.snapschool.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garrino.snapschool.R;
import com.garrino.snapschool.modules.PreferenceHelper;

public class InputWithImage extends LinearLayout
{
    private TextInputLayout inputLayout;
    private ImageView imageView;

    /**
     * When true, onInterceptTouchEvent claims every touch event, so the inner edit text gets none;
     * it is set through setUpTouchEvent.
     */
    private boolean mIntercept = false;

    public InputWithImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attributes are read before initContent, but initParams must run after it because
        // every init step writes into the views that initContent inflates.
        TypedArray attributes = this.getContext().obtainStyledAttributes(attrs, R.styleable.InputWithImage);

        initContent(context);
        initParams(attributes);

        attributes.recycle();
        // The layout's drawable state then includes its children's states, for example focused
        // while the edit text has focus, and refreshDrawableState passes that combined state on to
        // the image.
        setAddStatesFromChildren(true);
    }

    @Override
    public void refreshDrawableState() {
        super.refreshDrawableState();

        // Copying the row's state onto the image drawable lets a tint list set by imageTint follow
        // the focus and press state of the field.
        Drawable imageDrawable = this.imageView.getDrawable();
        imageDrawable.setState(getDrawableState());
    }

    private void initContent(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.input_with_image, this);

        this.imageView = (ImageView) findViewById(R.id.image);
        this.inputLayout = (TextInputLayout) findViewById(R.id.inputLayout);

        manageTouchAndClick();
    }

    protected void manageTouchAndClick() {
        // Focusing the field selects its current text, so typing replaces it.
        inputLayout.getEditText().setSelectAllOnFocus(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click reaches the row itself, so it is forwarded: focus first, then the
                // click, then an explicit request for the keyboard, because focus alone may not
                // open it.
                getEditText().requestFocus();
                getEditText().performClick();
                InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(getEditText(), 0);
            }
        });
    }

    private void initParams(TypedArray attributes) {
        initEditTextParams(attributes);
        initImage(attributes);
        initImageTint(attributes);
    }

    private void initEditTextParams(TypedArray attributes) {
        initHint(attributes);
        initSingleLine(attributes);
        initInputType(attributes);
        initImeOptions(attributes);
    }

    private void initSingleLine(TypedArray attributes) {
        // When the attribute is absent this defaults to false, so the field is explicitly set to
        // allow several lines.
        final boolean singleLine = attributes.getBoolean(R.styleable.InputWithImage_android_singleLine, false);
        getEditText().setSingleLine(singleLine);
    }

    private void initHint(final TypedArray attributes) {
        final String hintValue = attributes.getString(R.styleable.InputWithImage_android_hint);
        // An empty or absent hint leaves whatever hint the inflated layout already has.
        if (!TextUtils.isEmpty(hintValue)) {
            this.inputLayout.setHint(hintValue);
            this.inputLayout.requestLayout();
        }
    }

    private void initInputType(TypedArray attributes) {
        // TYPE_NULL works as the "attribute absent" marker, so the layout's own input type is kept
        // unless the XML sets one.
        final int inputType = attributes.getInt(R.styleable.InputWithImage_android_inputType, InputType.TYPE_NULL);
        if (inputType != InputType.TYPE_NULL) {
            getEditText().setInputType(inputType);
        }
    }

    private void initImeOptions(TypedArray attributes) {
        // IME_NULL plays the same "not set" role for the IME options.
        final int imeOption = attributes.getInt(R.styleable.InputWithImage_android_imeOptions, EditorInfo.IME_NULL);
        if (imeOption != EditorInfo.IME_NULL) {
            getEditText().setImeOptions(imeOption);
        }
    }

    private void initImage(TypedArray attributes) {
        // Without android:src the image from the inflated layout stays in place.
        Drawable imageDrawable = attributes.getDrawable(R.styleable.InputWithImage_android_src);
        if (imageDrawable != null) {
            this.imageView.setImageDrawable(imageDrawable);
        }
    }

    private void initImageTint(TypedArray attributes) {
        ColorStateList colorStateList = attributes.getColorStateList(R.styleable.InputWithImage_imageTint);
        if (colorStateList != null) {
            // mutate keeps the tint from reaching other views that share the same drawable state,
            // and wrap makes setTintList work through the compat library. This needs the image
            // view to already hold a drawable, from src or from the layout.
            Drawable imageDrawable = DrawableCompat.wrap(this.imageView.getDrawable().mutate());
            DrawableCompat.setTintList(imageDrawable, colorStateList);
            // The current state is applied at once, so the first frame shows the colour for the
            // current state rather than the default one.
            imageDrawable.setState(getDrawableState());

            this.imageView.setImageDrawable(imageDrawable);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // Only the visible text is stored, not the stored value from transformToPref.
        return new SavedState(superState, getVisibleValue());
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        final SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        // Subclasses can return false from needRestore to skip putting the saved text back.
        if (needRestore()) {
            setText(savedState.getVisibleText());
        }
    }

    protected boolean needRestore() {
        return true;
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Only this view saves its state. The inner views carry the same ids in every instance, so
        // if they saved their own state, several instances on one screen would share the same
        // entries.
        super.dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        // Matches the save side: only this view's own state is restored, through
        // onRestoreInstanceState.
        super.dispatchThawSelfOnly(container);
    }

    /**
     * Identity mapping by default; subclasses override this to turn a stored value into displayed
     * text.
     */
    protected String transformFromPref(String preferenceValue) {
        return preferenceValue;
    }

    /**
     * Identity mapping by default; subclasses override this to turn displayed text into the value
     * to store.
     */
    protected String transformToPref(String visibleValue) {
        return visibleValue;
    }

    public void initFromPref(final String key) {
        this.refreshEditTextFromPref(key);
    }

    private void refreshEditTextFromPref(final String key) {
        final Object tempValue = PreferenceHelper.getUserFormField(key);
        // A null value, or one whose string form is empty, clears the field. Any other object is
        // shown through its toString.
        if (tempValue != null && !TextUtils.isEmpty(tempValue.toString())) {
            String prefValue;
            if (!(tempValue instanceof String)) {
                prefValue = tempValue.toString();
            } else {
                prefValue = (String) tempValue;
            }
            this.setText(transformFromPref(prefValue));
        } else {
            this.setText("");
        }
    }

    public void initFromPrefAndWatcher(final String key) {
        // The field is filled before the watcher is added, so this initial load does not write
        // back to the preferences.
        initFromPref(key);
        getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit, including programmatic setText calls made later, stores the
                // transformed value under the same key.
                updatePrefWhenTextChanged(key, s.toString());
            }
        });
    }

    protected void updatePrefWhenTextChanged(final String key, final String value) {
        PreferenceHelper.setUserFormField(key, transformToPref(value));
    }

    public boolean isEmpty() {
        return TextUtils.isEmpty(getVisibleValue());
    }

    /**
     * Returns the stored form of the current text; in a subclass that maps labels to ids, this is
     * the id, not the label.
     */
    public String getSaveValue() {
        return transformToPref(getVisibleValue());
    }

    public EditText getEditText() {
        return this.inputLayout.getEditText();
    }

    public void setUpTouchEvent(boolean mIntercept) {
        this.mIntercept = mIntercept;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mIntercept || super.onInterceptTouchEvent(ev);
    }

    private String getVisibleValue() {
        return getEditText().getText().toString();
    }

    public void setText(String visibleValue) {
        getEditText().setText(visibleValue);
    }

    /**
     * Carries the visible text next to the parent's state. The parcel holds the parent data first
     * and the string second, and the Parcel constructor reads them back in that order.
     */
    protected static class SavedState extends BaseSavedState {
        private final String visibleText;

        private SavedState(Parcelable superState, String visibleText) {
            super(superState);
            this.visibleText = visibleText;
        }

        private SavedState(Parcel in) {
            super(in);
            this.visibleText = in.readString();
        }

        public String getVisibleText() {
            return visibleText;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(visibleText);
        }

        /**
         * Parcelable needs this static CREATOR to rebuild SavedState objects from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
