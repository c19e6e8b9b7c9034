package com.evtavel.family.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebServerResponseTest {

    private static final String LIST_REPLY = "[{\"result\":\"OK\",\"rc\":0,\"message\":\"OK\",\"listid\":1,"
            + "\"listname\":\"Family\",\"shoppinglist\":[{\"id\":3,\"name\":\"Milk\",\"quantity\":2.5,\"units\":\"l\"},"
            + "{\"id\":4,\"name\":\"Bread\"}],\"unitlist\":[{\"id\":2,\"name\":\"l\"}]}]";

    @Test
    public void bodiesThatAreNotTheExpectedJsonGiveDataParse() {
        for (String body : new String[] {"<html>Not found</html>", "[{\"rc\":\"zero\"}]",
                "[{\"rc\":0,\"shoppinglist\":[{\"id\":1,\"name\":\"Milk\",\"quantity\":\"two\"}]}]"}) {
            WebServerResponse response = new WebServerResponse(body);
            assertEquals(body, WebServerResponse.RESULT_CODE_DATAPARSE, response.getReturnCode());
            assertNull(body, response.getItemList());
        }
    }

    @Test
    public void responseSurvivesAParcel() {
        Parcel parcel = Parcel.obtain();
        new WebServerResponse(LIST_REPLY).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        WebServerResponse response = WebServerResponse.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(WebServerResponse.RETURN_CODE_OK, response.getReturnCode());
        assertEquals("OK", response.getResult());
        assertEquals(1, response.getListId());
        assertEquals("Family", response.getListName());
        assertEquals("l", response.getUnitMap().get(2));
        ShoppingItem milk = response.getItemList().get(0);
        assertEquals(3, milk.getId());
        assertEquals(2.5, milk.getQuantity(), 0);
        assertEquals("l", milk.getUnits());
        ShoppingItem bread = response.getItemList().get(1);
        assertEquals("Bread", bread.getName());
        assertNull(bread.getQuantity());
        assertNull(bread.getUnits());
    }
}
