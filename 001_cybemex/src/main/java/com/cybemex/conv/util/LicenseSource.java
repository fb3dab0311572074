package com.cybemex.conv.util;

import java.io.File;

/**
 *  Interface used by LicenseRenderer to create license messages
 *
 */

public interface LicenseSource {

    /**
     * LicenseRenderer calls every method here except setLastFile and copyLicense.
     */
    String getUserName();

    String getEmail();

    int countUsers(int daysLeft);

    String getPrefix(String code);

    String getSuffix(String mailId);

    String getCompany();

    void setLastFile(File f);

    void copyLicense(File f, File f2);


}
