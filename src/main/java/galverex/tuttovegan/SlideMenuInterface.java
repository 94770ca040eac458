/*
 * Holds the single callback SideMenuFragment implements to receive clicked item ids.
 */
package galverex.tuttovegan;

public interface SlideMenuInterface {
	public interface OnSlideMenuItemClickListener {
		void onSlideMenuItemClick(int itemId);
	}
}
