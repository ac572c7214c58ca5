/*
 * Base for usage fragments: the final update() only calls updateViews(), which subclasses supply.
 * The lifecycle callbacks are final pass-throughs to Fragment, so subclasses cannot override them.
 */
package com.zalnetra.control.app.android.ui;

import android.content.Context;
import android.os.Bundle;

public abstract class UsageAbstractFragment extends UpdateableFragment {

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected abstract void updateViews();

    @Override
    public final void update() {
        updateViews();
    }

    @Override
    public final void onDetach() {
        super.onDetach();
    }
}
