/*
 * Binds Movie objects into item_movie rows for a year listing. The chapter badge shows the movie's
 * status text unchanged and is hidden when status is null or empty. The work happens in public
 * newViewHolder and bindViewHolder, which the RecyclerView callbacks call. Covers load through
 * Picasso only while SiteConfig.isAutoUpdate is true, and a row click hands the movie and its
 * image view to MenuListener.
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

public class MovieYearAdapter extends RecyclerView.Adapter {

    private Activity activity;
    private MenuListener listener;
    private List<Movie> movies;

    public MovieYearAdapter(Activity activity, List<Movie> movies, MenuListener listener) {
        this.activity = activity;
        this.movies = movies;
        this.listener = listener;
    }

    public class MovieViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public FontTextView nameView;
        public FontTextView chapterView;
        public RoundedImageView imageView;
        public LinearLayout container;

        public MovieViewHolder(View view) {
            super(view);

            nameView = (FontTextView) view.findViewById(R.id.nameMovie);
            chapterView = (FontTextView) view.findViewById(R.id.chapMovie);
            imageView = (RoundedImageView) view.findViewById(R.id.imgMovie);
            container = (LinearLayout) view.findViewById(R.id.lnMovie);
        }

        @Override
        public void onClick(View v) {
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The callbacks only delegate, and the single view type is what makes the cast in
        // onBindViewHolder hold.
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((MovieViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return movies.size();
    }

    public MovieViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_movie, parent, false);

        return new MovieViewHolder(view);
    }

    public void bindViewHolder(final MovieViewHolder movieHolder, final int position) {
        // position must be below movies.size(), since get runs with no bounds check.
        final Movie movie = movies.get(position);

        movieHolder.nameView.setText(movie.getOriginalTitle());
        // Status is shown as-is, with no trimming or marker removal. The explicit VISIBLE undoes a
        // GONE left on a recycled holder.
        if (movie.getStatus() != null && !movie.getStatus().isEmpty()) {
            movieHolder.chapterView.setVisibility(View.VISIBLE);
            movieHolder.chapterView.setText(movie.getStatus());
            movieHolder.chapterView.setBackgroundResource(R.drawable.bg_episode_year);
        } else {
            movieHolder.chapterView.setVisibility(View.GONE);
        }

        // In the else branch, cancelRequest keeps an earlier load for this recycled view from
        // arriving after the default image is set.
        if (!AppUtils.isNullOrEmpty(movie.getDescription()) && SiteConfig.isAutoUpdate) {
            Picasso.get()
                    .load(movie.getDescription())
                    .placeholder(R.drawable.img_default)
                    .error(R.drawable.img_default)
                    .fit()
                    .centerCrop()
                    .into(movieHolder.imageView);
        } else {
            Picasso.get().cancelRequest(movieHolder.imageView);
            movieHolder.imageView.setImageResource(R.drawable.img_default);
        }

        // themeIndex 1 selects night styling. At night the badge background becomes
        // bg_episode_night, replacing the bg_episode_year set above. By day, titles use colorBlue.
        if (SiteConfig.themeIndex == 1) {
            movieHolder.container.setBackgroundResource(R.drawable.bg_item_night);
            movieHolder.chapterView.setBackgroundResource(R.drawable.bg_episode_night);
            movieHolder.nameView.setTextColor(this.activity.getResources().getColor(R.color.colorOrange));
        } else {
            movieHolder.container.setBackgroundResource(R.drawable.bg_item);
            movieHolder.nameView.setTextColor(this.activity.getResources().getColor(R.color.colorBlue));
        }

        movieHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position is read at click time, and NO_POSITION or a shorter list skips the
                // callback.
                int current = movieHolder.getAdapterPosition();
                if (current != RecyclerView.NO_POSITION && movies.size() > current) {
                    listener.onItemOpenWithView(movies.get(current), movieHolder.imageView);
                }
            }
        });
    }
}
