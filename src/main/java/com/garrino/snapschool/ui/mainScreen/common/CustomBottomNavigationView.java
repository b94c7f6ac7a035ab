package com.garrino.snapschool.ui.mainScreen.common;

import android.content.Context;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.util.AttributeSet;
import android.view.View;

import java.lang.reflect.Field;

/**
 * Bottom navigation whose labels, shifting layout and selection animation can be switched off.
 * The design library keeps these settings in private fields, so they are reached by reflection.
 */
public class CustomBottomNavigationView extends BottomNavigationView {

    public CustomBottomNavigationView(Context context) {
        super(context);
    }

    public CustomBottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomBottomNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Hidden labels leave icons only, each pushed down by the icon margin so it sits in the middle
     * of the bar (8dp margin + 8dp padding + 24dp icon + 16dp below = 56dp).
     */
    public void setTextVisibility(boolean visible) {
        int padding = visible ? 0 : getResources().getDimensionPixelSize(android.support.design.R.dimen.design_bottom_navigation_margin);
        BottomNavigationMenuView menuView = getMenuView();
        for (int i = 0; i < menuView.getChildCount(); i++) {
            View item = menuView.getChildAt(i);
            ((View) item.findViewById(android.support.design.R.id.largeLabel).getParent()).setVisibility(visible ? VISIBLE : GONE);
            item.setPadding(0, padding, 0, 0);
        }
    }

    /**
     * Without animation a selected item neither moves its icon nor scales its label. Enabled, the
     * items get back the library's values: the gap and the ratio of the two label sizes.
     */
    public void enableAnimation(boolean enable) {
        int inactive = getResources().getDimensionPixelSize(android.support.design.R.dimen.design_bottom_navigation_text_size);
        int active = getResources().getDimensionPixelSize(android.support.design.R.dimen.design_bottom_navigation_active_text_size);
        BottomNavigationMenuView menuView = getMenuView();
        for (int i = 0; i < menuView.getChildCount(); i++) {
            View item = menuView.getChildAt(i);
            setField(item, "mShiftAmount", enable ? inactive - active : 0);
            setField(item, "mScaleUpFactor", enable ? 1f * active / inactive : 1f);
            setField(item, "mScaleDownFactor", enable ? 1f * inactive / active : 1f);
        }
        menuView.updateMenuView();
    }

    /**
     * Shifting mode (the library's choice for more than 3 items) gives the selected item more
     * width; without it every item gets the same width.
     */
    public void enableShiftingMode(boolean enable) {
        setField(getMenuView(), "mShiftingMode", enable);
        getMenuView().updateMenuView();
    }

    /**
     * Shifting items show the label of the selected item only.
     */
    public void enableItemShiftingMode(boolean enable) {
        BottomNavigationMenuView menuView = getMenuView();
        for (int i = 0; i < menuView.getChildCount(); i++) {
            ((BottomNavigationItemView) menuView.getChildAt(i)).setShiftingMode(enable);
        }
        menuView.updateMenuView();
    }

    private BottomNavigationMenuView getMenuView() {
        // The library adds its menu view as the first child.
        return (BottomNavigationMenuView) getChildAt(0);
    }

    private static void setField(Object target, String name, Object value) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
