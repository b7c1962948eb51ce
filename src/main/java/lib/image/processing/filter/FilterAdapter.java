/*
 * Shows each FilterData as a list row with its filter name and preview bitmap, and tracks which
 * row is selected. Binding a row sets the name, the preview and a click handler. A tap stores the
 * row's position as the selection, reports it to the listener and redraws every row, so only the
 * selected name is drawn white. setFilterDatas swaps in a new list and redraws, but keeps the
 * selected index as it is.
 */
package lib.image.processing.filter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import lib.image.R;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterAdapterViewHolder> {
    private static final String TAG = FilterAdapter.class.getSimpleName();
    private List<FilterData> filterDatas;
    private onFilterItemClickListener listener;
    /**
     * Starts at 0, so the first row is drawn as selected before any tap, and setFilterDatas never
     * resets it.
     */
    private int currentSelectPosition;

    public FilterAdapter(List<FilterData> filterDatas, onFilterItemClickListener listener) {
        this.filterDatas = filterDatas;
        this.listener = listener;
    }

    @Override
    public FilterAdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.filter_adapter, parent, false);

        FilterAdapterViewHolder viewHolder = new FilterAdapterViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(FilterAdapterViewHolder holder, int position) {
        this.layoutFilterButton(holder, position);
        this.layoutFilterContentTextView(holder, position);
        this.layoutPreviewImageView(holder, position);
    }

    private void layoutFilterButton(FilterAdapterViewHolder holder, final int position) {
        // The handler is set again on every bind, so the captured position always matches the
        // row's current binding.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentSelectPosition = position;
                listener.onFilterItemClicked(v, position);
                // A full refresh is needed because the row that was selected before must be
                // rebound to turn its text gray again.
                notifyDataSetChanged();
            }
        });
    }

    private void layoutFilterContentTextView(FilterAdapterViewHolder holder, int position) {
        holder.contentTextView.setText(filterDatas.get(position).getFilterName());
        // Exactly one row, the one at currentSelectPosition, gets white text, and every other row
        // gets dark gray.
        if (position == currentSelectPosition)
            holder.contentTextView.setTextColor(Color.WHITE);
        else
            holder.contentTextView.setTextColor(Color.DKGRAY);
    }

    private void layoutPreviewImageView(FilterAdapterViewHolder holder, int position) {
        holder.previewImageView.setImageBitmap(filterDatas.get(position).getBitmap());
    }

    @Override
    public int getItemCount() {
        return this.filterDatas.size();
    }

    public void setFilterDatas(List<FilterData> filterDatas) {
        this.filterDatas = filterDatas;
        notifyDataSetChanged();
    }

    /**
     * Finds the row's views once, when the row is inflated, so binding only sets values on them.
     */
    static class FilterAdapterViewHolder extends RecyclerView.ViewHolder {
        private Button button;
        private TextView contentTextView;
        private ImageView previewImageView;

        public FilterAdapterViewHolder(View itemView) {
            super(itemView);

            this.button = (Button) itemView.findViewById(R.id.filterAdapter_button);
            this.contentTextView = (TextView) itemView.findViewById(R.id.filterAdapter_contentTextView);
            this.previewImageView = (ImageView) itemView.findViewById(R.id.filterAdapter_previewImageView);
        }
    }

    public interface onFilterItemClickListener {
        void onFilterItemClicked(View view, int position);
    }
}
