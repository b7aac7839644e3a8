/*
 * Holds a running points total and a list of ActivityPoints entries earned today, read and written
 * through plain getters and setters that do no checks.
 */
package com.ralrolia.blinddate.network.models;

import java.util.List;

public class ActivityPointsData {
    /**
     * Defaults to 0 until set, so a total that was never set reads the same as a real zero.
     */
    private int total_earned_points;
    private List<ActivityPoints> today_earned_points;

    public int getTotal_earned_points() {
        return total_earned_points;
    }

    public void setTotal_earned_points(int total_earned_points) {
        this.total_earned_points = total_earned_points;
    }

    public List<ActivityPoints> getToday_earned_points() {
        return today_earned_points;
    }

    public void setToday_earned_points(List<ActivityPoints> today_earned_points) {
        this.today_earned_points = today_earned_points;
    }
}
