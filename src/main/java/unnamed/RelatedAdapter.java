/*
 * Binds related Movie objects into item_anime_related rows. Each row shows the title, a genre
 * badge hidden when the genre is empty, and a cover loaded from the description field while
 * SiteConfig.isAutoUpdate is true. Positions past the list end bind nothing. Styling follows
 * SiteConfig.themeIndex, and a row click passes the movie and its image view to
 * MenuListener.onItemOpenWithView.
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

public class RelatedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity activity;
    private MenuListener listener;
    private List<Movie> movies;

    public RelatedAdapter(Activity activity, List<Movie> movies, MenuListener listener) {
        this.activity = activity;
        this.movies = movies;
        this.listener = listener;
    }

    public class RelatedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public FontTextView nameView;
        public FontTextView chapterView;
        public RoundedImageView imageView;
        public LinearLayout container;

        /**
         * Finds the four views once per inflated row. The casts require item_anime_related to give
         * these ids these view types.
         */
        public RelatedViewHolder(View view) {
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
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_anime_related, parent, false);

        return new RelatedViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final RelatedViewHolder relatedHolder = (RelatedViewHolder) holder;

        // A position at or past movies.size() binds nothing, so the holder keeps its previous
        // contents.
        if (movies.size() > position) {
            Movie movie = movies.get(position);
            relatedHolder.nameView.setText(movie.getOriginalTitle());
            // A null or empty genre hides the badge, and the else branch restores visibility for a
            // holder recycled while hidden.
            if (AppUtils.isNullOrEmpty(movie.getGenre())) {
                relatedHolder.chapterView.setVisibility(View.GONE);
            } else {
                relatedHolder.chapterView.setVisibility(View.VISIBLE);
                // Only one marker is removed, and only after trimming: "Tập 8" becomes " 8".
                relatedHolder.chapterView.setText(movie.getGenre().trim().replaceAll("Tập", ""));
            }

            // The cover loads only with a non-empty description and isAutoUpdate on. Otherwise the
            // pending request is cancelled and the default drawable is shown.
            if (!AppUtils.isNullOrEmpty(movie.getDescription()) && SiteConfig.isAutoUpdate) {
                Picasso.get()
                        .load(movie.getDescription())
                        .placeholder(R.drawable.img_default)
                        .error(R.drawable.img_default)
                        .fit()
                        .centerCrop()
                        .into(relatedHolder.imageView);
            } else {
                Picasso.get().cancelRequest(relatedHolder.imageView);
                relatedHolder.imageView.setImageResource(R.drawable.img_default);
            }

            // themeIndex 1 selects night styling. Both branches set all three views so recycled
            // holders never keep the other theme, and day titles use colorWhite.
            if (SiteConfig.themeIndex == 1) {
                relatedHolder.container.setBackgroundResource(R.drawable.bg_item_night);
                relatedHolder.chapterView.setBackgroundResource(R.drawable.bg_episode_night);
                relatedHolder.nameView.setTextColor(this.activity.getResources().getColor(R.color.colorOrange));
            } else {
                relatedHolder.container.setBackgroundResource(R.drawable.bg_item);
                relatedHolder.chapterView.setBackgroundResource(R.drawable.bg_episode);
                relatedHolder.nameView.setTextColor(this.activity.getResources().getColor(R.color.colorWhite));
            }

            relatedHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The live adapter position is read at click time. NO_POSITION or a shorter
                    // list skips the callback.
                    int current = relatedHolder.getAdapterPosition();
                    if (current != RecyclerView.NO_POSITION && movies.size() > current) {
                        listener.onItemOpenWithView(movies.get(current), relatedHolder.imageView);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return movies.size();
    }
}
