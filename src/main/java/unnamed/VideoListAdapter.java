/*
 * Shows videos as RecyclerView rows in one of two layouts, chosen once by layoutStyle, and reports
 * each tap with the item and its position. Row creation and binding go through inflateViewHolder
 * and bindItem. Binding sets the title, the genre text and a cover loaded by Picasso from the
 * description field, then applies the theme. Both global SiteConfig values are read on every bind,
 * so a change shows only on rows bound afterwards.
 */
package unnamed;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelrizo.animetv.utils.FontTextView;
import com.pelrizo.group.animetv.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.VideoViewHolder> {

    private Activity context;
    private ArrayList<Movie> items;
    /**
     * 1 picks the horizontal row layout, and any other value the default one.
     */
    private int layoutStyle;
    /**
     * Receives the item and its current adapter position on each row tap.
     */
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(Movie item, int position);
    }

    /**
     * The default layout is inflated first and replaced when layoutStyle is 1. Neither is attached
     * to parent, so the discarded view costs only the inflation. Both layouts must contain the
     * four ids the holder looks up.
     */
    public VideoViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemLayoutView = inflater.inflate(R.layout.item_video, parent, false);
        if(layoutStyle == 1) {
            itemLayoutView = inflater.inflate(R.layout.item_video_horizontal, parent, false);
        }

        return new VideoViewHolder(itemLayoutView);
    }

    public void bindItem(final VideoViewHolder holder, final int position) {
        final Movie item = items.get(position);
        holder.titleText.setText(item.getOriginalTitle());
        holder.viewsText.setText(item.getGenre());
        // The cover URL lives in the description field. Loading is skipped when it is empty or
        // SiteConfig.isAutoUpdate is false. In that case any pending Picasso request on the view
        // is cancelled, so an earlier item's image cannot arrive late.
        if (!AppUtils.isNullOrEmpty(item.getDescription()) && SiteConfig.isAutoUpdate) {
            Picasso.get()
                    .load(item.getDescription())
                    .placeholder(R.drawable.img_default)
                    .error(R.drawable.img_default)
                    .fit()
                    .centerCrop()
                    .into(holder.image);
        } else {
            Picasso.get().cancelRequest(holder.image);
            holder.image.setImageResource(R.drawable.img_default);
        }

        // themeIndex 1 selects the night styling. Each branch sets both the background and the
        // title colour so recycled rows don't mix styles.
        if(SiteConfig.themeIndex == 1) {
            holder.container.setBackgroundResource(R.drawable.bg_item_night);
            holder.titleText.setTextColor(context.getResources().getColor(R.color.colorWhite));
        } else {
            holder.container.setBackgroundResource(R.drawable.bg_item_anime);
            holder.titleText.setTextColor(context.getResources().getColor(R.color.colorText));
        }

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener receives the holder's current adapter position. The checks skip
                // clicks on rows whose index is unknown or no longer in the list.
                int current = holder.getAdapterPosition();
                if (current != RecyclerView.NO_POSITION && items.size() > current) {
                    listener.onItemClick(items.get(current), current);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the four views once per inflated row. Its empty onClick is unused, because clicks
     * are wired in bindItem.
     */
    public class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public FontTextView titleText;
        public FontTextView viewsText;
        public ImageView image;
        public LinearLayout container;

        public VideoViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            titleText = itemLayoutView.findViewById(R.id.titleVideo);
            viewsText = itemLayoutView.findViewById(R.id.viewVideo);
            image = itemLayoutView.findViewById(R.id.imgVideo);
            container = itemLayoutView.findViewById(R.id.lnVideo);
        }

        @Override
        public void onClick(View view) {

        }
    }

    /**
     * The list is kept by reference. layoutStyle is fixed for the adapter's life, since every
     * holder is inflated from it.
     */
    public VideoListAdapter(Activity context, ArrayList<Movie> items, int layoutStyle, OnItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.layoutStyle = layoutStyle;
        this.listener = listener;
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(VideoViewHolder holder, int position) {
        bindItem(holder, position);
    }
}
