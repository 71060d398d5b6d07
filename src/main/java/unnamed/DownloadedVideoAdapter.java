/*
 * Shows downloaded videos as RecyclerView rows and turns taps into callbacks. onCreateViewHolder
 * and onBindViewHolder hand off to inflateViewHolder and bindItem. bindItem reads each Movie field
 * with a fixed meaning: the title, the genre text (a file size from LocalVideoLoader), the url as
 * epoch milliseconds for the date, and the description as a file path for the thumbnail. A row tap
 * goes to the MenuListener, and a tap on the option button opens a popup whose picks go to the
 * ActionListener. The list is held by reference, so changes to it show only after the owner
 * notifies the adapter.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelrizo.animetv.utils.FontTextView;
import com.pelrizo.group.animetv.R;

import java.util.ArrayList;
import java.util.Date;

public class DownloadedVideoAdapter extends RecyclerView.Adapter<DownloadedVideoAdapter.DownloadedViewHolder> {

    /**
     * Activity used to build the popup menu and to look up theme colours.
     */
    private Activity context;
    /**
     * Rows in display order. The adapter only reads this list and never changes it.
     */
    private ArrayList<Movie> items;
    /**
     * Receives row taps through onItemOpen.
     */
    private MenuListener listener;
    /**
     * Receives popup picks through onPrimaryAction and onSecondaryAction.
     */
    private ActionListener menuListener;

    /**
     * Inflates the row layout without attaching it to parent, because RecyclerView attaches it
     * itself. viewType is ignored, so every row uses the same layout.
     */
    public DownloadedViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemLayoutView = inflater.inflate(R.layout.item_video_downloaded, parent, false);

        return new DownloadedViewHolder(itemLayoutView);
    }

    /**
     * Title and genre are set on every bind. Date and thumbnail are set only when their source
     * fields are present.
     */
    public void bindItem(final DownloadedViewHolder holder, final int position) {
        final Movie item = items.get(position);
        holder.titleText.setText(item.getOriginalTitle());
        holder.viewsText.setText(item.getGenre());

        // Both steps share one catch. A url that is not a number makes Long.parseLong throw, which
        // also skips the thumbnail step below.
        try {
            if (item.getUrl()!= null && !item.getUrl().isEmpty()) {
                // The url holds milliseconds since the epoch as text. It is shown as
                // day/month/year with 24-hour time in the device time zone.
                CharSequence time = DateFormat.format("dd/MM/yyyy HH:mm:ss", new Date(Long.parseLong(item.getUrl())));
                holder.dateText.setText(time.toString());
            }
            if (!AppUtils.isNullOrEmpty(item.getDescription())) {
                // The description is treated as a local video path. ThumbnailUtils decodes a
                // MINI_KIND frame from the file on the main thread, and if it returns null the
                // image is cleared.
                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(item.getDescription(), MediaStore.Video.Thumbnails.MINI_KIND);
                holder.thumbnail.setImageBitmap(bitmap);
            }
        } catch (Exception e){}

        // themeIndex 1 selects night styling and any other value the regular styling. Both
        // branches set the same three views, so a recycled row never keeps the other theme's look.
        if(SiteConfig.themeIndex == 1) {
            holder.container.setBackgroundResource(R.drawable.bg_item_night);
            holder.optionButton.setImageResource(R.drawable.ic_video_download_night);
            holder.titleText.setTextColor(context.getResources().getColor(R.color.colorWhite));
        } else {
            holder.container.setBackgroundResource(R.drawable.bg_item_anime);
            holder.optionButton.setImageResource(R.drawable.ic_video_download);
            holder.titleText.setTextColor(context.getResources().getColor(R.color.colorText));
        }

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The holder's current position is read at click time, and the checks skip rows
                // whose position is unknown or has left the list.
                int current = holder.getAdapterPosition();
                if (current != RecyclerView.NO_POSITION && items.size() > current) {
                    listener.onItemOpen(items.get(current));
                }
            }
        });

        holder.optionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position read at the tap is passed to the menu and used later when an entry
                // is picked.
                int current = holder.getAdapterPosition();
                if (current != RecyclerView.NO_POSITION && items.size() > current) {
                    showOptionMenu(holder.optionButton, current);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the six row views once per inflated layout, so binding does no findViewById calls.
     * Its onClick is empty because clicks are wired in bindItem.
     */
    public class DownloadedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public FontTextView titleText;
        public FontTextView viewsText;
        public ImageView optionButton;
        public FontTextView dateText;
        public ImageView thumbnail;
        public LinearLayout container;

        public DownloadedViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            titleText = itemLayoutView.findViewById(R.id.titleVideo);
            viewsText = itemLayoutView.findViewById(R.id.viewVideo);
            thumbnail = itemLayoutView.findViewById(R.id.imgVideo);
            container = itemLayoutView.findViewById(R.id.lnVideo);
            optionButton = itemLayoutView.findViewById(R.id.ivOption);
            dateText = itemLayoutView.findViewById(R.id.dateVideo);
        }

        @Override
        public void onClick(View view) {

        }
    }

    /**
     * Stores the arguments as given. The list is shared with the caller, not copied.
     */
    public DownloadedVideoAdapter(Activity context, ArrayList<Movie> items, MenuListener listener, ActionListener menuListener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.menuListener = menuListener;
    }

    @Override
    public DownloadedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(DownloadedViewHolder holder, int position) {
        bindItem(holder, position);
    }

    /**
     * Popup for a downloaded row. "playItem" maps to onPrimaryAction and "deleteItem" to
     * onSecondaryAction, and both get the item and the position read at the tap.
     */
    private void showOptionMenu(ImageView view, final int position) {
        // creating a popup menu
        PopupMenu popup = new PopupMenu(context, view);
        // inflating menu from xml resource
        popup.getMenuInflater().inflate(R.menu.menu_downloaded_option, popup.getMenu());


        // adding click listener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.playItem:
                        // position is the index captured when the button was tapped, so items.get
                        // reads the list as it stands when the entry is picked.
                        menuListener.onPrimaryAction(items.get(position), position);
                        return true;
                    case R.id.deleteItem:
                        menuListener.onSecondaryAction(items.get(position), position);
                        return true;
                }
                return onMenuItemClick(menuItem);
            }
        });
        // displaying the popup
        popup.show();
    }
}
