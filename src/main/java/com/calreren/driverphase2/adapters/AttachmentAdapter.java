/*
 * Shows a fixed two-row RecyclerView menu offering a camera capture and a gallery pick, and
 * forwards a tap on either row to the registered Listener. The constructor builds the row labels
 * from string resources in a fixed order, and onBindViewHolder relies on that order, treating
 * position 0 as the camera row and position 1 as the gallery row. The listener may be set or
 * replaced at any time, and a tap that arrives while it is null does nothing.
 */
package com.calreren.driverphase2.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calreren.driverphase2.R;

import java.util.ArrayList;
import java.util.List;

public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.ViewHolder> {
    /**
     * Callbacks carry no arguments; the adapter only reports which of the two options was tapped.
     */
    public static interface Listener {
        void onTakePicture();
        void onChooseFromGallery();
    }

    private Listener listener;

    private LayoutInflater inflater;
    private List<String> items;

    public AttachmentAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);

        // The order of these two entries is what onBindViewHolder depends on: index 0 must be the
        // camera label and index 1 the gallery label, or icons and click actions would pair with
        // the wrong text.
        this.items = new ArrayList<>();
        this.items.add(context.getString(R.string.take_picture));
        this.items.add(context.getString(R.string.choose_from_gallery));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the layout must
        // contain a TextView with the id android.R.id.text1 for ViewHolder to find.
        return new ViewHolder(inflater.inflate(R.layout.attachment_option, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.text1.setText(this.items.get(position));
        if (position == 0) {
            holder.text1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_attach_camera, 0, 0, 0);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onTakePicture();
                    }
                }
            });
        } else if (position == 1) {
            holder.text1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_attach_gallery, 0, 0, 0);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onChooseFromGallery();
                    }
                }
            });
        } else {
            // Any position past the two known options gets no icon and no click handler, which
            // also clears whatever a recycled holder kept from an earlier bind.
            holder.text1.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.itemView.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView text1;

        public ViewHolder(View itemView) {
            super(itemView);
            // Looked up once per inflated row so that binding never repeats findViewById.
            text1 = itemView.findViewById(android.R.id.text1);
        }
    }
}
