package com.evtavel.family.shopping;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Screen that adds one item to a shopping list. Started by ShoppingListActivity for RC_ADD_ITEM, it
 * posts cmd=a_additem through ShoppingListIntentService and finishes with Activity.RESULT_OK once
 * the server has stored the item, or with ShoppingListActivity.RESULT_EXCEPTION when the request
 * fails. Back leaves it with RESULT_CANCELED.
 */
public class AddItemActivity extends AppCompatActivity {

    private static final String CLASS_TAG = AddItemActivity.class.getSimpleName();

    public static final String EXTRA_DATA_LIST_ID = "com.evtavel.family.shopping.extra.LISTID";
    public static final String EXTRA_DATA_UNIT_MAP = "com.evtavel.family.shopping.extra.UNITMAP";
    private String idToken;
    private int listId;
    private EditText nameText;
    private EditText quantityText;
    private Spinner unitSpinner;
    /**
     * The unit ids in the order of the spinner's entries; empty when no unit map came.
     */
    private List<Integer> unitIds = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(CLASS_TAG,"onCreate");
        setContentView(R.layout.activity_add_item);

        nameText = findViewById(R.id.add_item_name);
        quantityText = findViewById(R.id.add_item_quantity);
        unitSpinner = findViewById(R.id.add_item_unit);

        Intent intent = getIntent();
        idToken = intent.getStringExtra(ShoppingListActivity.EXTRA_DATA_ID_TOKEN);
        listId = intent.getIntExtra(EXTRA_DATA_LIST_ID, 0);
        // Absent when the units had not arrived yet; then there is nothing to pick.
        HashMap<Integer,String> unitMap = (HashMap<Integer,String>) intent.getSerializableExtra(EXTRA_DATA_UNIT_MAP);
        List<String> unitNames = new ArrayList<String>();
        if (unitMap != null) {
            unitIds.addAll(unitMap.keySet());
            Collections.sort(unitIds);
            for (Integer unitId : unitIds) {
                unitNames.add(unitMap.get(unitId));
            }
        }
        ArrayAdapter<String> unitAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, unitNames);
        unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitSpinner.setAdapter(unitAdapter);

        findViewById(R.id.add_item_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addItem();
            }
        });
        Log.i(CLASS_TAG,"onCreate ended");
    }

    /**
     * Posts cmd=a_additem with listid and name, and quantity, unitid and idToken when there are
     * any. The reply arrives in onActivityResult as RC_ADD_ITEM.
     */
    private void addItem() {
        Log.i(CLASS_TAG,"addItem");
        HashMap<String,String> postData = new HashMap<String,String>();
        if (idToken != null) {
            postData.put("idToken",idToken);
        }
        postData.put("cmd","a_additem");
        postData.put("listid",Integer.toString(listId));
        postData.put("name",nameText.getText().toString());
        String quantity = quantityText.getText().toString();
        if (quantity.length() > 0) {
            postData.put("quantity",quantity);
        }
        int unitPosition = unitSpinner.getSelectedItemPosition();
        if (unitPosition >= 0 && unitPosition < unitIds.size()) {
            postData.put("unitid",Integer.toString(unitIds.get(unitPosition)));
        }
        PendingIntent resultPendingIntent = createPendingResult(ShoppingListActivity.RC_ADD_ITEM,new Intent(),0);
        ShoppingListIntentService.startActionAddItem(this.getApplicationContext(), resultPendingIntent,
                getResources().getText(R.string.server_url).toString(), postData);
        Log.i(CLASS_TAG,"addItem ended");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        Log.i(CLASS_TAG,"onActivityResult");
        switch (resultCode) {
            // The service's codes: ShoppingListIntentService.RESULT_OK is 0, not Activity.RESULT_OK.
            case ShoppingListIntentService.RESULT_OK:
                setResult(RESULT_OK);
                finish();
                break;
            case ShoppingListIntentService.RESULT_FAIL:
                // The server refused the item: its message shows and the screen stays for a
                // correction.
                WebServerResponse webServerResponse = data.getParcelableExtra(ShoppingListIntentService.RESULT_EXTRA);
                Snackbar.make(findViewById(R.id.addItemCoordinator),
                        webServerResponse.getMessage() != null ? webServerResponse.getMessage()
                                : "Return code from server for add item was "+webServerResponse.getReturnCode(),
                        Snackbar.LENGTH_LONG).show();
                break;
            default:
                Log.e(CLASS_TAG,"onActivityResult add item failed with "+resultCode);
                setResult(ShoppingListActivity.RESULT_EXCEPTION);
                finish();
                break;
        }
        Log.i(CLASS_TAG,"onActivityResult ended");
    }
}
