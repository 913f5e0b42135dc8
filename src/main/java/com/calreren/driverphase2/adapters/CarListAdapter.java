/*
 * Backs a ListView of cars for car search. setCarList feeds cars in, keeping only those with a
 * non-empty CarCode, and getView shows each car's toString() in a CheckedTextView, reusing rows
 * through a holder kept in the view tag.
 */
package com.calreren.driverphase2.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.calreren.driverphase2.R;
import com.calreren.driverphase2.models.Car;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the adapter class handling the car list in car search.
 */
public class CarListAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    private List<Car> cars;

    public CarListAdapter(Context context) {
        this.inflater =  LayoutInflater.from(context);
        this.cars = new ArrayList<>();
    }

    /**
     * Appends rather than replaces: entries already held stay, so repeated calls accumulate. A car
     * whose CarCode is null or empty is skipped; for example, three cars where one has CarCode ""
     * yield two rows.
     */
    public void setCarList(List<Car> list) {
        for (Car car : list) {
            if (!TextUtils.isEmpty(car.CarCode)) {
                cars.add(car);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return cars.size();
    }

    @Override
    public Car getItem(int position) {
        return cars.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CarItemHolder holder;
        if (convertView == null) {
            holder = new CarItemHolder();
            convertView = this.inflater.inflate(R.layout.car_search_item, parent, false);
            // The android.R.id.text1 view in car_search_item must be a CheckedTextView, since the
            // holder field has that type.
            holder.label = convertView.findViewById(android.R.id.text1);

            convertView.setTag(holder);
        } else {
            holder = (CarItemHolder) convertView.getTag();
        }

        holder.label.setText(cars.get(position).toString());

        return convertView;
    }

    static class CarItemHolder {
        public CheckedTextView label;
    }
}
