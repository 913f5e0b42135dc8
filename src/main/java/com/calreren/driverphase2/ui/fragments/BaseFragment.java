/*
 * Switches a fragment's layout between a content container and a progress container, with an
 * optional empty-state view. Once the view is created, it finds the three views by id and starts
 * in the loading state without animation. Subclasses then call showContent and showEmpty to change
 * state. Each call can cross-fade alpha or switch instantly.
 */
package com.calreren.driverphase2.ui.fragments;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.calreren.driverphase2.R;
import com.calreren.driverphase2.ui.activities.BaseActionBarActivity;

public class BaseFragment extends Fragment {

    private View contentHolder;
    private View progressHolder;
    protected View empty;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        contentHolder = view.findViewById(R.id.content_holder);
        progressHolder = view.findViewById(R.id.progress_holder);

        // The empty view is optional. When no view has that id, the field keeps its earlier value,
        // which is null on first creation, and showEmpty then does nothing.
        if (view.findViewById(android.R.id.empty) != null) {
            empty = view.findViewById(android.R.id.empty);
        }

        // Every view starts on the progress holder, so a subclass has to call showContent(true)
        // once its data is ready.
        showContent(false, false);
    }

    protected void showContent(final boolean show) {
        showContent(show, true);
    }

    protected void showContent(final boolean show, boolean animate) {
        // If a layout lacks either holder, both state switches do nothing.
        if (contentHolder == null || progressHolder == null) {
            return;
        }

        if (show) {
            contentHolder.setVisibility(View.VISIBLE);
            if (animate) {
                ObjectAnimator.ofFloat(progressHolder, "alpha", 1, 0).start();
                ObjectAnimator.ofFloat(contentHolder, "alpha", 0, 1).start();
            }
            // The progress holder is set GONE right after its fade starts, so it vanishes at once
            // and only the content fade-in is seen.
            progressHolder.setVisibility(View.GONE);
        } else {
            progressHolder.setVisibility(View.VISIBLE);
            if (animate) {
                ObjectAnimator.ofFloat(progressHolder, "alpha", 0, 1).start();
                ObjectAnimator.ofFloat(contentHolder, "alpha", 1, 0).start();
            }
            contentHolder.setVisibility(View.GONE);
            // Returning to loading also hides the empty view, with the same animate choice.
            showEmpty(false, animate);
        }
    }

    protected void showEmpty(final boolean show) {
        showEmpty(show, true);
    }

    protected void showEmpty(final boolean show, boolean animate) {
        if (empty == null) {
            return;
        }
        if (show) {
            empty.setVisibility(View.VISIBLE);
            if (animate) {
                ObjectAnimator.ofFloat(empty, "alpha", 0, 1).start();
            }
        } else if (empty.getVisibility() == View.VISIBLE) {
            if (animate) {
                ObjectAnimator.ofFloat(empty, "alpha", 1, 0).start();
            }
            empty.setVisibility(View.GONE);
        }
    }

    protected void supportInvalidateOptionsMenu() {
        // Forwards only when the host is a BaseActionBarActivity; other hosts are ignored.
        if (getActivity() instanceof BaseActionBarActivity) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

}
