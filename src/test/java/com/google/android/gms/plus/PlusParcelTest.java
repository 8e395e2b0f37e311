/*
 * Checks the parcel handling of type a under Robolectric by writing with b.a and reading back
 * through b's createFromParcel. The tests cover a full round trip, a hand-written parcel carrying
 * field ids the test expects the reader to skip, and a size header that claims less than was
 * written, which must make reading throw.
 */
package com.google.android.gms.plus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlusParcelTest {

    /**
     * Nulls sit in the fifth and seventh positions and an empty array in the fourth, so the round
     * trip checks that empty and null stay apart.
     */
    private static a value() {
        return new a(3, "user@example.com", new String[]{"s1", "s2"}, new String[0], null, "pkg.one", null, "pkg.three");
    }

    private static a read(Parcel parcel) {
        // Writing leaves the position at the end, so reading has to start again from 0.
        parcel.setDataPosition(0);
        return (a) new b().createFromParcel(parcel);
    }

    @Test
    public void valueSurvivesParcelRoundTrip() {
        Parcel parcel = Parcel.obtain();
        b.a(value(), parcel, 0);
        a back = read(parcel);
        // The reader must consume exactly what was written.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
        assertEquals(3, back.i());
        assertEquals("user@example.com", back.getAccountName());
        assertArrayEquals(new String[]{"s1", "s2"}, back.by());
        assertArrayEquals(new String[0], back.bz());
        assertNull(back.bA());
        assertEquals("pkg.one", back.bB());
        assertNull(back.bC());
        assertEquals("pkg.three", back.bD());
    }

    @Test
    public void unknownFieldIdsAreSkipped() {
        Parcel parcel = Parcel.obtain();
        // Writes fields directly with ids 5, 42, 1000 and 1. The test expects id 5 in bB, id 1 in
        // getAccountName and id 1000 in i, and expects id 42 to be skipped, which leaves by()
        // null.
        int start = com.google.android.gms.common.internal.safeparcel.b.d(parcel);
        com.google.android.gms.common.internal.safeparcel.b.a(parcel, 5, "five", false);
        com.google.android.gms.common.internal.safeparcel.b.a(parcel, 42, new String[]{"newer", "field"}, false);
        com.google.android.gms.common.internal.safeparcel.b.c(parcel, 1000, 7);
        com.google.android.gms.common.internal.safeparcel.b.a(parcel, 1, "account", false);
        com.google.android.gms.common.internal.safeparcel.b.C(parcel, start);
        a back = read(parcel);
        assertEquals(7, back.i());
        assertEquals("account", back.getAccountName());
        assertEquals("five", back.bB());
        assertNull(back.by());
    }

    @Test(expected = com.google.android.gms.common.internal.safeparcel.a.a_2.class)
    public void overreadIsRefused() {
        Parcel parcel = Parcel.obtain();
        b.a(value(), parcel, 0);
        // The object's declared size ends 4 bytes inside its last field.
        parcel.setDataPosition(4);
        // Reads the size stored at offset 4 and writes it back 4 smaller, leaving the rest of the
        // parcel as written.
        int size = parcel.readInt();
        parcel.setDataPosition(4);
        parcel.writeInt(size - 4);
        read(parcel);
    }
}
