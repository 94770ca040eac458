package galverex.tuttovegan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
*
* Questa classe genera la attivita' che consente di visualizzare 
* la lista degli ingredienti scelti dall'utente dalle ricette.
*
*/
public class ShoppingListActivity extends Activity{
	
	/**
	 * The helper is built with this activity as its Context before onCreate runs; it is reused for
	 * every query and update and closed after each list reload.
	 */
	private DatabaseHelper mydb = new DatabaseHelper(this);
	/**
	 * The six lists below are parallel: index i in each describes the same shopping-list row, so
	 * they must always be filled and replaced together.
	 */
	private ArrayList<String> ing_name =new ArrayList<String>(); 
	private ArrayList<String> ing_amount =new ArrayList<String>();
	private ArrayList<Integer> lista_id =new ArrayList<Integer>(); 
	private ArrayList<String> recipe_name =new ArrayList<String>();
	private ArrayList<Integer> recipe_id =new ArrayList<Integer>(); 
	private ArrayList<String> flaggot =new ArrayList<String>(); 
	/**
	 * Raw SQL ordering clause passed to the helper; it is kept so that every reload after a delete
	 * or restart keeps the sort the user chose.
	 */
	private String orderBy="ORDER BY ZNOME";
	String[] delete_choices;
	private ListView listview;
	private BaseAdapter myAdapter;
	private View footerView;
	private Button sortNameButton;
	private Button sortRecipeButton;
	/**
	 * While true, every row gets the "EDIT" marker instead of its stored flag, which switches its
	 * icon to a delete control.
	 */
	private Boolean isEditing=false;
	private Button user_menu_icon;
	AlertDialog.Builder ab;
    
	/**
	 * Creazione dell'interfaccia della attivita'.
	 */
	public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shopping_list);
        user_menu_icon = (Button) findViewById(R.id.user_menu_icon);
        TuttoveganTabWidget.openMenu(user_menu_icon);
        listview=(ListView)  findViewById(R.id.list);
        sortRecipeButton= (Button) findViewById(R.id.sortRecipeButton);
        sortNameButton= (Button) findViewById(R.id.sortNameButton);
        // The send footer closes the list; each reload shows or hides it.
        footerView = getLayoutInflater().inflate(R.layout.row_send_shopping, null);
        listview.addFooterView(footerView);
        myAdapter = new ListAdapter(this); 
        listview.setAdapter(myAdapter);
        // Must run after myAdapter is set and footerView is inflated, because updateListView
        // touches both.
        updateListView(orderBy);
        delete_choices = new String[]{
				"Elimina singolarmente",
				"Elimina tutti",
				"Annulla"
		};
        
    }
	
	/**
	 * Aggiornamento della lista.
	 * @param order	l'ordine della visualizzazione lista
	 */
	public void updateListView(String order){
		ing_name =new ArrayList<String>(); 
	    ing_amount =new ArrayList<String>();
	    lista_id =new ArrayList<Integer>(); 
	    recipe_name =new ArrayList<String>();
	    recipe_id =new ArrayList<Integer>();
	    flaggot =new ArrayList<String>(); 
	    // Column order assumed: 0 row id, 1 amount, 2 got flag, 3 recipe id, 4 ingredient name, 5
	    // recipe name.
	    Cursor shoppingCursor= mydb.getShoppingList(order);
	    while(shoppingCursor.moveToNext()){
	    	 lista_id.add(shoppingCursor.getInt(0));
	    	 ing_amount.add(shoppingCursor.getString(1));
	    	 if (isEditing){
	    		 flaggot.add("EDIT");
	    	 }
	    	 else{
	    	 flaggot.add(shoppingCursor.getString(2));
	    	 }
	    	 recipe_id.add(shoppingCursor.getInt(3));
	    	 ing_name.add(shoppingCursor.getString(4));
	    	 recipe_name.add(shoppingCursor.getString(5));
	    	 
	    }
	    mydb.close();
	    // With no rows the send footer is hidden; any row makes it visible.
	    if (lista_id.size()== 0){
	    	footerView.setVisibility(View.GONE);
	    }
	    else{
	    	footerView.setVisibility(View.VISIBLE);
	    }
	    myAdapter.notifyDataSetChanged();
	}
	
	
	/**
	 * Ordinamento della lista per nome ingrediente.
	 * @param v 	la vista della attivita'
	 */
	public void sortByName (View v){
		orderBy="ORDER BY ZNOME";
		updateListView(orderBy);
		 sortNameButton.setBackgroundColor(getResources().getColor(R.color.active_green));
	     sortNameButton.setTextColor(getResources().getColor(R.color.bianco));
		 sortRecipeButton.setBackgroundColor(getResources().getColor(R.color.bianco));
		 sortRecipeButton.setTextColor(getResources().getColor(R.color.nero)); 
	}
	
	
	/**
	 * Ordinamento della lista per ricetta.
	 * @param v 	la vista della attivita'
	 */
	public void sortByRecipe (View v){
		// Sorts by recipe first, then by ingredient name inside each recipe.
		orderBy="ORDER BY ZRICETTA,ZNOME";
		updateListView(orderBy);
	     sortRecipeButton.setBackgroundColor(getResources().getColor(R.color.active_green));
	     sortRecipeButton.setTextColor(getResources().getColor(R.color.bianco));
		 sortNameButton.setBackgroundColor(getResources().getColor(R.color.bianco));
		 sortNameButton.setTextColor(getResources().getColor(R.color.nero));
	}

	
	/**
	 * Finestra di dialogo di modifica lista: consente di decidere se modificare singolarmente
	 * o eliminare tutti gli elementi della lista.
	 * @param mV	la vista della attivita'
	 */
	public void editShoppingList(View mV){
		final View v = mV;
		Log.d("edit", ""+isEditing);
		if(isEditing){
			isEditing=false;
			updateListView(orderBy);
		}
		else{
			ab = new AlertDialog.Builder(ShoppingListActivity.this);
			ab.setTitle("");
			ab.setItems(delete_choices, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface d, int choice) {
					// Choice indexes follow delete_choices: 0 per-item delete, 1 delete all, 2
					// cancel.
					switch(choice){
						case 0:
							isEditing=true;
							updateListView(orderBy);
							break;
						case 1:
							clearAll(v);
							break;
						default:
							break;			
					}
				}
			});	
			ab.show();
		}
	}
	
	/**
	 * Funzione di gestione e accesso alla sottoattivita di aggiunta d ingredienti.
	 * @param v		la vista della attivita'
	 */
	public void addShoppingListItem(View v){
		Intent i = new Intent(this,AddShoppingListItemActivity.class);
		// Request code 1 is the one onActivityResult checks to confirm the addition.
		startActivityForResult(i, 1);
		
	}
	
	/**
	 * Cancella tutti gli elementi della lista della spesa.
	 * @param v		la vista della attivita'.
	 */
	public void clearAll(View v){
		final CharSequence yes= "Si";
		final CharSequence no= "No";
		final AlertDialog.Builder resultAlert = new AlertDialog.Builder(ShoppingListActivity.this);
		resultAlert.setTitle("Attenzione!");
		resultAlert.setMessage("Sei sicuro di voler cancellare tutti gli ingredienti dalla lista della spesa?");
		resultAlert.setIcon(R.drawable.icon_warning);
		resultAlert.setPositiveButton(yes,new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	mydb.deleteShoppingList();
		    	updateListView(orderBy);
		    }
		});

		resultAlert.setNegativeButton(no,new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    }
		});
		
		AlertDialog alert = resultAlert.create();
		alert.show();
		
	}
		
		
			
	/**
	 * Ricostruzione della lista in seguito al ripristino dell'attivita.
	 */
	protected void onRestart(){
		// The list is reloaded on return so rows added or changed elsewhere show up.
		updateListView(orderBy);
		super.onRestart();
	}
	
	
	/**
	 * Conferma all'utente l'avvenuta aggiunta al ritorno dall'aggiunta di ingredienti.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) 
		{
		// Only the add-item request is handled; the send-list request (2) gets no follow-up.
		case (1) : { // ADDITEM
			if (resultCode == Activity.RESULT_OK) {
				final CharSequence okButton= "OK";
				AlertDialog.Builder resultAlert = new AlertDialog.Builder(ShoppingListActivity.this);
		    	resultAlert.setTitle("TuttoVegan");
		    	resultAlert.setMessage("Aggiunto al carrello!");
		    	resultAlert.setNeutralButton(okButton,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
		    	});
		    	AlertDialog alert = resultAlert.create();
				alert.show();

			} 
			break;
			}
		}
	}
	
	
	/**
	 * Questa classe genera la lista della spesa mediante la costruzione di ListAdapter.
	 *
	 */
	public class ListAdapter extends BaseAdapter{

		
		public ListAdapter(Context context) {		        
		 }
		
		 @Override
		 public int getCount() {
		    // Row count comes from lista_id; the other parallel lists must have the same length or
		    // getView would go out of range.
		    return lista_id.size();
		 }

		 @Override
		 public Object getItem(int position) {
		    return null;
		 }

		 @Override
		 public long getItemId(int position) {
		    return 0;
		 }
		 
		 
		/**
		 * Il metodo che genera tutti i campi fissi e le funzionalita di ogni riga della lista.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			// Row views are recycled, so every listener and icon below is set again on each call
			// to overwrite the previous row's state.
			if (convertView == null) {
		        convertView = getLayoutInflater().inflate(R.layout.shopping_row, null);
		    }
			
			final int myposition=position;
			convertView.setClickable(true);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ImageView flaggot_view=(ImageView) v.findViewById(R.id.flaggot);
					// The toggle result decides the icon: 1 shows the "got" icon, anything else
					// the white one; the flaggot list follows, so a redrawn row keeps it.
					if(mydb.setFlaggot(lista_id.get(myposition))==1){	
						flaggot_view.setImageResource(R.drawable.get_icon);
						flaggot.set(myposition, "YES");
					}
					else {
						flaggot_view.setImageResource(R.drawable.got_white);
						flaggot.set(myposition, "NO");
					}
				}
			});
			
			ImageView flaggot_view=(ImageView) convertView.findViewById(R.id.flaggot);
			// Out of edit mode the icon has no listener of its own, so a tap on it toggles the row.
			flaggot_view.setOnClickListener(null);
			flaggot_view.setClickable(false);
			// Flag values: "YES" means already got, "EDIT" means edit mode, anything else means
			// not yet got.
			if (flaggot.get(position).equals("YES")){
		        flaggot_view.setImageResource(R.drawable.get_icon);
			}
			else if (flaggot.get(position).equals("EDIT")){
				flaggot_view.setImageResource(R.drawable.red_dot);
				// In edit mode the row stops toggling and only the red dot responds, opening a
				// delete confirmation.
				convertView.setClickable(false);
				flaggot_view.setClickable(true);
				flaggot_view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final CharSequence yes= "Si";
						final CharSequence no= "No";
						final AlertDialog.Builder resultAlert = new AlertDialog.Builder(ShoppingListActivity.this);
						resultAlert.setMessage("Sei sicuro di voler cancellare questo ingrediente?");
						resultAlert.setPositiveButton(yes,new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int which) {
						    	// Deletes by the database id captured for this position, then
						    	// reloads so the parallel lists stay aligned.
						    	mydb.deleteShoppingListItem(lista_id.get(myposition));
						    	updateListView(orderBy);
						    }
						});

						resultAlert.setNegativeButton(no,new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int which) {
						    }
						});
						
						AlertDialog alert = resultAlert.create();
						alert.show();
						
					}
				});
			}
			else{
				flaggot_view.setImageResource(R.drawable.got_white);
		    }
			
			TextView ing_name_view=(TextView) convertView.findViewById(R.id.ing_name); 
			ing_name_view.setText(ing_name.get(position));
			
			TextView recipe_name_view=(TextView) convertView.findViewById(R.id.recipe_name); 
			recipe_name_view.setText(recipe_name.get(position));
			
			TextView ing_amount_view=(TextView) convertView.findViewById(R.id.ing_amount); 
			ing_amount_view.setText(ing_amount.get(position));

			
			return convertView;
		}

	}

	
	/**
	 * funzione di gestione del pulsante di invio della lista.
	 * @param v		la vista della attivita'
	 */
	public void sendShoppingList(View v){
		
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/html");
		i.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
		i.putExtra(Intent.EXTRA_SUBJECT, "Il mio carrello da TuttoVegan");
			// Builds an HTML body with each ingredient in bold and its amount below, separated by
			// blank lines; with two items:
			// "<strong>A</strong><br>1<br><br><strong>B</strong><br>2".
			String mailText="";
			for(int j=0;j<lista_id.size();j++){
				if(mailText==""){
					mailText=mailText+"<strong>"+ing_name.get(j)+"</strong>";
				}
				else{
					mailText=mailText+"<br><br><strong>"+ing_name.get(j)+"</strong>";
				}
				mailText=mailText+"<br>"+ing_amount.get(j);
				}
		
		i.putExtra(Intent.EXTRA_TEXT, mailText);
		try {
		   // The chooser lets the user pick any app that handles ACTION_SEND with this type.
		   startActivityForResult(Intent.createChooser(i, "Invia mail..."), 2);
		} catch (ActivityNotFoundException ex) {
		    Toast.makeText(ShoppingListActivity.this, "Non ci sono client email installati", Toast.LENGTH_SHORT).show();
		}

	}

	

}
