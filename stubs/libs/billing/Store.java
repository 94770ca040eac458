package billing;

/**
 * Stand-in for the app store's billing service, which can't be had here: every purchase answers
 * unpaid, unless a test's own call has set the store to answer paid.
 */
public class Store {

	private static boolean paid = false;

	/** For tests only: makes the following purchases go through (true) or not (false). */
	public static void setPaid(boolean value) {
		paid = value;
	}

	/** Asks the store to buy the product; true when the purchase went through. */
	public static boolean purchase(String productId) {
		return paid;
	}
}
