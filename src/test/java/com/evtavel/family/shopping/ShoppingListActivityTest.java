package com.evtavel.family.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import stubs.ShoppingServer;

/**
 * The jobs of the list screen, through the real activities and service over HTTPS to the server
 * stand-in. The tests do the host's part: they run each started service and hand a finished
 * activity's result to its caller.
 */
@RunWith(RobolectricTestRunner.class)
public class ShoppingListActivityTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private ShoppingServer server;

    @Before
    public void startServer() throws Exception {
        server = new ShoppingServer();
        server.start(ShoppingServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void launcherOpensTheListAndAsksForUnitsAndList() {
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        assertEquals(ShoppingListActivity.class.getName(), launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(ShoppingListActivity.class, launch).setup().get();
        assertNotNull(activity.findViewById(R.id.shopping_toolbar));
        assertNotNull(activity.findViewById(R.id.listview));
        assertNotNull(activity.findViewById(R.id.fab));
        assertEquals("a_getunits", postData(shadowOf(application).getNextStartedService()).get("cmd"));
        Map<String, String> getList = postData(shadowOf(application).getNextStartedService());
        assertEquals("a_getlist", getList.get("cmd"));
        assertEquals("0", getList.get("listid"));
    }

    @Test
    public void showsTheRowsAndTheListName() {
        addOnServer("Milk", "2", "2");
        addOnServer("Bread", null, null);
        Activity activity = launch(1);
        assertEquals(List.of("Milk 2 l", "Bread"), rows(activity));
        assertEquals("Family", ((Toolbar) activity.findViewById(R.id.shopping_toolbar)).getTitle());
        assertNull(((ListView) activity.findViewById(R.id.listview)).getChildAt(0).findViewById(R.id.item_ticked));
    }

    @Test
    public void pullToRefreshShowsTheNewItem() {
        addOnServer("Milk", "2", "2");
        Activity activity = launch(1);
        addOnServer("Eggs", "6", "1");
        pullToRefresh(activity);
        assertEquals(List.of("Milk 2 l", "Eggs 6 pcs"), rows(activity));
    }

    @Test
    public void shoppingModeKeepsATickWithItsItem() {
        addOnServer("Milk", "2", "2");
        addOnServer("Bread", null, null);
        Activity activity = launch(3);
        ListView listView = activity.findViewById(R.id.listview);
        ((CheckBox) listView.getChildAt(1).findViewById(R.id.item_ticked)).performClick();
        addOnServer("Eggs", "6", "1");
        pullToRefresh(activity);
        assertEquals(List.of("Milk 2 l", "Bread", "Eggs 6 pcs"), rows(activity));
        List<Boolean> ticks = new ArrayList<>();
        for (int row = 0; row < listView.getChildCount(); row++) {
            ticks.add(((CheckBox) listView.getChildAt(row).findViewById(R.id.item_ticked)).isChecked());
        }
        assertEquals(List.of(false, true, false), ticks);
        // A recycled row shows the tick of the item it now shows, not of the one it showed.
        Adapter adapter = listView.getAdapter();
        View recycled = adapter.getView(2, listView.getChildAt(1), listView);
        assertFalse(((CheckBox) recycled.findViewById(R.id.item_ticked)).isChecked());
        assertTrue(((CheckBox) adapter.getView(1, recycled, listView).findViewById(R.id.item_ticked)).isChecked());
    }

    @Test
    public void addedItemShowsInTheList() {
        Activity activity = launch(1);
        activity.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult addIntent = shadowOf(activity).getNextStartedActivityForResult();
        Activity addItem = Robolectric.buildActivity(AddItemActivity.class, addIntent.intent).setup().get();
        ((EditText) addItem.findViewById(R.id.add_item_name)).setText("Milk");
        ((EditText) addItem.findViewById(R.id.add_item_quantity)).setText("2");
        ((Spinner) addItem.findViewById(R.id.add_item_unit)).setSelection(1);
        addItem.findViewById(R.id.add_item_button).performClick();
        runStartedServices();
        assertTrue(addItem.isFinishing());
        returnResult(activity, addIntent, addItem);
        assertTrue(shows(activity, "Item added"));
        runStartedServices();
        assertEquals(List.of("Milk 2 l"), rows(activity));
    }

    @Test
    public void refusedItemKeepsTheAddScreenAndBackChangesNothing() {
        Activity activity = launch(1);
        activity.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult addIntent = shadowOf(activity).getNextStartedActivityForResult();
        Activity addItem = Robolectric.buildActivity(AddItemActivity.class, addIntent.intent).setup().get();
        addItem.findViewById(R.id.add_item_button).performClick();
        runStartedServices();
        assertTrue(shows(addItem, "The item needs a name"));
        assertFalse(addItem.isFinishing());
        addItem.onBackPressed();
        returnResult(activity, addIntent, addItem);
        assertNull(shadowOf(application).getNextStartedService());
        assertTrue(server.answer(Map.of("cmd", "a_getlist", "listid", "0")).contains("\"shoppinglist\":[]"));
    }

    @Test
    public void serverRefusalShowsTheCodeAndMessage() {
        Activity activity = launch(1);
        HashMap<String, String> postData = new HashMap<>();
        postData.put("cmd", "a_getlist");
        postData.put("listid", "99");
        ShoppingListIntentService.startActionGetList(application,
                activity.createPendingResult(ShoppingListActivity.RC_GET_LIST, new Intent(), 0),
                activity.getString(R.string.server_url), postData);
        runStartedServices();
        assertTrue(shows(activity, "No such list"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void unreachableServerFinishesWithException() {
        server.stop();
        Activity activity = launch(1);
        assertTrue(activity.isFinishing());
        assertEquals(ShoppingListActivity.RESULT_EXCEPTION, shadowOf(activity).getResultCode());
    }

    private void addOnServer(String name, String quantity, String unitId) {
        Map<String, String> form = new HashMap<>();
        form.put("cmd", "a_additem");
        form.put("listid", "0");
        form.put("name", name);
        if (quantity != null) {
            form.put("quantity", quantity);
            form.put("unitid", unitId);
        }
        assertTrue(server.answer(form).contains("\"rc\":0"));
    }

    private Activity launch(int listMode) {
        Intent intent = new Intent(application, ShoppingListActivity.class)
                .putExtra(ShoppingListActivity.EXTRA_DATA_LIST_MODE, listMode);
        Activity activity = Robolectric.buildActivity(ShoppingListActivity.class, intent).setup().get();
        runStartedServices();
        return activity;
    }

    /** What Android does with a started service: runs it, and the reply reaches the activity. */
    private void runStartedServices() {
        Intent started;
        while ((started = shadowOf(application).getNextStartedService()) != null) {
            ShoppingListIntentService service = Robolectric.buildService(ShoppingListIntentService.class, started)
                    .create().startCommand(0, 1).get();
            shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** What Android does when an activity started for a result finishes. */
    private void returnResult(Activity caller, ShadowActivity.IntentForResult started, Activity finished) {
        shadowOf(caller).receiveResult(started.intent, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pullToRefresh(Activity activity) {
        SwipeRefreshLayout pullToRefresh = activity.findViewById(R.id.pulltorefresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pullToRefresh, "mListener")).onRefresh();
        runStartedServices();
    }

    private static Map<String, String> postData(Intent serviceIntent) {
        return (Map<String, String>) serviceIntent.getSerializableExtra("com.evtavel.family.shopping.extra.POSTDATA");
    }

    /** The rows on the screen, each as its texts joined by spaces. */
    private static List<String> rows(Activity activity) {
        ListView listView = activity.findViewById(R.id.listview);
        listView.measure(0, 0);
        listView.layout(0, 0, 480, 800);
        List<String> rows = new ArrayList<>();
        for (int row = 0; row < listView.getChildCount(); row++) {
            ViewGroup rowView = (ViewGroup) listView.getChildAt(row);
            rows.add(String.join(" ", texts(rowView, new ArrayList<>())).trim().replaceAll(" +", " "));
        }
        return rows;
    }

    private static boolean shows(Activity activity, String text) {
        return texts(activity.getWindow().getDecorView(), new ArrayList<>()).contains(text);
    }

    private static List<String> texts(View view, List<String> found) {
        if (view instanceof TextView && !(view instanceof CheckBox)) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int child = 0; child < ((ViewGroup) view).getChildCount(); child++) {
                texts(((ViewGroup) view).getChildAt(child), found);
            }
        }
        return found;
    }
}
