/*
 * Shows a list in a navigation drawer through a DrawerAdapter and passes the position of each
 * tapped item to the host activity through onItemSelectedListener. The host must implement that
 * interface. It must call setUp with its DrawerLayout and Toolbar after the view exists, because
 * the toggle callbacks use mRecyclerView and mAdapter. The toggle keeps the toolbar subtitle in
 * step with the drawer, rebuilds the options menu on open and close, and closes the drawer with a
 * toast when the list is empty. update swaps in a new adapter built from the activity.
 */
package com.alteza.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alteza.R;
import com.alteza.vatcalculator.DrawerAdapter;

public class NavigationDrawerFragment extends Fragment implements DrawerAdapter.ClickListener {

    private onItemSelectedListener onItemSelectedListener;
    private RecyclerView mRecyclerView;
    private DrawerAdapter mAdapter;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Same wiring as the Activity overload below, so the listener is set on either callback path;
     * a host without the interface fails with a ClassCastException.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onAttach(Context context) {
        try {
            onItemSelectedListener = (onItemSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement onItemSelectedListener");
        }

        super.onAttach(context);
    }

    @Override
    public void onAttach(Activity activity) {

        try {
            onItemSelectedListener = (onItemSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement onItemSelectedListener");
        }

        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle b) {
        View layout = inflater.inflate(R.layout.fragment_navigation_drawer, vg, false);
        mRecyclerView = layout.findViewById(R.id.recyclerView);
        // The adapter reports taps back through itemClicked, which relays the position to the
        // host.
        mAdapter = new DrawerAdapter(getActivity());
        mAdapter.setClickListener(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setHasFixedSize(true);
        return layout;
    }

    /**
     * Call after onCreateView: the callbacks use mRecyclerView and mAdapter, and closeDrawer
     * expects mRecyclerView to be the drawer panel itself.
     */
    public void setUp(final DrawerLayout drawerLayout, final Toolbar toolbar) {
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_closed) {

            @Override
            public void onDrawerStateChanged(int newState) {
                // An empty list never stays open: as soon as the drawer starts settling with zero
                // items it is closed again and a toast says the history is empty.
                if (newState == DrawerLayout.STATE_SETTLING && mAdapter.getItemCount() == 0) {
                    drawerLayout.closeDrawer(mRecyclerView);
                    UtilityMethods.toaster(R.string.hist_empty, getActivity());
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                toolbar.setSubtitle(getResources().getString(R.string.sub_title));
                // Invalidating the options menu makes the activity rebuild its menu for the new
                // drawer state.
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                toolbar.setSubtitle("");
                getActivity().invalidateOptionsMenu();
            }
        };

        drawerLayout.addDrawerListener(mDrawerToggle);

        // Posted so the check runs after the layout pass, when isDrawerOpen reflects a drawer
        // restored open; syncState then matches the toggle icon to that state.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                toolbar.setSubtitle(drawerLayout.isDrawerOpen(mRecyclerView) ? getResources().getString(R.string.sub_title) : "");
                mDrawerToggle.syncState();
            }
        });
    }

    @Override
    public void onDetach() {
        onItemSelectedListener = null;
        super.onDetach();
    }

    /**
     * Replaces the adapter with a new DrawerAdapter instead of notifying the old one, so the click
     * listener has to be set again on the new instance.
     */
    public void update() {
        mAdapter = new DrawerAdapter(getActivity());
        mAdapter.setClickListener(this);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void itemClicked(int position) {
        onItemSelectedListener.onItemSelected(position);
    }

    public interface onItemSelectedListener {
        void onItemSelected(int value);
    }
}
