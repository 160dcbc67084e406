/*
 * Serializable value object for a country id and name, with a copy method and field-by-field
 * equality.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;

public class Country implements Serializable
{
    private static final long serialVersionUID = 1L;

    private long mCountryId;
    private String mCountryName;

    public Country() {
        mCountryId = 0;
        mCountryName = "";
    }

    public long getCountryId() {
        return mCountryId;
    }

    public void setCountryId(long countryId) {
        mCountryId = countryId;
    }

    public String getCountryName() {
        return mCountryName;
    }

    public void setCountryName(String countryName) {
        mCountryName = countryName;
    }

    /**
     * Builds a new Country through the setters, so the copy has the same id and name;
     * super.clone() is not called.
     */
    @Override
    public Country clone() {
        Country country = new Country();
        country.setCountryId(mCountryId);
        country.setCountryName(mCountryName);
        return country;
    }

    /**
     * Two countries match when their ids are equal and their names are both null or equal by
     * String.equals; e.g. id 5 "Canada" matches another 5 "Canada" but not 5 with a null name.
     */
    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;
        if (this == obj) {
            isEqual = true;
        } else {
            if (obj instanceof Country) {
                Country country = (Country)obj;
                isEqual = country.getCountryId() == mCountryId &&
                        (country.getCountryName() == null && mCountryName == null ||
                                country.getCountryName() != null && country.getCountryName().equals(mCountryName));
            }
        }
        return isEqual;
    }
}
