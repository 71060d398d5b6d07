/*
 * Binds Movie objects into item_movie rows. The RecyclerView callbacks only delegate to public
 * newViewHolder and bindViewHolder, which do the work. The chapter badge is never hidden: it shows
 * the genre if present, else the status, else a fixed "??/??". Covers are fetched only while
 * SiteConfig.isAutoUpdate is true. Theme styling and clicks follow the same pattern as the list
 * adapter, with clicks reaching MenuListener.onItemOpenWithView.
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

public class MovieSimpleAdapter extends RecyclerView.Adapter {

    private Activity activity;
    private MenuListener listener;
    private List<Movie> movies;

    public MovieSimpleAdapter(Activity activity, List<Movie> movies, MenuListener listener) {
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
        // Both RecyclerView callbacks only delegate, so the public methods below can also be
        // called directly with a MovieViewHolder.
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because newViewHolder creates every holder and there is a single view
        // type.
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
        // position must be below movies.size(). There is no bounds check, so get throws
        // IndexOutOfBoundsException otherwise.
        final Movie movie = movies.get(position);
        movieHolder.nameView.setText(movie.getOriginalTitle());

        // Genre takes priority over status. Either one is trimmed and then has two literal markers
        // removed: "Tập 5 VietSub" becomes " 5 ".
        if (!AppUtils.isNullOrEmpty(movie.getGenre())) {
            movieHolder.chapterView.setText(movie.getGenre()
                    .trim()
                    .replaceAll("Tập", "")
                    .replaceAll("VietSub", ""));
            movieHolder.chapterView.setBackgroundResource(R.drawable.bg_episode);
        } else if (!AppUtils.isNullOrEmpty(movie.getStatus())) {
            movieHolder.chapterView.setText(movie.getStatus().trim()
                    .replaceAll("Tập", "")
                    .replaceAll("VietSub", ""));
            movieHolder.chapterView.setBackgroundResource(R.drawable.bg_episode_year);
        } else {
            movieHolder.chapterView.setText("??/??");
            movieHolder.chapterView.setBackgroundResource(R.drawable.bg_episode);
        }

        // Images load only when the description is non-empty and isAutoUpdate is on. With
        // isAutoUpdate off, every rebind cancels pending loads and shows the default drawable.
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

        // themeIndex 1 selects night styling. Each branch sets all three views so recycled holders
        // don't carry the other theme.
        if (SiteConfig.themeIndex == 1) {
            movieHolder.container.setBackgroundResource(R.drawable.bg_item_night);
            movieHolder.chapterView.setBackgroundResource(R.drawable.bg_episode_night);
            movieHolder.nameView.setTextColor(this.activity.getResources().getColor(R.color.colorOrange));
        } else {
            movieHolder.container.setBackgroundResource(R.drawable.bg_item);
            movieHolder.chapterView.setBackgroundResource(R.drawable.bg_episode);
            movieHolder.nameView.setTextColor(this.activity.getResources().getColor(R.color.colorText));
        }

        movieHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the holder's live position, not the captured one. The bounds check skips
                // clicks on rows that were removed or are mid-update.
                int current = movieHolder.getAdapterPosition();
                if (current != RecyclerView.NO_POSITION && movies.size() > current) {
                    listener.onItemOpenWithView(movies.get(current), movieHolder.imageView);
                }
            }
        });
    }
}
