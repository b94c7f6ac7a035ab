/*
 * Undo record for one finished spot drag: the moved view, the total offset, and whether this drag
 * activated the spare spot. cancel uses the flag to choose between removing the spot and moving it
 * back by the offset.
 */
package com.garrino.snapschool.ui.assetsEdition;

import android.view.View;

class Translation extends Action {
    private float translationX;
    private float translationY;
    private boolean firstTranslation;

    Translation(View view, float translationX, float translationY) {
        super(view);
        this.translationX = translationX;
        this.translationY = translationY;
        // Plain moves are the default; EditableAssetsView sets the flag only when the spare is
        // first dragged.
        this.firstTranslation = false;
    }

    float getTranslationX() {
        return translationX;
    }

    float getTranslationY() {
        return translationY;
    }

    void setFirstTranslation(boolean firstTranslation) {
        this.firstTranslation = firstTranslation;
    }

    boolean firstTranslation() { return firstTranslation; }

    @Override
    public ActionType getType() {
        return ActionType.TRANSLATION;
    }
}
