/*
 * Lists genre names as radio buttons with one checked at a time, and reports each pick to a
 * PageListener. selectedPosition is the only shared state: bindItem checks the button whose
 * position matches it. A click updates it, calls the listener, then rebinds every row so the
 * previously checked button is cleared.
 */
package unnamed;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.pelrizo.group.animetv.R;

import java.util.ArrayList;

public class GenreTypeAdapter extends RecyclerView.Adapter<GenreTypeAdapter.TypeViewHolder> {

    private Activity context;
    private ArrayList<String> items;
    private PageListener listener;
    /**
     * Index of the checked row, replaced by the constructor's value. A value outside the list
     * leaves every button unchecked.
     */
    private int selectedPosition = 0;

    public TypeViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemLayoutView = inflater.inflate(R.layout.type_anime_item, parent, false);

        return new TypeViewHolder(itemLayoutView);
    }

    public void bindItem(final TypeViewHolder holder, final int position) {
        String item = items.get(position);
        holder.radioButton.setText(item);
        // Set on every bind, because a recycled RadioButton keeps its previous checked state.
        holder.radioButton.setChecked(position == selectedPosition);
        holder.radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the position captured at bind time. notifyDataSetChanged rebinds all rows,
                // which also refreshes these captured positions.
                selectedPosition = position;
                listener.onPageSelected(position);
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class TypeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public RadioButton radioButton;

        public TypeViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            // The id comes from an imported R class of another package, so the row layout must
            // contain a view with that id.
            radioButton = itemLayoutView.findViewById(com.facebook.R.id.radio);
        }

        @Override
        public void onClick(View view) {

        }
    }

    public GenreTypeAdapter(Activity context, ArrayList<String> items, int selectedPosition, PageListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.selectedPosition = selectedPosition;
    }

    @Override
    public TypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(TypeViewHolder holder, int position) {
        bindItem(holder, position);
    }
}
