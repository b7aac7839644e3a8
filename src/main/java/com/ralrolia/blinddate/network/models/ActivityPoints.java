package com.ralrolia.blinddate.network.models;

/**
 * Points earned today for one activity, out of the points that activity can give.
 */
public class ActivityPoints {
    private String name;
    private int earned_points;
    private int total_points;

    public String getName() {
        return name;
    }

    public int getEarned_points() {
        return earned_points;
    }

    public int getTotal_points() {
        return total_points;
    }
}
