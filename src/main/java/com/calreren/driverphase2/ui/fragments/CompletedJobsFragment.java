/*
 * Container with two tabs, close-out and history, each shown as a JobsFragment child in the tab
 * container. Switching a tab puts an "action" value of 2 or 3 into this fragment's own arguments
 * and replaces the current child with a new one. It also marks the chosen button selected, records
 * selectedTab and reports a screen view to HomeActivity. Close-out is shown when the activity is
 * created, and the title is reset on every resume. Activity results arriving here are passed down
 * to live children.
 */
package com.calreren.driverphase2.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.calreren.driverphase2.Const;
import com.calreren.driverphase2.R;
import com.calreren.driverphase2.ui.activities.HomeActivity;

import java.util.List;

public class CompletedJobsFragment extends Fragment {

    private String closeoutTag = "CLOSEOUT";
    private String historyTag = "HISTORY";

    private Button closeoutTab, historyTab;

    private int selectedTab;

    /**
     * args becomes this fragment's arguments; each tab later hands the same bundle, with an added
     * action, to its child.
     */
    public static CompletedJobsFragment newInstance(Bundle args) {
        CompletedJobsFragment fragment = new CompletedJobsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_completed_jobs, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        closeoutTab = (Button) getView().findViewById(R.id.tab_closeout);
        closeoutTab.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                showCloseout();
            }
        });

        historyTab = (Button) getView().findViewById(R.id.tab_history);
        historyTab.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                showHistory();
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs each time onActivityCreated does, including after recreation, so close-out is
        // always the starting tab.
        showCloseout();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTitle();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (Const.DEBUG){ Log.i("DriverAnywhere", "PARENT AC"); }

        // Results for requests started by children are delivered to this parent, so they are
        // relayed. Only children that are added, not being removed and not detached receive them;
        // null entries are skipped.
        List<Fragment> fragments = getChildFragmentManager().getFragments();

        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.isAdded() && !fragment.isRemoving() && !fragment.isDetached()) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    private void showCloseout() {
        Bundle args = getArguments();
        // The bundle is changed in place and shared with the new child, so "action" is simply
        // overwritten on each switch: 2 for close-out, 3 for history.
        args.putInt("action", 2);
        // replace drops whatever child is present, so every switch builds a fresh JobsFragment;
        // commit runs asynchronously.
        getChildFragmentManager().beginTransaction().replace(R.id.tab_container, JobsFragment.newInstance(args), closeoutTag).commit();
        closeoutTab.setSelected(true);
        historyTab.setSelected(false);
        // selectedTab is 1 for close-out and 2 for history.
        selectedTab = 1;

        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).trackScreenView("Close Out Trips");
        }

    }

    private void showHistory() {
        Bundle args = getArguments();
        args.putInt("action", 3);
        getChildFragmentManager().beginTransaction().replace(R.id.tab_container, JobsFragment.newInstance(args), historyTag).commit();
        closeoutTab.setSelected(false);
        historyTab.setSelected(true);
        selectedTab = 2;

        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).trackScreenView("Trip History");
        }

    }

    private void updateTitle(){
        // Setting the title on every resume restores it when the user comes back from another
        // screen.
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).setTitle(getString(R.string.nav_action_completed_jobs));
        }
    }

}
