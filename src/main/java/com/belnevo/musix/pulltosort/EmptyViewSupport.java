package com.belnevo.musix.pulltosort;

import android.view.View;

/**
 * Implemented by refreshable views whose setEmptyView is redirected to the pull-to-sort container:
 * setEmptyViewInternal reaches the view's own platform implementation.
 */
public interface EmptyViewSupport {

    void setEmptyViewInternal(View emptyView);
}
