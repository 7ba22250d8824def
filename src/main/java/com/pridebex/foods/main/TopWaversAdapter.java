/*
 * Shows one RecyclerView row per Post in the given list: a rating emoji and, for photo posts, a
 * Glide-loaded image. Row clicks go to the ItemClickListener registered through setClickListener,
 * but only while a Firebase user is signed in; otherwise a dialog offers to open onboarding. The
 * constructor stores the list it is given and each bind reads it by position, so changes to that
 * list need the adapter's notify calls.
 */
package com.pridebex.foods.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pridebex.foods.R;
import com.pridebex.foods.model.Post;
import com.pridebex.foods.onboarding.OnboardingActivity;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.firebase.auth.FirebaseAuth;

import de.hdodenhof.circleimageview.CircleImageView;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.List;

public class TopWaversAdapter extends RecyclerView.Adapter<TopWaversAdapter.TopPostsViewHolder> {

    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    private List<Post> mWavers;
    /**
     * Two fixed decimals with no forced leading zero: with the CEILING mode set below, 4.321 gives
     * "4.33" and 0.5 gives ".50".
     */
    DecimalFormat df = new DecimalFormat("#.00");

    private Context context;

    // data is passed into the constructor
    TopWaversAdapter(Context context, List<Post> wavers) {
        this.mInflater = LayoutInflater.from(context);
        this.mWavers = wavers;
        this.context = context;
        // CEILING rounds toward positive infinity, so the shown value is never below the real one.
        df.setRoundingMode(RoundingMode.CEILING);

    }

    // inflates the row layout from xml when needed
    @Override
    public TopPostsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.row_top_wavers, parent, false);

        return new TopPostsViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(TopPostsViewHolder holder, int position) {
        // position must be within the list the adapter was built with.
        Post post = mWavers.get(position);

        // Ratings above 4.00 up to 4.75 get one emoji and ratings above 4.75 get another: 4.75
        // gives the first, 4.76 the second. Ratings of 4.00 or less leave the text untouched.
        if (post.getRating() > 4.00 && post.getRating() <= 4.75) {
            holder.tvRatingEmoji.setText("\uD83D\uDE0B");
        } else
            if (post.getRating() > 4.75) {
            holder.tvRatingEmoji.setText("\uD83D\uDD25");
        }

        if (post.getType().equals("photo")) {
            // Only "photo" posts load an image; thumbnail(.1f) first shows a copy at a tenth of
            // the size while the full image loads.
            Glide
                    .with(context)
                    .load(post.getImageUrl()).thumbnail(.1f)
                    .centerCrop()
                    .into(holder.topWaverPhoto);
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mWavers.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class TopPostsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView tvRatingEmoji;
        CardView videoHolder;
        CircleImageView topWaverPhoto;
        PlayerView topWaverVideo;
        Player player;


        TopPostsViewHolder(View itemView) {
            super(itemView);
            topWaverPhoto = itemView.findViewById(R.id.topWaverPhoto);
            // The emoji is shown in the view with id tvAnimalName.
            tvRatingEmoji = itemView.findViewById(R.id.tvAnimalName);
            // The whole row is clickable and handled by onClick below.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            // Sign-in state is checked at each click, so rows react to logging in without being
            // rebound.
            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                if (mClickListener != null) {
                    // getAdapterPosition returns NO_POSITION (-1) when the row is no longer in the
                    // adapter, and the listener receives that value unchanged.
                    mClickListener.onItemClick(view, getAdapterPosition());
                }
            } else {
                // The dialog uses the adapter's context, so that context must be able to show
                // dialogs, such as an Activity.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("Log in or create an account to view this post")
                        .setTitle("Account Required")
                        .setCancelable(false)
                        .setNegativeButton("Not Now",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        //do nothing
                                    }
                                })
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        Intent intent = new Intent(context, OnboardingActivity.class);
                                        context.startActivity(intent);
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        // A null listener is allowed; clicks by signed-in users then do nothing.
        this.mClickListener = itemClickListener;
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
