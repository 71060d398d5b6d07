/*
 * Renders a ranked chart of Movie objects into item_top_chart rows. Each row shows its rank, the
 * title, an episode fraction built from the genre text, and a cover image. The rank badge
 * background depends on position, with the first three rows getting their own drawables. The
 * adapter holds a plain Context for resources, and clicks go to MenuListener.onItemOpenWithView
 * with the movie and its image view.
 */
package unnamed;

import android.content.Context;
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

public class TopChartAdapter extends RecyclerView.Adapter {

    private Context context;
    private MenuListener listener;
    private List<Movie> movies;

    public TopChartAdapter(Context context, List<Movie> movies, MenuListener listener) {
        this.context = context;
        this.movies = movies;
        this.listener = listener;
    }

    public class TopChartViewHolder extends RecyclerView.ViewHolder {

        public FontTextView titleView;
        public FontTextView viewsView;
        public RoundedImageView imageView;
        public LinearLayout container;
        public FontTextView positionView;

        public TopChartViewHolder(View view) {
            super(view);

            titleView = (FontTextView) view.findViewById(R.id.titleVideo);
            viewsView = (FontTextView) view.findViewById(R.id.viewVideo);
            imageView = (RoundedImageView) view.findViewById(R.id.imgVideo);
            container = (LinearLayout) view.findViewById(R.id.lnVideo);
            positionView = (FontTextView) view.findViewById(R.id.tvPosition);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((TopChartViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return movies.size();
    }

    public TopChartViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_top_chart, parent, false);

        return new TopChartViewHolder(view);
    }

    public void bindViewHolder(final TopChartViewHolder holder, final int position) {
        // position must be below movies.size(), since get runs with no bounds check.
        final Movie movie = movies.get(position);
        holder.titleView.setText(movie.getOriginalTitle());
        // The default is shown when the genre is empty. It already contains a slash, so the steps
        // below leave it unchanged.
        String chapters = "??/??";
        if (!AppUtils.isNullOrEmpty(movie.getGenre())) {
            chapters = movie.getGenre();
        }

        // The marker check ignores case. When it matches, the whole text is lowercased before
        // removal and then trimmed: "Tập 12/24" becomes "12/24". Text without the marker keeps its
        // case.
        if (chapters.toLowerCase().contains("tập")) {
            chapters = chapters.toLowerCase().replaceAll("tập", "").trim();
        }

        // A count with no total gets an unknown total appended: "12" becomes "12/??".
        if (!chapters.contains("/")) {
            chapters = chapters + "/??";
        }

        holder.viewsView.setText(chapters);
        // Ranks are 1-based, so position 0 shows "1".
        holder.positionView.setText(String.valueOf(position + 1));

        // Covers load only with a non-empty description and isAutoUpdate on. Otherwise the request
        // for this recycled view is cancelled and the default drawable is set.
        if (!AppUtils.isNullOrEmpty(movie.getDescription()) && SiteConfig.isAutoUpdate) {
            Picasso.get()
                    .load(movie.getDescription())
                    .placeholder(R.drawable.img_default)
                    .error(R.drawable.img_default)
                    .fit()
                    .centerCrop()
                    .into(holder.imageView);
        } else {
            Picasso.get().cancelRequest(holder.imageView);
            holder.imageView.setImageResource(R.drawable.img_default);
        }

        // Setup position
        if (position == 0)
            holder.positionView.setBackgroundResource(R.drawable.bg_top_chart_1);
        else if (position == 1)
            holder.positionView.setBackgroundResource(R.drawable.bg_top_chart_2);
        else if (position == 2)
            holder.positionView.setBackgroundResource(R.drawable.bg_top_chart_3);
        else holder.positionView.setBackgroundResource(R.drawable.bg_top_chart_4);

        // Night styling only changes the container and title. viewsView and positionView keep the
        // colors set elsewhere.
        if (SiteConfig.themeIndex == 1) {
            holder.container.setBackgroundResource(R.drawable.bg_item_night);
            holder.titleView.setTextColor(this.context.getResources().getColor(R.color.colorOrange));
        } else {
            holder.container.setBackgroundResource(R.drawable.bg_item);
            holder.titleView.setTextColor(this.context.getResources().getColor(R.color.colorTextTitle));
        }

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The live adapter position is read at click time. NO_POSITION or a shorter list
                // skips the callback.
                int current = holder.getAdapterPosition();
                if (current != RecyclerView.NO_POSITION && movies.size() > current) {
                    listener.onItemOpenWithView(movies.get(current), holder.imageView);
                }
            }
        });
    }
}
