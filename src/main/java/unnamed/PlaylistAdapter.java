/*
 * Lists EpisodeGroup playlists as rows showing each name and its episode count, with one selected
 * row highlighted. Row taps go to a PlaybackListener as onSeek with the row index. A display mode
 * read once from shared preferences picks night or day colors and backgrounds. The highlighted
 * index is set from outside through setSelectedPosition.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelrizo.animetv.utils.FontTextView;
import com.pelrizo.group.animetv.R;

import java.util.ArrayList;

public class PlaylistAdapter extends RecyclerView.Adapter {

    /**
     * Index of the highlighted row. It starts at 0, so the first playlist is highlighted until
     * setSelectedPosition is called.
     */
    private int selectedPosition = 0;
    private int displayMode;
    private Activity activity;
    private PlaybackListener listener;
    private ArrayList<EpisodeGroup> playlists;
    private SharedPreferences prefs;

    public PlaylistAdapter(Activity activity, ArrayList<EpisodeGroup> playlists, PlaybackListener listener) {
        this.activity = activity;
        this.playlists = playlists;
        this.listener = listener;

        prefs = activity.getSharedPreferences("Anime365", Context.MODE_PRIVATE);
        // Read only here, so a later change to display_mode takes effect only in a newly created
        // adapter. A missing key gives 0, the day styling, and 1 selects night.
        displayMode = prefs.getInt("display_mode", 0);
    }

    public class PlaylistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public FontTextView titleView;
        public FontTextView subView;
        public LinearLayout container;

        public PlaylistViewHolder(View view) {
            super(view);

            titleView = (FontTextView) view.findViewById(R.id.name);
            subView = (FontTextView) view.findViewById(R.id.sub);
            container = (LinearLayout) view.findViewById(R.id.lnPlaylist);
        }

        @Override
        public void onClick(View v) {
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((PlaylistViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }

    public PlaylistViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist, parent, false);

        return new PlaylistViewHolder(view);
    }

    public void bindViewHolder(final PlaylistViewHolder holder, final int position) {
        final EpisodeGroup playlist = playlists.get(position);

        holder.titleView.setText(playlist.getName());
        // A group with 12 episodes shows "12 videos". getEpisodes() must not return null.
        String epCount = playlist.getEpisodes().size() + " videos";
        holder.subView.setText(epCount);

        // The selected row's title is red in either mode. Other rows use white at night and
        // colorText by day.
        if (selectedPosition == position) {
            holder.titleView.setTextColor(this.activity.getResources().getColor(R.color.gradient_red_start));
        } else {
            if (displayMode == 1) {
                holder.titleView.setTextColor(this.activity.getResources().getColor(R.color.colorWhite));
            } else {
                holder.titleView.setTextColor(this.activity.getResources().getColor(R.color.colorText));
            }
        }

        if (displayMode == 1) {
            holder.container.setBackgroundResource(R.drawable.bg_item_playlist_night);
            holder.subView.setTextColor(this.activity.getResources().getColor(R.color.colorRecycleView));
        } else {
            holder.container.setBackgroundResource(R.drawable.bg_item_playlist);
            holder.subView.setTextColor(this.activity.getResources().getColor(R.color.colorSubText));
        }

        // The handler captures the bind-time position, and the size check drops taps whose index
        // is past the current end of the list.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playlists.size() > position) {
                    listener.onSeek(position);
                }
            }
        });
    }

    /**
     * Stores the index only. Rows recolor when next bound, so the caller must notify the adapter
     * for the highlight to move.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }
}
