/*
 * Checks MetadataFetchTask.parse on the SHOUTcast status line. The first six comma-separated
 * fields become the numbers, and everything after the sixth comma, commas included, becomes the
 * song title with HTML entities decoded. A four-field line or an empty body gives null.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SHOUTcast 7.html status line: current,status,peak,max,unique,bitrate,song title. */
@RunWith(RobolectricTestRunner.class)
public class ShoutcastLineTest {
    @Test
    public void songTitleKeepsItsCommas() {
        ShoutcastMetadata m = MetadataFetchTask.parse("<html><body>2,1,3,32,4,128,Hymn 1, verses 1, 2 &amp; 3</body></html>");
        assertEquals(2, m.currentListeners);
        assertEquals(1, m.status);
        assertEquals(3, m.peakListeners);
        assertEquals(32, m.maxListeners);
        assertEquals(4, m.uniqueListeners);
        assertEquals(128, m.bitrate);
        assertEquals("Hymn 1, verses 1, 2 & 3", m.getSongTitle());
    }

    @Test
    public void shortOrEmptyLineIsNoStatusLine() {
        assertNull(MetadataFetchTask.parse("<html><body>2,1,3,32</body></html>"));
        assertNull(MetadataFetchTask.parse("<html><body></body></html>"));
    }

    @Test
    public void statusZeroIsAnOfflineServerNotTheEmptySentinel() {
        // A bare line with no HTML wrapper is parsed too; status 0 and an empty title still give a
        // new object, not the shared empty value.
        ShoutcastMetadata m = MetadataFetchTask.parse("0,0,0,32,0,0,");
        assertEquals(0, m.status);
        assertEquals("", m.getSongTitle());
        assertNotSame(ShoutcastMetadata.empty(), m);
    }
}
