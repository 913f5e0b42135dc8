/*
 * Shows a dialog listing a trip's pickup, stops and dropoff, followed by a final "whole route"
 * row. Tapping a row passes its Routing, or null for the whole-route row, to the listener given to
 * create and then dismisses the dialog. Trip and listener are plain fields set by create rather
 * than arguments, so they are null in an instance the system recreates; the list then holds only
 * the whole-route row and selections reach no listener.
 */
package com.calreren.driverphase2.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calreren.driverphase2.R;
import com.calreren.driverphase2.models.Routing;
import com.calreren.driverphase2.models.TripSummary;
import com.calreren.driverphase2.utils.TripHelper;

import java.util.ArrayList;
import java.util.List;

public class RoutePickerDialogFragment extends DialogFragment {

  private TripSummary trip;
  /**
   * Receives the chosen stop; null means the whole route.
   */
  interface RouteSelectionListener {
    void onRouteSelected(Routing routing);
  }
  private RouteSelectionListener listener;

  public static RoutePickerDialogFragment create(TripSummary trip, RouteSelectionListener listener) {
    RoutePickerDialogFragment fragment = new RoutePickerDialogFragment();
    fragment.trip = trip;
    fragment.listener = listener;
    return fragment;
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    View view = inflateLayout(getContext(), R.layout.fragment_route_picker);
    // When inflation yields no view, the list and cancel button setup is skipped.
    if (view != null) {
      RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
      // The wrapper dismisses the dialog after every selection, even when no outer listener was
      // given.
      recyclerView.setAdapter(new RouteAdapter()
              .setTrip(trip)
              .setListener(new RouteSelectionListener() {
                @Override
                public void onRouteSelected(Routing routing) {
                  if (listener != null) {
                    listener.onRouteSelected(routing);
                  }

                  // Allowing state loss keeps dismissal from throwing if the host has already
                  // saved its state.
                  dismissAllowingStateLoss();
                }
              }));
      recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
      view.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          dismissAllowingStateLoss();
        }
      });
    }
    builder.setView(view);
    return builder.create();
  }

  private View inflateLayout(Context context, @LayoutRes int layoutId) {
    if (context == null) {
      return null;
    }
    LayoutInflater inflater = LayoutInflater.from(context);
    if (inflater != null) {
      return inflater.inflate(layoutId, null);
    }
    return null;
  }

  /**
   * RecyclerView Adapter
   */
  class RouteAdapter extends RecyclerView.Adapter {
    /**
     * Ordered pickup, stops, dropoff; any part the trip lacks is skipped.
     */
    private List<Routing> routes = new ArrayList<>();
    private boolean glTrip = false;
    private RouteSelectionListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      bindRouteHolder((RouteViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return createRouteHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
      // One extra row for "whole route": pickup, two stops and dropoff give 5 rows, and a null
      // trip still gives 1.
      return routes.size() + 1;
    }

    public RouteAdapter setTrip(TripSummary trip) {
      List<Routing> routings = new ArrayList<>();
      if (trip != null) {
        Routing pickup = TripHelper.getPickup(trip);
        if (pickup != null) {
          routings.add(pickup);
        }
        List<Routing> stops = TripHelper.getStops(trip);
        if (stops != null) {
          routings.addAll(stops);
        }
        Routing dropoff = TripHelper.getDropoff(trip);
        if (dropoff != null) {
          routings.add(dropoff);
        }
      }
      this.routes = routings;
      // Passed to TripHelper.getCardAddress when each row's address is built.
      this.glTrip = trip != null && TripHelper.isGlTrip(trip);
      return this;
    }

    public RouteAdapter setListener(RouteSelectionListener listener) {
      this.listener = listener;
      return this;
    }

    public RouteViewHolder createRouteHolder(ViewGroup parent, int viewType) {
      // getLayoutInflater() here is the enclosing fragment's, since this is an inner class.
      final RouteViewHolder holder = new RouteViewHolder(getLayoutInflater().inflate(R.layout.transition_list_item, parent, false));
      // Click handling is attached only if setListener ran before the holder was created, as it
      // does in the create chain.
      if (listener != null) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // holder.routing is read at click time, so a recycled holder reports the row it
            // currently shows.
            listener.onRouteSelected(holder.routing);
          }
        });
      }
      return holder;
    }

    public void bindRouteHolder(RouteViewHolder holder, int position) {
      // The position equal to routes.size() is the last, whole-route row.
      if (position < routes.size()) {
        holder.bind(routes.get(position), glTrip);
      } else {
        holder.bindWholeRoute();
      }
    }
  }

  static class RouteViewHolder extends RecyclerView.ViewHolder {
    private TextView text;
    private Routing routing;

    public RouteViewHolder(View itemView) {
      super(itemView);
      // The item layout's root may itself be the TextView or may contain one with id
      // android.R.id.text1.
      if (itemView instanceof TextView) {
        text = (TextView) itemView;
      } else {
        text = (TextView) itemView.findViewById(android.R.id.text1);
      }
    }

    public void bind(Routing routing, boolean glTrip) {
      this.routing = routing;
      // Each row reads as the route type, a colon, then the formatted address.
      String value = routing.RouteType + ": " + TripHelper.getCardAddress(routing, glTrip);
      text.setText(value);
    }

    public void bindWholeRoute() {
      // Clearing routing makes a tap on this row report null, meaning the whole route.
      this.routing = null;
      text.setText(R.string.whole_route);
    }
  }
}
