/*
 * Maps place-type strings to drawable resources for place icons. A table built once when the class
 * loads links each known type to one of twelve category icons. Both lookup methods consult it and
 * fall back to a generic point-of-interest icon for null, empty or unknown input.
 */
package com.calreren.driverphase2.utils;

import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;

import com.calreren.driverphase2.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaceIconResolver {
    /**
     * Filled by buildIconMap during static initialization, before any lookup can run.
     */
    private static Map<String, Integer> iconsByType = buildIconMap();

    /**
     * Only the first type in the list counts. ["point_of_interest", "restaurant"] gives the
     * generic icon even though "restaurant" is mapped, while ["restaurant", "food"] gives
     * places_food.
     */
    @DrawableRes
    public static int resolveIconFrom(@Nullable List<String> types) {
        String type = types != null && types.size() > 0 ? types.get(0) : null;
        return resolveIconFrom(type);
    }

    /**
     * Exact, case-sensitive match: "Restaurant" does not find "restaurant" and yields
     * places_global_poi.
     */
    @DrawableRes
    public static int resolveIconFrom(@Nullable String type) {
        if (type == null) {
            return R.drawable.places_global_poi;
        }

        final Integer icon = iconsByType.get(type);
        if (icon != null) {
            return icon;
        }

        return R.drawable.places_global_poi;
    }

    private static Map<String, Integer> buildIconMap() {
        // Local builder that lets the table be written as chained add calls. add gives one icon to
        // several types; a type added twice would keep the later icon.
        class IconMapBuilder {
            Map<String, Integer> icons = new HashMap<>();

            IconMapBuilder add(@DrawableRes int drawableRes, String... types) {
                for (String type : types) {
                    icons.put(type, drawableRes);
                }

                return this;
            }

            Map<String, Integer> build() {
                return icons;
            }
        }

        // Each type string appears in exactly one group, so no entry overwrites another;
        // "establishment", for example, always maps to places_business.
        return new IconMapBuilder()
                .add(R.drawable.places_business,
                        "accounting",
                        "beauty_salon",
                        "establishment",
                        "funeral_home",
                        "finance",
                        "lawyer"
                )
                .add(R.drawable.places_car,
                        "car_dealer",
                        "car_repair",
                        "parking")
                .add(R.drawable.places_building,
                        "city_hall",
                        "courthouse",
                        "embassy",
                        "library",
                        "local_government_office",
                        "post_office")
                .add(R.drawable.places_food,
                        "bar",
                        "cafe",
                        "food",
                        "restaurant")
                .add(R.drawable.places_leisure,
                        "amusement_park",
                        "aquarium",
                        "art_gallery",
                        "bowling_alley",
                        "casino",
                        "movie_theater",
                        "museum",
                        "night_club",
                        "spa",
                        "zoo")
                .add(R.drawable.places_lodging,
                        "lodging")
                .add(R.drawable.places_medical,
                        "hospital",
                        "health")
                .add(R.drawable.places_airport,
                        "airport")
                .add(R.drawable.places_school,
                        "school",
                        "university")
                .add(R.drawable.places_shopping,
                        "book_store",
                        "clothing_store",
                        "department_store",
                        "electronics_store",
                        "florist",
                        "furniture_store",
                        "jewelry_store",
                        "liquor_store",
                        "pet_store",
                        "shoe_store",
                        "shopping_mall",
                        "store")
                .add(R.drawable.places_sport,
                        "stadium")
                .add(R.drawable.places_transport,
                        "bus_station",
                        "car_rental",
                        "subway_station",
                        "travel_agency",
                        "train_station")
                .build();
    }
}
