/*
 * Mutable holder of one purchase's details, filled through setters; every field is a string, so
 * the price is kept as text rather than a number.
 */
package fm.soundtracker.services.inappbilling;

/**
 * A purchase as reported to Google Analytics e-commerce.
 */
public class GAInfo {

	private String orderid;
	private String price;
	private String affiliation;
	private String sku;
	private String productName;
	private String category;
	/**
	 * Private with no setter in this class, so every instance reports euros.
	 */
	private String currencyCode = "EUR";

	public String getOrderid() {
		return orderid;
	}

	public void setOrderid(String orderid) {
		this.orderid = orderid;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getAffiliation() {
		return affiliation;
	}

	public void setAffiliation(String affiliation) {
		this.affiliation = affiliation;
	}

	public void setSKU(String sku) {
		this.sku = sku;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}
}
