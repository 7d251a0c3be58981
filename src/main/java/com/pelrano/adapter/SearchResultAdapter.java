/*
 * RecyclerView adapter for organization search results, filtered case-insensitively by name.
 * allData is a copy made at construction that the filter always searches, and filteredData is what
 * rows read; the filter swaps in a new list, while setItems and clearItems edit filteredData in
 * place. Each row shows a display name and an optional address line. It also shows an optional
 * line joining city, state and postal code from whichever parts are present. All rows share one
 * click listener, and each row's tag holds its result.
 */
package com.pelrano.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import com.pelrano.R;
import com.pelrano.models.cloudsearch.OrganizationResult;
import com.pelrano.views.StopitTextView;

import java.util.ArrayList;
import java.util.List;

public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.OrgViewHolder> implements Filterable {

    private LayoutInflater inflater;
    private List<OrganizationResult> allData;
    private List<OrganizationResult> filteredData;
    private OrganizationsFilter mFilter;
    private View.OnClickListener itemClicked;

    public SearchResultAdapter(final Context context, List<OrganizationResult> data, View.OnClickListener itemClicked) {
        inflater = LayoutInflater.from(context);
        // This copy is the filter's only source; later setItems calls do not add to it.
        allData = new ArrayList<>(data);
        // filteredData starts as the caller's own list, so setItems and clearItems also change
        // that list until the first filter result replaces it.
        this.filteredData = data;
        this.itemClicked = itemClicked;
    }

    @Override
    public OrgViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View root = inflater.inflate(R.layout.item_search_results_list, parent, false);
        return new OrgViewHolder(root);
    }

    @Override
    public void onBindViewHolder(final OrgViewHolder holder, final int position) {

        final Resources resources = holder.itemView.getResources();
        final OrganizationResult item = getItem(position);
        holder.root.setTag(item);
        holder.root.setOnClickListener(itemClicked);
        String name = item.getName();
        String accountName = item.getAccountName();

        String orgName;
        // When the name equals the account name it is shown once. Any other case, a null name
        // included, fills cloud_org_name_format with both values.
        if (name != null && name.equals(accountName)) {
            orgName = name;
        } else {
            orgName = resources.getString(R.string.cloud_org_name_format, item.getName(), item.getAccountName());
        }

        holder.nameTextView.setText(orgName);

        String address = item.getAddress();
        String city = item.getCity();

        String state = item.getState();
        String postalCode = item.getPostalCode();

        // The text is cleared as well as hidden, so a recycled row never keeps a previous address.
        if (!TextUtils.isEmpty(address)) {
            holder.addressTextView.setVisibility(View.VISIBLE);
            holder.addressTextView.setText(address);
        } else {
            holder.addressTextView.setVisibility(View.GONE);
            holder.addressTextView.setText("");
        }


        // Each part carries its own separator. For example, "Austin", "TX" and "78701" give
        // "Austin, TX 78701", while a city alone gives "Austin, " with the trailing comma and
        // space.
        StringBuilder stringBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(city)) {
            stringBuilder.append(city).append(", ");
        }
        if (!TextUtils.isEmpty(state)) {
            stringBuilder.append(state).append(" ");
        }
        if (!TextUtils.isEmpty(postalCode)) {
            stringBuilder.append(postalCode);
        }
        // If all three parts are empty the builder stays empty and the line is hidden and cleared.
        if (stringBuilder.length() > 0) {
            holder.cityStateTextView.setVisibility(View.VISIBLE);
            holder.cityStateTextView.setText(stringBuilder.toString());
        } else {
            holder.cityStateTextView.setVisibility(View.GONE);
            holder.cityStateTextView.setText("");
        }
    }

    public OrganizationResult getItem(int position) {
        return filteredData.get(position);
    }

    @Override
    public int getItemCount() {
        return filteredData.size();
    }

    /**
     * Items are appended to the current list, not swapped in, and allData is not updated.
     */
    public void setItems(final List<OrganizationResult> items) {
        filteredData.addAll(items);
        notifyDataSetChanged();
    }

    public void clearItems() {
        filteredData.clear();
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        // The filter is created on first request and reused after that.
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

            // Both the pattern and each name are lowercased, so the match is a case-insensitive
            // substring test. An empty pattern returns a copy of all results, and results with an
            // empty name never match a non-empty pattern.
            if (!TextUtils.isEmpty(filterPattern)) {
                final int count = allData.size();
                final List<OrganizationResult> filteredList = new ArrayList<>();

                OrganizationResult organization;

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
            // Null results or null values leave the list empty rather than keeping the old rows.
            if (results != null && results.values != null) {
                // performFiltering always stores an ArrayList in values, which keeps this cast
                // valid.
                filteredData = (ArrayList<OrganizationResult>) results.values;
            } else {
                filteredData = new ArrayList<>();
            }
            notifyDataSetChanged();
        }

    }

    /**
     * Caches the row root, which carries the tag and listener, and the three text views so that
     * binding does no lookups.
     */
    class OrgViewHolder extends RecyclerView.ViewHolder {

        private View root;
        private StopitTextView nameTextView;
        private StopitTextView addressTextView;
        private StopitTextView cityStateTextView;

        public OrgViewHolder(final View root) {
            super(root);
            this.root = root;

            nameTextView = root.findViewById(R.id.cloud_organization_title);
            addressTextView = root.findViewById(R.id.cloud_organization_addres);
            cityStateTextView = root.findViewById(R.id.cloud_organization_city);
        }
    }
}
