package com.zentaria.install.installsetdata;

/**
 * LicenseRequirement asks this for each name in a group, and every name must be accepted for the
 * group to pass.
 */
public interface LicenseFilter {

    /*****
     * check if a product license is present
     @param productName license to check
     @return if a license matching @c productName is present
     *****/

    boolean accepts(String productName);
}
