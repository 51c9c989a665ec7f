/*
 * Lists place suggestions with a title, an optional address line and an image, and hands the
 * tapped Place to a listener. The adapter holds a reference to the list it is given. updatePlaces
 * swaps that reference for a new result, while addPlaces appends into the current one for paging.
 */
package ir.zendatia.papillon.papillonsmsbank.story.create;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ir.zendatia.papillon.papillonsmsbank.Helper;
import ir.zendatia.papillon.papillonsmsbank.R;
import ir.zendatia.papillon.papillonsmsbank.util.ImageLoader;

import java.util.ArrayList;

public class Adapter_PlaceSuggestion extends RecyclerView.Adapter<Adapter_PlaceSuggestion.PlaceViewHolder> {

    /**
     * Not copied: the constructor and updatePlaces keep the caller's list, and addPlaces grows
     * that same object.
     */
    private ArrayList<Place> places;
    private LayoutInflater inflater;
    private Typeface typeface;
    private Activity activity;

    Adapter_PlaceSuggestion(Activity activity, Context context, @NonNull ArrayList<Place> places) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(context);
        this.places = places;
        this.typeface = Helper.getFontTypeFace(context);
    }

    @NonNull
    @Override
    public PlaceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.story_create_location_suggest_item_list, parent, false);
        return new PlaceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PlaceViewHolder holder, int position) {

        final Place place = places.get(position);

        holder.titleView.setText(place.title);
        holder.titleView.setTypeface(typeface);

        // Both null and empty addresses hide the line. Hiding it explicitly matters because a
        // recycled view may still show an earlier row's address.
        if (place.address != null && !place.address.equals("")) {
            holder.addressView.setTypeface(typeface);
            holder.addressView.setText(place.address);
            holder.addressView.setVisibility(View.VISIBLE);
        } else {
            holder.addressView.setVisibility(View.GONE);
        }


        // place.pic is loaded into the image, with story_location passed as the drawable argument.
        ImageLoader.LoadImage(this.activity, holder.imageView, place.pic, R.drawable.story_location, true);

        // A new listener is set on every bind so it captures this row's Place. The adapter's
        // listener is read at click time, so it may be set after binding.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onLocationSuggestionClickListener(place);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return places.size();
    }

    private OnLocationSuggestionClickListener clickListener;
    public void setOnLocationSuggestionClickListener(OnLocationSuggestionClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void updatePlaces(ArrayList<Place> places) {
        this.places = places;
        notifyDataSetChanged();
    }

    public void addPlaces(ArrayList<Place> places) {
        // Appends to whatever list was last passed in, so that list object also grows. The full
        // redraw refreshes all rows, not only the new ones.
        this.places.addAll(places);
        notifyDataSetChanged();
    }

    class PlaceViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView addressView;
        ImageView imageView;

        public PlaceViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_place_title);
            addressView = itemView.findViewById(R.id.tv_place_address);
            imageView = itemView.findViewById(R.id.img_place);
        }
    }

    public interface OnLocationSuggestionClickListener {
        void onLocationSuggestionClickListener(Place place);
    }

}
