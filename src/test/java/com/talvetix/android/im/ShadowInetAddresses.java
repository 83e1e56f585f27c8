package com.talvetix.android.im;

import android.net.InetAddresses;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric answers that "localhost" is a numeric address, which Android does not; the upload
 * SDK then takes the upload settings' host for an IP and fails. This answers as Android does.
 */
@Implements(InetAddresses.class)
public class ShadowInetAddresses {

    @Implementation
    protected static boolean isNumericAddress(String address) {
        return address.matches("[0-9.]+") || address.contains(":");
    }
}
