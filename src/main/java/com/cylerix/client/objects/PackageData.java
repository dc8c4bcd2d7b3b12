/*
 * Plain data holder with public fields and no behaviour; price is a string and quantity an int.
 */
package com.cylerix.client.objects;

public class PackageData
{
	public String	iId;
	public String	iAppStoreProductId;
	public int  	iQuantity;
	public String	iName;
	public String	iCurrencySymbol;
	public String	iPrice;
	public String	iCreditType;
	public String 	iCurrencyType;
}
