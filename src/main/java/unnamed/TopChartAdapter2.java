/*
 * Renders a ranked chart list. Each row shows the rank (position plus one) with a badge for the
 * top three, the title, an optional genre line, the year text and a cover image loaded with
 * Picasso. onCreateViewHolder and onBindViewHolder forward to inflateViewHolder and bindItem. A
 * row tap goes to the MenuListener together with the cover view. Image loading depends on the
 * global SiteConfig.isAutoUpdate flag and styling on SiteConfig.themeIndex, both read at bind
 * time.
 */
package unnamed;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.makeramen.roundedimageview.RoundedImageView;
import com.pelrizo.animetv.utils.FontTextView;
import com.pelrizo.group.animetv.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class TopChartAdapter2 extends RecyclerView.Adapter<TopChartAdapter2.VideoViewHolder> {

    private Activity context;
    /**
     * Held by reference. Rank numbers follow list order, so reordering the list changes the ranks
     * once rows are rebound.
     */
    private List<Movie> items;
    private MenuListener listener;

    /**
     * Every row uses the same layout, and viewType is not consulted.
     */
    public VideoViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemLayoutView = inflater.inflate(R.layout.item_anime_top_chart, parent, false);

        return new VideoViewHolder(itemLayoutView);
    }

    public void bindItem(final VideoViewHolder holder, final int position) {
        final Movie item = items.get(position);
        holder.titleText.setText(item.getOriginalTitle());
        // A missing or empty genre hides the line with GONE so it takes no space. Visibility is
        // set on every bind because holders are recycled.
        if(item.getGenre() != null && !item.getGenre().isEmpty()) {
            holder.timeText.setVisibility(View.VISIBLE);
            holder.timeText.setText(item.getGenre());
        } else {
            holder.timeText.setVisibility(View.GONE);
        }

        // The year field supplies the description text.
        holder.descText.setText(item.getYear());
        holder.positionText.setText(String.valueOf(position + 1));

        // The cover URL is held in the description field. When loading is off or the URL is empty,
        // any pending request for this view is cancelled first, so a slower load for the view's
        // previous item cannot overwrite the default image.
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

        // Positions 0, 1 and 2 get their own badge, and position 3 onward share the fourth, e.g.
        // the row showing "4".
        if(position == 0) {
            holder.positionText.setBackgroundResource(R.drawable.bg_top_chart_1);
        } else if(position == 1) {
            holder.positionText.setBackgroundResource(R.drawable.bg_top_chart_2);
        } else if(position == 2) {
            holder.positionText.setBackgroundResource(R.drawable.bg_top_chart_3);
        } else {
            holder.positionText.setBackgroundResource(R.drawable.bg_top_chart_4);
        }

        // themeIndex 1 selects the night styling and every other value the regular one. Both
        // branches set the same views so recycled rows stay consistent.
        if(SiteConfig.themeIndex == 1) {
            holder.container.setBackgroundResource(R.drawable.bg_item_night);
            holder.timeText.setTextColor(context.getResources().getColor(R.color.colorSubText));
            holder.titleText.setTextColor(context.getResources().getColor(R.color.colorWhite));
        } else {
            holder.container.setBackgroundResource(R.drawable.bg_item_anime);
            holder.timeText.setTextColor(context.getResources().getColor(R.color.colorTextTitle));
            holder.titleText.setTextColor(context.getResources().getColor(R.color.colorTextTitle));
        }

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The holder's current position is read at click time. The checks skip a row whose
                // position is unknown or has left the list.
                int current = holder.getAdapterPosition();
                if (current != RecyclerView.NO_POSITION && items.size() > current) {
                    // The cover view is passed along with the tapped item.
                    listener.onItemOpenWithView(items.get(current), holder.image);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Caches the six row views found once at inflate time. Its onClick is empty because clicks are
     * set in bindItem.
     */
    public class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public FontTextView titleText;
        public FontTextView timeText;
        public RoundedImageView image;
        public LinearLayout container;
        public FontTextView positionText;
        public FontTextView descText;

        public VideoViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            titleText = itemLayoutView.findViewById(R.id.titleVideo);
            timeText = itemLayoutView.findViewById(R.id.timeMovie);
            image = itemLayoutView.findViewById(R.id.imgVideo);
            container = itemLayoutView.findViewById(R.id.lnVideo);
            positionText = itemLayoutView.findViewById(R.id.tvPosition);
            descText = itemLayoutView.findViewById(R.id.descMovie);
        }

        @Override
        public void onClick(View view) {

        }
    }

    /**
     * Stores references only, and nothing is copied or checked.
     */
    public TopChartAdapter2(Activity context, List<Movie> items, MenuListener listener) {
        this.context = context;
        this.items = items;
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
