package com.belrito.android.common.activity;

import com.belrito.android.theme.ContactUtils;

/**
 * This class present a Dialog Configuration, which be used for renderring
 * corresponding AlertDialog Activity.
 */
public class DialogConfig {
    
    /**
     * The -1 default is always overwritten, because the only constructor sets priority.
     */
    private int priority = -1;
    private CharSequence title = "";
    private CharSequence message = "";
    private boolean cancelable = true;
    
    /**
     * This Constructor method initializes the DialogConfig instance with the
     * predefined dialog property.
     * 
     * @param priority This param present the Dialog showing sequence, which is
     *            based on its return value from getPriority() method.
     * @param cancelable Specifies whether the dialog is cancelable.
     */
    public DialogConfig(int priority, boolean cancelable) {
        // The javadoc says the priority orders dialogs. Nothing here states whether higher or
        // lower values come first.
        this.priority = priority;
        this.cancelable = cancelable;
    }
    
    /**
     * This method returns its Priority for Dialog rendering sequence control.
     * 
     * @return the dialog priority
     */
    public int getPriority() {
        return this.priority;
    }
    
    /**
     * This method set the message and title with user part exactly instead of
     * URI.
     * 
     * @param title dialog title string
     * @param message dialog message string
     */
    public void setTitleAndMessage(CharSequence title, CharSequence message) {
        this.title = title;
        // The message must not be null. Only the message is reduced to its user part; the title is
        // stored unchanged.
        this.message = ContactUtils.getUserPart(message.toString());
    }
    
}
