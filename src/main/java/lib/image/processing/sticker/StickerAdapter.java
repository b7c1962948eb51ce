/*
 * Binds a list of sticker entries to a RecyclerView grid. Each entry gets one inflated cell whose
 * preview shows either a bitmap or a drawable resource. The list starts with every configured
 * sticker as a NORMAL entry indexed by its position. setItems swaps the contents in place and asks
 * the view to rebind everything. Clicking a cell hands that cell's entry to the listener given at
 * construction.
 */
package lib.image.processing.sticker;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import lib.image.R;
import lib.image.config.IlbConfig;

public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerViewHolder> {

    public interface OnStickerItemClickListener {
        void onStickerContentItemClicked(StickerAdapterData data);
    }

    static class StickerViewHolder extends RecyclerView.ViewHolder {

        ImageView previewImageView;
        View button;

        public StickerViewHolder(View v) {
            super(v);
            previewImageView = (ImageView) v.findViewById(R.id.stickerAdapter_categoryStickerImageView);
            button = v.findViewById(R.id.stickerAdapter_button);
        }
    }

    /**
     * Always the same list instance; setItems replaces its contents, never the reference.
     */
    private List<StickerAdapterData> items;
    private StickerAdapter.OnStickerItemClickListener listener;

    public StickerAdapter(StickerAdapter.OnStickerItemClickListener listener) {
        this.listener = listener;
        this.items = new ArrayList<>();

        // Index i matches the sticker's position in IlbConfig.stickers, so the third configured
        // sticker becomes an entry with index 2.
        for (int i = 0; i < IlbConfig.stickers.length; ++i) {
            items.add(new StickerAdapterData(IlbConfig.stickers[i], "", StickerManager.StickerType.NORMAL, i));
        }
    }

    @Override
    public StickerAdapter.StickerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.sticker_adapter, viewGroup, false);
        return new StickerAdapter.StickerViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(StickerAdapter.StickerViewHolder viewHolder, int position) {
        layoutButton(viewHolder, position);
        layoutPreviewImageView(viewHolder, position);
    }

    private void layoutButton(StickerAdapter.StickerViewHolder viewHolder, final int position) {
        // A new click listener is set on every bind, replacing the one from the cell's previous
        // position. The captured position is looked up in items only when the click happens.
        viewHolder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener, clicks do nothing.
                if(listener == null) return;
                StickerAdapterData item = items.get(position);
                listener.onStickerContentItemClicked(item);
            }
        });
    }

    private void layoutPreviewImageView(StickerAdapter.StickerViewHolder viewHolder, int position) {
        // Items made from decoded bitmaps (categories, a type's stickers) show the bitmap.
        if (items.get(position).getBitmap() != null)
            viewHolder.previewImageView.setImageBitmap(items.get(position).getBitmap());
        else
            viewHolder.previewImageView.setImageResource(items.get(position).getImageResource());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(List<StickerAdapterData> items) {
        this.items.clear();
        // Only the caller's entries are copied in, so later changes to the caller's list are not
        // seen until setItems is called again.
        this.items.addAll(items);
        notifyDataSetChanged();
    }
}
