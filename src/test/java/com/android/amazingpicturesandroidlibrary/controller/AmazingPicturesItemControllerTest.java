/*
 * Checks that AmazingPicturesItemController.GetItems reads a JSON array of ten-element rows into
 * AmazingPicturesItem objects, taking each field by its position in the row. Two fixed rows serve
 * both tests. A malformed row and input that is not JSON show how much of the list survives.
 */
package com.android.amazingpicturesandroidlibrary.controller;

import com.android.amazingpicturesandroidlibrary.models.AmazingPicturesItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AmazingPicturesItemControllerTest {
    private static final String FIRST = "[\"http://h/1/full.jpg\",true,false,\"1\",\"http://h/s/1\",\"2026-06-01\",\"thumb.png\",\"/1/web.jpg\",\"http://h/1/\",\"/cache/tn1\"]";
    /**
     * SECOND gives its two flags as the strings "false" and "true" and leaves its last field
     * empty, and the test still expects them to be read as booleans.
     */
    private static final String SECOND = "[\"http://h/2/full.mp4\",\"false\",\"true\",\"2\",\"http://h/s/2\",\"2026-06-02\",\"t.png\",\"/2/web.jpg\",\"http://h/2/\",\"\"]";

    @Test
    public void readsEachItemsTenFieldsInOrder() {
        List<AmazingPicturesItem> items = AmazingPicturesItemController.GetItems("[" + FIRST + "," + SECOND + "]");

        assertEquals(2, items.size());
        AmazingPicturesItem first = items.get(0);
        assertEquals("http://h/1/full.jpg", first.getDownloadLink());
        assertTrue(first.getDownloadable());
        assertFalse(first.getShareable());
        assertEquals("1", first.getPhotoID());
        assertEquals("http://h/s/1", first.getShareLink());
        assertEquals("2026-06-01", first.getTakenDate());
        assertEquals("thumb.png", first.getThumbSize());
        assertEquals("/1/web.jpg", first.getWebSize());
        assertEquals("http://h/1/", first.getPreURL());
        assertEquals("/cache/tn1", first.getCacheLocation());
        assertFalse(items.get(1).getDownloadable());
        assertTrue(items.get(1).getShareable());
    }

    @Test
    public void keepsTheItemsBeforeABadElement() {
        // A two-element row between two good rows ends the read there, so only FIRST is kept and
        // SECOND is lost as well; input that is not JSON gives an empty list instead of an
        // exception.
        assertEquals(1, AmazingPicturesItemController.GetItems("[" + FIRST + ",[\"too\",\"short\"]," + SECOND + "]").size());
        assertEquals(0, AmazingPicturesItemController.GetItems("not json").size());
    }
}
