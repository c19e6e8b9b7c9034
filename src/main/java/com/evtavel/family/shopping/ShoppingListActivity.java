/*
 * Shows a shopping list fetched from a server and lets the user add items to it. On creation the
 * activity queues two requests with ShoppingListIntentService: one for the unit names and one for
 * the list. Each request carries a PendingIntent from createPendingResult, so the service's reply
 * comes back through onActivityResult under that request code. The list id the server returns is
 * kept and sent with later refreshes and with the add-item screen. A successful add triggers a
 * fresh list request, and a transport failure ends the activity with RESULT_EXCEPTION.
 */
package com.evtavel.family.shopping;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import java.util.HashMap;
import java.util.List;

public class ShoppingListActivity extends AppCompatActivity {

    private static final String CLASS_TAG = ShoppingListActivity.class.getSimpleName();
    /**
     * Set from the server_url string resource in onCreate before any request is sent; every
     * request made here posts to this address.
     */
    private static String urlStr;
    /**
     * Codes passed to setResult just before finish(): 101 when a list reply has no item list, and
     * 103 when the service reports a URL, I/O or TLS exception.
     */
    public static final int RESULT_WEB_VERIFY_FAILED = 100;
    public static final int RESULT_BUILD_ITEMLIST_FAILED = 101;
    public static final int RESULT_EXCEPTION = 103;
    /**
     * Request codes are used both for createPendingResult and for startActivityForResult, so
     * onActivityResult can tell the service's list and unit replies apart from the add-item
     * screen's result.
     */
    public static final int RC_GET_LIST = 1;
    public static final int RC_GET_UNITS = 2;
    public static final int RC_SHOP = 3;
    public static final int RC_ADD_ITEM = 4;

    //Constants for activity
    public static final String EXTRA_DATA_ID_TOKEN="com.evtavel.family.shopping.extra.IDTOKEN";
    public static final String EXTRA_DATA_EMAIL = "com.evtavel.family.shopping.extra.EMAIL";
    /**
     * Read in onCreate with a default of 1; the value 3 selects the shopping-row adapter the first
     * time a list arrives.
     */
    public static final String EXTRA_DATA_LIST_MODE = "com.evtavel.family.shopping.extra.MODE";
    private String idToken;
    private String clientEmail;
    private SwipeRefreshLayout pullToRefresh;
    private ListView listView;
    private ItemListAdapter itemListAdapter;
    /**
     * Starts at 0, and 0 is what the first list request sends; each good list reply replaces it
     * with the server's id, and that id goes to the add-item screen.
     */
    private int listId = 0;
    private Toolbar shoppingToolbar;
    private int listMode;
    /**
     * Stays null until a units reply with an OK return code arrives; the add-item intent includes
     * it only when it is set.
     */
    private HashMap<Integer,String> unitMap = null;


    /**
     * Passes the token, the current list id and, if already loaded, the unit map to
     * AddItemActivity; its result comes back as RC_ADD_ITEM.
     */
    private void startAddItemActivity(){
        Log.i(CLASS_TAG,"startAddItemActivity");
        Intent addItemIntent = new Intent(this,AddItemActivity.class);
        addItemIntent.putExtra(EXTRA_DATA_ID_TOKEN,idToken);
        addItemIntent.putExtra(AddItemActivity.EXTRA_DATA_LIST_ID, listId);
        if (unitMap != null) {
            addItemIntent.putExtra(AddItemActivity.EXTRA_DATA_UNIT_MAP,unitMap);
        }
        Log.d(CLASS_TAG,"startAddItemActivity starting AddItemActivity");
        // Checking resolveActivity first shows a snackbar instead of letting
        // startActivityForResult throw when no activity matches the intent.
        if (addItemIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(addItemIntent,RC_ADD_ITEM);
        }
        else {
            Log.e(CLASS_TAG,"startAddItemActivity cannot handle AddItemActivity");
            Snackbar.make(findViewById(R.id.shoppingListCoordinator),
                    R.string.message_add_item_activity_couldnt_start,
                    Snackbar.LENGTH_SHORT).show();
        }
        Log.i(CLASS_TAG,"startAddItemActivity ended");
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(CLASS_TAG,"onCreate");
        setContentView(R.layout.activity_shopping_list);

        shoppingToolbar = findViewById(R.id.shopping_toolbar);
        setSupportActionBar(shoppingToolbar);
        // getSupportActionBar is non-null here because the toolbar was installed on the line
        // above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        pullToRefresh = findViewById(R.id.pulltorefresh);
        listView = findViewById(R.id.listview);
        Intent intent = getIntent();
        idToken = intent.getStringExtra(EXTRA_DATA_ID_TOKEN);
        Log.i(CLASS_TAG,"onCreate idToken="+(idToken != null ? "present" : "null"));
        clientEmail = intent.getStringExtra(EXTRA_DATA_EMAIL);
        Log.i(CLASS_TAG,"onCreate clientEmail="+clientEmail);
        listMode = intent.getIntExtra(EXTRA_DATA_LIST_MODE, 1);

        // Must be set before the two requests below, since both pass urlStr to the service.
        urlStr = getResources().getText(R.string.server_url).toString();
        Log.i(CLASS_TAG,"onCreate creating PendingIntent");
        // The reply to this PendingIntent reaches onActivityResult with requestCode RC_GET_UNITS
        // and the service's result code.
        PendingIntent resultPendingIntent = createPendingResult(RC_GET_UNITS,new Intent(),0);

        // The token is added only when the caller supplied one; "cmd" names the server operation.
        HashMap<String,String> postData = new HashMap<String,String>();
        if (idToken != null) {
            postData.put("idToken",idToken);
        }
        postData.put("cmd","a_getunits");
        ShoppingListIntentService.startActionGetUnits(this.getApplicationContext(),
                resultPendingIntent, urlStr, postData);

        // Queued after the units request, so both replies are pending at once; each is routed by
        // its own request code.
        refresh();

        // The pull gesture repeats the same list request that onCreate issued.
        pullToRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refresh();
                    }
                }
        );


        FloatingActionButton fabAdd = findViewById(R.id.fab);
        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startAddItemActivity();
            }
            }
        );

        Log.i(CLASS_TAG,"onCreate ended");
    }


    @Override
    protected void onStart() {
        super.onStart();
        Log.d(CLASS_TAG,"onStart");

        Log.d(CLASS_TAG,"onStart ended");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(CLASS_TAG,"onStop");
        Log.d(CLASS_TAG,"onStop ended");
    }

    /**
     * Shows the spinner and asks the service for the list; nothing is drawn here, because
     * handleRefreshShoppingListResult applies the reply later.
     */
    private void refresh() {
        Log.i(CLASS_TAG,"refresh");

        pullToRefresh.setRefreshing(true);

        Log.i(CLASS_TAG,"refresh creating PendingIntent");
        PendingIntent resultPendingIntent = createPendingResult(RC_GET_LIST,new Intent(),0);

        HashMap<String,String> postData = new HashMap<String,String>();
        // Sends the current id; e.g. after a reply for list 7 the map holds listid=7,
        // cmd=a_getlist and, if present, idToken.
        postData.put("listid",Integer.toString(listId));
        if (idToken != null) {
            postData.put("idToken",idToken);
        }
        postData.put("cmd","a_getlist");
        ShoppingListIntentService.startActionGetList(this.getApplicationContext(),
                resultPendingIntent, urlStr, postData);
        Log.i(CLASS_TAG,"refresh ended");
    }

    /**
     * Applies a list reply. A non-OK return code shows snackbars and leaves the current list as it
     * is; an OK code updates the id, the title and the rows, or ends the activity when the reply
     * has no item list.
     */
    private void handleRefreshShoppingListResult(Intent data) {
        Log.d(CLASS_TAG,"handleRefreshShoppingListResult");

        pullToRefresh.setRefreshing(true);
        int listId;
        String listName = "";
        List<ShoppingItem> itemList;

        WebServerResponse webServerResponse = data.getParcelableExtra(ShoppingListIntentService.RESULT_EXTRA);
        Log.d(CLASS_TAG,"handleRefreshShoppingListResult result:"+webServerResponse.getResult()+
                ", message:"+webServerResponse.getMessage()+" listName:"+webServerResponse.getListName());

        // Two snackbars can be shown in a row, the return code first and then the server's message
        // when it has one.
        if (webServerResponse.getReturnCode() != WebServerResponse.RETURN_CODE_OK) {
            Snackbar.make(findViewById(R.id.shoppingListCoordinator),
                    "Return code from server for refresh was "+webServerResponse.getReturnCode(),
                    Snackbar.LENGTH_LONG).show();
            if (webServerResponse.getMessage() != null) {
                Snackbar.make(findViewById(R.id.shoppingListCoordinator),
                        webServerResponse.getMessage(),
                        Snackbar.LENGTH_LONG).show();
            }
        }
        else {
            listId = webServerResponse.getListId();
            if (this.listId != listId) {
                // record the new list id so an add will add to the correct list
                this.listId = listId;
            }

            listName = webServerResponse.getListName();

            // An empty or missing name falls back to the default title resource.
            if (listName != null && listName.length()>0) {
                shoppingToolbar.setTitle(listName);
            } else {
                shoppingToolbar.setTitle(R.string.title_activity_shopping_list);
            }

            itemList = webServerResponse.getItemList();

            if (itemList != null) {
                // The adapter is built once and then refilled with setNewList, so the row layout
                // and adapter class chosen by listMode stay fixed for the life of the activity.
                if (itemListAdapter == null) {
                    // mode 3 is the shopping mode
                    if (listMode == 3) {
                        itemListAdapter = new ItemListShoppingAdapter(this, R.layout.listview_shop_row, listId, listName, itemList);
                    }
                    else {
                        itemListAdapter = new ItemListAdapter(this, R.layout.listview_list_row, listId, listName, itemList);
                    }
                    listView.setAdapter(itemListAdapter);
                } else {
                    itemListAdapter.setNewList(listId, listName, itemList);
                }
            } else {
                // Without an item list the activity closes with code 101; the snackbar is shown
                // just before finish().
                setResult(RESULT_BUILD_ITEMLIST_FAILED);
                if (webServerResponse.getMessage() != null) {
                    Snackbar.make(findViewById(R.id.shoppingListCoordinator),
                            webServerResponse.getMessage(),
                            Snackbar.LENGTH_LONG).show();
                }
                finish();
            }
        }
        // Reached on both branches, so the spinner turned on by refresh() stops when a reply has
        // been handled.
        pullToRefresh.setRefreshing(false);

        Log.d(CLASS_TAG,"handleRefreshShoppingListResult ended");
    }

    private void handleAddItemResult(Intent data){

    }


    /**
     * Stores the unit map from an OK units reply; otherwise it shows the return code and the
     * server's message, leaving unitMap unchanged.
     */
    private void handleGetUnitsResult(Intent data) {
        Log.d(CLASS_TAG,"handleGetUnitsResult");
        pullToRefresh.setRefreshing(true);

        WebServerResponse webServerResponse = data.getParcelableExtra(ShoppingListIntentService.RESULT_EXTRA);
        Log.d(CLASS_TAG,"handleGetUnitsResult result:"+webServerResponse.getResult()+
                ", message:"+webServerResponse.getMessage());

        if (webServerResponse.getReturnCode() != WebServerResponse.RETURN_CODE_OK) {
            Snackbar.make(findViewById(R.id.shoppingListCoordinator),
                    "Return code from server for get units was "+webServerResponse.getReturnCode(),
                    Snackbar.LENGTH_LONG).show();
            if (webServerResponse.getMessage() != null) {
                Snackbar.make(findViewById(R.id.shoppingListCoordinator),
                        webServerResponse.getMessage(),
                        Snackbar.LENGTH_LONG).show();
            }
        }
        else {
            unitMap = webServerResponse.getUnitMap();
        }
        Log.d(CLASS_TAG,"handleGetUnitsResult ended");
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        Log.i(CLASS_TAG,"onActivityResult");
        switch (requestCode) {
            case RC_GET_LIST:
            // RC_SHOP replies take the same path as list refreshes.
            case RC_SHOP:
                Log.i(CLASS_TAG,"onActivityResult RC_"+(requestCode==RC_GET_LIST?"GET":"SHOP")+"_LIST");
                switch (resultCode) {
                    // OK and FAIL replies both carry the response extra, so the handler reads it
                    // and checks the server's return code itself.
                    case ShoppingListIntentService.RESULT_OK:
                    case ShoppingListIntentService.RESULT_FAIL:
                        handleRefreshShoppingListResult(data);
                        break;
                    // Exception replies are sent with a code only and no response extra, so the
                    // activity logs the cause and closes with RESULT_EXCEPTION.
                    case ShoppingListIntentService.RESULT_MUE:
                        Log.e(CLASS_TAG,getResources().getText(R.string.status_invalid_url).toString());
                        setResult(RESULT_EXCEPTION);
                        finish();
                        break;
                    case ShoppingListIntentService.RESULT_IOE:
                        Log.e(CLASS_TAG,getResources().getText(R.string.status_io_exception).toString());
                        setResult(RESULT_EXCEPTION);
                        finish();
                        break;

                    case ShoppingListIntentService.RESULT_NSAE:
                        Log.e(CLASS_TAG,getResources().getText(R.string.status_tls_not_found).toString());
                        setResult(RESULT_EXCEPTION);
                        finish();
                        break;
                    case ShoppingListIntentService.RESULT_KME:
                        Log.e(CLASS_TAG,getResources().getText(R.string.status_key_management_exception).toString());
                        setResult(RESULT_EXCEPTION);
                        finish();
                        break;
                }
                break;
            case RC_GET_UNITS:
                Log.i(CLASS_TAG,"onActivityResult RC_GET_UNITS");
                switch (resultCode) {
                    case ShoppingListIntentService.RESULT_OK:
                    case ShoppingListIntentService.RESULT_FAIL:
                        handleGetUnitsResult(data);
                        break;
                    case ShoppingListIntentService.RESULT_MUE:
                        Log.e(CLASS_TAG,getResources().getText(R.string.status_invalid_url).toString());
                        setResult(RESULT_EXCEPTION);
                        finish();
                        break;
                    case ShoppingListIntentService.RESULT_IOE:
                        Log.e(CLASS_TAG,getResources().getText(R.string.status_io_exception).toString());
                        setResult(RESULT_EXCEPTION);
                        finish();
                        break;

                    case ShoppingListIntentService.RESULT_NSAE:
                        Log.e(CLASS_TAG,getResources().getText(R.string.status_tls_not_found).toString());
                        setResult(RESULT_EXCEPTION);
                        finish();
                        break;
                    case ShoppingListIntentService.RESULT_KME:
                        Log.e(CLASS_TAG,getResources().getText(R.string.status_key_management_exception).toString());
                        setResult(RESULT_EXCEPTION);
                        finish();
                        break;
                }
                break;
            case RC_ADD_ITEM:
                Log.i(CLASS_TAG,"onActivityResult RC_ADD_ITEM");
                switch (resultCode) {
                    // Here RESULT_OK and RESULT_CANCELED are the Activity constants set by
                    // AddItemActivity, not the service's codes.
                    case RESULT_OK:
                        Log.i(CLASS_TAG,"onActivityResult Add Item OK");
                        Snackbar.make(findViewById(R.id.shoppingListCoordinator),
                                R.string.message_item_added,
                                Snackbar.LENGTH_SHORT).show();
                        // Reloads the list so the new item appears.
                        refresh();
                        break;
                    case RESULT_CANCELED:
                        Log.i(CLASS_TAG,"onActivityResult Add Item Cancelled");
                        // nothing to do
                        break;
                    default:
                        Snackbar.make(findViewById(R.id.shoppingListCoordinator),
                                "Result code from add item activity was "+resultCode,
                                Snackbar.LENGTH_LONG).show();
                        break;
                }

        }
        Log.i(CLASS_TAG,"onActivityResult ended");
    }

}
