/*
 * Binds a list of TripSummary jobs to the cards of a sticky-header swipe list. Each trip gets a
 * header with its confirmation number, passenger, time and job-type banner, and a body card with
 * car, addresses, flight info, detail icons and action buttons. Rows are recycled through holder
 * objects stored as view tags, so every bind sets visibility, text, icons, enabled state and click
 * handlers in both branches to clear whatever the previous trip left on that view. The listType
 * given at construction turns on read-only mode for types 2 and 3. Clicks are not handled here:
 * each one is forwarded with its trip to the optional TripListener.
 */
package com.calreren.driverphase2.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradavex.stickyswipelist.StickyListHeadersAdapter;
import com.dradavex.stickyswipelist.StickySwipeListVew;
import com.calreren.driverphase2.R;
import com.calreren.driverphase2.models.Car;
import com.calreren.driverphase2.models.Driver;
import com.calreren.driverphase2.models.Routing;
import com.calreren.driverphase2.models.TripSummary;
import com.calreren.driverphase2.services.DriverService;
import com.calreren.driverphase2.utils.DateHelper;
import com.calreren.driverphase2.utils.TripHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as both the row adapter and the header adapter for the same list, so a position passed to
 * getView and to getHeaderView refers to the same TripSummary.
 */
public class JobsAdapter extends BaseAdapter implements StickyListHeadersAdapter {

	/**
	 * List of trips.
	 */
	public List<TripSummary> list;

	/**
	 * Layout inflate.
	 */
	private LayoutInflater inflater;

	/**
	 * Color ints and pixel paddings are resolved once in the constructor, so binding a row does no
	 * resource lookups for them; cardPaddingTopNewJob is used when getView decides the card sits
	 * under a job-type banner.
	 */
	private int cyanColor, inactiveColor, whiteColor, cardPaddingTop,cardPaddingTopNewJob;

	private Context context;

	/**
	 * Fixed at construction: 2 and 3 mean read-only, and 3 also never shows the closeout button;
	 * any other value gives the normal mode with accept/reject and status controls.
	 */
	private int listType;

	/**
	 * Banner backgrounds in the header: offeredColor for offered trips, activeHeaderColor for
	 * every other trip.
	 */
	private int offeredColor, activeHeaderColor;

	private String contactGlText;

	/**
	 * Wordings for the airline card labels, generic, pickup and dropoff, chosen by getView from
	 * which flight cards are shown.
	 */
	private String airlineInfoText, airlineInfoPickupText,
			airlineInfoDropoffText;

	/**
	 * Caches every child view of one job_list_item row so a recycled row is rebound without
	 * findViewById; one instance is created per inflated row and kept as that row's tag.
	 */
	public static class ViewHolder {
		public final View job_holder;
		public final View trip_location_card, trip_car_holder;
		public final TextView trip_car, trip_pu_address, trip_do_address,
				trip_bth;
		public final View trip_airline_card, trip_airline_card_dropoff;
		public final TextView trip_airline, airline_label,trip_airline_dropoff,
				airline_label_dropoff;
		public final View trip_details_card;
		public final View card_details_content;
		public final ImageView detail_pax_no, detail_infant_seat, details_handicapped, detail_payment_collection, detail_greeting_sign, detail_suitcases, detail_stop, detail_notes;
		public final View change_status_holder, accept_reject_holder;
		public final Button accept_button, reject_button, closeout_button, card_option_notes,
				card_option_map, card_option_greeting, card_option_attach,
				card_option_collect;
		public final TextView trip_status;
		public final View trip_path;

		public ViewHolder(View view) {
			job_holder = view.findViewById(R.id.job_holder);
			trip_location_card = view.findViewById(R.id.trip_location_card);
			trip_car_holder = view.findViewById(R.id.trip_car_holder);
			trip_car = (TextView) view.findViewById(R.id.trip_car);
			trip_pu_address = (TextView) view.findViewById(R.id.trip_pu_address);
			trip_do_address = (TextView) view.findViewById(R.id.trip_do_address);
			trip_bth = (TextView) view.findViewById(R.id.trip_bth);
			trip_path = view.findViewById(R.id.trip_path);
			trip_airline_card = view.findViewById(R.id.trip_airline_card);
			trip_airline = (TextView) view.findViewById(R.id.trip_airline);
			airline_label = (TextView) view.findViewById(R.id.airline_label);
			trip_airline_card_dropoff = view.findViewById(R.id.trip_airline_card_dropoff);
			trip_airline_dropoff = (TextView) view.findViewById(R.id.trip_airline_dropoff);
			airline_label_dropoff = (TextView) view.findViewById(R.id.airline_label_dropoff);
			trip_details_card = view.findViewById(R.id.trip_details_card);
			card_details_content = view.findViewById(R.id.card_details_content);
			detail_pax_no = (ImageView) view.findViewById(R.id.detail_pax_no);
			detail_infant_seat = (ImageView) view.findViewById(R.id.detail_infant_seat);
			details_handicapped = (ImageView) view.findViewById(R.id.details_handicapped);
			detail_payment_collection = (ImageView) view.findViewById(R.id.detail_payment_collection);
			detail_greeting_sign = (ImageView) view.findViewById(R.id.detail_greeting_sign);
			detail_suitcases = (ImageView) view.findViewById(R.id.detail_suitcases);
			detail_stop = (ImageView) view.findViewById(R.id.detail_stop);
			detail_notes = (ImageView) view.findViewById(R.id.detail_notes);
			change_status_holder = view.findViewById(R.id.change_status_holder);
			accept_reject_holder = view.findViewById(R.id.accept_reject_holder);
			trip_status = (TextView) view.findViewById(R.id.trip_status);
			accept_button = (Button) view.findViewById(R.id.accept_button);
			reject_button = (Button) view.findViewById(R.id.reject_button);
			closeout_button = (Button) view.findViewById(R.id.closeout_button);
			card_option_notes = (Button) view.findViewById(R.id.card_option_notes);
			card_option_map = (Button) view.findViewById(R.id.card_option_map);
			card_option_greeting = (Button) view.findViewById(R.id.card_option_greeting);
			card_option_attach = (Button) view.findViewById(R.id.card_option_attach);
			card_option_collect = (Button) view.findViewById(R.id.card_option_collect);
		}
	}

	/**
	 * Same caching for one job_header view, stored as the header view's tag.
	 */
	public static class HeaderViewHolder {
		public final TextView new_job_holder;
		public final TextView job_id, job_time, passenger_name;
		public final Button update_btn;
		public final View update_btn_holder;

		public HeaderViewHolder(View view) {
			new_job_holder = (TextView) view.findViewById(R.id.new_job_holder);
			job_id = (TextView) view.findViewById(R.id.job_id);
			job_time = (TextView) view.findViewById(R.id.job_time);
			passenger_name = (TextView) view.findViewById(R.id.passenger_name);
			update_btn = (Button) view.findViewById(R.id.update_btn);
			update_btn_holder = view.findViewById(R.id.update_btn_holder);
		}
	}

	/**
	 * Keeps the same list object, so code holding the public list field still sees the adapter's
	 * data, and refreshes the list view so no stale rows stay drawn.
	 */
	public void clearList() {
		list.clear();
		notifyDataSetChanged();
	}

	/**
	 * Adds only trips that List.contains reports as absent, so duplicates are judged by
	 * TripSummary's equals. Each add is visible to the next check, so repeats inside the incoming
	 * list are skipped too: current [A] plus incoming [A, B, B] gives [A, B], in incoming order.
	 */
	public void addList(List<TripSummary> list) {
		for (TripSummary trip : list) {
			if (!this.list.contains(trip))
				this.list.add(trip);
		}
		notifyDataSetChanged();
	}

	/**
	 * The list this adapter feeds; getView hands every bound row back to it through recycle.
	 */
	private StickySwipeListVew stickyListView;

	/**
	 * Create a new instance and set the inflate.
	 * 
	 * @param context
	 */
	public JobsAdapter(Context context, StickySwipeListVew stickyListView,
			int listType) {
		// The context is kept for string lookups and for TripHelper calls that need it during
		// later binds.
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.stickyListView = stickyListView;
		cyanColor = context.getResources().getColor(R.color.cyan);
		inactiveColor = context.getResources().getColor(R.color.inactive);
		whiteColor = context.getResources().getColor(R.color.white);
		cardPaddingTop = context.getResources().getDimensionPixelSize(
				R.dimen.card_padding_top);
		cardPaddingTopNewJob = context.getResources().getDimensionPixelSize(
				R.dimen.card_padding_top_newjob);
		// Starts empty; rows appear only after addList.
		list = new ArrayList<TripSummary>();
		contactGlText = context.getString(R.string.contact_gl);

		this.listType = listType;
		offeredColor = context.getResources().getColor(R.color.orange);
		activeHeaderColor = context.getResources().getColor(R.color.cyan);

		airlineInfoText = context.getString(R.string.airline_info);
		airlineInfoPickupText = context.getString(R.string.airline_info_pu);
		airlineInfoDropoffText = context.getString(R.string.airline_info_do);
	}

	@Override
	public int getCount() {
		return this.list.size();
	}

	@Override
	public TripSummary getItem(int position) {
		return this.list.get(position);
	}

	/**
	 * @see android.widget.ListAdapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so item ids never tell rows apart; per-trip identity is exposed
		// through getHeaderId instead.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {

		final View view;
		ViewHolder viewHolder;
		// A null convertView means a new row is inflated and given its holder; otherwise the
		// holder is taken from the tag set at inflation.
		if (convertView == null) {
			view = inflater.inflate(R.layout.job_list_item, null, false);
			viewHolder = new ViewHolder(view);
			view.setTag(viewHolder);
		} else {
			view = convertView;
			viewHolder = (ViewHolder) view.getTag();
		}

		final TripSummary trip = list.get(position);

		// Driver and car are read from DriverService on every bind, so changes there show on the
		// next redraw; they feed the car-compatibility icon, the hourly badge and the payment
		// checks.
		final Driver driver = DriverService.getDriver();
		Car car = DriverService.getCar();

		// These flags are worked out first from the trip state and list mode, and everything below
		// reads them to decide what this card shows.
		boolean driverInfo, flightInfo, newJob, statusInfo, showAcceptReject;

		driverInfo = flightInfo = newJob = statusInfo = showAcceptReject = false;

		// Offered trips show the car line, the banner spacing and accept/reject, but no flight
		// cards and no status control.
		if ("offered".equalsIgnoreCase(trip.ReservationState)) {
			driverInfo = true;
			newJob = true;
			showAcceptReject = true;
		} else {
			viewHolder.job_holder.setPadding(0, cardPaddingTop, 0, 0);
			// Other trips show flight cards until the trip is completed and the car line while the
			// driver is not in an active job. They take banner spacing only for the four special
			// trip types, and always show the status control.
			flightInfo = !TripHelper.tripCompleted(trip);
			driverInfo = !TripHelper.driverInActiveJob(trip);
			if (TripHelper.isGlTrip(trip) || TripHelper.isDATrip(trip) || TripHelper.isLATrip(trip) || TripHelper.isDEBCTrip(trip)) {
				newJob = true;
			}
			statusInfo = true;
		}

		// Read-only mode overrides the flags above. Only the accept/reject holder stays visible,
		// and further down its accept and reject buttons are hidden so it can carry the closeout
		// button. Because showAcceptReject is true here, notes, attach and collect also end up
		// disabled.
		if (isReadOnlyMode()) {
			newJob = flightInfo = driverInfo = false;
			statusInfo = false;
			showAcceptReject = true;
		}

		// Example: an offered trip gets cardPaddingTopNewJob; an accepted trip of none of the four
		// special types gets cardPaddingTop.
		viewHolder.job_holder.setPadding(0,
				newJob ? cardPaddingTopNewJob : cardPaddingTop, 0, 0);

		// The car line is hidden when flags exclude it or the trip names no car. Otherwise its
		// icon is the warning car whenever TripHelper.compatibleCar rejects the driver's current
		// car for this trip.
		if (!driverInfo || TextUtils.isEmpty(trip.TripCar)) {
			viewHolder.trip_car_holder.setVisibility(View.GONE);
		} else {
			viewHolder.trip_car.setText(trip.TripCar);

			if (TripHelper.compatibleCar(trip, car)) {
				viewHolder.trip_car.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.car, 0, 0, 0);
			} else {
				viewHolder.trip_car.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ic_car_warning, 0, 0, 0);
			}
			viewHolder.trip_car_holder.setVisibility(View.VISIBLE);
		}

		// Addresses and flight cards need at least one routing; with none, the location card and
		// both flight cards are hidden.
		if (trip.TripRoutings != null && trip.TripRoutings.size() > 0) {
			Routing pickup = TripHelper.getPickup(trip);
			if (pickup != null) {
				viewHolder.trip_pu_address.setText(TripHelper.getCardAddress(
						pickup, TripHelper.isGlTrip(trip)));

				viewHolder.trip_pu_address.setVisibility(View.VISIBLE);
				// The pickup flight card needs flight info that is present and accepted by
				// TripHelper.isValidFlightInfo, and the flightInfo flag must also be set.
				if (pickup.RouteFlightInfo_2 != null
						&& TripHelper.isValidFlightInfo(pickup.RouteFlightInfo_2)
						&& flightInfo) {
					viewHolder.trip_airline.setText(pickup.RouteFlightInfo_2
							.toString());
					viewHolder.trip_airline_card
							.setVisibility(View.VISIBLE);
					// Whether the pickup flight card shows decides the wording of
					// airline_label_dropoff: the dropoff text when it shows, the generic text when
					// it does not.
					viewHolder.airline_label_dropoff
							.setText(airlineInfoDropoffText);
				} else {
					viewHolder.airline_label_dropoff
							.setText(airlineInfoText);
					viewHolder.trip_airline_card
							.setVisibility(View.GONE);
				}
			} else {
				// Without a pickup routing the pickup address and its flight card are hidden, and
				// airline_label_dropoff falls back to the generic wording.
				viewHolder.airline_label_dropoff.setText(airlineInfoText);
				viewHolder.trip_airline_card.setVisibility(View.GONE);
				viewHolder.trip_pu_address.setVisibility(View.GONE);
			}

			Routing dropoff = TripHelper.getDropoff(trip);
			if (dropoff != null) {
				viewHolder.trip_do_address.setText(TripHelper.getCardAddress(
						dropoff, TripHelper.isGlTrip(trip)));

				viewHolder.trip_do_address.setVisibility(View.VISIBLE);
				// Same three conditions as for pickup, applied to the dropoff routing's flight
				// info.
				if (dropoff.RouteFlightInfo_2 != null && TripHelper.isValidFlightInfo(dropoff.RouteFlightInfo_2) && flightInfo) {
					viewHolder.trip_airline_dropoff.setText(dropoff.RouteFlightInfo_2.toString());
					viewHolder.trip_airline_card_dropoff.setVisibility(View.VISIBLE);
					// Whether the dropoff flight card shows decides the wording of airline_label:
					// the pickup text when it shows, the generic text when it does not.
					viewHolder.airline_label.setText(airlineInfoPickupText);
				} else {
					viewHolder.airline_label.setText(airlineInfoText);
					viewHolder.trip_airline_card_dropoff.setVisibility(View.GONE);
				}
			} else {
				viewHolder.airline_label.setText(airlineInfoText);
				viewHolder.trip_do_address.setVisibility(View.GONE);
				viewHolder.trip_path.setVisibility(View.GONE);
				viewHolder.trip_airline_card_dropoff.setVisibility(View.GONE);
			}

			// The path line between the two addresses needs both ends; both branches run on every
			// bind, so a recycled row never keeps the previous trip's state.
			if (pickup != null && dropoff != null) {
				viewHolder.trip_path.setVisibility(View.VISIBLE);
			} else {
				viewHolder.trip_path.setVisibility(View.GONE);
			}

			viewHolder.trip_location_card.setVisibility(View.VISIBLE);

		} else {
			viewHolder.trip_location_card.setVisibility(View.GONE);
			viewHolder.trip_airline_card.setVisibility(View.GONE);
			viewHolder.trip_airline_card_dropoff.setVisibility(View.GONE);
		}

		// The hourly badge depends on both the trip and the current driver.
		if (TripHelper.isHourlyJob(trip, driver)) {
			viewHolder.trip_bth.setVisibility(View.VISIBLE);
		} else {
			viewHolder.trip_bth.setVisibility(View.GONE);
		}

		// Handlers are reattached on every bind because each one captures this row's trip. The
		// tripListener field is read at click time, so a listener set after binding still receives
		// the clicks.
		viewHolder.trip_location_card.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (tripListener != null && trip.TripRoutings != null && trip.TripRoutings.size() > 0) {
					tripListener.mapSelected(trip);
				}
			}
		});

		viewHolder.trip_airline_card.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (tripListener != null && trip.TripRoutings != null && trip.TripRoutings.size() > 0) {
					// The pickup flight card reports stop index 0 and the dropoff card the last
					// routing index; with 3 routings those are 0 and 2.
					tripListener.flightInfoSelected(trip, 0);
				}
			}
		});

		viewHolder.trip_airline_card_dropoff.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (tripListener != null && trip.TripRoutings != null && trip.TripRoutings.size() > 0) {
					tripListener.flightInfoSelected(trip, trip.TripRoutings.size() - 1);
				}
			}
		});

		// Each detail icon switches between an active and an inactive drawable, set in both
		// branches so recycled rows never show another trip's icon.
		if (TripHelper.getRelaChildSeatNumber(trip) > 0) {
			viewHolder.detail_infant_seat.setImageResource(R.drawable.babyseat_large);
		} else {
			viewHolder.detail_infant_seat.setImageResource(R.drawable.babyseat_large_inactive);
		}

		if (trip.HandicapAccess) {
			viewHolder.details_handicapped.setImageResource(R.drawable.wheelchair_large);
		} else {
			viewHolder.details_handicapped.setImageResource(R.drawable.wheelchair_large_inactive);
		}

		// More than two routings turns on the stop icon: 3 routings do, 2 do not.
		if (trip.TripRoutings != null && trip.TripRoutings.size() > 2) {
			viewHolder.detail_stop.setImageResource(R.drawable.stop_large);
		} else {
			viewHolder.detail_stop.setImageResource(R.drawable.stop_large_inactive);
		}

		if (TripHelper.mustCollectPayment(trip, driver)) {
			viewHolder.detail_payment_collection.setImageResource(R.drawable.payment_large);
		} else {
			viewHolder.detail_payment_collection.setImageResource(R.drawable.payment_large_inactive);
		}

		if (trip.IsGreetingSignRequired) {
			viewHolder.detail_greeting_sign.setImageResource(R.drawable.greeting_sign_large);
		} else {
			viewHolder.detail_greeting_sign.setImageResource(R.drawable.greeting_sign_large_inactive);
		}

		// Luggage counts as present unless the string is empty or equal to "0": "2" turns the icon
		// on, while "" and "0" leave it inactive.
		if (!TextUtils.isEmpty(trip.LuggageCount) && !"0".equalsIgnoreCase(trip.LuggageCount)) {
			viewHolder.detail_suitcases.setImageResource(R.drawable.luggage_large);
		} else {
			viewHolder.detail_suitcases.setImageResource(R.drawable.luggage_large_inactive);
		}

		if (!TextUtils.isEmpty(trip.TripNotes)) {
			viewHolder.detail_notes.setImageResource(R.drawable.notes_large);
		} else {
			viewHolder.detail_notes.setImageResource(R.drawable.notes_large_inactive);
		}

		// The passenger icon is a drawable resource chosen by TripHelper from the trip.
		viewHolder.detail_pax_no.setImageResource(TripHelper.getPaxIcon(trip));

		viewHolder.card_details_content.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (tripListener != null)
					tripListener.detailsSelected(trip);
			}
		});

		// The status label is written only when TripHelper.getTripState returns non-empty text.
		// The right-hand dropdown drawable is shown unless the trip is completed or its state is
		// accepted. A trip with no reservation state gets an empty label.
		if (!TextUtils.isEmpty(trip.ReservationState)) {
			if (!TextUtils.isEmpty(TripHelper.getTripState(context, trip))) {
				viewHolder.trip_status.setText(TripHelper.getTripState(context, trip));
			}
			if (TripHelper.tripCompleted(trip)
					|| "accepted"
							.equalsIgnoreCase(trip.ReservationState)) {
				viewHolder.trip_status.setCompoundDrawablesWithIntrinsicBounds(
						0, 0, 0, 0);
			} else {
				viewHolder.trip_status.setCompoundDrawablesWithIntrinsicBounds(
						0, 0, R.drawable.status_dropdown, 0);
			}
		} else {
			viewHolder.trip_status.setText("");
		}

		if (showAcceptReject) {
			viewHolder.accept_reject_holder.setVisibility(View.VISIBLE);
		} else {
			viewHolder.accept_reject_holder.setVisibility(View.GONE);
		}

		// In read-only mode listType 3 never shows closeout, while listType 2 shows it when
		// TripHelper.canCloseoutTrip allows. Outside read-only mode closeout is always hidden and
		// accept/reject are shown.
		if (isReadOnlyMode()) {
			viewHolder.accept_button.setVisibility(View.GONE);
			viewHolder.reject_button.setVisibility(View.GONE);

			if (listType != 3
					&& TripHelper.canCloseoutTrip(trip)) {
				viewHolder.closeout_button.setVisibility(View.VISIBLE);
			} else {
				viewHolder.closeout_button.setVisibility(View.GONE);
			}
		} else {
			viewHolder.accept_button.setVisibility(View.VISIBLE);
			viewHolder.reject_button.setVisibility(View.VISIBLE);
			viewHolder.closeout_button.setVisibility(View.GONE);
		}

		if (statusInfo) {
			viewHolder.change_status_holder.setVisibility(View.VISIBLE);
		} else {
			viewHolder.change_status_holder.setVisibility(View.GONE);
		}

		// The trip's controlsEnabled flag gates accept, reject and the status control; the status
		// control's enabled state is decided again below, and that later setting is the one that
		// stays.
		viewHolder.accept_button.setEnabled(trip.controlsEnabled);
		viewHolder.reject_button.setEnabled(trip.controlsEnabled);
		viewHolder.change_status_holder.setEnabled(trip.controlsEnabled);

		viewHolder.accept_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (tripListener != null) {
					tripListener.tripAccepted(trip);
				}
			}
		});

		viewHolder.reject_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (tripListener != null) {
					tripListener.tripRejected(trip);
				}
			}
		});

		viewHolder.closeout_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (tripListener != null) {
					tripListener.tripCloseout(trip);
				}
			}
		});

		if (!TripHelper.tripCompleted(trip)
				&& TripHelper.canUpdateStatus(trip)) {
			// Enabled while the trip's controls are; a trip that is completed or cannot be
			// updated always ends up disabled, even with controlsEnabled true.
			viewHolder.change_status_holder.setEnabled(trip.controlsEnabled);
			viewHolder.change_status_holder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (tripListener != null) {
						tripListener.changeStatus(trip);
					}
				}
			});
		} else {
			// The listener is cleared so a recycled row does not keep the previous trip's
			// changeStatus handler.
			viewHolder.change_status_holder.setOnClickListener(null);
			viewHolder.change_status_holder.setEnabled(false);
		}

		// The car row passes no trip, since carSelected takes no argument.
		viewHolder.trip_car_holder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (tripListener != null) {
					tripListener.carSelected();
				}
			}
		});

		viewHolder.card_option_map.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (tripListener != null) {
					tripListener.openMapsSelected(trip);
				}
			}
		});

		viewHolder.card_option_greeting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (tripListener != null) {
					tripListener.greetingSignSelected(trip);
				}
			}
		});

		// Notes and attachments work only when accept/reject is hidden, that is for non-offered
		// trips outside read-only mode. Otherwise they are disabled and drawn in the inactive
		// color.
		if (!showAcceptReject) {
			viewHolder.card_option_notes.setEnabled(true);
			viewHolder.card_option_notes.setTextColor(whiteColor);
			viewHolder.card_option_notes.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (tripListener != null) {
						tripListener.notesSelected(trip);
					}
				}
			});

			viewHolder.card_option_attach.setEnabled(true);
			viewHolder.card_option_attach.setTextColor(whiteColor);
			viewHolder.card_option_attach.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (tripListener != null) {
						tripListener.attachmentSelected(trip);
					}
				}
			});
		} else {
			viewHolder.card_option_attach.setEnabled(false);
			viewHolder.card_option_attach.setTextColor(inactiveColor);

			viewHolder.card_option_notes.setEnabled(false);
			viewHolder.card_option_notes.setTextColor(inactiveColor);
		}

		// Collect needs the same condition, plus TripHelper.canCollectPayment for this trip and
		// the current driver.
		if (!showAcceptReject && TripHelper.canCollectPayment(trip, driver)) {
			viewHolder.card_option_collect.setEnabled(true);
			viewHolder.card_option_collect.setTextColor(whiteColor);
			viewHolder.card_option_collect.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (tripListener != null) {
						tripListener.collectPayment(trip);
					}
				}
			});
		} else {
			viewHolder.card_option_collect.setEnabled(false);
			viewHolder.card_option_collect.setTextColor(inactiveColor);
		}

		// Hands the bound row and its position to the sticky list view before it is returned.
		stickyListView.recycle(view, position);
		return view;
	}

	/**
	 * Builds the sticky header for the trip at the same position as its row. The banner's
	 * background and wording depend on whether the trip is offered, and its type picks the text
	 * and small icon. The update button appears only for non-offered, uncompleted trips outside
	 * read-only mode.
	 */
	@Override
	public View getHeaderView(int position, View convertView,
			final ViewGroup parent) {
		final HeaderViewHolder headerViewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.job_header, parent, false);
			headerViewHolder = new HeaderViewHolder(convertView);
			convertView.setTag(headerViewHolder);
		} else {
			headerViewHolder = (HeaderViewHolder) convertView.getTag();
		}

		final TripSummary trip = list.get(position);
		// Same banner rule as the card padding in getView: offered trips and the four special
		// types get a visible banner, and read-only mode hides it.
		boolean newJob = "offered".equalsIgnoreCase(trip.ReservationState)
				|| TripHelper.isGlTrip(trip) || TripHelper.isDATrip(trip) 
				|| TripHelper.isLATrip(trip) || TripHelper.isDEBCTrip(trip);

		if (isReadOnlyMode()) {
			newJob = false;
		}

		headerViewHolder.job_id.setText("#" + trip.TripConfNumber);
		headerViewHolder.passenger_name.setText(TripHelper.getPassengerName(
				context, trip));
		// TripHelper colors the time text here; the text itself is set at the end, once the update
		// button's visibility is known.
		TripHelper.setTripTextColor(context, trip, headerViewHolder.job_time);

		if (!isReadOnlyMode()) {
			if (newJob) {
				headerViewHolder.new_job_holder
						.setVisibility(View.VISIBLE);
			} else {
				headerViewHolder.new_job_holder.setVisibility(View.GONE);
			}

			// Offered trips use the offered background and the "new" wording for their type; the
			// non-offered branch below uses the short wording on the active background.
			if ("offered".equalsIgnoreCase(trip.ReservationState)) {
				headerViewHolder.new_job_holder.setBackgroundColor(offeredColor);
	  			if (TripHelper.isGlTrip(trip)) {
	 				headerViewHolder.new_job_holder
	 						.setText(context.getString(R.string.new_gl_job));
	 				headerViewHolder.new_job_holder
	 						.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gl_job_small,
	 								0, 0, 0);
	 			} else if (TripHelper.isDATrip(trip)) {
	 				headerViewHolder.new_job_holder
	 						.setText(context.getString(R.string.new_da_job));
	 				headerViewHolder.new_job_holder
	 						.setCompoundDrawablesWithIntrinsicBounds(R.drawable.da_job_small,
	 								0, 0, 0);
	 			} else if (TripHelper.isLATrip(trip)) {
	 				// The LA wording gains a company clause when a company name is present: the
	 				// new-LA text, a space, then la_net_company formatted with that name.
	 				String laTripText = context.getString(R.string.new_la_job);
	 				if (!TextUtils.isEmpty(trip.CompanyName)) {
	 					String companyInfo = String.format(
	 							context.getString(R.string.la_net_company),
	 							trip.CompanyName);
	 					laTripText += " " + companyInfo;
	 				}
	 				headerViewHolder.new_job_holder.setText(laTripText);
	 				headerViewHolder.new_job_holder
	 						.setCompoundDrawablesWithIntrinsicBounds(R.drawable.la_job_small,
	 								0, 0, 0);
	 			} else if (TripHelper.isDEBCTrip(trip)) {
	 				String debcTripText;
	 				// DEBC trips with a company name use the company-specific string with the name
	 				// filled in, in place of the generic DEBC wording.
	 				if (TextUtils.isEmpty(trip.CompanyName)) {
	 					debcTripText = context.getString(R.string.new_debc_job);
	 				} else {
	 					debcTripText = context.getString(
	 							R.string.new_company_name_job, trip.CompanyName);
	 				}
	 				headerViewHolder.new_job_holder.setText(debcTripText);
	 				headerViewHolder.new_job_holder
	 						.setCompoundDrawablesWithIntrinsicBounds(R.drawable.debc_job_small,
	 								0, 0, 0);
	 			} else {
 					// Plain trips get no icon, cleared explicitly so a recycled header drops the
 					// icon of a previous type.
 					headerViewHolder.new_job_holder
 							.setText(context.getString(R.string.new_job));
 					headerViewHolder.new_job_holder
							.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
									0);
	 			}
	  			
	  			// Offered trips never show the update button.
	  			headerViewHolder.update_btn_holder
						.setVisibility(View.GONE);
	 			
			} else {
				headerViewHolder.new_job_holder
						.setBackgroundColor(activeHeaderColor);
				if (TripHelper.isGlTrip(trip)) {
	 				headerViewHolder.new_job_holder
	 						.setText(context.getString(R.string.gl_job_short));
	 				headerViewHolder.new_job_holder
	 						.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gl_job_small,
	 								0, 0, 0);
	 			} else if (TripHelper.isDATrip(trip)) {
	 				headerViewHolder.new_job_holder
	 						.setText(context.getString(R.string.da_job_short));
	 				headerViewHolder.new_job_holder
	 						.setCompoundDrawablesWithIntrinsicBounds(R.drawable.da_job_small,
	 								0, 0, 0);
	 			} else if (TripHelper.isLATrip(trip)) {
	 				String laTripText = context.getString(R.string.la_job_short);
	 				if (!TextUtils.isEmpty(trip.CompanyName)) {
	 					String companyInfo = String.format(
	 							context.getString(R.string.la_net_company),
	 							trip.CompanyName);
	 					laTripText += " " + companyInfo;
	 				}
	 				headerViewHolder.new_job_holder.setText(laTripText);
	 				headerViewHolder.new_job_holder
	 						.setCompoundDrawablesWithIntrinsicBounds(R.drawable.la_job_small,
	 								0, 0, 0);
	 			} else if (TripHelper.isDEBCTrip(trip)) {
	 				String debcTripText;
	 				if (TextUtils.isEmpty(trip.CompanyName)) {
	 					debcTripText = context.getString(R.string.debc_job_short);
	 				} else {
	 					debcTripText = context.getString(
	 							R.string.company_name_job, trip.CompanyName);
	 				}
	 				headerViewHolder.new_job_holder.setText(debcTripText);
	 				headerViewHolder.new_job_holder
	 						.setCompoundDrawablesWithIntrinsicBounds(R.drawable.debc_job_small,
	 								0, 0, 0);
	 			} else {
 					headerViewHolder.new_job_holder
 							.setText(context.getString(R.string.job_short));
 					headerViewHolder.new_job_holder
							.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
									0);
	 			}
				

				// Shown for every non-offered trip here, but the completion and read-only check
				// below can hide it again.
				headerViewHolder.update_btn_holder
						.setVisibility(View.VISIBLE);
			}
		} else {
			// Read-only mode hides the banner; the update button is hidden by the check that
			// follows.
			headerViewHolder.new_job_holder.setVisibility(View.GONE);
		}

		// Runs after the branches above so that it overrides them.
		if (TripHelper.tripCompleted(trip) || isReadOnlyMode()) {
			headerViewHolder.update_btn_holder.setVisibility(View.GONE);
		}

		headerViewHolder.update_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (tripListener != null) {
					tripListener.tripEdited(trip);
				}
			}
		});

		// if NOT showing UPDATE button
		if (headerViewHolder.update_btn_holder.getVisibility() != View.VISIBLE) {
			// The dropoff time is appended only when the update button is hidden, which is why the
			// visibility has to be settled first. With a TripDOTime the text is the trip
			// date-time, " - ", then that time passed through DateHelper.format24hTo12h.
			if (!TextUtils.isEmpty(trip.TripDOTime)) {
				headerViewHolder.job_time.setText(TripHelper.getTripDateTime(
						context, trip)
						+ " - "
						+ DateHelper.format24hTo12h(trip.TripDOTime));
			} else {
				headerViewHolder.job_time.setText(TripHelper.getTripDateTime(
						context, trip));
			}
			// if showing UPDATE button
		} else {
			headerViewHolder.job_time.setText(TripHelper.getTripDateTime(
					context, trip));
		}
		return convertView;
	}

	/**
	 * Uses the trip's IdTrip as the header id, so rows of the same trip get the same id and
	 * different trips get different ones.
	 */
	@Override
	public long getHeaderId(int position) {
		return list.get(position).IdTrip;
	}

	/**
	 * Callbacks for every user action on a card; the adapter only forwards the clicked trip and
	 * never changes it itself.
	 */
	public interface TripListener {

		void tripAccepted(TripSummary trip);

		void tripRejected(TripSummary trip);

		void changeStatus(TripSummary trip);

		void detailsSelected(TripSummary trip);

		void carSelected();

		void openMapsSelected(TripSummary trip);

		void greetingSignSelected(TripSummary trip);

		void mapSelected(TripSummary trip);

		void notesSelected(TripSummary trip);

		void attachmentSelected(TripSummary trip);

		void collectPayment(TripSummary trip);

		void tripEdited(TripSummary trip);

		void tripCloseout(TripSummary trip);

		/**
		 * stopIndex is 0 for the pickup flight card and the last routing index for the dropoff
		 * card.
		 */
		void flightInfoSelected(TripSummary trip, int stopIndex);

	}

	private TripListener tripListener;

	/**
	 * May be null or replaced at any time; every click handler checks it for null and reads it
	 * when clicked.
	 */
	public void setTripListener(TripListener listener) {
		this.tripListener = listener;
	}

	/**
	 * List types 2 and 3 are shown read-only.
	 */
	private boolean isReadOnlyMode() {
		// listType never changes after construction, so the result is the same for the adapter's
		// whole life.
		if (listType == 2
				|| listType == 3) {
			return true;
		}
		return false;
	}

}
