/*
 * Keeps a fixed map from keys 0 to 5 to codes and derives a filtered map holding only the entries
 * whose code is enabled. The enabled codes come from configuration flags at construction and are
 * rebuilt from call state by setCallFlags. Both paths end in applyFilter, so getPageOne reflects
 * the latest enabled set. getInstance creates the single shared instance lazily.
 */
package com.belrito.android.common.feature;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.prefs.UcConfiguration;
import com.belrito.android.util.AppLog;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class CallFunctionManager2 implements CallFunctionProvider
{
  private static final String TAG = AppLog.getCoreTag(CallFunctionManager2.class);
  private TreeMap<Integer, Integer> typeMap = new TreeMap<>();
  private TreeMap<Integer, Integer> filteredMap = new TreeMap<>();
  private ArrayList<Integer> enabledTypes = new ArrayList<>();
  
  private static CallFunctionManager2 instance = null;

  public static CallFunctionManager2 getInstance()
  {
    if (instance == null) {
      instance = new CallFunctionManager2();
    }
    return instance;
  }

  private CallFunctionManager2()
  {
    AppLog.logCore(TAG, "CallFunctionManager()#");    
    initMappings();
  }

  private void initMappings() 
  {    
    typeMap.put(0, 1);
    typeMap.put(1, 6);
    typeMap.put(2, 7);
    typeMap.put(3, 10);
    typeMap.put(4, 9);
    typeMap.put(5, 8);
    loadEnabledTypes();
    applyFilter();
  }
  
  /**
   * Code 1 is always in the default set, and 10 and 9 are added when their configuration flags are
   * on; with both flags on, applyFilter yields {0=1, 3=10, 4=9}. getUCConfiguration must not
   * return null here.
   */
  private void loadEnabledTypes()
  {    
    enabledTypes.clear();
    enabledTypes.add(1);
        
    UcConfiguration config = CallController.getInstance().getUCConfiguration();
    if (config.isExtendedCallFunctionsEnabled())
    {
      enabledTypes.add(10);
    }
    
    if (config.isAdditionalCallFunctionEnabled())
    {
      enabledTypes.add(9);
    }
  }
  
  /**
   * Example: a conference with a background call and call control enabled, with the additional
   * flag on, enables 1, 9 and 7, giving {0=1, 2=7, 4=9}. With neither a conference nor a background
   * call, the defaults apply and callControlEnabled is ignored.
   */
  public void setCallFlags(boolean hasConference, boolean hasBackgroundCall, boolean callControlEnabled)
  {
    // Clearing first means each call replaces the previous set rather than extending it. A
    // conference without a background call gives 8, plus 1 with call control, i.e. {0=1, 5=8}. A
    // background call alone, with call control and the extended flag on, gives {0=1, 1=6, 2=7}.
    enabledTypes.clear();
    UcConfiguration config = CallController.getInstance().getUCConfiguration();
    
    if (hasConference)
    {
      if (callControlEnabled)
      {
        enabledTypes.add(1);
      }
      
      if (hasBackgroundCall)
      {
        if (config.isAdditionalCallFunctionEnabled())
        {
          enabledTypes.add(9);
        }
        
        enabledTypes.add(7);
      }
      else
      {
        enabledTypes.add(8);
      }
    }
    else if (hasBackgroundCall)
    {
      if (callControlEnabled)
      {
        enabledTypes.add(1);
        enabledTypes.add(6);
      }
            
      if (config.isExtendedCallFunctionsEnabled())
      {
        enabledTypes.add(7);
      }
      
      if (config.isAdditionalCallFunctionEnabled())
      {
        enabledTypes.add(9);
      }
    }
    else
    {
      loadEnabledTypes();
    }
    
    applyFilter();
  }
  
  private void applyFilter()
  {
    filteredMap.clear();
    // Enabled codes that are absent from typeMap are dropped. The TreeMap keeps entries ordered by
    // key, whatever order the codes were added in.
    for(Map.Entry<Integer, Integer> entry : typeMap.entrySet())
    {
      if (enabledTypes.contains(entry.getValue())) 
      {
          filteredMap.put(entry.getKey(),entry.getValue());
      }
    }
  }
  
  @Override
  public TreeMap<Integer, Integer> getEnabledFunctions() 
  {
    // Returns the full six-entry mapping, not the filtered one.
    return typeMap;
  }
  
  @Override
  public TreeMap<Integer, Integer> getPageOne() 
  {  
    return filteredMap;
  }  
}
