/*
 * Keeps one process-wide pair of check image strings, front and back, in a single eagerly created
 * instance; whatever was set last through getInstance() is what every later caller reads, and both
 * start as null.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

// A single class to store the two images, front and Back
public class CheckImageSingleton
{
    private String mCheckFrontImage;
    private String mCheckBackImage;

    private static final CheckImageSingleton instance = new CheckImageSingleton();

    public static CheckImageSingleton getInstance()
    {
        return instance;
    }

    public void setFrontImage(String frontImage)
    {
        this.mCheckFrontImage=frontImage;
    }

    public void setBackImage(String backImage)
    {
        this.mCheckBackImage=backImage;
    }

    public  String getFrontImage()
    {
        return mCheckFrontImage;
    }

    public String getBackImage()
    {
        return mCheckBackImage;
    }
}
