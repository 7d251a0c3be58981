/*
 * RecyclerView adapter for organization tree entries, with a case-insensitive filter on the name.
 * It keeps two lists: allData, a copy made at construction that the filter always searches, and
 * filteredData, which rows read from. The filter builds a new list and swaps it into filteredData.
 * setItems and clearItems change only filteredData, so a later filter still searches just the
 * entries given at construction. All rows share one click listener, and each row's tag holds its
 * entry.
 */
package com.pelrano.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import com.pelrano.R;
import com.pelrano.models.OrgsTreeEntity;
import com.pelrano.views.StopitTextView;

import java.util.ArrayList;
import java.util.List;

public class OrganizationsBaseAdapter extends RecyclerView.Adapter<OrganizationsBaseAdapter.OrgViewHolder> implements Filterable {

    private LayoutInflater inflater;
    private List<OrgsTreeEntity> allData;
    private List<OrgsTreeEntity> filteredData;
    private OrganizationsFilter mFilter;
    private View.OnClickListener itemClicked;

    public OrganizationsBaseAdapter(final Context context, List<OrgsTreeEntity> data, View.OnClickListener itemClicked) {
        inflater = LayoutInflater.from(context);
        // This copy is the filter's only source and is never updated afterwards.
        allData = new ArrayList<>(data);
        // filteredData starts as the caller's own list, so setItems and clearItems also change
        // that list until the first filter result replaces it.
        this.filteredData = data;
        this.itemClicked = itemClicked;
    }

    @Override
    public OrgViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View root = inflater.inflate(R.layout.item_organizations_list, parent, false);
        return new OrgViewHolder(root);
    }

    @Override
    public void onBindViewHolder(final OrgViewHolder holder, final int position) {
        final OrgsTreeEntity item = getItem(position);
        holder.root.setTag(item);
        holder.root.setOnClickListener(itemClicked);
        holder.nameTextView.setText(item.getName());
        // Both branches set the end drawable, because a recycled row may still show a parent's
        // arrow.
        if (item.isParent()) {
            holder.nameTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_gray, 0);
        } else {
            holder.nameTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    public OrgsTreeEntity getItem(int position) {
        return filteredData.get(position);
    }

    @Override
    public int getItemCount() {
        return filteredData.size();
    }

    /**
     * Items are appended, not swapped in. For example, 3 shown rows plus 2 new items gives 5, and
     * allData does not gain the 2.
     */
    public void setItems(final List<OrgsTreeEntity> items) {
        filteredData.addAll(items);
        notifyDataSetChanged();
    }

    public void clearItems() {
        filteredData.clear();
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        // The filter is created on first request and the same instance is returned afterwards.
        if (mFilter == null) {
            mFilter = new OrganizationsFilter();
        }
        return mFilter;
    }

    private class OrganizationsFilter extends Filter {

        protected FilterResults performFiltering(final CharSequence constraint) {

            // The constraint must not be null, because toString is called on it directly.
            final String filterPattern = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();

            // An empty pattern returns a copy of every entry. Otherwise both sides are lowercased,
            // so the pattern "abc" matches a name like "Oak ABC School". Entries with an empty
            // name never match.
            if (!TextUtils.isEmpty(filterPattern)) {
                final int count = allData.size();
                final List<OrgsTreeEntity> filteredList = new ArrayList<>();

                OrgsTreeEntity organization;

                for (int i = 0; i < count; i++) {
                    organization = allData.get(i);
                    String name = organization.getName();

                    if (!TextUtils.isEmpty(name) && name.toLowerCase().contains(filterPattern)) {
                        filteredList.add(organization);
                    }
                }

                results.values = filteredList;
                results.count = filteredList.size();
            } else {
                results.values = new ArrayList<>(allData);
                results.count = allData.size();
            }

            return results;
        }

        protected void publishResults(final CharSequence constraint, final FilterResults results) {
            // A null result or null values leaves the list empty rather than keeping the old rows.
            if (results != null && results.values != null) {
                // performFiltering always stores an ArrayList in values, so this cast holds for
                // results it produced.
                filteredData = (ArrayList<OrgsTreeEntity>) results.values;
            } else {
                filteredData = new ArrayList<>();
            }
            notifyDataSetChanged();
        }

    }

    /**
     * Caches the row root, which carries the tag and the click listener, and the title view, so
     * binding does no view lookups.
     */
    class OrgViewHolder extends RecyclerView.ViewHolder {

        private View root;
        private StopitTextView nameTextView;

        public OrgViewHolder(final View root) {
            super(root);
            this.root = root;

            nameTextView = root.findViewById(R.id.organization_title);
        }
    }
}
