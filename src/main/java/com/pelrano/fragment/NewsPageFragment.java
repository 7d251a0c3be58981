/*
 * Fills one news page with a resource's title, description and image, and opens the resource's web
 * page when the read-more link is tapped. setInformation keeps the resource both in a field and in
 * the arguments, and setUI reads the arguments again if the field is empty.
 */
package com.pelrano.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelrano.R;
import com.pelrano.activity.MainActivity;
import com.pelrano.models.InformationResource;
import com.pelrano.utils.Imager;

/**
 * One page showing a single information resource; setInformation must be called before the view is
 * created, or the page stays blank. The resource is kept in the arguments, so a recreated page
 * shows it too.
 */
public class NewsPageFragment extends Fragment implements View.OnClickListener{

    private TextView titleTxt;
    private TextView descriptionTxt;
    private View readMoreTxt;
    private ImageView imageView;
    private InformationResource infoResource;

    public NewsPageFragment(){
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI();
        setUI(savedInstanceState);
    }

    protected void initUI() {
        View root = getView();
        if (root == null) {
            return;
        }

        readMoreTxt = root.findViewById(R.id.news_read_more_txt);
        titleTxt = (TextView)root.findViewById(R.id.news_title_txt);
        descriptionTxt = (TextView)root.findViewById(R.id.news_description_txt);
        imageView = (ImageView)root.findViewById(R.id.news_image_view);
    }

    /**
     * The title, description, click listener and image are set up only when a resource is present.
     */
    protected void setUI(Bundle savedInstanceState) {
        // A page the system recreated gets its resource back from the arguments.
        if (infoResource == null && getArguments() != null) {
            infoResource = (InformationResource) getArguments().getSerializable("infoResource");
        }
        if (infoResource == null) {
            return;
        }

        titleTxt.setText(infoResource.getTitle());
        descriptionTxt.setText(infoResource.getDescription());
        readMoreTxt.setOnClickListener(this);

        // The placeholder goes in first; Imager then receives the resource's image URL and the
        // view to load it into.
        imageView.setImageResource(R.drawable.ic_placeholder_small);
        Imager.loadNewsIcon(getContext(), infoResource.getImageUrl(), imageView);
    }

    /**
     * Setting arguments fails once the fragment's state has been saved, so this must be called
     * before the page is added.
     */
    public void setInformation(InformationResource resource){
        this.infoResource = resource;
        Bundle args = new Bundle();
        args.putSerializable("infoResource", resource);
        setArguments(args);
    }

    /**
     * The listener is registered only when a resource is present, so infoResource is set here; an
     * empty web URL opens nothing.
     */
    @Override
    public void onClick(View v) {
        if (v == readMoreTxt) {
            MainActivity activity = (MainActivity)getActivity();
            if (activity != null && !TextUtils.isEmpty(infoResource.getWebUrl())) {
                activity.startResDetailsActivity(infoResource.getWebUrl());
            }
        }
    }
}
