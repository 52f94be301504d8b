/*
 * Carries the server, user name, password and domain entered for a sign-in, plus a complete flag.
 * Two instances compare equal when their user names match ignoring case. hasRequiredFields decides
 * whether the entries are enough to proceed.
 */
package org.belrito.iris.datamodel;

import android.text.TextUtils;

import com.belrito.android.util.AppLog;

public class LoginInfo
{
   private String server;
   private String username;
   private String password;
   private String domain;
   private boolean complete;

   public String getUsername()
   {
      return username;
   }

   public void setUsername(String username)
   {
      this.username = username;
   }

   public String getPassword()
   {
      return password;
   }

   public void setPassword(String password)
   {
      this.password = password;
   }

   public void setServer(String server)
   {
      this.server = server;
   }

   public boolean isComplete()
   {
      return complete;
   }

   public void setComplete(boolean complete)
   {
      this.complete = complete;
   }

   public String getDomain()
   {
      return domain;
   }

   public void setDomain(String domain)
   {
      this.domain = domain;
   }

   /**
    * Any exception, such as a null user name or an argument that is not a LoginInfo, is logged and
    * turns into false.
    */
   public boolean equals(Object o)
   {
      try
      {
         return username.equalsIgnoreCase(((LoginInfo) o).username);
      }
      catch (Exception e)
      {
         AppLog.logException("LoginInfo", e.getMessage(), e);
         return false;
      }
   }

   /**
    * Consistent with equals: built from the user name with case folded per character.
    */
   public int hashCode()
   {
      if (username == null)
         return 0;
      int h = 0;
      for (int i = 0; i < username.length(); i++)
      {
         // For "Ab", 'A' folds to 'a' (97), then 31*97 + 'b' (98) = 3105, the same hash that "aB"
         // or "AB" gives.
         h = 31 * h + Character.toLowerCase(Character.toUpperCase(username.charAt(i)));
      }
      return h;
   }

   /**
    * A complete entry passes at once. Otherwise user name, password and server must each be
    * non-empty, and domain is never checked.
    */
   public boolean hasRequiredFields()
   {
      if (!complete)
         if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password) || TextUtils.isEmpty(server))
         {
            return false;
         }
      return true;
   }
}
