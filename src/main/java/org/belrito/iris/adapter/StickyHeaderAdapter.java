/*
 * Supplies section headers for a RecyclerView through a sticky-headers library: rows with the same
 * header id share one header, and the id decides its title. getHeaderId sorts each ChatContact
 * into quick results or directory, createHeaderViewHolder inflates the header, and
 * bindHeaderViewHolder sets the title and shows a divider only while filter text is set.
 */
package org.belrito.iris.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import com.eowise.recyclerview.stickyheaders.StickyHeadersAdapter;
import com.belrito.android.xsilibrary.model.ChatContact;

import java.util.List;

import org.belrito.iris.datamodel.Contact;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.Utils;

public class StickyHeaderAdapter implements StickyHeadersAdapter {

    /**
     * The positions passed in index directly into this list.
     */
    private List<ChatContact> items;
    private String filterText;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        return createHeaderViewHolder(viewGroup);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewholder, int position) {
        // The cast holds only for holders created by onCreateViewHolder(ViewGroup).
        bindHeaderViewHolder((StickyHeaderViewHolder) viewholder, position);
    }

    public StickyHeaderAdapter(List<ChatContact> items){
    	this.items = items;
    }

    public void setFilterText(String text){
    	this.filterText = text;
    }
    
    // Header id: 1 for quick results, 2 for directory results, -1 when out of range
    @Override
    public long getHeaderId(int position) {

    	if( items == null || items.size() == 0) {
    		return -1;
    	}
    	
    	if ( position < items.size()) {
    		
	    	ChatContact chatContact = items.get(position);
	    	
	    	// Contact instances and local contacts are placed under quick results.
	    	if(chatContact instanceof Contact)
	    		return 1;
	    	
			if (chatContact.isLocalContact()){
				return 1;
			}
			
			if(chatContact.getId() != null){
				// Placeholder ids -100 and -300 also belong to quick results, so their empty or
				// loading row sits under that header; -200 and -400 fall through to the directory
				// header.
				if( chatContact.getId().equalsIgnoreCase("-100") || chatContact.getId().equalsIgnoreCase("-300")){
					return 1;
				}
			}
			
			return 2;
    	}
    	
        return -1;
    }

    public StickyHeaderViewHolder createHeaderViewHolder(ViewGroup viewGroup) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.contact_list_sticky_header, viewGroup, false);
        return new StickyHeaderViewHolder(view);
    }

    public void bindHeaderViewHolder(StickyHeaderViewHolder holder, int position) {
        
        // Any id other than 1, including -1, gets the directory title.
        if(getHeaderId(position) == 1){

    		holder.titleView.setText(R.string.quick_results);
        }
    	else {
    		holder.titleView.setText(R.string.directory);
    	}
        
    	if(TextUtils.isEmpty(filterText))
    		holder.dividerView.setVisibility(View.GONE);
    	else
    		holder.dividerView.setVisibility(View.VISIBLE);
    }

    public class StickyHeaderViewHolder extends RecyclerView.ViewHolder {
    	private TextView titleView;
    	private View dividerView;
    	

        public StickyHeaderViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.messages_header);
            dividerView = itemView.findViewById(R.id.messages_header_id);
            // Colors are applied in code from the app context each time a header holder is made.
            titleView.setTextColor(ColorUtils.getColor(Utils.getContext(), R.color.SecondaryContentText));
            titleView.setBackgroundColor(ColorUtils.getColor(Utils.getContext(), R.color.ContentBackground));
        }
    }
}
