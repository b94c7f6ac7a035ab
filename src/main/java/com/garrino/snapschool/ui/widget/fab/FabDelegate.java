/*
 * Inflates a floating action button and a sub panel into the FabOwner's container, then switches
 * between them with fades and the FAB's own show and hide. A withConfig overload arms the FAB. One
 * overload takes a single click listener. The other takes item descriptions, and then a FAB tap
 * opens a stack of labelled buttons. The isReleased flag and the sub panel's visibility are the
 * shared state that release, onBackPressed and the save and restore pair read and change.
 */
package com.garrino.snapschool.ui.widget.fab;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import com.garrino.snapschool.R;
import com.garrino.snapschool.ui.widget.FloatingActionButtonWithLabel;

import java.util.ArrayList;
import java.util.Collections;

public class FabDelegate {

    /**
     * Length in milliseconds of each sub panel fade.
     */
    private static final long ANIM_DURATION = 200;
    final Interpolator fastOutSlowInInterpolator = new FastOutSlowInInterpolator();

    private FabOwner fabOwner;
    private FloatingActionButton fab;
    private View subPanel;
    private LinearLayout fabPanelStack;
    /**
     * True while no configuration is shown. release sets it and prepareConfig clears it.
     */
    private boolean isReleased;
    private final String KEY_released = "KEY_released";
    private final String KEY_subPanelVisibility = "KEY_subPanelVisibility";

    public FabDelegate(FabOwner fabOwner) {
        this.fabOwner = fabOwner;
        ensureViews();
    }

    private void ensureViews() {
        ViewGroup container = fabOwner.getFabAndPanelContainer();

        // With the container as parent, inflate attaches the layout and returns the container, so
        // the lookups below search it.
        View root = LayoutInflater.from(container.getContext()).inflate(R.layout.fab_all_in_one, container);

        fab = (FloatingActionButton) root.findViewById(R.id.fab);
        subPanel = root.findViewById(R.id.subPanel);
        fabPanelStack = (LinearLayout) root.findViewById(R.id.fabPanelStack);

        initSubPanel();
        // isReleased is still false at this point, so release runs fully and the FAB starts hidden
        // with no icon and an empty stack.
        release();
    }

    private void initSubPanel() {
        subPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSubPanel();
            }
        });
    }

    /**
     * Configure the FAB in case of 1 action with a click listener
     */
    public void withConfig(int iconResId, View.OnClickListener fabClickListener) {
        prepareConfig(iconResId);
        fab.setOnClickListener(fabClickListener);
        endConfig();
    }

    /**
     * Configure the FAB in case of more than 1 action with a sub panel
     */
    public void withConfig(int iconResId, ArrayList<FabSubPanelItemDescription> fabSubPanelDescription) {
        prepareConfig(iconResId);
        // The FAB runs no action itself here, and a tap only opens the sub panel.
        fab.setOnClickListener(openSubPanel);
        buildSubPanel(fabSubPanelDescription);
        endConfig();
    }

    /**
     * When FAB will no more be used, call this
     * It hide all panels (FAB or sub panels...)
     * Must be call at after initView in last owner activity (trough which you initialize FAB)
     * Else it could conflict with FAB initialization process
     */
    public void release() {
        if (!isReleased) {
            // A second release call does nothing until a withConfig call clears the flag.
            isReleased = true;
            clearOldFabConfig();
            fab.setImageDrawable(null);
        }
    }

    private void prepareConfig(int iconResId) {
        isReleased = false;
        // Hides the FAB, fades out the sub panel and drops the previous items, so a new config
        // never adds to leftovers.
        clearOldFabConfig();
        fab.setImageResource(iconResId);
    }

    private void endConfig() {
        showFab();
    }

    private void buildSubPanel(ArrayList<FabSubPanelItemDescription> fabSubPanelDescription) {
        // The caller's list is reversed in place, so [A, B, C] is added as C, B, A with C as child
        // 0, and passing the same list again flips it back.
        Collections.reverse(fabSubPanelDescription);

        for (final FabSubPanelItemDescription itemDescription : fabSubPanelDescription) {
            // Descriptions that fail isGood are skipped without notice.
            if (itemDescription.isGood()) {
                View item = buildFabItem(itemDescription);
                fabPanelStack.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    private View buildFabItem(final FabSubPanelItemDescription itemDescription) {
        FloatingActionButtonWithLabel itemView = new FloatingActionButtonWithLabel(fab.getContext());
        itemView.setItemDescription(itemDescription);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemDescription.clickListener != null) {
                    itemDescription.clickListener.onClick(v);
                }
                // Any item click closes the sub panel afterwards, whether or not the item has a
                // listener.
                hideSubPanel();
            }
        });
        return itemView;
    }

    private void clearOldFabConfig() {
        hideFab();
        animate(subPanel, false);
        fabPanelStack.removeAllViews();
    }

    private void showFab() {
        // Cancels any running property animation on the FAB first, so it cannot override the show
        // or hide call.
        stopAnimation(fab);
        fab.show();
    }

    private void hideFab() {
        stopAnimation(fab);
        fab.hide();
    }

    private View.OnClickListener openSubPanel = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showSubPanel();
        }
    };

    private void showSubPanel() {
        hideFab();
        animate(subPanel, true);
        // Each stack child is cast to FloatingActionButtonWithLabel, which holds because
        // buildSubPanel adds only that type.
        for (int i = 0; i < fabPanelStack.getChildCount(); i++) {
            ((FloatingActionButtonWithLabel) fabPanelStack.getChildAt(i)).show();
        }
    }

    private void hideSubPanel() {
        for (int i = 0; i < fabPanelStack.getChildCount(); i++) {
            ((FloatingActionButtonWithLabel) fabPanelStack.getChildAt(i)).hide();
        }
        animate(subPanel, false);
        showFab();
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void stopAnimation(View v) {
        v.animate().cancel();
    }

    private void animate(View view, boolean finishVisible) {
        animInner(view, finishVisible);
    }

    private void animInner(final View view, final boolean finishVisible) {

        float alpha = finishVisible ? 1f : 0f;

        ViewPropertyAnimatorCompat anim = ViewCompat.animate(view);
        anim.setDuration(ANIM_DURATION)
                .alpha(alpha)
                .setInterpolator(fastOutSlowInInterpolator)
                .withLayer();
        anim.setListener(new ViewPropertyAnimatorListener() {
            @Override
            public void onAnimationStart(View view) {
                // A view fading in becomes VISIBLE at the start so the fade can be seen. A view
                // fading out becomes GONE only at the end, so it stays drawn and clickable for the
                // 200 ms.
                if (finishVisible) {
                    view.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(View view) {
                if (!finishVisible) {
                    view.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(View view) {

            }
        });
        anim.start();
    }

    /**
     * Called by owner activity to deal with subPanel close action when back key pressed
     *
     * @return true is back consume, else false
     */
    public boolean onBackPressed() {
        // Visibility stays VISIBLE through a fade-out, so a back press during it still counts as
        // consumed.
        if (subPanel.getVisibility() == View.VISIBLE) {
            hideSubPanel();
            return true;
        }
        return false;
    }

    /**
     * call this allow save and restore sub panel isClosed on rotation
     */
    public void onSaveInstance(Bundle outState) {
        outState.putBoolean(KEY_released, isReleased);
        // Only the two flags are saved. The icon, listener and items must be set again through
        // withConfig.
        outState.putBoolean(KEY_subPanelVisibility, subPanel.getVisibility() == View.VISIBLE);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Nothing is restored unless both keys are present. Call this after withConfig, because
        // withConfig fades the sub panel out and would undo a restored open panel.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(KEY_subPanelVisibility)
                && savedInstanceState.containsKey(KEY_released)) {
            if (savedInstanceState.getBoolean(KEY_released)) {
                release();
            } else {
                if (savedInstanceState.getBoolean(KEY_subPanelVisibility)) {
                    showSubPanel();
                } else {
                    // hideSubPanel also shows the FAB, so a restored non-released, closed state
                    // ends with the FAB visible.
                    hideSubPanel();
                }
            }
        }
    }
}
