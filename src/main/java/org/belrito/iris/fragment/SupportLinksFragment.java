/*
 * Lists the support links of the app's configuration and opens the one tapped. onCreateView keeps
 * only enabled links from Utils.getConfigDetails, and nothing at all when the configuration, its
 * link bean or its list is null. The list goes to a LinkAdapter, and ListHelper reports taps to
 * onItemClick. Because the fragment and the adapter hold the same links list, the tap position
 * indexes it directly. The toolbar gets a close icon, and navigation goes through
 * HomeScreenActivity.
 */
package org.belrito.iris.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.LinkBean;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.LinkAdapter;
import org.belrito.iris.util.ListHelper;
import org.belrito.iris.util.Utils;

/**
 * The support links of the configuration (menu 1018). A tap opens the link: a "main" target in
 * the app's web link dialog, any other in the browser.
 */
public class SupportLinksFragment extends BaseFragment implements ListHelper.OnItemClickListener {

    public static final String TAG = "SupportLinksFragment";

    /**
     * Shared with the adapter and holding only enabled links, so a row position maps straight to
     * an entry here.
     */
    private List<LinkBean.Link> links = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.common_recyclerview, null, false);
        ConfigDetailsBean config = Utils.getConfigDetails();
        // Cleared first because onCreateView can run again for the same fragment, which would
        // otherwise repeat every link.
        links.clear();
        if (config != null && config.getLinkBean() != null && config.getLinkBean().getLinks() != null) {
            for (LinkBean.Link link : config.getLinkBean().getLinks()) {
                if (link.isEnabled()) {
                    links.add(link);
                }
            }
        }
        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new LinkAdapter(getContext(), links));
        ListHelper.attach(recyclerView).setOnItemClickListener(this);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getToolbar();
        setTitles(getString(R.string.support_links), null, null, null, null);
    }

    @Override
    public void onItemClick(RecyclerView parent, int position, View view) {
        LinkBean.Link link = links.get(position);
        // Assumes the host is HomeScreenActivity; any other host makes the cast throw.
        HomeScreenActivity activity = (HomeScreenActivity) getActivity();
        // The match ignores case, so "MAIN" counts; a null target takes the browser path.
        if ("main".equalsIgnoreCase(link.getTarget())) {
            activity.showWebLinkFragment(link);
        } else {
            activity.fetchContactAndOpenLink(link, true, true);
        }
    }

    @Override
    protected void configureToolbar(Toolbar toolbar, BaseDialogFragment parent, Toolbar.OnMenuItemClickListener itemClickListener) {
        parent.setToolbarNavigationIcon(toolbar, R.drawable.action_top_nav_close_icon, null);
    }

    @Override
    protected void configureNavigation(boolean visible, int iconId, View.OnClickListener clickListener) {
        ((HomeScreenActivity) getActivity()).setNavigationState(visible, clickListener, iconId);
    }

    @Override
    protected boolean onToolbarItemSelected(MenuItem item) {
        return onOptionsItemSelected(item);
    }
}
