package org.belrito.iris.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import ca.bell.btcmobile.R;

import com.belrito.android.umslibrary.model.DeploymentModel;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.MessageListAdapter;
import org.belrito.iris.adapter.MessagePagerAdapter;
import org.belrito.iris.datamodel.db.MessageBean;

/**
 * The open conversation (HomeScreenActivity.showCallHistory): a pager with the chat (page 0) and,
 * for a one-to-one chat with the Hub on, the content shared with the contact (page 1). Arguments:
 * "message" (the MessageBean), "launch_mode" (the page it opens at), and "queryString", "actionString",
 * "fragmentId" that the chat reads back as its "chatwindowBundle".
 */
public class CallHistoryFragment extends BaseFragment {

    public static final String TAG = "CallHistoryFragment";

    private MessageBean message;
    private ViewPager pager;
    private MessagePagerAdapter pagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        message = (MessageBean) getArguments().getSerializable("message");
        View view = inflater.inflate(R.layout.fragment_call_history, container, false);
        pager = view.findViewById(R.id.conversation_pager);
        pagerAdapter = new MessagePagerAdapter(getContext(), getChildFragmentManager(), message, getArguments());
        pager.setAdapter(pagerAdapter);
        // Opened at the page asked for: a profile's View shared content asks for 1.
        showSharedContent(getArguments().getInt("launch_mode"));
        return view;
    }

    /** Opens with no subtitle of the chat shown before: this chat, once set up, writes its own (a group's members). */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getToolbar();
        setTextOrHide(getSubtitleView(), null);
    }

    /**
     * The toolbar the chat writes its subtitle into: the split view's content toolbar, or the
     * screen's content toolbar when conversations are the landing screen, else the default one.
     * The chat, paged, leaves the title to this host: the conversation's name, as its row is named.
     */
    @Override
    public Toolbar getToolbar() {
        Bundle config = new Bundle();
        config.putSerializable("target", DeploymentModel.TargetType.MESSAGING);
        config.putBoolean("split", getArguments().getBoolean("split", false));
        Toolbar toolbar = setupToolbar(config);
        setTextOrHide(getTitleView(), MessageListAdapter.getName(message));
        return toolbar;
    }

    public MessageBean getCurrentMessage() {
        return message;
    }

    public MessageBean getSelectedMessage() {
        return message;
    }

    public int getSelectedTab() {
        return pager == null ? 0 : pager.getCurrentItem();
    }

    /** Shows the given page; 1 is the content shared with the contact. */
    public void showSharedContent(int page) {
        if (pager != null && page < pagerAdapter.getCount()) {
            pager.setCurrentItem(page);
        }
    }

    /** Brings the chat page of this conversation to the front. */
    public void scrollToSelectedItem() {
        showSharedContent(0);
    }

    /** The contact of the conversation changed: the title names it again, and the chat redoes its participant line. */
    public void refreshChatHeader(MessageBean messageBean) {
        setTextOrHide(getTitleView(), MessageListAdapter.getName(messageBean));
        if (pagerAdapter.getChatFragment() != null) {
            pagerAdapter.getChatFragment().updateSubtitle(messageBean);
        }
    }

    /** Redraws the chat, which also drops any selection made in it. */
    public void refresh() {
        if (pagerAdapter != null && pagerAdapter.getChatFragment() != null) {
            pagerAdapter.getChatFragment().refreshAdapter();
        }
    }

    public void clearSelection() {
        refresh();
    }

    public void refreshCalls() {
        refresh();
    }

    @Override
    protected void configureToolbar(Toolbar toolbar, BaseDialogFragment parent, Toolbar.OnMenuItemClickListener itemClickListener) {
    }

    @Override
    protected void configureNavigation(boolean visible, int iconId, View.OnClickListener clickListener) {
        ((HomeScreenActivity) getActivity()).setNavigationState(visible, clickListener, R.drawable.action_top_nav_arrow);
    }

    @Override
    protected boolean onToolbarItemSelected(MenuItem item) {
        return false;
    }
}
