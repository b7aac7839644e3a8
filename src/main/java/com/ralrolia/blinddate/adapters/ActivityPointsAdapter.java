package com.ralrolia.blinddate.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.customcomponents.customprogressbar.StripedProgressBar;
import com.ralrolia.blinddate.network.models.ActivityPoints;

import java.util.List;

public class ActivityPointsAdapter extends RecyclerView.Adapter<ActivityPointsAdapter.ActivityPointsViewHolder> {
    private List<ActivityPoints> activityPointsList;
    private Activity context;

    public ActivityPointsAdapter(Activity context, List<ActivityPoints> activityPointsList){
        this.activityPointsList = activityPointsList;
        this.context = context;
    }
    @Override
    public ActivityPointsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_activity_points, null);
        ActivityPointsViewHolder rcv = new ActivityPointsViewHolder(layoutView);
        return rcv;
    }

    @Override
    public void onBindViewHolder(ActivityPointsViewHolder holder, int position) {
        try {
            ActivityPoints ap = activityPointsList.get(position);
            int percent = ap.getTotal_points() > 0 ? (ap.getEarned_points() * 100) / ap.getTotal_points() : 0;
            holder.text_desc.setText(ap.getName());
            holder.text_points.setText(ap.getEarned_points()+" p");
            holder.progressBar.setProgress(percent);
            if (percent <= 0) {
                holder.progressBar.setAnimated(false);
                holder.progressBar.setStriped(false);
            } else {
                holder.progressBar.setAnimated(true);
                holder.progressBar.setStriped(true);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return activityPointsList.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }
    public class ActivityPointsViewHolder extends RecyclerView.ViewHolder {
        TextView text_desc, text_points;
        StripedProgressBar progressBar;
        public ActivityPointsViewHolder(View itemView) {
            super(itemView);
            text_desc = (TextView)itemView.findViewById(R.id.text_desc);
            text_points = (TextView)itemView.findViewById(R.id.text_points);
            progressBar = (StripedProgressBar) itemView.findViewById(R.id.progress_item_pink);
        }

    }
}
