/*
 * Shows a titled dialog that lists the transitions passed in its arguments and reports the one the
 * user picks. onCreate keeps only the transitions TripTransitions recognises and builds the
 * StatusSelectAdapter over them. onCreateDialog then inflates the layout, hands the pager to that
 * adapter and wires the buttons, so the adapter must exist before the dialog is built. A selection
 * goes to the listener set through setStatusChangeDialogListener, and then the dialog is
 * dismissed.
 */
package com.calreren.driverphase2.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calreren.driverphase2.R;
import com.calreren.driverphase2.adapters.StatusSelectAdapter;
import com.calreren.driverphase2.models.Transition;
import com.calreren.driverphase2.models.TransitionResponse;
import com.calreren.driverphase2.ui.views.ExtendedViewPager;
import com.calreren.driverphase2.utils.TripTransitions;

import java.util.ArrayList;
import java.util.List;

public class StatusChangeDialogFragment extends DialogFragment
{
    private TextView titleView;
    private Button cancelButton, backButton;
    private ExtendedViewPager pager;
    private String title;
    private List<Transition> transitions;
    private StatusSelectAdapter adapter;

    /**
     * Stays null until setStatusChangeDialogListener is called; a selection with no listener still
     * dismisses the dialog.
     */
    private Listener listener;

    public interface Listener
    {
        void onStatusChange(Transition transition);
    }

    public static StatusChangeDialogFragment newInstance(Bundle args)
    {
        StatusChangeDialogFragment fragment = new StatusChangeDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        // Expects the keys "title" and "transitions"; the second holds a TransitionResponse whose
        // Transitions field may be null.
        title = getArguments().getString("title");
        transitions = new ArrayList<Transition>();

        // With no response or a null Transitions list, the adapter gets an empty list. Unknown
        // transitions are dropped, so a response of three with one unrecognised gives two items.
        if (getArguments().getSerializable("transitions") != null && ((TransitionResponse)getArguments().getSerializable("transitions")).Transitions != null)
        {
            for (Transition transition : ((TransitionResponse)getArguments().getSerializable("transitions")).Transitions)
            {
                if (TripTransitions.getInstance().knownTransition(transition))
                    transitions.add(transition);
            }
        }

        adapter = new StatusSelectAdapter(getActivity(), transitions);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View root = getActivity().getLayoutInflater().inflate(R.layout.fragment_status_change, null);

        titleView = (TextView)root.findViewById(R.id.title);
        titleView.setText(title);

        cancelButton = (Button)root.findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // dismissAllowingStateLoss lets the click close the dialog even after the activity
                // has saved its state.
                dismissAllowingStateLoss();
            }
        });

        pager = (ExtendedViewPager)root.findViewById(R.id.pager);
        // Swiping is off, so pages change only through setCurrentItem calls, such as the back
        // button's or any made through the pager given to the adapter.
        pager.setPagingEnabled(false);
        adapter.setPager(pager);
        adapter.setTransitionSelectedListener(new StatusSelectAdapter.TransitionSelectedListener()
        {
            @Override
            public void onTransitionSelected(Transition transition)
            {
                // The listener runs before the dismiss, so it receives the choice while the dialog
                // is still attached.
                if (listener != null)
                    listener.onStatusChange(transition);

                dismissAllowingStateLoss();
            }
        });
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){}

            public void onPageSelected(int position)
            {
                updateBackButton();
            }

            public void onPageScrollStateChanged(int state){}
        });

        backButton = (Button)root.findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                pager.setCurrentItem(0);
            }
        });
        // Sets the starting visibility, because the page listener above reacts only to later page
        // changes.
        updateBackButton();

        builder.setView(root);

        return builder.create();
    }

    /**
     * Shows the button on any page except page 0. It does nothing until onCreateDialog has set
     * both views.
     */
    private void updateBackButton()
    {
        if (pager != null && backButton != null)
        {
            if (pager.getCurrentItem() != 0)
                backButton.setVisibility(View.VISIBLE);
            else
                backButton.setVisibility(View.GONE);
        }
    }

    public void setStatusChangeDialogListener(Listener listener)
    {
        this.listener = listener;
    }
}
