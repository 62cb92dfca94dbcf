/*
 * Queries the app's content provider through a ContentResolver after BibleData has prepared the
 * database and Robolectric has registered the provider under the app's authority. One test reads a
 * chapter's verses, and the other checks that an unknown path yields no cursor.
 */
package bible.ligne.audio.francais.courant.javelottattei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import helpers.BibleData;

@RunWith(RobolectricTestRunner.class)
public class NourricTraitsTest {
    private ContentResolver resolver;
    private NourricTraits provider;

    @Before
    public void setUp() {
        BibleData.getInstance(RuntimeEnvironment.getApplication()).prepare();
        Robolectric.setupContentProvider(NourricTraits.class, "bible.ligne.audio.francais.courant");
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        provider = NourricTraits.getInstance();
    }

    @Test
    public void versesComeFromTheSortOrderAndSelectionSlots() {
        // The book id goes in the sort-order argument and the chapter in the selection, so this
        // asks for book 1, chapter 3. Every row must carry those values, with verse numbers rising
        // 1, 2, 3 and so on with no gap.
        try (Cursor c = resolver.query(provider.versesUri, null, "3", null, "1")) {
            assertTrue(c.getCount() > 0);
            int previous = 0;
            while (c.moveToNext()) {
                assertEquals(1, c.getInt(c.getColumnIndexOrThrow("libro")));
                assertEquals(3, c.getInt(c.getColumnIndexOrThrow("capitulo")));
                int number = c.getInt(c.getColumnIndexOrThrow("numero"));
                assertEquals(previous + 1, number);
                previous = number;
            }
        }
    }

    @Test
    public void anUnknownPathAnswersNull() {
        assertNull(resolver.query(Uri.parse("content://bible.ligne.audio.francais.courant/other"),
                null, null, null, null));
    }
}
