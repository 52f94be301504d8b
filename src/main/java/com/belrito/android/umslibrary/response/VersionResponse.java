package com.belrito.android.umslibrary.response;

import com.belrito.android.umslibrary.model.FeatureBean;

/**
 * Server version check: the system and domain features the server offers.
 */
public class VersionResponse extends UMSResponse {

    private FeatureBean features;

    public FeatureBean getFeatures() {
        return features;
    }
}
