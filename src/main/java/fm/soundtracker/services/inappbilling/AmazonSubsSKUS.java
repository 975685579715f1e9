/*
 * Lists the subscription periods, each with its own SKU and a parent SKU that all four share.
 * getAll returns the shared set of the four period SKUs, filled in the static block after the
 * constants exist.
 */
package fm.soundtracker.services.inappbilling;

import java.util.HashSet;
import java.util.Set;

/**
 *
 * Available subscription names to purchase.
 *
 */
public enum AmazonSubsSKUS {


	PREMIUM_ONEMONTH("fm.soundtracker.subscription.onemonth", "fm.soundtracker.subscription"),
	PREMIUM_THREEMONTH("fm.soundtracker.subscription.threemonth", "fm.soundtracker.subscription"),
	PREMIUM_SIXMONTH("fm.soundtracker.subscription.sixmonth", "fm.soundtracker.subscription"),
	PREMIUM_ONEYEAR("fm.soundtracker.subscription.oneyear", "fm.soundtracker.subscription");

	private String sku;
	private String parentSku;
	private static Set<String> SKUS = new HashSet<String>();

	AmazonSubsSKUS(String sku, String parent) {
		this.sku = sku;
		this.parentSku = parent;
	}

	/**
	 * All four constants share the same parent SKU, so the first branch matches whenever any
	 * branch would, and a matching parent SKU always yields PREMIUM_ONEMONTH. Any other value,
	 * including null, yields null.
	 */
	public static AmazonSubsSKUS valueForParentSKU(String parentSKU){

		if(PREMIUM_ONEMONTH.getParentSku().equals(parentSKU)){
			return PREMIUM_ONEMONTH;
		}else if(PREMIUM_THREEMONTH.getParentSku().equals(parentSKU)){
			return PREMIUM_THREEMONTH;
		}else if(PREMIUM_SIXMONTH.getParentSku().equals(parentSKU)){
			return PREMIUM_SIXMONTH;
		}else if(PREMIUM_ONEYEAR.getParentSku().equals(parentSKU)){
			return PREMIUM_ONEYEAR;
		}

		return null;
	}

	public String getSku() {
		return sku;
	}

	public String getParentSku() {
		return parentSku;
	}

	static {
		// An enum constructor cannot reach the non-constant static SKUS field, so the set is
		// filled here, after every constant has been constructed.
		SKUS.add(AmazonSubsSKUS.PREMIUM_ONEMONTH.getSku());
		SKUS.add(AmazonSubsSKUS.PREMIUM_THREEMONTH.getSku());
		SKUS.add(AmazonSubsSKUS.PREMIUM_SIXMONTH.getSku());
		SKUS.add(AmazonSubsSKUS.PREMIUM_ONEYEAR.getSku());
	}

	/**
	 * @return All subscription SKUs
	 */
	public static Set<String> getAll() {
		return SKUS;
	}

}
