/*
 * Declares three blocking XSI calls: the server release, the user profile and subscriber details,
 * each reporting any failure as an XsiException.
 */
package com.belrito.android.xsilibrary;

import com.belrito.android.xsilibrary.core.BroadWorksVersion;
import com.belrito.android.xsilibrary.core.UCaaSSubscriberDetails;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.XsiException;

public interface IXsiRequestManager {

    BroadWorksVersion getConnectionInfo() throws XsiException;

    UserProfileData getUserProfile() throws XsiException;

    UCaaSSubscriberDetails fetchSubscriberDetails() throws XsiException;
}
