/*
 * Binds each Recent to a row of the given layout, filling its title and artist views and painting
 * both in one shared colour. updateResults swaps the contents through ArrayAdapter's clear and
 * addAll. updateColor stores the colour and notifies the list, so every visible row is rebound in
 * it.
 */
package com.brarilix.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brarilix.app.R;
import com.brarilix.app.model.Recent;

import java.util.List;

/**
 * The station's recent tracks, one row each (title and artist), in the screen's text colour.
 */
public class RecentListAdapter extends ArrayAdapter<Recent> {

    private final int mLayout;
    /**
     * White until updateColor is first called.
     */
    private int mColor = Color.WHITE;

    public RecentListAdapter(Context context, int layout, List<Recent> recents) {
        super(context, layout, recents);
        mLayout = layout;
    }

    public void updateResults(List<Recent> recents) {
        clear();
        addAll(recents);
    }

    public void updateColor(int color) {
        mColor = color;
        // Without this, rows already on screen keep their old colour until the list happens to
        // redraw them.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(mLayout, parent, false);
        Recent recent = getItem(position);
        TextView title = row.findViewById(R.id.recentTitle);
        TextView artist = row.findViewById(R.id.recentArtist);
        title.setText(recent.getTitle());
        artist.setText(recent.getArtist());
        // Set on every bind because a recycled row still carries whatever colour it had at its
        // last use.
        title.setTextColor(mColor);
        artist.setTextColor(mColor);
        return row;
    }
}
