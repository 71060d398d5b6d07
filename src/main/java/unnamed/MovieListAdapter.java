/*
 * Binds a list of Movie objects into item_movie rows of a RecyclerView. The title goes to the name
 * view, and the genre text, with fixed markers removed, goes to the chapter badge. The description
 * field is loaded as an image URL through Picasso. Each bind also applies day or night styling
 * from SiteConfig.themeIndex. It then installs a click handler that passes the movie and its image
 * view to the MenuListener. The adapter keeps the list object it was given, so changes the caller
 * makes appear once the adapter is notified.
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

public class MovieListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity activity;
    private MenuListener listener;
    private List<Movie> movies;

    public MovieListAdapter(Activity activity, List<Movie> movies, MenuListener listener) {
        this.activity = activity;
        this.movies = movies;
        this.listener = listener;
    }

    public class MovieViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public FontTextView nameView;
        public FontTextView chapterView;
        public RoundedImageView imageView;
        public LinearLayout container;

        /**
         * Looks up the four child views once per inflated row, so rebinding only sets their
         * contents. The casts require those ids to have these view types in item_movie.
         */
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
        // attachToRoot is false because RecyclerView adds the row itself. The parent is still
        // passed so the row gets layout params from item_movie.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_movie, parent, false);

        return new MovieViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final MovieViewHolder movieHolder = (MovieViewHolder) holder;

        // A position at or past the list end binds nothing, so the holder keeps whatever it showed
        // last.
        if (movies.size() > position) {
            Movie movie = movies.get(position);
            movieHolder.nameView.setText(movie.getOriginalTitle());
            // A null or empty genre hides the badge. The else branch sets it visible again because
            // a recycled holder may arrive hidden.
            if (AppUtils.isNullOrEmpty(movie.getGenre())) {
                movieHolder.chapterView.setVisibility(View.GONE);
            } else {
                movieHolder.chapterView.setVisibility(View.VISIBLE);
                // Trimming runs before the markers are removed, so spaces beside them stay: "Tập
                // 12" becomes " 12". Matching is case-sensitive, and replaceAll reads each marker
                // as a regex made only of literal letters.
                movieHolder.chapterView.setText(movie.getGenre().trim().replaceAll("Tập", "")
                        .replaceAll("TẬP", "").replaceAll("HOÃN", ""));
            }

            // The description field holds the cover URL. The placeholder and error drawables keep
            // the row filled while loading and after a failed load.
            if (!AppUtils.isNullOrEmpty(movie.getDescription())) {
                Picasso.get()
                        .load(movie.getDescription())
                        .placeholder(R.drawable.img_default)
                        .error(R.drawable.img_default)
                        .fit()
                        .centerCrop()
                        .into(movieHolder.imageView);
            } else {
                // Cancelling first stops an earlier load for this recycled image view from
                // finishing later and replacing the default drawable.
                Picasso.get().cancelRequest(movieHolder.imageView);
                movieHolder.imageView.setImageResource(R.drawable.img_default);
            }

            // themeIndex 1 selects night styling. Both branches set every view so recycled holders
            // never keep the other theme.
            if (SiteConfig.themeIndex == 1) {
                movieHolder.container.setBackgroundResource(R.drawable.bg_item_night);
                movieHolder.chapterView.setBackgroundResource(R.drawable.bg_episode_night);
                movieHolder.nameView.setTextColor(this.activity.getResources().getColor(R.color.colorOrange));
            } else {
                movieHolder.container.setBackgroundResource(R.drawable.bg_item);
                movieHolder.chapterView.setBackgroundResource(R.drawable.bg_episode);
                movieHolder.nameView.setTextColor(this.activity.getResources().getColor(R.color.colorTextTitle));
            }

            // The list may change after binding, so the holder's current position is read and
            // checked at click time.
            movieHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int current = movieHolder.getAdapterPosition();
                    if (current != RecyclerView.NO_POSITION && movies.size() > current) {
                        listener.onItemOpenWithView(movies.get(current), movieHolder.imageView);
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
