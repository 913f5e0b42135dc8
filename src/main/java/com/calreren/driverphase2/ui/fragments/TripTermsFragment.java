/*
 * Shows a trip's terms as text rendered from HTML, requesting them from the network each time the
 * fragment resumes. The trip comes from the "trip" argument in onCreate. onResume registers for
 * events and starts GetTripTerms, and the reply arrives as a success or failure event handled by
 * the two on methods. The close button asks the host activity to show its signature fragment
 * instead.
 */
package com.calreren.driverphase2.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calreren.driverphase2.R;
import com.calreren.driverphase2.events.EventBus;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.TripSummary;
import com.calreren.driverphase2.network.GetTripTerms;
import com.calreren.driverphase2.ui.activities.BaseActionBarActivity;
import com.calreren.driverphase2.ui.activities.PaymentSignatureActivity;
import com.calreren.driverphase2.ui.activities.SignatureActivity;

import org.greenrobot.eventbus.Subscribe;

public class TripTermsFragment extends BaseFragment
{
    private TripSummary trip;
    private TextView termsText;
    private ImageButton closeButton;

    public static TripTermsFragment newInstance(Bundle args)
    {
        TripTermsFragment fragment = new TripTermsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        // Read in onCreate so it is set before onResume sends the first request that uses its
        // IdTrip and TripCode.
        trip = (TripSummary)getArguments().getSerializable("trip");
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Event delivery is registered from onResume to onPause only. The request is sent on each
        // resume, after registering, so a reply that came while paused is asked for again.
        EventBus.unregister(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        EventBus.register(this);
        loadTerms();
    }

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.trip_terms_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        closeButton = (ImageButton)view.findViewById(R.id.close_btn);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Both checks run; in a host of any other type the click does nothing.
                if (getActivity() instanceof SignatureActivity)
                    ((SignatureActivity)getActivity()).showSignatureFragment();

                if (getActivity() instanceof PaymentSignatureActivity)
                    ((PaymentSignatureActivity)getActivity()).showSignatureFragment();
            }
        });

        termsText = (TextView)view.findViewById(R.id.terms_text);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    private void loadTerms()
    {
        // Each call starts a new request, and its reply reaches this fragment only while it is
        // registered.
        new GetTripTerms(trip.IdTrip, trip.TripCode).execute();
    }

    @Subscribe
    public void on(NetworkEvents.GetTripTermsSuccess event)
    {
        // A null content leaves the text unchanged, but the content is still shown.
        if (event.content != null)
            termsText.setText(Html.fromHtml(event.content.Text));

        showContent(true);
    }

    @Subscribe
    public void on(NetworkEvents.GetTripTermsFailure event)
    {
        // The content is shown on failure as well. The error text goes to the activity only when
        // it is a BaseActionBarActivity.
        showContent(true);

        if (getActivity() instanceof BaseActionBarActivity)
            ((BaseActionBarActivity)getActivity()).showErrorMessage(event.content);
    }
}
