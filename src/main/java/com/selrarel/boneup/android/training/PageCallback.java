/*
 * Lets a page ask its host to show the item at a position or to report that the page is done.
 */
package com.selrarel.boneup.android.training;

public interface PageCallback {
    void goToItem(int position);

    void onFinished();
}
