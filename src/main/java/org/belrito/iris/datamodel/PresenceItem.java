/*
 * Holds one presence-list entry: an int kind plus, depending on the constructor used, either a
 * chat contact with an optional PresenceBean or a count with a detail string or a muted flag.
 * Apart from setMuted, fields are set only through the constructors. name and active are never
 * assigned, so getName gives null and isActive false.
 */
package org.belrito.iris.datamodel;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.xsilibrary.model.ChatContact;

public class PresenceItem
{
   private int kind;
   private String name;
   private boolean active;
   private boolean muted;
   private int count;
   private String detail;
   private ChatContact callInfo;
   private PresenceBean presence;

   public PresenceItem()
   {
      super();
   }

   public PresenceItem(int kind)
   {
      super();
      this.kind = kind;
   }

   public PresenceItem(int kind, ChatContact callInfo)
   {
      super();
      this.kind = kind;
      this.callInfo = callInfo;
   }

   public PresenceItem(int kind, ChatContact callInfo, PresenceBean presence)
   {
      super();
      this.kind = kind;
      this.callInfo = callInfo;
      this.presence = presence;
   }

   /**
    * Pairs count with detail, and muted stays false.
    */
   public PresenceItem(int kind, int count, String detail)
   {
      super();
      this.count = count;
      this.detail = detail;
      this.kind = kind;
   }

   /**
    * Pairs count with muted, so getDetail returns null for items built this way.
    */
   public PresenceItem(int kind, int count, boolean muted)
   {
      super();
      this.count = count;
      this.muted = muted;
      this.kind = kind;
   }

   public int getKind()
   {
      return kind;
   }

   public String getName()
   {
      return name;
   }

   public boolean isMuted()
   {
      return muted;
   }

   public void setMuted(boolean muted)
   {
      this.muted = muted;
   }

   public int getCount()
   {
      return count;
   }

   public String getDetail()
   {
      return detail;
   }

   public ChatContact getCallInfo()
   {
      return callInfo;
   }

   public PresenceBean getPresence()
   {
      return presence;
   }

   public boolean isActive()
   {
      return active;
   }
}
