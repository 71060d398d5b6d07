/*
 * Backs a ViewPager of movie banners. Each page inflates item_view_pager, loads the cover from the
 * description field with Picasso and shows the title. The page view itself is returned as the key
 * object, so isViewFromObject compares by identity and destroyItem removes that same view. Tapping
 * the image opens the movie's detail through AppUtils.openDetail.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelrizo.animetv.utils.FontTextView;
import com.pelrizo.group.animetv.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {

    private Activity activity;
    private List<Movie> movies;

    public ViewPagerAdapter(Activity activity, List<Movie> movies) {
        this.activity = activity;
        this.movies = movies;
    }

    @Override
    public int getCount() {
        return movies.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated view as its key, so identity is enough to match a
        // page to its view.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Declare Variables
        final ImageView imgMovie;
        FontTextView nameMovie;
        int i = position;

        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching so the view can be added explicitly below and returned as the
        // page key.
        View itemView = inflater.inflate(R.layout.item_view_pager, container, false);

        // Locate the views in item_view_pager.xml
        imgMovie = (ImageView) itemView.findViewById(R.id.imgMovie);
        nameMovie = (FontTextView) itemView.findViewById(R.id.tvName);

        final Movie movie = movies.get(i);
        // Each page inflates a new view, so no earlier request has to be cancelled before the
        // default image is set.
        if (!AppUtils.isNullOrEmpty(movie.getDescription())) {
            Picasso
                    .get()
                    .load(movie.getDescription())
                    .placeholder(R.drawable.img_default)
                    .error(R.drawable.img_default)
                    .fit()
                    .centerCrop()
                    .into(imgMovie);
        } else {
            imgMovie.setImageResource(R.drawable.img_default);
        }

        nameMovie.setText(movie.getOriginalTitle());
        // Open the movie when the image is clicked
        imgMovie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // movie and imgMovie are captured per page, so each page opens its own movie.
                AppUtils.openDetail(activity, movie, imgMovie);
            }
        });
        // Add the item view to the ViewPager
        container.addView(itemView);

        return itemView;
    }

    /**
     * The object is the view from instantiateItem. The cast requires item_view_pager's root to be
     * a LinearLayout.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Remove the item view from the ViewPager
        container.removeView((LinearLayout) object);

    }
}
