/*
 * Renders route steps in a ListView, each row holding a maneuver icon, an optional extra stop
 * icon, the HTML instruction text and an optional distance. Icons are PNG files in the app's
 * assets under directions/, named after the step's maneuver or extraIcon value, and loadBitmap
 * decodes them again on every bind. setSteps swaps in the caller's list, and clearSteps empties
 * whichever list is currently held, so after setSteps clearing also empties the caller's list.
 */
package com.calreren.driverphase2.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calreren.driverphase2.R;
import com.calreren.driverphase2.models.MapSteps;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for Direction list
 */
public class DirectionsAdapter extends BaseAdapter {

    private List<MapSteps> steps;
    private LayoutInflater inflater;
    private Context context;

    public DirectionsAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.steps = new ArrayList<>();
    }

    /**
     * Replaces the steps of the directions
     */
    public void setSteps(List<MapSteps> steps) {
        // The list is held by reference, not copied; changes the caller makes to it show up on the
        // next redraw, and clearSteps will clear this same list.
        this.steps = steps;
        notifyDataSetChanged();
    }

    /**
     * Clears the directions list
     */
    public void clearSteps() {
        steps.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return steps.size();
    }

    @Override
    public MapSteps getItem(int position) {
        return steps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // No parent is passed, so layout_ attributes on the root of directions_item are not
            // applied.
            convertView = this.inflater.inflate(R.layout.directions_item, null, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MapSteps step = steps.get(position);
        // The maneuver icon slot is hidden only when there is no maneuver image and an extra icon
        // exists; with neither, it stays VISIBLE but empty. For example, maneuver "turn-left"
        // loads directions/turn-left.png.
        if (!TextUtils.isEmpty(step.maneuver)) {
            try {
                holder.direction_icon.setImageBitmap(loadBitmap(this.context, "directions/" + step.maneuver + ".png"));
                holder.direction_icon.setVisibility(View.VISIBLE);
            } catch (IOException e) {
                e.getLocalizedMessage();
                // A missing or undecodable asset falls back to the same visibility rules as an
                // empty maneuver.
                holder.direction_icon.setImageBitmap(null);
                if (step.extraIcon != null) {
                    holder.direction_icon.setVisibility(View.GONE);
                } else {
                    holder.direction_icon.setVisibility(View.VISIBLE);
                }
            }
        } else {
            holder.direction_icon.setImageBitmap(null);
            if (step.extraIcon != null) {
                holder.direction_icon.setVisibility(View.GONE);
            } else {
                holder.direction_icon.setVisibility(View.VISIBLE);
            }
        }

        // The stop icon is shown only when extraIcon is set and its asset decodes; every other
        // path hides it and drops the bitmap a recycled row may still hold.
        if (step.extraIcon != null) {
            try {
                holder.stop_icon.setImageBitmap(loadBitmap(this.context, "directions/" + step.extraIcon + ".png"));
                holder.stop_icon.setVisibility(View.VISIBLE);
            } catch (IOException e) {
                e.getLocalizedMessage();
                holder.stop_icon.setImageBitmap(null);
                holder.stop_icon.setVisibility(View.GONE);
            }
        } else {
            holder.stop_icon.setImageBitmap(null);
            holder.stop_icon.setVisibility(View.GONE);
        }

        // html_instructions is parsed as HTML, so markup in the step text renders as styling
        // rather than as visible tags.
        holder.direction_text.setText(Html.fromHtml(step.html_instructions));
        // Distance is hidden when the object is absent or its text is blank; a recycled row keeps
        // its old text, but it is not visible.
        if (step.distance != null && !TextUtils.isEmpty(step.distance.text)) {
            holder.direction_distance.setText(step.distance.text);
            holder.direction_distance.setVisibility(View.VISIBLE);
        } else {
            holder.direction_distance.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Opens the asset, decodes it and returns a non-null Bitmap, or throws IOException. A failed
     * open and a null decode result both end in the catch, which wraps the message once more, so
     * callers see one exception type for every failure. try-with-resources closes the stream
     * before the method returns or throws.
     */
    private Bitmap loadBitmap(Context context, String fileName) throws IOException{
        try (InputStream stream = context.getAssets().open(fileName)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true; // inPurgeable is used to free up memory while required
            Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
            // Throw an exception If the file cannot be opened
            if (bitmap == null) {
                throw new IOException("File cannot be opened: It's value is null");
            }
            return bitmap;
        } catch (IOException ex) {
            throw new IOException("File cannot be opened: " + ex.getMessage());
        }
    }

    /**
     * Caches the four child views of directions_item so getView looks them up only when a row is
     * first inflated.
     */
    public static class ViewHolder {
        public ImageView direction_icon;
        public ImageView stop_icon;
        public TextView direction_text;
        public TextView direction_distance;

        public ViewHolder(View itemView) {
            this.direction_icon = itemView.findViewById(R.id.direction_icon);
            this.stop_icon = itemView.findViewById(R.id.stop_icon);
            this.direction_text = itemView.findViewById(R.id.direction_text);
            this.direction_distance = itemView.findViewById(R.id.direction_distance);
        }
    }
}
