/*
 * Feeds a fixed two-row list to a RecyclerView. Each row's label, icon and click action are chosen
 * by position, and clicks go to one Listener set by the owner. getItemCount() is fixed at 2, so
 * any position other than 0 means the gallery row.
 */
package com.calreren.driverphase2.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calreren.driverphase2.R;

/**
 * The two rows of the greeting sign logo dialog: take a picture (position 0) and choose from the
 * gallery (position 1). Labels are resolved from the parent's context, since it has none of its
 * own.
 */
public class GreetingSignSetLogoAdapter extends RecyclerView.Adapter<GreetingSignSetLogoAdapter.ViewHolder> {
    public interface Listener {
        void onTakePicture();
        void onChooseFromGallery();
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The attachment_option layout must contain a TextView with android.R.id.text1, which the
        // ViewHolder looks up.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.attachment_option, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        holder.text1.setText(position == 0 ? R.string.take_picture : R.string.choose_from_gallery);
        // The icon is drawn at the left of the text; the zeros leave the top, right and bottom
        // empty.
        holder.text1.setCompoundDrawablesWithIntrinsicBounds(position == 0 ? R.drawable.ic_attach_camera : R.drawable.ic_attach_gallery, 0, 0, 0);
        // position is captured as final for the click handler; the list never changes, so the
        // bound position stays correct.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read at click time: the listener is set after the dialog is shown.
                if (listener == null) {
                    return;
                }
                if (position == 0) {
                    listener.onTakePicture();
                } else {
                    listener.onChooseFromGallery();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return 2;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView text1;

        public ViewHolder(View itemView) {
            super(itemView);
            // Looked up once per holder so that binding does not search the view tree each time.
            text1 = itemView.findViewById(android.R.id.text1);
        }
    }
}
