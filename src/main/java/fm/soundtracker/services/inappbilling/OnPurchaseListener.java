package fm.soundtracker.services.inappbilling;

/**
 * Told whether a purchase was saved on the server.
 */
public interface OnPurchaseListener {

	void onPurchaseSuccess();

	void onPurchaseError();
}
