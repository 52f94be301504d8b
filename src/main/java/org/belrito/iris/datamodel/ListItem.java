/*
 * Describes one list row with text, color, tag, and selected and enabled flags. An int type
 * selects how getDisplayText builds its string from the label and an optional ContactInfo. Label,
 * tag, flags and contact can change after construction through setters, while type, text and color
 * come only from the constructors.
 */
package org.belrito.iris.datamodel;

import ca.bell.btcmobile.R;

import org.belrito.iris.datamodel.db.ContactInfo;

public class ListItem
{
   private int type;
   /**
    * Only the no-argument and type-only constructors keep this default. Every constructor that
    * takes text sets color to the value passed, or to -1 when none is given.
    */
   private int color = R.color.PrimaryContentText;
   private CharSequence text;
   private String label;
   private String tag;
   private boolean selected;
   private boolean enabled = true;
   private long timestamp = Integer.MIN_VALUE;
   private ContactInfo contact;

   public void setTimestamp(long timestamp)
   {
      this.timestamp = timestamp;
   }

   public ListItem(int type)
   {
      super();
      this.type = type;
   }

   public ListItem()
   {
      super();
   }

   public ListItem(int type, CharSequence text)
   {
      this(type, text, null, -1);
   }

   public ListItem(int type, CharSequence text, String label, int color)
   {
      super();
      this.text = text;
      this.label = label;
      this.type = type;
      this.color = color;
   }

   public ListItem(int type, CharSequence text, String label)
   {
      this(type, text, label, -1);
   }

   public ListItem(int type, CharSequence text, int color)
   {
      this(type, text, null, color);
   }

   public int getType()
   {
      return type;
   }

   public int getColor()
   {
      return color;
   }

   public CharSequence getText()
   {
      return text;
   }

   /**
    * With no contact, the label is returned unchanged whatever the type. With a contact, type 3
    * gives the label, a space and the contact's display name, so label "Call" gives "Call "
    * followed by that name. Type 4 gives the label plus one space, type 6 the name alone, and any
    * other type the label.
    */
   public String getDisplayText()
   {
      if (contact != null)
         switch (type)
         {
         default:
            return label;
         case 4:
            return label + " ";
         case 3:
            if (contact != null)
               return label + " " + contact.getDisplayName();
            else
               return label;
         case 6:
            return contact.getDisplayName();
         }
      else
         return label;
   }

   public String getContactName()
   {
      if (contact != null)
      {
         return contact.getDisplayName();
      }
      return "";
   }

   public String getTag()
   {
      return tag;
   }

   public void setTag(String tag)
   {
      this.tag = tag;
   }

   public void setLabel(String label)
   {
      this.label = label;
   }

   public boolean isSelected()
   {
      return selected;
   }

   public void setSelected(boolean selected)
   {
      this.selected = selected;
   }

   public void setEnabled(boolean enabled)
   {
      this.enabled = enabled;
   }

   public boolean isEnabled()
   {
      return enabled;
   }

   public void setContact(ContactInfo contact)
   {
      this.contact = contact;
   }

   public ContactInfo getContact()
   {
      return contact;
   }
}
