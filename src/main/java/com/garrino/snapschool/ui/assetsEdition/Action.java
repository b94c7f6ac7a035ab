/*
 * Base for an edit action bound to a view; each subclass reports its kind, which can only be
 * TRANSLATION.
 */
package com.garrino.snapschool.ui.assetsEdition;

import android.view.View;

abstract class Action {

  protected View view;

  Action(View view) {
    this.view = view;
  }

  public View getView() {
    return view;
  }

  public abstract ActionType getType();

  enum ActionType {
    TRANSLATION
  }
}
