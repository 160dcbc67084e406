/*
 * Holds one scanned check's data as a mutable Serializable record: amount, property, bank, batch,
 * tenant, unit and routing fields, plus front and back image paths and deletion and processing
 * flags. The constructor fills every String with "" and every number and flag with 0 or false, so
 * a fresh instance returns no nulls. Each getter returns its field as last set; only getUnitName
 * and getCarlarStatus turn a null passed to their setters back into "". Numbers such as the total
 * count are kept as Strings and never parsed here.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;

public class CheckDetail implements Serializable
{
    /**
     * Amount as a double; starts at 0, and the setter neither rounds it nor checks its sign.
     */
    private double mDepositAmount;
    private String mPropertyName;
    private String mPropertyCode;
    private String mBankCode;
    private String mCheckNo;
    private String mBatchNo;
    /**
     * The received date is free text in whatever format the caller supplies; nothing in this class
     * parses it.
     */
    private String mDateReceived;
    private String mReceiptBatch;
    private String mCtrlNo;
    private String mFrontImagePath;
    private String mBackImagePath;
    private String mCheckId;
    /**
     * Count held as a String, so callers must parse it themselves; it starts as "" rather than
     * "0", and Integer.parseInt would throw on that.
     */
    private String mTotalCount;

    private String mTenantHmy;
    private String mTenantCode;
    private String mTenantName;

    private String mMICR;
    private String mTransitNo;
    private String mAccountNo;

    private String mUnitCode;
    private String mUnitName;
    private String mCarlarStatus;

    /**
     * Deletion is a flag plus a free-text reason; setting one does not change the other.
     */
    private boolean mIsDeleted;
    private String mDeletedReason;
    /**
     * Starts at 0; the setter accepts any double with no range check.
     */
    private double mAmountProb;
    private boolean mIsProcessed;

    private String mDocumentType;

    /**
     * Every String starts as "" so callers can use string methods on any getter's result without a
     * null check, as long as no setter is given null.
     */
    public CheckDetail()
    {
        mDepositAmount = 0;
        mPropertyName = "";
        mPropertyCode = "";
        mBankCode = "";
        mCheckNo = "";
        mBatchNo = "";
        mDateReceived = "";
        mReceiptBatch = "";
        mCtrlNo = "";

        mFrontImagePath = "";
        mBackImagePath = "";

        mCheckId = "";
        mTotalCount = "";

        mTenantHmy = "";
        mTenantCode = "";
        mTenantName = "";
        mMICR = "";
        mTransitNo = "";
        mAccountNo = "";

        mUnitCode = "";
        mUnitName = "";
        mCarlarStatus = "";
        mIsDeleted = false;
        mDeletedReason = "";
        mAmountProb = 0;

        mIsProcessed = false;

        mDocumentType = "";
    }

    public double getDepositAmount()
    {
        return mDepositAmount;
    }

    public void setDepositAmount(double depositAmount)
    {
        this.mDepositAmount = depositAmount;
    }

    public String getPropertyName()
    {
        return mPropertyName;
    }

    public void setPropertyName(String propertyName)
    {
        this.mPropertyName = propertyName;
    }

    public String getPropertyCode()
    {
        return mPropertyCode;
    }

    public void setPropertyCode(String propertyCode)
    {
        this.mPropertyCode = propertyCode;
    }

    public String getBankCode()
    {
        return mBankCode;
    }

    public void setBankCode(String bankCode)
    {
        this.mBankCode = bankCode;
    }

    public String getCheckNo()
    {
        return mCheckNo;
    }

    public void setCheckNo(String checkNo)
    {
        this.mCheckNo = checkNo;
    }

    public String getBatchNo()
    {
        return mBatchNo;
    }

    public void setBatchNo(String batchNo)
    {
        this.mBatchNo = batchNo;
    }

    public String getDateReceived()
    {
        return mDateReceived;
    }

    public void setDateReceived(String dateReceived)
    {
        this.mDateReceived = dateReceived;
    }

    public String getReceiptBatch()
    {
        return mReceiptBatch;
    }

    public void setReceiptBatch(String receiptBatch)
    {
        this.mReceiptBatch = receiptBatch;
    }

    public String getCtrlNo()
    {
        return mCtrlNo;
    }

    public void setCtrlNo(String ctrlNo)
    {
        this.mCtrlNo = ctrlNo;
    }

    public String getFrontImagePath()
    {
        return mFrontImagePath;
    }

    public void setFrontImagePath(String frontImagePath)
    {
        this.mFrontImagePath = frontImagePath;
    }

    public String getBackImagePath()
    {
        return mBackImagePath;
    }

    public void setBackImagePath(String backImagePath)
    {
        this.mBackImagePath = backImagePath;
    }

    public String getCheckId()
    {
        return mCheckId;
    }

    public void setCheckId(String checkId)
    {
        this.mCheckId = checkId;
    }

    public String getTotalCount()
    {
        return mTotalCount;
    }

    public void setTotalCount(String totalCount)
    {
        this.mTotalCount = totalCount;
    }

    public String getTenantHmy()
    {
        return mTenantHmy;
    }

    public void setTenantHmy(String tenantHmy)
    {
        this.mTenantHmy = tenantHmy;
    }

    public String getTenantCode()
    {
        return mTenantCode;
    }

    public void setTenantCode(String tenantCode)
    {
        this.mTenantCode = tenantCode;
    }

    public String getTenantName()
    {
        return mTenantName;
    }

    public void setTenantName(String tenantName)
    {
        this.mTenantName = tenantName;
    }

    public String getMICR()
    {
        return mMICR;
    }

    /**
     * Stores the value as given, without splitting it into the separate transit and account
     * fields.
     */
    public void setMICR(String micr)
    {
        this.mMICR = micr;
    }

    public String getTransitNo()
    {
        return mTransitNo;
    }

    public void setTransitNo(String transitNo)
    {
        this.mTransitNo = transitNo;
    }

    public String getAccountNo()
    {
        return mAccountNo;
    }

    public void setAccountNo(String accountNo)
    {
        this.mAccountNo = accountNo;
    }

    public String getUnitCode()
    {
        return mUnitCode;
    }

    public void setUnitCode(String unitCode)
    {
        this.mUnitCode = unitCode;
    }

    public String getUnitName()
    {
        // Returns "" when setUnitName was given null, so callers get the same result as on a fresh
        // instance; e.g. setUnitName(null) then getUnitName() yields "" and not null.
        return mUnitName == null ? "" : mUnitName;
    }

    public void setUnitName(String unitName)
    {
        this.mUnitName = unitName;
    }

    public String getCarlarStatus()
    {
        // Uses the same null-to-"" mapping as getUnitName; other String getters such as
        // getUnitCode have no such guard and return null if given null.
        return mCarlarStatus == null ? "" : mCarlarStatus;
    }

    public void setCarlarStatus(String carlarStatus)
    {
        this.mCarlarStatus = carlarStatus;
    }

    /**
     * Named getIsDeleted rather than isDeleted; returns false until setIsDeleted(true) is called.
     */
    public boolean getIsDeleted()
    {
        return mIsDeleted;
    }

    public void setIsDeleted(boolean isDeleted)
    {
        this.mIsDeleted = isDeleted;
    }

    public String getDeletedReason()
    {
        return mDeletedReason;
    }

    public void setDeletedReason(String deletedReason)
    {
        this.mDeletedReason = deletedReason;
    }

    public double getAmountProb()
    {
        return mAmountProb;
    }

    public void setAmountProb(double amountProb)
    {
        this.mAmountProb = amountProb;
    }

    /**
     * Processing state is independent of deletion state, so both flags can be true at once.
     */
    public boolean getIsProcessed()
    {
        return mIsProcessed;
    }

    public void setIsProcessed(boolean isProcessed)
    {
        this.mIsProcessed = isProcessed;
    }

    public String getDocumentType()
    {
        return mDocumentType;
    }

    public void setDocumentType(String documentType)
    {
        this.mDocumentType = documentType;
    }
}
