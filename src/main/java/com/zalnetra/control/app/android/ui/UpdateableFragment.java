package com.zalnetra.control.app.android.ui;

import androidx.fragment.app.Fragment;

/**
 * All fragments that want to be kept up to date need to start from here.
 */
public abstract class UpdateableFragment extends Fragment {
    /**
     * Called to refresh the fragment's content from current data.
     */
    public abstract void update();
}
