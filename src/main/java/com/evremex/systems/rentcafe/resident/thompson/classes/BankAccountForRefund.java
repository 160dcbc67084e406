/*
 * Holds one resident's bank account details for a refund as a serializable bean. Its fields start
 * as empty strings, zero and Country.Unselected, and change only through setters. clone and equals
 * both walk every field, so a field added to the class must be added to both, or copies and
 * comparisons will ignore it. Two static helpers map Country values to and from the entries of the
 * ach_refund_countries string array by position, so the array order must stay aligned with the
 * switch and the if chain below.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.thompson.R;

import java.io.Serializable;

/**
 * Class for storing bank account information for accepting a refund via ACH.
 */
public class BankAccountForRefund implements Serializable 
{
	/**
	 * Explicit serialization id, so Java serialization matches streams by this number rather than
	 * by a hash of the members. Fields missing from an older stream come back as null or 0, not
	 * "", because the no-arg constructor does not run when a Serializable class is deserialized.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Unselected has no entry in the country string array, so both converters treat it as no
	 * country: it maps to an empty string, and any unmatched string maps back to it.
	 */
	public enum Country
	{
        Unselected, // default
        China,
        Europe,
        India,
        UK,
        US,
	}
	
	private Country mCountry;
	/**
	 * Numeric id that is 0 after construction; equals compares it by value with ==.
	 */
	private long mAccountId;
    /**
     * Kept as a string and compared with String.equals, unlike the numeric account id.
     */
    private String mResidentId;
    private String mAccountHolderName;
    private String mAccountNumberMasked;
    private String mAccNumber;
    private String mSwiftCode;
    private String mAddress1;
    private String mAddress2;
    private String mAddress3;
    private String mAddress4;
    private String mZipCode;
    private String mCity;
    private String mSortCode;
    private String mState;
    private String mBIC;
    private String mIBAN;
    private String mSwiftOrBic;
    private String mRoutingNumber;
    private String mChargesNumber;
            
    public BankAccountForRefund()
    {
        // Strings begin as "" rather than null, so getters return a non-null value until a setter
        // stores null; equals still handles null because every setter accepts it.
        mCountry = Country.Unselected;
        mAccountId = 0;
        mResidentId = "";
        mAccountHolderName = "";
        mAccountNumberMasked = "";
        mAccNumber = "";
        mSwiftCode = "";
        mAddress1 = "";
        mAddress2 = "";
        mAddress3 = "";
        mAddress4 = "";
        mZipCode = "";
        mCity = "";
        mSortCode = "";
        mState = "";
        mBIC = "";
        mIBAN = "";
        mSwiftOrBic = "";
        mRoutingNumber = "";
        mChargesNumber = "";
    }
    
    public long getAccountId() 
    {		
		return mAccountId;
	}

	public void setAccountId(long accountId) 
	{
		mAccountId = accountId;
	}

	public String getResidentId() 
	{		
		return mResidentId;
	}

	public void setResidentId(String residentId) 
	{
		mResidentId = residentId;
	}

	public String getAccountHolderName() 
	{		
		return mAccountHolderName;
	}

	public void setAccountHolderName(String accountHolderName) 
	{
		mAccountHolderName = accountHolderName;
	}

	public String getAccountNumberMasked() 
	{		
		return mAccountNumberMasked;
	}

	public void setAccountNumberMasked(String accountNumberMasked) 
	{
		mAccountNumberMasked = accountNumberMasked;
	}

	public String getAccNumber()
    {		
		return mAccNumber;
	}

    public void setAccNumber(String accNumber)
    {
		mAccNumber = accNumber;
	}

    public Country getCountry()
    {        
        return mCountry;
    }

    public void setCountry(Country country) 
    {
        mCountry = country;
    }
        
    public String getSwiftCode()
    {		
		return mSwiftCode;
	}

	public void setSwiftCode(String swiftCode)
    {
		mSwiftCode = swiftCode;
	}

    /* Address fields */
	
    public String getAddress1()
    {		
		return mAddress1;
	}

	public void setAddress1(String address1)
    {
		mAddress1 = address1;
	}

	public String getAddress2()
    {		
		return mAddress2;
	}

	public void setAddress2(String address2)
    {
		mAddress2 = address2;
	}

	public String getAddress3()
    {		
		return mAddress3;
	}

	public void setAddress3(String address3)
    {
		mAddress3 = address3;
	}

    public String getAddress4()
    {        
        return mAddress4;
    }

    public void setAddress4(String address4)
    {
        mAddress4 = address4;
    }
    
	public String getZipCode()
    {		
		return mZipCode;
	}

	public void setZipCode(String zipCode)
    {
		mZipCode = zipCode;
	}

	public String getCity()
    {		
		return mCity;
	}

	public void setCity(String city)
    {
		mCity = city;
	}
	
	public String getSortCode()
    {		
		return mSortCode;
	}

	public void setSortCode(String sortCode)
    {
		mSortCode = sortCode;
	}

	public String getState()
    {		
		return mState;
	}
	
	public void setState(String state)
    {
		mState = state;
	}
	
	public String getBIC()
    {		
		return mBIC;
	}

	public void setBIC(String bIC)
    {
		mBIC = bIC;
	}

	public String getIBAN()
    {		
		return mIBAN;
	}

	public void setIBAN(String iBAN)
    {
		mIBAN = iBAN;
	}

	public String getSwiftOrBic()
    {
		return mSwiftOrBic;
	}

	public void setSwiftOrBic(String swiftOrBic)
    {
		mSwiftOrBic = swiftOrBic;
	}

	public String getRoutingNumber()
    {		
		return mRoutingNumber;
	}

	public void setRoutingNumber(String routingNumber)
    {
		mRoutingNumber = routingNumber;
	}
	
	public String getChargesNumber()
    {		
		return mChargesNumber;
	}

	public void setChargesNumber(String chargesNumber)
    {
		mChargesNumber = chargesNumber;
	}

	@Override
	public BankAccountForRefund clone()
    {
		// Builds the copy through the no-arg constructor and setters rather than super.clone, so
		// no CloneNotSupportedException can arise. The strings and the enum are shared references,
		// which is harmless because both are immutable.
		BankAccountForRefund copy = new BankAccountForRefund();

		copy.setAccountId(mAccountId);
		copy.setResidentId(mResidentId);
		copy.setAccountHolderName(mAccountHolderName);
		copy.setAccountNumberMasked(mAccountNumberMasked);
		copy.setAccNumber(mAccNumber);
        copy.setCountry(mCountry);
		copy.setSwiftCode(mSwiftCode);
		copy.setAddress1(mAddress1);
		copy.setAddress2(mAddress2);
		copy.setAddress3(mAddress3);
		copy.setAddress4(mAddress4);
		copy.setZipCode(mZipCode);
		copy.setCity(mCity);
		copy.setSortCode(mSortCode);
		copy.setState(mState);
		copy.setBIC(mBIC);
		copy.setIBAN(mIBAN);
		copy.setSwiftOrBic(mSwiftOrBic);
		copy.setRoutingNumber(mRoutingNumber);
		copy.setChargesNumber(mChargesNumber);

		return copy;
	}
	
	@Override
	public boolean equals(Object other)
    {
		// The same reference skips all the field comparisons.
		if (this == other)
			return true;
		
		// instanceof is false for null, so equals(null) falls through to false; subclasses are
		// also accepted.
		if (other instanceof BankAccountForRefund)
        {
			BankAccountForRefund account = (BankAccountForRefund)other;

			// Each string field matches when both values are null or both are equal by
			// String.equals, which is case-sensitive; for example, a holder name of "Abc" against
			// "abc" makes the accounts unequal. The && chain stops at the first field that
			// differs.
			return (account.getCountry() == mCountry &&
                    account.getAccountId() == mAccountId &&
                    (((account.getResidentId() == null && mResidentId == null) ||
                            (account.getResidentId() != null && account.getResidentId().equals(mResidentId))) &&
                    ((account.getAccountHolderName() == null && mAccountHolderName == null) ||
                            (account.getAccountHolderName() != null && account.getAccountHolderName().equals(mAccountHolderName))) &&
                    ((account.getAccountNumberMasked() == null && mAccountNumberMasked == null) ||
                            (account.getAccountNumberMasked() != null && account.getAccountNumberMasked().equals(mAccountNumberMasked))) &&
                    ((account.getAccNumber() == null && mAccNumber == null) ||
                            (account.getAccNumber() != null && account.getAccNumber().equals(mAccNumber))) &&
                    ((account.getSwiftCode() == null && mSwiftCode == null) ||
                            (account.getSwiftCode() != null && account.getSwiftCode().equals(mSwiftCode))) &&
                    ((account.getAddress1() == null && mAddress1 == null) ||
                            (account.getAddress1() != null && account.getAddress1().equals(mAddress1))) &&
                    ((account.getAddress2() == null && mAddress2 == null) ||
                            (account.getAddress2() != null && account.getAddress2().equals(mAddress2))) &&
                    ((account.getAddress3() == null && mAddress3 == null) ||
                            (account.getAddress3() != null && account.getAddress3().equals(mAddress3))) &&
                    ((account.getAddress4() == null && mAddress4 == null) ||
                            (account.getAddress4() != null && account.getAddress4().equals(mAddress4))) &&
                    ((account.getZipCode() == null && mZipCode == null) ||
                            (account.getZipCode() != null && account.getZipCode().equals(mZipCode))) &&
                    ((account.getCity() == null && mCity == null) ||
                            (account.getCity() != null && account.getCity().equals(mCity))) &&
                    ((account.getSortCode() == null && mSortCode == null) ||
                            (account.getSortCode() != null && account.getSortCode().equals(mSortCode))) &&
                    ((account.getState() == null && mState == null) ||
                            (account.getState() != null && account.getState().equals(mState))) &&
                    ((account.getBIC() == null && mBIC == null) ||
                            (account.getBIC() != null && account.getBIC().equals(mBIC))) &&
                    ((account.getIBAN() == null && mIBAN == null) ||
                            (account.getIBAN() != null && account.getIBAN().equals(mIBAN))) &&
                    ((account.getSwiftOrBic() == null && mSwiftOrBic == null) ||
                            (account.getSwiftOrBic() != null && account.getSwiftOrBic().equals(mSwiftOrBic))) &&
                    ((account.getRoutingNumber() == null && mRoutingNumber == null) ||
                            (account.getRoutingNumber() != null && account.getRoutingNumber().equals(mRoutingNumber))) &&
                    ((account.getChargesNumber() == null && mChargesNumber == null) ||
                            (account.getChargesNumber() != null && account.getChargesNumber().equals(mChargesNumber)))));
		}
		
		return false;
	}
	
	/**
     * Converts a Country enumeration to a related string value, used for ACH refund bank account.
     *
	 * @param context
     * @param country
     * @return related string value
     */
	public static String getCountryStringFromEnum(Context context, Country country)
    {
        // Without a Context the array cannot be read, so the method returns "", as it does for
        // Unselected.
        if (context != null)
        {
            // Each case reads the array again from resources and picks an entry by position: China
            // 0, Europe 1, India 2, UK 3, US 4, so US yields the fifth entry. Reordering the array
            // changes which label each value gets.
            switch (country)
            {
                case China:
                    return context.getResources().getStringArray(R.array.ach_refund_countries)[0];
                case Europe:
                    return context.getResources().getStringArray(R.array.ach_refund_countries)[1];
                case India:
                    return context.getResources().getStringArray(R.array.ach_refund_countries)[2];
                case UK:
                    return context.getResources().getStringArray(R.array.ach_refund_countries)[3];
                case US:
                    return context.getResources().getStringArray(R.array.ach_refund_countries)[4];
                // Unselected lands here and falls through to the empty-string return below.
                default:
                    break;
            }
        }
		
		return "";
	}
	
	/**
     * Converts a string value from the bank account country dropdown list to a related Country enumeration value.
     *
	 * @param context Context
     * @param countryString
     * @return related Country enumeration
     */
	public static Country getCountryEnumFromString(Context context, String countryString)
    {
		// This is the result when there is no Context or when no entry matches.
		Country resultCountry = Country.Unselected;
		
		if (context != null)
        {
			// The array is read once and reused for all five comparisons. Its positions are the
			// same as in getCountryStringFromEnum, which makes the two methods inverses for the
			// five named countries.
			String[] countries = context.getResources().getStringArray(R.array.ach_refund_countries);
			
			// The comparison ignores case, so a string that differs from countries[3] only in
			// letter case still yields UK. Checks run in order and the first match wins, so if two
			// entries were equal the earlier country would be returned.
			if (countryString.equalsIgnoreCase(countries[0]))
				resultCountry = Country.China;
			else if (countryString.equalsIgnoreCase(countries[1]))
				resultCountry = Country.Europe;
			else if (countryString.equalsIgnoreCase(countries[2]))
				resultCountry = Country.India;
			else if (countryString.equalsIgnoreCase(countries[3]))
				resultCountry = Country.UK;
			else if (countryString.equalsIgnoreCase(countries[4]))
				resultCountry = Country.US;
		}
		
		return resultCountry;
	}	
}
