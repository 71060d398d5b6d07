/*
 * Shows a list of titles as checkbox rows in kind_anime_item, checking each row whose index
 * appears as a string in checkedIds. Tapping a checkbox sends its row index to the PageListener
 * through onPageScrolled. The adapter itself never changes checkedIds, so the caller keeps the
 * selection.
 */
package unnamed;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.pelrizo.group.animetv.R;

import java.util.ArrayList;

public class RecyclerAdapter extends RecyclerView.Adapter {

    private Activity activity;
    private PageListener listener;
    private ArrayList<String> titles;
    private ArrayList<String> checkedIds;

    public RecyclerAdapter(Activity activity, ArrayList<String> titles, ArrayList<String> checkedIds, PageListener pageListener) {
        this.activity = activity;
        this.titles = titles;
        this.checkedIds = checkedIds;
        this.listener = pageListener;
    }

    public class CheckViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public CheckBox checkBox;

        public CheckViewHolder(View view) {
            super(view);

            checkBox = (CheckBox) view.findViewById(com.facebook.R.id.checkbox);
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
        bindViewHolder((CheckViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return titles.size();
    }

    public CheckViewHolder newViewHolder(ViewGroup parent, int viewType) {
        // Create a new view.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.kind_anime_item, parent, false);

        return new CheckViewHolder(view);
    }

    public void bindViewHolder(CheckViewHolder holder, final int position) {
        // Get element from your dataset at this position and replace the contents of the view
        // with that element
        String title = titles.get(position);
        holder.checkBox.setText(title);
        // Indices are stored as strings, so row 3 is checked only if checkedIds contains "3". A
        // null list leaves every row unchecked, and both branches set the state because holders
        // are reused.
        if (checkedIds != null && checkedIds.contains(String.valueOf(position))) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }

        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the bind-time position. The CheckBox has already toggled its own checked
                // state by the time this listener runs.
                listener.onPageScrolled(position);
            }
        });
    }
}
