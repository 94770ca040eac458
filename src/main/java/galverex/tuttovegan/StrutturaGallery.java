/*
 * Pairs a numeric id with a list of photo strings; the constructor stores the given list itself,
 * not a copy.
 */
package galverex.tuttovegan;

import java.util.ArrayList;

public class StrutturaGallery {
	private int struttura_id;
	private ArrayList<String> foto=new ArrayList<String>();
	
	
	public StrutturaGallery(int struttura_id,ArrayList<String> foto) {
		super();
		this.struttura_id = struttura_id;
		this.foto=foto;
	}
	
	
}
