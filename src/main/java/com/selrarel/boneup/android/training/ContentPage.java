/*
 * Base for a training page: subclasses supply the list adapter, bind the view with a navigation
 * callback, react to page changes and name their menu, while the active flag and a default that
 * handles no menu item live here.
 */
package com.selrarel.boneup.android.training;

import android.view.View;
import android.widget.Adapter;

public abstract class ContentPage {

    private boolean active;

    public abstract Adapter getAdapter();

    public abstract void bindView(View view, PageCallback listener);

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean onMenuItemSelected(int itemId) {
        return false;
    }

    public abstract int getMenuId();

    public abstract void onPageSelected(int position);

    public boolean isActive() {
        return active;
    }
}
