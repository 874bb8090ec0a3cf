/*
 * Feeds a RecyclerView with rows of VAT figures from the hosting activity's list, one
 * VatInformation entry per row, shown in four text fields. Rows alternate between two layouts by
 * position parity. A tap on a row sends its adapter position to the listener given to
 * setClickListener.
 */
package com.alteza.vatcalculator;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alteza.R;
import com.alteza.VatActivity;

import java.util.ArrayList;
import java.util.List;

public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.DrawerViewHolder> {

    private final LayoutInflater inflater;
    //define the listener
    private ClickListener clickListener;

    //define interface
    public interface ClickListener{
        void itemClicked(int itemPosition);
    }

    /**
     * The constructor replaces this empty list with whatever the activity's getData returns.
     */
    private List<VatInformation> mData = new ArrayList<>();

    public DrawerAdapter(Context context) {
        inflater = LayoutInflater.from (context);
        // The cast needs the context to be a VatActivity; any other context throws a
        // ClassCastException.
        mData = ((VatActivity)context).getData ();
    }

    class DrawerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView ex_vat;
        final TextView rate;
        final TextView vat;
        final TextView in_vat;

        DrawerViewHolder(View itemView) {
            super (itemView);
            ex_vat = itemView.findViewById (R.id.ex_vat);
            rate = itemView.findViewById (R.id.rate);
            vat = itemView.findViewById (R.id.vat);
            in_vat = itemView.findViewById (R.id.in_vat);

            itemView.setOnClickListener(this); }

        @Override
        public void onClick(View v) {
            // Clicks are ignored until setClickListener has supplied a listener.
            if(clickListener != null){
                // This sends the row's current adapter position, which can differ from the
                // position it was bound at if the list changed since.
                clickListener.itemClicked(getAdapterPosition());
            }
        }
    }

    @Override
    public DrawerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        // Type 0 comes from even positions, so position 0 gets item_row_odd and position 3, whose
        // type is 1, gets item_row_even.
        if (viewType == 0){
            view = inflater.inflate (R.layout.item_row_odd, parent, false);
        }else{
            view = inflater.inflate (R.layout.item_row_even, parent, false);
        }

        return new DrawerViewHolder (view);
    }

    @Override
    public void onBindViewHolder(DrawerViewHolder holder, int position) {
        // The row index is used directly as the index into the activity's list.
        VatInformation current = mData.get (position);
        holder.ex_vat.setText (current.ex_vat);
        holder.rate.setText (current.rate);
        holder.vat.setText (current.vat);
        holder.in_vat.setText (current.in_vat);
    }

    @Override
    public int getItemViewType(int position)
    {
        // This gives 0 for even positions and 1 for odd ones, the two types that
        // onCreateViewHolder handles.
        return(position % 2);
    }

    @Override
    public int getItemCount() {
        return mData.size ();
    }

    public void setClickListener(ClickListener callback){
        this.clickListener = callback;
    }
}
