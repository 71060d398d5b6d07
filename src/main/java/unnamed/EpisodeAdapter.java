/*
 * Binds a list of episodes to playlist cells and reports taps to an ItemClickListener. The title
 * color is chosen in order of precedence: the selected cell is highlighted, then a cell whose
 * "<group>-<index>" key is in watchedMarks is shown as watched, then the theme sets the color. The
 * setters only store their value and don't refresh the list, so the caller must notify the adapter
 * afterwards for the change to show. Taps look up the holder's current adapter position rather
 * than the position it was bound with.
 */
package unnamed;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelrizo.animetv.utils.FontTextView;
import com.pelrizo.group.animetv.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists episodes as cells. The selected cell is highlighted, a cell whose "<group>-<index>" key is
 * in the watched marks is shown as watched, and a tap passes the episode and its index to
 * onItemClick.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.EpisodeViewHolder> {

    /**
     * -1 matches no position, so no cell is highlighted until setSelectedPosition is called.
     */
    private int selectedPosition = -1;
    private int groupIndex = 0;
    private Activity activity;
    private ArrayList<Episode> episodes;
    private ItemClickListener listener;
    /**
     * Only containsKey is called on this map, with String keys such as "2-5", so any key of
     * another form never matches. A null map turns off the watched color.
     */
    private HashMap<?, ?> watchedMarks;

    public EpisodeAdapter(Activity activity, ArrayList<Episode> episodes, ItemClickListener listener, HashMap<?, ?> watchedMarks) {
        this.activity = activity;
        this.episodes = episodes;
        this.listener = listener;
        this.watchedMarks = watchedMarks;
    }

    public class EpisodeViewHolder extends RecyclerView.ViewHolder {

        public FontTextView titleView;
        public FontTextView subView;
        public LinearLayout container;

        public EpisodeViewHolder(View view) {
            super(view);

            titleView = (FontTextView) view.findViewById(R.id.name);
            subView = (FontTextView) view.findViewById(R.id.sub);
            container = (LinearLayout) view.findViewById(R.id.lnPlaylist);
        }
    }

    @Override
    public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist, parent, false);
        return new EpisodeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(EpisodeViewHolder holder, final int position) {
        Episode episode = episodes.get(position);

        holder.titleView.setText(episode.getTitle());
        // The second line of every cell is always hidden.
        holder.subView.setVisibility(View.GONE);

        // The selected cell wins even when it is also marked as watched.
        if (selectedPosition == position) {
            holder.titleView.setTextColor(activity.getResources().getColor(R.color.gradient_red_start));
        } else if (watchedMarks != null && watchedMarks.containsKey(groupIndex + "-" + position)) {
            holder.titleView.setTextColor(activity.getResources().getColor(R.color.colorGray));
        } else if (SiteConfig.themeIndex == 1) {
            holder.titleView.setTextColor(activity.getResources().getColor(R.color.colorWhite));
        } else {
            holder.titleView.setTextColor(activity.getResources().getColor(R.color.colorText));
        }

        if (SiteConfig.themeIndex == 1) {
            holder.container.setBackgroundResource(R.drawable.bg_item_playlist_night);
        } else {
            holder.container.setBackgroundResource(R.drawable.bg_item_playlist);
        }

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, because the bound position can be out
                // of date once rows move. NO_POSITION and the size check drop taps made while the
                // list is changing.
                int current = holder.getAdapterPosition();
                if (current != RecyclerView.NO_POSITION && episodes.size() > current) {
                    listener.onItemClick(episodes.get(current), current);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return episodes.size();
    }

    /**
     * Only stores the index; the caller notifies the adapter.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    /**
     * The group whose watched marks are shown, the first part of each "<group>-<index>" key.
     */
    public void setGroupIndex(int groupIndex) {
        // Changing the group changes which keys match, so the caller must notify the adapter for
        // the colors to update.
        this.groupIndex = groupIndex;
    }

    public void setWatchedMarks(HashMap<?, ?> watchedMarks) {
        this.watchedMarks = watchedMarks;
    }
}
