/*
 * Lists the purchasable store items as SKU strings with quantities; STATION_TEN is the only one.
 * valueForSKU maps a SKU back to its constant, returning null for anything else including null,
 * and getAll returns the shared set of SKUs that the static block fills.
 */
package fm.soundtracker.services.inappbilling;

import java.util.HashSet;
import java.util.Set;

/**
 *
 * Available items names to purchase.
 *
 */
public enum AmazonItemSKUS {


	STATION_TEN("fm.soundtracker.products.stations.ten", 1);

	private String sku;
	private int quantity;
	private static Set<String> SKUS = new HashSet<String>();

	AmazonItemSKUS(String sku, int quantity) {
		this.sku = sku;
		this.quantity = quantity;
	}

	public static AmazonItemSKUS valueForSKU(String sku){

		if(STATION_TEN.getSku().equals(sku)){
			return STATION_TEN;
		}

		return null;
	}

	public String getSku() {
		return sku;
	}

	public int getQuantity() {
		return quantity;
	}

	static {
		SKUS.add(STATION_TEN.getSku());
	}

	/**
	 * @return All item SKUs
	 */
	public static Set<String> getAll() {
		return SKUS;
	}

}
