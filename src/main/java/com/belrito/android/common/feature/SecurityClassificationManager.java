/*
 * Holds the current list of security classification levels and reports changes to one optional
 * SecurityListener. The current level comes from the selected level, or else the first level in
 * the list. setClassification and clearClassification both go through applyClassification, which
 * replaces the stored levels and recomputes currentLevel before the listener is told.
 * sendSecurityLevel pushes a chosen level to the VoIP manager on a new thread.
 */
package com.belrito.android.common.feature;

import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.prefs.UcConfiguration;
import com.belrito.android.util.AppLog;
import com.belrito.android.xsilibrary.core.ContactDetailDialog;

import java.util.ArrayList;
import java.util.Arrays;

public class SecurityClassificationManager
{
  private static final String TAG = AppLog.getCoreTag(SecurityClassificationManager.class);
  private String currentLevel = "";
  private ContactDetailDialog classification = null;
  private SecurityListener listener = null;
  private boolean hasClassification = false;
    
  public void setListener(SecurityListener listener)
  {
    this.listener = listener;
  }
  
  public void clearListener()
  {
    this.listener = null;  
  }
  
  public boolean isClassificationAvailable()
  {
    UcConfiguration config = CallController.getInstance().getUCConfiguration();
    // True only when a configuration exists, classification is enabled in it, and the last
    // setClassification produced levels that have not since been cleared.
    return ((config!=null) && (config.isSecurityClassificationEnabled()) && (hasClassification));    
  }
  
  public void setClassification(String[] levels,String lastLevel)
  {    
    // The local shadows the field, but applyClassification stores this new object in the field, so
    // the check below tests the list just set. levels must not be null, because Arrays.asList
    // rejects a null array.
    ContactDetailDialog classification = new ContactDetailDialog();
    classification.setLevels(new ArrayList<String>(Arrays.asList(levels)));
    classification.setSelectedLevel(lastLevel);
    applyClassification(classification);
    
    hasClassification = (this.classification!=null && !this.classification.getLevels().isEmpty());
    
    if (listener!=null)
    {
      if (hasClassification) 
      {
        listener.onClassified();
      }
      else
      {
        listener.onUnclassified();
      }
    }
  }
  
  public void clearClassification()
  {
    applyClassification(new ContactDetailDialog());
    hasClassification = false;
    if (listener!=null)
    {      
      listener.onUnclassified();
    }
  }
  
  public void notifyReset()
  {
    if (listener!=null)
    {      
      listener.onReset();
    }    
  }
  
  public void notifyLevelChanged(String value)
  {
    if (listener!=null)
    {      
      listener.onLevelChanged(value);
    }
  }
  
  public String getFirstLevel()
  {
    if ((classification!=null) && (!classification.getLevels().isEmpty()))
    {
      return classification.getLevels().get(0);
    }    
    return "";
  }
  
  public ArrayList<String> getLevels()
  {
    if ((classification!=null) && (!classification.getLevels().isEmpty()))
    {
      return classification.getLevels();
    }    
    // Returns null rather than an empty list when there are no levels, whereas getFirstLevel and
    // getLastLevel return "".
    return null;
  }
  
  public String getLastLevel()
  {
    if ((classification!=null) && (!classification.getLevels().isEmpty()))
    {
      return classification.getLevels().get((classification.getLevels().size()-1));
    }    
    return "";
  }
  
  public String getCurrentLevel()
  {    
    return currentLevel;
  }
  
  public void sendSecurityLevel(final String level) 
  {
    if (TextUtils.isEmpty(level)) return;
    // Skips empty levels and levels equal to currentLevel, ignoring case. currentLevel is not
    // updated here, so repeated sends of the same new level all go out.
    if (currentLevel.equalsIgnoreCase(level)) return;
    
    new Thread()
    {
      @Override
      public void run()
      {        
        CallController.getInstance().getVoipManager().sendSecurityClassificationLevel(level);
      }
    }.start();
  }
  
  private void applyClassification(ContactDetailDialog classification)
  {
    this.classification = classification;
    this.currentLevel = resolveCurrentLevel();
  }
  
  private String resolveCurrentLevel()
  {
    // Example: levels [A, B] with a null selected level give A, with selected level B give B, and
    // with no levels and no selection give "".
    if ((classification!=null) && (!TextUtils.isEmpty(classification.getSelectedLevel())))
    {
      return classification.getSelectedLevel();
    }    
    return getFirstLevel();
  }  
}
