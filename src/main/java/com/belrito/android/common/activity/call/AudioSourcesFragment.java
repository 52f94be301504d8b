/*
 * Shows the audio-source choices for the current call as a borderless popup list. The popup is
 * anchored to the end edge of the screen, at the top or bottom, and shifted vertically by an
 * offset. Position flags come from the arguments bundle during onCreateView, and the list is
 * filled in onViewCreated. The window is placed each time the fragment resumes. A click passes the
 * item's id to the listener, and dismissing the dialog sends the value 3 to the same listener.
 */
package com.belrito.android.common.activity.call;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.belrito.android.common.ui.ListItem;
import com.belrito.android.common.activity.OverflowMenuAdapter;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.theme.ContactUtils;

import org.belrito.common.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The dialog fragment that shows the list of available audio sources.
 */
public class AudioSourcesFragment extends DialogFragment {
	
	private boolean showAtTop;
	
	private int offset;
	
	private ListView listView;
	
	private OnAudioSourceSelectedListener listener = null;
	
	
	/**
	 * The listener is stored directly on the instance, not in the arguments bundle.
	 */
	public static AudioSourcesFragment newInstance(OnAudioSourceSelectedListener listener) {
		
		AudioSourcesFragment fragment = new AudioSourcesFragment();
		fragment.setListener(listener);
		return fragment;
	}
	
	
	private void setListener(OnAudioSourceSelectedListener listener) {
		
		this.listener = listener;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Must run in onCreate, before DialogFragment creates the dialog, so the no-frame style
		// and popup theme apply to it.
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Panel_PopupMenu_Dark);
	}
	
	
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// requestFeature has to be called before the window content is set, which happens after
		// onCreateView returns.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(true);
		
		Bundle bundle = getArguments();
		
		// With no arguments, showAtTop stays false and offset stays 0, so the popup sits at the
		// bottom end corner with no shift. A bundle without LOC_OFFSET also gives 0.
		if (bundle != null) {
			
			showAtTop = bundle.getBoolean("LOC_TOP", false);
			offset = bundle.getInt("LOC_OFFSET");
		}
		
		// create the view
		View root = inflater.inflate(R.layout.menu_popup_dialog, container);
		listView = root.findViewById(android.R.id.list);
		return root;
	}
	
	
	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		
		FragmentActivity activity = getActivity();
		
		List<ListItem> menuItems = new ArrayList<>();
		
		// With no current call the list stays empty and the popup shows no items.
		if (CallController.getInstance().getCurrentCall() != null) {
			
			// audio source values: 0 speaker, 1 handset, 2 bluetooth
			menuItems.add(new ListItem(getString(R.string.btn_call_phone_speaker_value), 0, true, R.id.call_control_audio_source_speaker));
			menuItems.add(new ListItem(getString(R.string.btn_call_handset), 1, true, R.id.call_control_audio_source_handset));
			menuItems.add(new ListItem(getString(R.string.btn_call_bluetooth), 2, true, R.id.call_control_audio_source_bluetooth));
		}
		
		final OverflowMenuAdapter adapter = new OverflowMenuAdapter(activity, menuItems, true);
		
		listView.setDividerHeight(0);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				
				// The listener receives the item's getItemId() value. Selecting an item does not
				// dismiss the popup here.
				final ListItem item = adapter.getItemAt(position);
				final int audioSource = item.getItemId();
				
				AudioSourcesFragment.this.listener.onAudioSourceSelected(audioSource);
			}
		});
		
		adapter.notifyDataSetChanged();
		
		// call super
		super.onViewCreated(view, savedInstanceState);
	}
	
	
	@Override
	public void onResume() {
		
		super.onResume();
		updateWindowPosition();
	}
	
	
	/**
	 * Runs on every resume, so the position is reapplied whenever the dialog comes back into view.
	 * A dimAmount of 0 leaves the screen behind undimmed. The width is fixed at 250 dp converted
	 * to pixels, and the height wraps the list.
	 */
	private void updateWindowPosition() {
		
		Window window = getDialog().getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.dimAmount = 0f;
		
		getDialog().getWindow().getDecorView().measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		params.width = ContactUtils.dpToPx(getActivity(), 250.0);
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		
		if (showAtTop) {
			
			window.setGravity(Gravity.END | Gravity.TOP);
		}
		else {
			
			window.setGravity(Gravity.END | Gravity.BOTTOM);
		}
		
		// y counts from the gravity edge. For example, an offset of 120 with showAtTop false
		// places the popup 120 px above the bottom edge; with showAtTop true it is 120 px below
		// the top.
		params.y = offset;
		window.setAttributes(params);
	}
	
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		
		super.onDismiss(dialog);
		
		// Runs on every dismissal, including one that follows a selection, so the listener may
		// receive a source value and then 3.
		if (listener != null) {
			
			// 3 signals that the dialog was dismissed
			listener.onAudioSourceSelected(3);
		}
	}
	
	
	/**
	 * The listener for audio source selection.
	 */
	public interface OnAudioSourceSelectedListener {
		
		public void onAudioSourceSelected(int audioSource);
		
	}
}
