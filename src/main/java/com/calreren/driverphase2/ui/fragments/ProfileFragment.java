/*
 * Shows the driver's company, current car, duty status and a version string, and forwards car,
 * logout and duty-switch actions to the host activity. onResume loads the driver from
 * DriverService and calls refreshDisplay, which also reruns when a local car-changed broadcast
 * arrives (registered in onCreate, removed in onDestroy) and when the activity reports a duty
 * change to this fragment, which is its DutyStatusListener from onAttach to onDetach. Both
 * callbacks skip the refresh while the fragment isn't added.
 */
package com.calreren.driverphase2.ui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calreren.driverphase2.R;
import com.calreren.driverphase2.models.Car;
import com.calreren.driverphase2.models.Driver;
import com.calreren.driverphase2.services.DriverService;
import com.calreren.driverphase2.ui.activities.BaseActionBarActivity;
import com.calreren.driverphase2.ui.activities.HomeActivity;

public class ProfileFragment extends BaseFragment implements BaseActionBarActivity.DutyStatusListener {

  /**
   * Reloaded from DriverService on every onResume before refreshDisplay reads it.
   */
  private Driver driver;
  private TextView companyText;
  private TextView carText;
  private View carHolder;
  private SwitchCompat dutySwitch;
  private Button logoutButton;
  private TextView versionText;

  public static ProfileFragment newInstance(Bundle args) {
    ProfileFragment fragment = new ProfileFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Registered for the fragment's whole life and paired with the unregister in onDestroy.
    LocalBroadcastManager.getInstance(getActivity())
            .registerReceiver(carChangedReceiver, new IntentFilter("com.calreren.drivephase2.CarChangedIntent"));
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_profile, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    companyText = (TextView) view.findViewById(R.id.profile_company);
    carText = (TextView) view.findViewById(R.id.profile_car);
    carHolder = view.findViewById(R.id.profile_car_holder);
    dutySwitch = (SwitchCompat) view.findViewById(R.id.duty_switch);
    logoutButton = (Button) view.findViewById(R.id.logout_btn);
    versionText = (TextView) view.findViewById(R.id.app_version_value);
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Click listeners are set here, after onViewCreated has looked up the views.
    carHolder.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (getActivity() instanceof BaseActionBarActivity) {
          ((BaseActionBarActivity) getActivity()).startCarSearchModal(0, true);
        }
      }
    });

    logoutButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (getActivity() instanceof HomeActivity) {
          ((HomeActivity) getActivity()).confirmLogout();
        }
      }
    });

    // The version shown is this fixed literal, not read from the installed package.
    versionText.setText("3.2.6");
  }

  @Override
  public void onResume() {
    super.onResume();

    driver = DriverService.getDriver();

    if (getActivity() instanceof HomeActivity) {
      // TextUtils.isEmpty covers both null and "", falling back to the profile menu label.
      String title = !TextUtils.isEmpty(driver.Username) ? driver.Username : getString(R.string.nav_action_profile);
      ((HomeActivity) getActivity()).setTitle(title);
    }

    // set values
    refreshDisplay();
  }

  @Override
  public void onAttach(Activity activity) {
    // Put fragment as listener for duty status changes
    if (activity instanceof BaseActionBarActivity) {
      ((BaseActionBarActivity) activity).setDutyStatusListener(this);
    }

    super.onAttach(activity);
  }

  @Override
  public void onDetach() {
    // Remove fragment as listener for duty status changes
    if (getActivity() instanceof BaseActionBarActivity) {
      ((BaseActionBarActivity) getActivity()).removeDutyStatusListener(this);
    }

    super.onDetach();
  }

  @Override
  public void onDestroy() {
    // Unregistered before super.onDestroy, while getActivity() still returns the activity.
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(carChangedReceiver);
    super.onDestroy();
  }

  private void refreshDisplay() {
    // set company
    String company = !TextUtils.isEmpty(driver.Company) ? driver.Company : getString(R.string.no_company);
    companyText.setText(company);

    // set car number
    Car car = DriverService.getCar();
    // A car is shown only when one exists and its IdCar is not Car.ID_NONE; otherwise the no_car
    // text.
    String carNumber = car != null && car.IdCar != Car.ID_NONE ? car.toString() : getString(R.string.no_car);
    carText.setText(carNumber);

    // set duty status
    boolean onDuty = DriverService.getOnDuty();
    // The listener is dropped before setChecked so the programmatic update doesn't act like a user
    // toggle; the switch is then handed back to the host activity via setDutySwitchListener.
    dutySwitch.setOnCheckedChangeListener(null);
    dutySwitch.setChecked(onDuty);
    dutySwitch.setTextColor(onDuty ? getResources().getColor(R.color.cyan) : getResources().getColor(R.color.text_color));
    dutySwitch.setText(getString(onDuty ? R.string.on_duty_caps : R.string.off_duty_caps));

    if (getActivity() instanceof BaseActionBarActivity) {
      ((BaseActionBarActivity) getActivity()).setDutySwitchListener(dutySwitch);
    }
  }

  private final BroadcastReceiver carChangedReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The broadcast can arrive when the fragment isn't attached, where getString and
      // getResources in refreshDisplay would not work.
      if (!ProfileFragment.this.isAdded()) {
        return;
      }

      refreshDisplay();
    }
  };

  @Override
  public void onDutyChanged() {
    if (!ProfileFragment.this.isAdded()) {
      return;
    }

    refreshDisplay();
  }
}
