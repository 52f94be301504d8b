/*
 * Builds in-call function buttons from a CallFunctionProvider and arranges up to six of them in
 * two rows of three. setFunctionSet must run first: it maps each enabled function code to an icon,
 * title and view id, and stores one button per order key in allButtons. layoutButtons copies the
 * buttons whose order keys appear in getPageOne() into visibleButtons, rebuilds both rows and
 * restores focus. showFunction and hideFunction edit visibleButtons, and the change shows on the
 * next layoutButtons. Clicks pass the button's function code to the registered
 * CallFunctionListener.
 */
package com.belrito.android.common.activity.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.belrito.android.common.activity.CallFunctionListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.feature.CallFunctionProvider;
import com.belrito.android.theme.ContactUtils;

import org.belrito.app.ui.R;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

public class IncallGrid extends LinearLayout implements View.OnClickListener {

    /**
     * Kept so layoutButtons can read getPageOne() later.
     */
    private CallFunctionProvider functionSet;
    /**
     * Every button built by setFunctionSet, keyed by the order key from getEnabledFunctions(). This map
     * is never cleared, so a later setFunctionSet keeps buttons whose keys the new set lacks.
     */
    private TreeMap<Integer, CallGridButton> allButtons = new TreeMap<>();
    /**
     * Buttons for the current page, keyed and iterated by order key. layoutButtons rebuilds it
     * from scratch, while showFunction and hideFunction edit it in place.
     */
    private TreeMap<Integer, CallGridButton> visibleButtons = new TreeMap<>();

    /**
     * Must be an Activity, because layoutButtons and focusFunction cast it.
     */
    private Context context;
    private CallFunctionListener callFunctionListener;

    /**
     * Margin views shown only on tablets; each is looked up once in the constructor.
     */
    private final View leftMarginView;
    private final View rightMarginView;
    private final View bottomMarginView;

    public IncallGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // With attachToRoot true, inflate returns this view, so the lookups search the inflated
        // children.
        LinearLayout gridCustomView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.incall_grid, this, true);
        // Keep the margin views so their visibility can be changed later.
        leftMarginView = gridCustomView.findViewById(R.id.leftMargin);
        rightMarginView = gridCustomView.findViewById(R.id.rightMargin);
        bottomMarginView = gridCustomView.findViewById(R.id.bottomMargin);
    }

    public void setFunctionSet(CallFunctionProvider functionSet) {
        // If the layout is tablet oriented, show the separate
        // margin views, otherwise hide them.
        if (CallController.getInstance().isTabletSpecific()) {
            leftMarginView.setVisibility(View.VISIBLE);
            rightMarginView.setVisibility(View.VISIBLE);
            bottomMarginView.setVisibility(View.VISIBLE);
        } else {
            leftMarginView.setVisibility(View.GONE);
            rightMarginView.setVisibility(View.GONE);
            bottomMarginView.setVisibility(View.GONE);
        }

        this.functionSet = functionSet;

        // Each entry maps an order key to a function code. Code 11 and any code above 12 match no
        // case, keep titleId at -1, and get no button.
        for (Map.Entry<Integer, Integer> entry : functionSet.getEnabledFunctions().entrySet()) {

            // -1 marks a resource or id that no case has chosen.
            int iconId = -1, titleId = -1, buttonId = -1;
            // Only codes 0 and 2 build toggle buttons.
            boolean toggle = false;

            switch (entry.getValue()) {
                case 0:
                    iconId = R.drawable.call_btn_mute;
                    titleId = R.string.btn_call_mute_value;
                    buttonId = R.id.audio_call_control_mute;
                    toggle = true;
                    break;
                case 1:
                    iconId = R.drawable.call_btn_hold;
                    titleId = R.string.btn_call_hold_value;
                    buttonId = R.id.audio_call_control_hold;
                    break;
                case 2:
                    iconId = R.drawable.call_btn_speaker;
                    titleId = R.string.btn_call_speaker_value;
                    buttonId = R.id.audio_call_control_speaker;
                    toggle = true;
                    break;
                case 3:
                    iconId = R.drawable.call_btn_addvideo;
                    titleId = R.string.btn_call_add_video;
                    buttonId = R.id.audio_call_control_addvideo;
                    break;
                case 4:
                    iconId = R.drawable.call_btn_dialpad;
                    titleId = R.string.btn_call_keypad_value;
                    buttonId = R.id.audio_call_control_dialpad;
                    break;
                case 5:
                    iconId = R.drawable.call_btn_add;
                    titleId = R.string.new_call;
                    buttonId = R.id.audio_call_control_newcall;
                    break;
                case 6:
                    iconId = R.drawable.call_btn_swapcall;
                    titleId = R.string.swap;
                    buttonId = R.id.audio_call_control_swapcall;
                    break;
                case 7:
                    iconId = R.drawable.call_btn_merge;
                    titleId = R.string.btn_call_merge_value;
                    buttonId = R.id.audio_call_control_merge;
                    break;
                case 8:
                    iconId = R.drawable.call_btn_add_participant;
                    titleId = R.string.btn_call_add_participant;
                    buttonId = R.id.audio_call_control_add_participant;
                    break;
                case 9:
                    iconId = R.drawable.call_btn_transfer;
                    titleId = R.string.transfer;
                    buttonId = R.id.audio_call_control_transfer;
                    break;
                case 10:
                    iconId = R.drawable.call_btn_conference;
                    titleId = R.string.conference;
                    buttonId = R.id.audio_call_control_conference;
                    break;
                case 12:
                    // Code 12 reuses the add-video icon with its own title and id.
                    iconId = R.drawable.call_btn_addvideo;
                    titleId = R.string.video_menu_title_voiceonly;
                    buttonId = R.id.audio_call_control_voiceonly;
                    break;
                default:
                    break;
            }

            // Every known case sets both titleId and buttonId, so each built button also gets a
            // view id.
            if (titleId != -1) {
                CallGridButton button = new CallGridButton(context, iconId, titleId, entry.getValue(), toggle);
                if (buttonId != -1) {
                    button.setId(buttonId);
                }
                // A repeated order key replaces the earlier button, and the map is never cleared.
                allButtons.put(entry.getKey(), button);
            }
        }
    }

    /**
     * Rebuilds both rows from getPageOne(). setFunctionSet must have run first, and
     * context must be an Activity, or the cast throws.
     */
    public void layoutButtons() {
        // Get the id of the function whose button currently has focus.
        View currentView = ((Activity) context).getCurrentFocus();
        // Function code of the focused grid button, or -1 when focus is absent or on another view,
        // so focus can return to it after the rows are rebuilt.
        int focusedFunction;
        if (currentView instanceof CallGridButton) {
            focusedFunction = ((CallGridButton) currentView).getFunction();
        } else {
            focusedFunction = -1;
        }

        int counter = 0;
        int rowCounter = 0;
        TreeMap<Integer, Integer> functionMap = functionSet.getPageOne();

        // Clear the functions that are visible on the main screen
        visibleButtons.clear();
        // Only the keys of getPageOne() are used here; its values are not read.
        for (Integer order : functionMap.keySet()) {
            visibleButtons.put(order, allButtons.get(order));
        }

        LinearLayout firstRow = (LinearLayout) findViewById(R.id.gridTopRow);
        LinearLayout secondRow = (LinearLayout) findViewById(R.id.gridBottomRow);
        // Both rows are emptied before buttons are added again, since a view that still has a
        // parent cannot be added to another one.
        firstRow.removeAllViews();
        secondRow.removeAllViews();

        // Separator width is 1 dp, converted to pixels for this display.
        int separatorWidth = ContactUtils.dpToPx(context, 1.0);
        // One shared params object with weight 1 gives each button an equal share of its row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.weight = 1;

        // MAX 6 buttons.
        for (Integer order : visibleButtons.keySet()) {

            CallGridButton button = visibleButtons.get(order);
            // The function code becomes the tag that setFunctionEnabled and setFunctionSelected
            // look up.
            button.setTag(button.getFunction());
            button.setOnClickListener(this);

            // Buttons 0 to 2 go to the top row and 3 to 5 to the bottom row. A seventh or later
            // button still gets a tag and the listener but is never added.
            if (counter < 3) {
                // A separator goes before every button except the first in its row, giving button,
                // line, button, line, button.
                if (counter > 0) {
                    // Add a separator between the buttons.
                    View v = new View(context);
                    v.setLayoutParams(new LayoutParams(separatorWidth, LayoutParams.MATCH_PARENT));
                    firstRow.addView(v);
                }

                firstRow.addView(button, params);
            } else if (counter < 6) {
                // rowCounter counts only bottom-row buttons, so it is 0 to 3 here.
                if (rowCounter > 0) {
                    // Add a separator between the buttons.
                    View v = new View(context);
                    v.setLayoutParams(new LayoutParams(separatorWidth, LayoutParams.MATCH_PARENT));
                    secondRow.addView(v);
                }

                secondRow.addView(button, params);
                rowCounter++;
            }

            counter++;
        }

        // With four or five buttons, the bottom row is padded to three slots. For example, four
        // buttons leave rowCounter at 1, so two separator-and-placeholder pairs are added. Six
        // buttons need none.
        if (counter > 3) {
            // Show the second row
            secondRow.setVisibility(View.VISIBLE);

            // Add placeholders
            while (rowCounter < 3) {

                // Add a separator between the buttons.
                View v = new View(context);
                v.setLayoutParams(new LayoutParams(separatorWidth, LayoutParams.MATCH_PARENT));
                secondRow.addView(v);

                // The placeholder gets -1 for icon, title and function, and no tag or click
                // listener from this grid.
                CallGridButton placeholder = new CallGridButton(context, -1, -1, -1, false);
                secondRow.addView(placeholder, params);
                rowCounter++;
            }
        } else {
            // Three or fewer buttons leave the bottom row hidden.
            secondRow.setVisibility(GONE);
        }

        // Restore the focus to the same button that had it in previous call layout.
        focusFunction(focusedFunction);
    }

    /**
     * Posted through runOnUiThread, which runs it at once when already on the UI thread. Focus
     * goes only to visible buttons with this code that are enabled or selected.
     */
    private void focusFunction(final int function) {

        ((Activity) context).runOnUiThread(new Runnable() {

            @Override
            public void run() {

                Set<Map.Entry<Integer, CallGridButton>> entries = visibleButtons.entrySet();

                Iterator<Map.Entry<Integer, CallGridButton>> iterator = entries.iterator();

                while (iterator.hasNext()) {
                    Entry<Integer, CallGridButton> entry = iterator.next();
                    CallGridButton button = entry.getValue();
                    if (function == button.getFunction()) {
                        if (button.isEnabled() || button.isSelected()) {
                            button.requestFocus();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Only CallGridButton clicks are forwarded, and only while a listener is set.
        if (view instanceof CallGridButton) {
            CallGridButton button = (CallGridButton) view;

            if (callFunctionListener != null) {
                callFunctionListener.onCallFunction(button.getFunction());
            }
        }
    }

    /**
     * Sets the corresponding button specified by function
     * type to the specified status.
     */
    public void setFunctionEnabled(int function, boolean isEnabled) {
        // Searches by the tag set in layoutButtons, so this finds only buttons placed in a row by
        // a prior layout. The int is boxed, and findViewWithTag compares with equals, so it
        // matches the Integer tag.
        CallGridButton button = (CallGridButton) findViewWithTag(function);
        if (button != null) {
            button.setEnabled(isEnabled);
            // A disabled button also stops taking focus.
            button.setFocusable(isEnabled);
        }
    }

    /**
     * Sets the corresponding button specified by function
     * type to the specified selection state.
     */
    public void setFunctionSelected(int function, boolean isSelected) {
        CallGridButton button = (CallGridButton) findViewWithTag(function);
        if (button != null) {
            button.setSelected(isSelected);
        }
    }

    /**
     * Adds the first built button with this code under its own order key, unless one is already
     * visible. The screen does not change until layoutButtons runs again.
     */
    public void showFunction(int function) {
        for (Entry<Integer, CallGridButton> button : visibleButtons.entrySet()) {
            if (function == button.getValue().getFunction()) {
                // The button is already visible.
                return;
            }
        }

        for (Entry<Integer, CallGridButton> button : allButtons.entrySet()) {
            if (function == button.getValue().getFunction()) {
                visibleButtons.put(button.getKey(), button.getValue());
                break;
            }
        }
    }

    public void hideFunction(int function) {
        for (Entry<Integer, CallGridButton> entry : visibleButtons.entrySet()) {
            if (function == entry.getValue().getFunction()) {
                // break follows the remove at once, so the for-each never advances its iterator
                // over the changed map.
                visibleButtons.remove(entry.getKey());
                break;
            }
        }
    }

    /**
     * Changes only the first visible button with this code; a button not in visibleButtons keeps
     * its old icon.
     */
    public void setFunctionIcon(int function, int resId) {
        for (Entry<Integer, CallGridButton> entry : visibleButtons.entrySet()) {
            if (function == entry.getValue().getFunction()) {
                entry.getValue().setIcon(resId);
                break;
            }
        }
    }

    public void setFunctionTitle(int function, int titleId) {
        for (Entry<Integer, CallGridButton> entry : visibleButtons.entrySet()) {
            if (function == entry.getValue().getFunction()) {
                entry.getValue().setTitle(titleId);
                break;
            }
        }
    }

    public void setFunctionDescription(int function, int resId) {
        for (Entry<Integer, CallGridButton> entry : visibleButtons.entrySet()) {
            if (function == entry.getValue().getFunction()) {
                entry.getValue().setDescription(resId);
                break;
            }
        }
    }

    /**
     * As with the other setters, only a visible button is changed.
     */
    public void setFunctionToggle(int function, boolean isToggle) {
        for (Entry<Integer, CallGridButton> entry : visibleButtons.entrySet()) {
            if (function == entry.getValue().getFunction()) {
                entry.getValue().setToggle(isToggle);
                break;
            }
        }
    }

    public void setCallFunctionEventListener(CallFunctionListener l) {
        // Replaces any earlier listener; null stops clicks from being forwarded.
        callFunctionListener = l;
    }
}
