/*
 * Holds process-wide feature switches read from a server version response. applyVersionResponse
 * walks the system feature list and then the domain list, setting a flag for each recognized name
 * from its enabled state. Null entries and unknown names are skipped, and flags not mentioned keep
 * their previous values. Getters expose the flags, some of them combined with local state.
 */
package org.belrito.iris.calls;

import com.belrito.android.umslibrary.model.FeatureBean;
import com.belrito.android.umslibrary.response.VersionResponse;

import java.util.ArrayList;

public class FeatureFlags
{
	private static FeatureFlags instance;

	private boolean enhancedPushRegistration;
	private boolean noSubscription;
	private boolean presenceSubscription;
	private boolean isPersonalAssistant;

	private boolean moderatedMyRoom;
	private Boolean attachments;
	private Boolean attachmentsReady;

	private boolean presenceAggregation;
	private boolean presenceAggregationV3;

	/**
	 * Lazily creates the shared instance; after clearInstance, the next call builds a fresh one
	 * with every flag false.
	 */
	public static FeatureFlags getInstance()
	{
		if (instance == null)
		{
			instance = new FeatureFlags();
		}
		return instance;
	}


	private FeatureFlags()
	{
		attachments = false;
		attachmentsReady = false;
		presenceAggregation = false;
	}

	public void applyVersionResponse(VersionResponse versionResponse)
	{
		if (versionResponse != null && versionResponse.getFeatures() != null)
		{
			ArrayList<FeatureBean.Feature> systemBeans = versionResponse.getFeatures().getSystem();
			ArrayList<FeatureBean.Feature> domainBeans = versionResponse.getFeatures().getDomain();

			if (systemBeans != null)
			{
				for (FeatureBean.Feature bean : systemBeans)
				{
					if (bean == null)
					{
						continue;
					}
					boolean active = bean.isEnabled();
					switch (bean.getName())
					{
						case "presence aggregation":
							presenceAggregation = active;
							break;
						case "attachments":
							attachments = active;
							break;
						case "enhanced push registration":
							enhancedPushRegistration = active;
							break;
						case "presence aggregation v3":
							presenceAggregationV3 = active;
							break;
						case "presence subscription":
							presenceSubscription = active;
							break;
						case "personal assistant":
							// Personal assistant needs both enabled and available; a feature that
							// is enabled but unavailable gives false.
							isPersonalAssistant = active && bean.isAvailable();
							break;
					}
				}
			}
			if (domainBeans != null)
			{
				for (FeatureBean.Feature bean : domainBeans)
				{
					if (bean == null)
					{
						continue;
					}
					boolean active = bean.isEnabled();
					switch (bean.getName())
					{
						case "moderated myroom":
							moderatedMyRoom = active;
							break;
						case "no sub":
							noSubscription = active;
							break;
						// The domain list is applied after the system list, so when both name
						// presence subscription the domain value wins; for example, system enabled
						// and domain disabled leaves it false.
						case "presence subscription":
							presenceSubscription = active;
							break;
					}
				}
			}
		}
	}

	public boolean isPresenceAggregation()
	{
		return presenceAggregation;
	}

	public boolean isAttachmentsReady()
	{
		// True only when the server enabled attachments and setAttachmentsReady(true) was called
		// locally.
		return attachments && attachmentsReady;
	}

	public boolean isEnhancedPushRegistration()
	{
		return enhancedPushRegistration;
	}

	public void setAttachmentsReady(boolean ready)
	{
		attachmentsReady = ready;
	}

	public boolean isPresenceAggregationV3()
	{
		return this.presenceAggregationV3;
	}

	public boolean isModeratedMyRoom()
	{
		return moderatedMyRoom;
	}

	public void clearInstance()
	{
		instance = null;
	}

	public boolean isSubscriptionEnabled()
	{
		// Needs both the domain no sub flag and presence subscription to be on.
		return noSubscription && presenceSubscription;
	}

	public boolean isPersonalAssistant()
	{
		return isPersonalAssistant;
	}
}
