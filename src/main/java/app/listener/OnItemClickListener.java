/*
 * Callback that receives a tapped row's adapter and its position.
 */
package app.listener;

import android.support.v7.widget.RecyclerView;

public interface OnItemClickListener {
    public void onAdapterItemClick(RecyclerView.Adapter adapter, int position);
}
