/*
 * Decides which in-call function IDs a call screen offers and splits them into pages and rows. A
 * function map from slot keys to function IDs is filtered against three ID lists, which are fixed
 * at construction from the continuous-DTMF and extended-functions settings; this gives the
 * enabled, allowed and visible maps. buildCallPages, buildRows and buildSecondaryRows each copy
 * one of those maps and drop IDs that the call's state or the controller's settings rule out. They
 * then lay out the survivors in key order into pageOne/pageTwo, firstRow/secondRow or
 * rowOne/rowTwo. The getters return copies of these maps, and every read and rebuild of map state
 * runs under the instance's monitor.
 */
package com.belrito.android.common.feature;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.util.AppLog;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class CallFunctionManager implements CallFunctionProvider
{
    private static final String tag = AppLog.getCoreTag(CallFunctionManager.class);
    /**
     * Created eagerly when the class loads, so the constructor's reads from CallController happen
     * at that moment, and CallController must already be usable by then.
     */
    private static CallFunctionManager instance = new CallFunctionManager();
    /**
     * Slot key to function ID; setFunctionMap stores the caller's map object itself, and the
     * derived maps are rebuilt only when setFunctionMap runs again.
     */
    private TreeMap<Integer, Integer> functionMap = new TreeMap<Integer, Integer>();
    /**
     * IDs eligible for enabledFunctions; only contains is used on this list, so its order has no
     * effect.
     */
    private ArrayList<Integer> baseFunctions = new ArrayList<Integer>();
    /**
     * The index of each ID here becomes its key in allowedFunctionMap, so this order decides the
     * order in which buildRows fills the rows.
     */
    private ArrayList<Integer> allowedFunctions = new ArrayList<Integer>();
    /**
     * The index of each ID here becomes its key in visibleFunctions, so this order decides the
     * order in which buildSecondaryRows fills rowOne and rowTwo.
     */
    private ArrayList<Integer> supportedFunctions = new ArrayList<Integer>();
    /**
     * Keyed by slot key, so buildCallPages lays out pages in slot order.
     */
    private TreeMap<Integer, Integer> enabledFunctions = new TreeMap<Integer, Integer>();
    private TreeMap<Integer, Integer> allowedFunctionMap = new TreeMap<Integer, Integer>();
    private TreeMap<Integer, Integer> visibleFunctions = new TreeMap<Integer, Integer>();
    /**
     * Output of buildCallPages; pageOne holds at most six entries and pageTwo holds the overflow.
     */
    private TreeMap<Integer, Integer> pageOne = new TreeMap<Integer, Integer>();
    private TreeMap<Integer, Integer> pageTwo = new TreeMap<Integer, Integer>();
    /**
     * Output of buildRows; firstRow holds at most five entries.
     */
    private TreeMap<Integer, Integer> firstRow = new TreeMap<Integer, Integer>();
    private TreeMap<Integer, Integer> secondRow = new TreeMap<Integer, Integer>();
    /**
     * Output of buildSecondaryRows; rowOne holds at most four entries.
     */
    private TreeMap<Integer, Integer> rowOne = new TreeMap<Integer, Integer>();
    private TreeMap<Integer, Integer> rowTwo = new TreeMap<Integer, Integer>();
    
    private CallFunctionManager()
    {
        AppLog.logCore(tag, "CallFunctionManager()#"); 
        // The settings are read once here; the three lists below are built only in this
        // constructor, so later setting changes do not reach them.
        boolean continuousDTMFEnabled = CallController.getInstance().getUCConfiguration().isContinuousDtmfEnabled();
        boolean extendedFunctionsEnabled = CallController.getInstance().getUCConfiguration().isExtendedFunctionsEnabled();
        
        // Function IDs that can be enabled during a call.
        baseFunctions.add(0);
        baseFunctions.add(1);
        baseFunctions.add(2);
        baseFunctions.add(4);
        baseFunctions.add(3);
        baseFunctions.add(6);
        baseFunctions.add(5);
        
        // The continuous DTMF ID 9 joins the base list only when the setting is on.
        if (continuousDTMFEnabled)
        {
            baseFunctions.add(9);
        }
        
        if (extendedFunctionsEnabled)
        {
            baseFunctions.add(10);
            baseFunctions.add(11);
            baseFunctions.add(8);
            baseFunctions.add(7);
        }
        
        //Builds the list of allowed functions. Excluded functions will never be available.
        allowedFunctions.add(18);
        allowedFunctions.add(1);
        allowedFunctions.add(0);
        allowedFunctions.add(2);
        allowedFunctions.add(13);
        allowedFunctions.add(6);
        allowedFunctions.add(4);
        allowedFunctions.add(12);
        allowedFunctions.add(5);
        
        // The extended IDs are added in two separate blocks, with ID 9 between them, so that their
        // list positions, and so their allowedFunctionMap keys, land in this order.
        if (extendedFunctionsEnabled)
        {
            allowedFunctions.add(7);
            allowedFunctions.add(8);
        }
        
        if (continuousDTMFEnabled)
        {
            allowedFunctions.add(9);
        }
        
        if (extendedFunctionsEnabled)
        {
            allowedFunctions.add(10);
            allowedFunctions.add(11);
        }
        
        for (Map.Entry<Integer, Integer> entry : functionMap.entrySet())
        {
            if (allowedFunctions.contains(entry.getValue()))
            {
                allowedFunctionMap.put(entry.getKey(), entry.getValue());
            }
        }
        
        //Builds the list of supported functions. Will be available but not necessarily set as visible in call.
        supportedFunctions.add(1);
        supportedFunctions.add(0);
        supportedFunctions.add(2);
        supportedFunctions.add(3);
        supportedFunctions.add(12);
        supportedFunctions.add(4);
        supportedFunctions.add(6);
        supportedFunctions.add(5);
        
        if (continuousDTMFEnabled)
        {
            supportedFunctions.add(9);
        }
        
        if (extendedFunctionsEnabled)
        {
            supportedFunctions.add(10);
            supportedFunctions.add(11);
            supportedFunctions.add(8);
            supportedFunctions.add(7);
        }
        
        // The lists must be complete before this call because setFunctionMap filters against them;
        // null makes it load the default map, so the derived maps are filled before getInstance
        // can return the instance.
        setFunctionMap(null);
    }
    
    public static CallFunctionManager getInstance()
    {
        return instance;
    }
    
    // Default function map.
    private void loadDefaultMap()
    {
        // Trace: with both settings off, setFunctionMap enables slots 1,2,3,5,6,7,9 (IDs
        // 0,1,2,6,4,3,5). With both settings on, it also enables slots 10 to 13 (IDs 7,8,9,10).
        // Slot 14 (ID 11) stays out either way, because setFunctionMap skips ID 11.
        TreeMap<Integer, Integer> map = new TreeMap<Integer, Integer>();
        map.put(0, 18);
        map.put(1, 0);
        map.put(2, 1);
        map.put(3, 2);
        map.put(4, 13);
        map.put(5, 6);
        map.put(6, 4);
        map.put(7, 3);
        map.put(8, 12);
        map.put(9, 5);
        map.put(10, 7);
        map.put(11, 8);
        map.put(12, 9);
        map.put(13, 10);
        map.put(14, 11);
        // This map is non-empty, so the nested call does not recurse again; it runs while the
        // caller already holds the monitor, which Java monitors allow.
        setFunctionMap(map);
    }
    
    // Sets the current operational map based on the provided map; a null or empty map loads the default one.
    public void setFunctionMap(TreeMap<Integer, Integer> map)
    {
        synchronized (this)
        {
            // The early return leaves the derived maps to the nested call through loadDefaultMap,
            // which rebuilds them from the default map.
            if (map == null || map.isEmpty())
            {
                loadDefaultMap();
                return;
            }
            
            functionMap = map;
            // Cleared so that no entry from the previous map survives into the new derived maps.
            enabledFunctions.clear();
            allowedFunctionMap.clear();
            visibleFunctions.clear();
           
            for (Map.Entry<Integer, Integer> entry : functionMap.entrySet())
            {
                // ID 11 is never enabled, even when extended functions put it in baseFunctions;
                // the Integer value is unboxed for this comparison.
                if (baseFunctions.contains(entry.getValue()) && (entry.getValue() != 11))
                {
                    enabledFunctions.put(entry.getKey(), entry.getValue());
                }
            }

            //Allowed functions present in the function map, keyed by their position in the allowed list.
            for (int positionRef=0; positionRef < allowedFunctions.size(); ++positionRef)
            {
                // Example with both settings off: allowedFunctions is 18,1,0,2,13,6,4,12,5, and
                // each of these occurs in the default map, so keys 0 to 8 hold them in that order.
                // An ID missing from the map leaves a gap in the keys instead of shifting later
                // ones down.
                if (functionMap.containsValue(allowedFunctions.get(positionRef)))
                {
                    allowedFunctionMap.put(positionRef, allowedFunctions.get(positionRef));
                }
            }           

            //Supported functions present in the function map, keyed by their position in the supported list.
            for (int positionRef=0; positionRef < supportedFunctions.size(); ++positionRef)
            {
                // Example with both settings off: supportedFunctions is 1,0,2,3,12,4,6,5, so the
                // default map gives keys 0 to 7 in that order.
                if (functionMap.containsValue(supportedFunctions.get(positionRef)))
                {
                    visibleFunctions.put(positionRef, supportedFunctions.get(positionRef));
                }
            }            
        }
    }
    
    @Override
    synchronized public TreeMap<Integer, Integer> getEnabledFunctions()
    {
        // The copy is taken under the monitor, so callers get a consistent snapshot that they can
        // change without touching this state.
        return new TreeMap<Integer, Integer>(enabledFunctions);
    }
    
    //Page functions list pair
    @Override
    synchronized public TreeMap<Integer, Integer> getPageOne() 
    {
        return new TreeMap<Integer, Integer>(pageOne);
    }
    
    /**
     * Like the other getters, this copies under the monitor so that a concurrent build cannot be
     * seen half-done.
     */
    synchronized public TreeMap<Integer, Integer> getPageTwo() 
    {
        return new TreeMap<Integer, Integer>(pageTwo);
    }
    
    //List of functions this device is able to use and will be available to be set as in call so long as the conditions are met.
    synchronized public TreeMap<Integer, Integer> getAllowedFunctions()
    {
        // Keys are positions in the allowed list, not slot keys.
        return new TreeMap<Integer, Integer>(allowedFunctionMap);
    }
    
    //In-call function list pair
    synchronized public TreeMap<Integer, Integer> getFirstRow() 
    {
        return new TreeMap<Integer, Integer>(firstRow);
    }
    
    synchronized public TreeMap<Integer, Integer> getSecondRow() 
    {
        return new TreeMap<Integer, Integer>(secondRow);
    }

    //List of all supported functions present in the function map.
    public synchronized TreeMap<Integer, Integer> getVisibleFunctions()
    {
        return new TreeMap<Integer, Integer>(visibleFunctions);
    }

    //In-call function list pair
    synchronized public TreeMap<Integer, Integer> getRowOne() 
    {
        return new TreeMap<Integer, Integer>(rowOne);
    }
    
    synchronized public TreeMap<Integer, Integer> getRowTwo() 
    {
        return new TreeMap<Integer, Integer>(rowTwo);
    }

    // Builds the pages of enabled functions for the given call.
	public void buildCallPages(Call call, boolean consulting)
	{
		// The whole build holds the monitor, so readers of the page getters see either the old
		// pages or the new ones.
		synchronized (this)
		{
			boolean addFunction = false;
			TreeMap<Integer, Integer> availableFunctions = null;
			TreeMap<Integer, Integer> allFunctions = null;
			// Two copies are taken because the loops walk allFunctions while removing from
			// availableFunctions; removing from the map being iterated would throw
			// ConcurrentModificationException.
			availableFunctions = new TreeMap<Integer, Integer>(getEnabledFunctions());
			allFunctions = new TreeMap<Integer, Integer>(getEnabledFunctions());
			
			// A null call returns before the pages are cleared, so the previous pages remain.
			if(call == null)
			{
				return;
			}
			
			CallController controller = CallController.getInstance();
			

			// IDs 0, 1, 2 and 4 match no case in either branch, so they are always kept.
			if(call.isConference())
			{
				for (Map.Entry<Integer, Integer> entry : allFunctions.entrySet())
				{
					boolean removeFunction = false;
					
					switch(entry.getValue())
					{
						case 3:
							// Video is offered only when the controller reports that it can be
							// added.
							if(controller.canAddVideo())
								addFunction = true;
							else
							{
								addFunction = false;
								removeFunction = true;
							}
							break;
						case 5:                  
                            if(consulting)
                            {                              
                                addFunction = false;
                                removeFunction = true;
                            }
                            else                                
                            {
                                addFunction = true;                               
                            }
                                                      
                            break;
						case 6:
							// This rule is the same in both branches: ID 6 is shown only during a
							// consultation on a call that is not FAC.
							if(consulting && !call.isFAC())
							{
								addFunction = true;
							}
							else
							{
								addFunction = false;
								removeFunction = true;
							}
							break;
						case 7:
							// In a conference, ID 7 depends only on there being more than one
							// call; the extended-functions setting is not checked here.
							if(controller.getSipCallManager().hasMultipleCalls())
							{
								addFunction = true;
							}
							else
							{
								addFunction = false;
								removeFunction = true;
							}
							break;
						case 8:
							addFunction = true;
							break;
						// IDs 9 and 10 are never offered on a conference.
						case 9:
							addFunction = false;
							removeFunction = true;
							break;
						case 10:
							addFunction = false;
							removeFunction = true;
							break;
						case 11:
							addFunction = true;
							break;
					}
					
					// availableFunctions starts with the same pairs, so this put only rewrites a
					// pair that is already there, and addFunction is not reset per entry; removals
					// alone decide the outcome.
					if(addFunction)
						availableFunctions.put(entry.getKey(), entry.getValue());
					if(removeFunction)
						availableFunctions.remove(entry.getKey());
				}
			}
			else
			{
				boolean supportContinuousDTMF = controller.getUCConfiguration().isContinuousDtmfEnabled();
				
				for (Map.Entry<Integer, Integer> entry : allFunctions.entrySet())
				{
					boolean removeFunction = false;
				
					switch(entry.getValue())
					{
						case 3:
							if(controller.canAddVideo())
								addFunction = true;
							else
							{
								addFunction = false;
								removeFunction = true;
							}
							break;
						case 5:
							// Unlike the conference branch, transfer-talk-first also hides ID 5.
							if(call.isTransferTalkFirst() || consulting)
							{
								addFunction = false;
								removeFunction = true;
							}
	                        else
	                            {
	                                addFunction = true;
	                            }
							break;
						case 6:
							if(consulting && !call.isFAC())
							{
								addFunction = true;
							}
							else
							{
								addFunction = false;
								removeFunction = true;
							}
							break;						
						case 7:
							// ID 7 needs all three conditions: extended functions on, a call that
							// is not FAC, and more than one call.
							if(controller.getUCConfiguration().isExtendedFunctionsEnabled() && !call.isFAC())
							{
								if(controller.getSipCallManager().hasMultipleCalls())
								{
									addFunction = true;
								}
								else
								{
									addFunction = false;
									removeFunction = true;
								}
							}
							else 
							{
								addFunction = false;
								removeFunction = true;
							}
							break;
						case 8:
							addFunction = false;
							removeFunction = true;
							break;
						case 9:
							// ID 9 needs the setting and also that the SIP call manager is not
							// currently blocking continuous DTMF.
							if(supportContinuousDTMF && !controller.getSipCallManager().isContinuousDtmfBlocked())
							{
								addFunction = true;
							}
							else
							{
								addFunction = false;
								removeFunction = true;
							}
							break;
						case 10:
							// ID 10 survives only with extended functions on, no
							// transfer-talk-first and no consultation.
							if(controller.getUCConfiguration().isExtendedFunctionsEnabled())
							{
								if (call.isTransferTalkFirst())
								{
									addFunction = false;
									removeFunction = true;
								}
								else if (!consulting)
								{
									addFunction = true;
								}
								else
								{
									addFunction = false;
									removeFunction = true;
								}
							}
							else 
							{
								addFunction = false;
								removeFunction = true;
							}
							break;
						case 11:
							addFunction = false;
							removeFunction = true;
							break;
					}
					
					if(addFunction)
						availableFunctions.put(entry.getKey(), entry.getValue());
					if(removeFunction)
						availableFunctions.remove(entry.getKey());	
				}
			}

			pageOne.clear();
			// pageTwo is cleared here so that a short list leaves no stale second page, since the
			// six-or-fewer path below never touches it.
			pageTwo.clear();
			
			// Example: eight available functions give six on pageOne and two on pageTwo in key
			// order; six or fewer replace pageOne with the working map itself, and pageTwo stays
			// empty.
			if(availableFunctions.size() <= 6)
			{
				pageOne = availableFunctions;
			}
			else
			{
				for(Map.Entry<Integer, Integer> entry :  availableFunctions.entrySet())
				{					
					if(pageOne.size() < 6)
					{						
						pageOne.put(entry.getKey(), entry.getValue());
					}
					else
					{						
						pageTwo.put(entry.getKey(), entry.getValue());
					}
				}
			}
		}
	}

	public void buildRows(Call call, boolean consulting)
	{		
		synchronized (this)
		{
			boolean addFunction = false;			
			TreeMap<Integer, Integer> availableFunctions = null;
			TreeMap<Integer, Integer> allFunctions = null;
			// Starts from allowedFunctionMap, so keys and order follow the allowed list rather
			// than the slot keys.
			availableFunctions = new TreeMap<Integer, Integer>(getAllowedFunctions());
			allFunctions = new TreeMap<Integer, Integer>(getAllowedFunctions());
			
			// A null call returns with the rows untouched; a call that is not video skips all
			// filtering below, and the whole allowed map goes to the row split.
			if (call == null)
			{
				return;
			}	
			
			else if (call.isVideo())
			{
				if (call.isConference())
					{
						for (Map.Entry<Integer, Integer> entry : allFunctions.entrySet())
						{
							boolean removeFunction = false;
							
							// For a video conference, IDs 7, 9 and 10 are always hidden, and IDs 8
							// and 11 are kept.
							switch(entry.getValue())
							{
								case 3:
									addFunction = false;
									removeFunction = true;
									break;
								case 18:
									// Chat (ID 18) is hidden on tablet-specific builds or when the
									// controller has no chat function.
									if(CallController.getInstance().isTabletSpecific() || !CallController.getInstance().hasFunctionChat())
									{
										addFunction = false;
										removeFunction = true;
									}
									else
									{
										addFunction = true;
									}
									break;
								case 5:                  
		                            if(consulting)
		                            {                              
		                                addFunction = false;
		                                removeFunction = true;
		                            }
		                            else                                
		                            {
		                                addFunction = true;                               
		                            }
		                                                      
		                            break;
								case 6:
									if(consulting && !call.isFAC())
									{
										addFunction = true;
									}
									else
									{
										addFunction = false;
										removeFunction = true;
									}
									break;									
								case 7:
									addFunction = false;
									removeFunction = true;
									break;								
								case 8:
									addFunction = true;
									break;
								case 9:
									addFunction = false;
									removeFunction = true;
									break;
								case 10:								
									addFunction = false;
									removeFunction = true;								
									break;
								case 11:
									addFunction = true;
									break;
									
							}
						
							if(addFunction)
								availableFunctions.put(entry.getKey(), entry.getValue());
							if(removeFunction)
								availableFunctions.remove(entry.getKey());							
						}							
					}
				
					else
					{
						boolean supportContinuousDTMF = CallController.getInstance().getUCConfiguration().isContinuousDtmfEnabled();
						
						for (Map.Entry<Integer, Integer> entry : allFunctions.entrySet())
						{
							boolean removeFunction = false;
						
							switch(entry.getValue())
							{
								case 18:
									if(CallController.getInstance().isTabletSpecific() || !CallController.getInstance().hasFunctionChat())
									{
										addFunction = false;
										removeFunction = true;
									}
									else
									{
										addFunction = true;
									}
									break;

								case 5:
									// Here only transfer-talk-first hides ID 5; consulting is not
									// checked in this branch.
									if(call.isTransferTalkFirst())
									{
										addFunction = false;
										removeFunction = true;
									}
			                        else
			                            {
			                                addFunction = true;
			                            }
									break;
								case 6:
									if(consulting && !call.isFAC())
									{
										addFunction = true;
									}
									else
									{
										addFunction = false;
										removeFunction = true;
									}
									break;
								case 7:
									if(CallController.getInstance().getUCConfiguration().isExtendedFunctionsEnabled() && !call.isFAC())
									{
										if(CallController.getInstance().getSipCallManager().hasMultipleCalls())
										{
											addFunction = true;
										}
										else
										{
											addFunction = false;
											removeFunction = true;
										}
									}
									else
									{
										addFunction = false;
										removeFunction = true;
									}
									break;
								case 8:
									addFunction = false;
									removeFunction = true;
									break;
								case 9:
									if(supportContinuousDTMF && !CallController.getInstance().getSipCallManager().isContinuousDtmfBlocked())
									{
										addFunction = true;
									}
									else
									{
										addFunction = false;
										removeFunction = true;
									}
									break;
								case 10:
								    if(CallController.getInstance().getUCConfiguration().isExtendedFunctionsEnabled())
								    {
								        if (call.isTransferTalkFirst())
								        {
								            addFunction = false;
								            removeFunction = true;
								        }
								        else if (!consulting && (!CallController.getInstance().isUvsAudioEnabled() || CallController.getInstance().isUvsVideoEnabled()))
								        {								        
								            // Besides extended functions on, no
								            // transfer-talk-first and no consultation, ID 10 needs
								            // UVS audio off or UVS video on.
								            addFunction = true;
								        }
								        else
								        {								        
								            addFunction = false;
								            removeFunction = true;
								        }
								
								    }
								    else
								    {
								        addFunction = false;
								        removeFunction = true;
								    }
								    break;
								case 11:
									addFunction =false;
									removeFunction =true;
									break;									
								case 12:
									// ID 12 is kept only while video is enabled on the controller.
									if(CallController.getInstance().isVideoEnabled())
										addFunction = true;
									else
									{
										addFunction = false;
										removeFunction = true;
									}
									break;
							}
						
							if(addFunction)
								availableFunctions.put(entry.getKey(), entry.getValue());
							if(removeFunction)
								availableFunctions.remove(entry.getKey());
						}
					}
				}
				   
				// Fills the first row with up to five functions until it holds function 13; the rest go to the second row.
				firstRow.clear();
				secondRow.clear();
				 
				// Iterates in ascending key order, that is, in allowed-list order.
				for(Map.Entry<Integer, Integer> entry :  availableFunctions.entrySet())
				{					 
					// Once firstRow holds 13, every later entry goes to secondRow. If 13 is not
					// among the first five, entries after the fifth go to neither row. Example: a
					// non-video call with both settings off gives firstRow 18,1,0,2,13 and
					// secondRow 6,4,12,5.
					if (!firstRow.containsValue(13))
					{					
						if(firstRow.size() < 5)
						{					
							firstRow.put(entry.getKey(), entry.getValue());
						}
					}
					else
					{						
						secondRow.put(entry.getKey(), entry.getValue());
					}
				}					
						
				
		}
			
	}

	public void buildSecondaryRows(Call call, boolean consulting)
	{		
		synchronized (this)
		{
			boolean addFunction = false;			
			TreeMap<Integer, Integer> availableFunctions = null;
			TreeMap<Integer, Integer> allFunctions = null;
			// Starts from visibleFunctions, so keys follow the supported list's order.
			availableFunctions = new TreeMap<Integer, Integer>(getVisibleFunctions());
			allFunctions = new TreeMap<Integer, Integer>(getVisibleFunctions());
			
			// A null call leaves rowOne and rowTwo as they were.
			if (call == null)
			{
				return;
			}

            CallController controller = CallController.getInstance();
			
			if(call.isConference())
			{
				for (Map.Entry<Integer, Integer> entry : allFunctions.entrySet())
				{
					boolean removeFunction = false;
					
					switch(entry.getValue())
					{
						case 3:
							// In a conference, ID 3 is offered only to add video to an audio-only
							// call; ID 12 below takes the opposite case, a call that is already
							// video.
							if(controller.isVideoEnabled() && !call.isVideo())
								addFunction = true;
							else
							{
								addFunction = false;
								removeFunction = true;
							}
							break;
						case 5:                  
                            if(consulting)
                            {                              
                                addFunction = false;
                                removeFunction = true;
                            }
                            else                                
                            {
                                addFunction = true;                               
                            }
                                                      
                            break;
						case 6:
							if(consulting && !call.isFAC())
							{
								addFunction = true;
							}
							else
							{
								addFunction = false;
								removeFunction = true;
							}
							break;						
						case 7:
							addFunction = false;
							removeFunction = true;
							break;
						case 8:
							// IDs 8 and 11 are kept in a conference; in the other branch both are
							// hidden.
							addFunction = true;
							break;
						case 9:
							addFunction = false;
							removeFunction = true;
							break;
						case 10:
							addFunction = false;
							removeFunction = true;
							break;
						case 11:
							addFunction = true;
							break;
                        case 12:
                            if(controller.isVideoEnabled() && call.isVideo())
                                addFunction = true;
                            else
                            {
                                addFunction = false;
                                removeFunction = true;
                            }
                            break;									
					}
					
					if(addFunction)
						availableFunctions.put(entry.getKey(), entry.getValue());
					if(removeFunction)
						availableFunctions.remove(entry.getKey());
				}
			}
			else
			{
                boolean supportContinuousDTMF = controller.getUCConfiguration().isContinuousDtmfEnabled();

				for (Map.Entry<Integer, Integer> entry : allFunctions.entrySet())
				{
					boolean removeFunction = false;
				
					switch(entry.getValue())
					{
                        case 3:
                        {
                            // The number of the user's own room, compared below against the number
                            // originally dialed.
                            String uvsNumber = controller.getMyRoomInfoData().getUvsNumber();

                            // An outgoing audio call to the user's own room number hides ID 3
                            // while UVS video is off; in every other case the rule matches the
                            // conference branch.
                            if (controller.isVideoEnabled() && !call.isVideo() && call.isOutgoing() && call.getOriginalDialedNumber().equals(uvsNumber) && !controller.isUvsVideoEnabled())
                            {
                                addFunction = false;
                                removeFunction = true;
                            }
                            else if (controller.isVideoEnabled() && !call.isVideo())
                            {
                                addFunction = true;
                            }
                            else
                            {
                                addFunction = false;
                                removeFunction = true;
                            }
                            break;
                        }
						case 5:
							if(call.isTransferTalkFirst() || consulting)
							{
								addFunction = false;
								removeFunction = true;
							}
	                        else
	                        {
	                            addFunction = true;
	                        }
							break;
						case 6:
							if(consulting && !call.isFAC())
							{
								addFunction = true;
							}
							else
							{
								addFunction = false;
								removeFunction = true;
							}
							break;						
						case 7:
							if(controller.getUCConfiguration().isExtendedFunctionsEnabled() && !call.isFAC())
							{
								if(controller.getSipCallManager().hasMultipleCalls())
								{
									addFunction = true;
								}
								else
								{
									addFunction = false;
									removeFunction = true;
								}
							}
							else 
							{
								addFunction = false;
								removeFunction = true;
							}
							break;
						case 8:
							addFunction = false;
							removeFunction = true;
							break;
						case 9:
							// The same continuous DTMF rule as in buildCallPages.
							if(supportContinuousDTMF && !controller.getSipCallManager().isContinuousDtmfBlocked())
							{
								addFunction = true;
							}
							else
							{
								addFunction = false;
								removeFunction = true;
							}
							break;
						case 10:
							if(controller.getUCConfiguration().isExtendedFunctionsEnabled())
							{
								if (call.isTransferTalkFirst())
								{
									addFunction = false;
									removeFunction = true;
								}
								else if (!consulting && (!controller.isUvsAudioEnabled() || controller.isUvsVideoEnabled()))
								{
									// The same UVS condition as in buildRows: not consulting, and
									// UVS audio off or UVS video on.
									addFunction = true;
								}
								else
								{
									addFunction = false;
									removeFunction = true;
								}
							}
							else 
							{
								addFunction = false;
								removeFunction = true;
							}
							break;
						case 11:
							addFunction = false;
							removeFunction = true;
							break;
                        case 12:
                            // ID 12 is shown only on a video call with video enabled, so for any
                            // given call state IDs 3 and 12 are never both shown.
                            if(controller.isVideoEnabled() && call.isVideo())
                                {
                                    addFunction = true;
                                }
                            else
                            {
                                addFunction = false;
                                removeFunction = true;
                            }
                            break;
					}
					
					if(addFunction)
						availableFunctions.put(entry.getKey(), entry.getValue());
					if(removeFunction)
						availableFunctions.remove(entry.getKey());
				}
			}
			 
			// The first four functions go to row one, the rest to row two.
			 rowOne.clear();
			 rowTwo.clear();			 
			 
			 // Example: seven available functions give four in rowOne and three in rowTwo, in
			 // ascending key order.
			 for(Map.Entry<Integer, Integer> entry :  availableFunctions.entrySet())
			 {					 
				 if(rowOne.size() < 4)
				 {					
					 rowOne.put(entry.getKey(), entry.getValue());
				 }
				 else
				 {						
					 rowTwo.put(entry.getKey(), entry.getValue());
				 }
			 }					
					
				
		}
			
	}
}
