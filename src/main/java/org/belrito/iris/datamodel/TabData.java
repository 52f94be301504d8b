/*
 * Builds the JSON message that announces an opened chat tab. Gson maps each field to the key given
 * in its SerializedName. createTab fills a TabData from two ContactRecords and the stored user
 * name. Profile and Address2 hold each party's details and expose only setters.
 */
package org.belrito.iris.datamodel;

import com.google.gson.annotations.SerializedName;

import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.util.PreferenceUtil;

public class TabData
{
   @SerializedName("type")
   private String type;
   @SerializedName("subtype")
   private String subtype;
   @SerializedName("bwId")
   private String bwId;
   @SerializedName("contextId")
   private String contextId;
   /**
    * Serialized under "user_profile", while the buddy's goes under "buddy_profile". Each is a
    * Profile object with its own nested "addr".
    */
   @SerializedName("user_profile")
   private Profile userProfile;
   @SerializedName("buddy_profile")
   private Profile buddyProfile;

   public static class Address2
   {
      @SerializedName("street")
      private String street;
      @SerializedName("city")
      private String city;
      @SerializedName("state")
      private String state;
      @SerializedName("country")
      private String country;
      @SerializedName("postal")
      private String postal;

      public void setStreet(String street)
      {
         this.street = street;
      }

      public void setCity(String city)
      {
         this.city = city;
      }

      public void setState(String state)
      {
         this.state = state;
      }

      public void setCountry(String country)
      {
         this.country = country;
      }

      public void setPostal(String postal)
      {
         this.postal = postal;
      }

   }

   public static class Profile
   {
      @SerializedName("jid")
      private String jid;
      @SerializedName("name")
      private String name;
      @SerializedName("addr")
      private Address2 addr;
      @SerializedName("email")
      private String email;
      @SerializedName("phone")
      private String phone;
      @SerializedName("avatar")
      private String avatar;

      public void setJid(String jid)
      {
         this.jid = jid;
      }

      public void setName(String name)
      {
         this.name = name;
      }

      public void setAddr(Address2 addr)
      {
         this.addr = addr;
      }

      public void setEmail(String email)
      {
         this.email = email;
      }

      public void setPhone(String phone)
      {
         this.phone = phone;
      }

      public void setAvatar(String avatar)
      {
         this.avatar = avatar;
      }

   }

   public void setType(String type)
   {
      this.type = type;
   }

   public void setSubtype(String subtype)
   {
      this.subtype = subtype;
   }

   public void setBwId(String bwId)
   {
      this.bwId = bwId;
   }

   public void setContextId(String contextId)
   {
      this.contextId = contextId;
   }

   public void setUserProfile(Profile userProfile)
   {
      this.userProfile = userProfile;
   }

   public void setBuddyProfile(Profile buddyProfile)
   {
      this.buddyProfile = buddyProfile;
   }

   /**
    * Both arguments must be non-null, because buddy's jid becomes contextId and createProfile
    * reads each record. The user id comes from the preference "uName" and is null when that
    * preference is missing. Gson by default leaves null fields out of its output, so bwId would
    * then be absent.
    */
   public static TabData createTab(ContactRecord profile, ContactRecord buddy)
   {
      String userId = PreferenceUtil.getString("uName", null);
      TabData tabData = new TabData();
      tabData.setBwId(userId);
      tabData.setType("tab");
      tabData.setSubtype("tabOpened");
      tabData.setContextId(buddy.getJid());
      tabData.setUserProfile(createProfile(profile));
      tabData.setBuddyProfile(createProfile(buddy));
      return tabData;
   }

   /**
    * addr is always set, so the JSON always has an "addr" key, and its fields stay null when the
    * record has no address. Avatar is always the empty string rather than null, so its key is
    * always written.
    */
   private static Profile createProfile(ContactRecord profile)
   {
      Profile p = new Profile();

      Address2 addr = new Address2();
      if (profile.getAddress() != null)
      {
         addr.setStreet(profile.getAddress().getStreet());
         addr.setCity(profile.getAddress().getCity());
         addr.setCountry(profile.getAddress().getCountry());
         addr.setPostal(profile.getAddress().getPostalCode());
         addr.setState(profile.getAddress().getState());
      }
      p.setAddr(addr);

      p.setEmail(profile.getEmail());
      p.setJid(profile.getJid());
      p.setName(profile.getDisplayName());
      p.setPhone(profile.getPhoneNumber());
      p.setAvatar("");

      return p;
   }
}
