/*
 * Gives FabDelegate the container it inflates the FAB into, and exposes the delegate.
 */
package com.garrino.snapschool.ui.widget.fab;

import android.view.ViewGroup;

public interface FabOwner {
    FabDelegate getFabDelegate();
    ViewGroup getFabAndPanelContainer();
}
