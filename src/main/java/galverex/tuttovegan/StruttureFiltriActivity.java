/*
 * Shows the filter layout with the drawer; returnFiltro, used as a view click handler, finishes
 * with result -1 (RESULT_OK) and the clicked view's tag as the "filtro" extra.
 */
package galverex.tuttovegan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class StruttureFiltriActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.strutture_filtri);
    
    super.onCreateDrawer();
    
  }  

  public void returnFiltro(View v) {
    String filtro = v.getTag().toString();
    Intent i = new Intent();
    setResult(-1, i);
    i.putExtra("filtro",filtro);
    finish();
  }

}
