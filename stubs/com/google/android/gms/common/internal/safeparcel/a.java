package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcel;

/**
 * Stand-in for Play services' SafeParcel reader, as plus/b.java calls it: reads what the writer b
 * wrote. A field header is the field's id; its size follows it, and each read ends at the declared
 * size, so unknown fields are skipped and a content longer than its size is refused.
 */
public class a {
    static final int OBJECT = 0x53504f42;

    public static class a_2 extends RuntimeException {
        public a_2(String message, Parcel parcel) {
            super(message + " (position " + parcel.dataPosition() + " of " + parcel.dataSize() + ")");
        }
    }

    /** Checks the object header; returns where the object's content ends. */
    public static int c(Parcel parcel) {
        if (parcel.readInt() != OBJECT) {
            throw new a_2("Expected object header", parcel);
        }
        int end = end(parcel);
        if (end > parcel.dataSize()) {
            throw new a_2("Size read is invalid end=" + end, parcel);
        }
        return end;
    }

    public static int b(Parcel parcel) {
        return parcel.readInt();
    }

    /**
     * Returns the header unchanged, as it holds only the id here; Play services masks the id from
     * its low 16 bits.
     */
    public static int m(int header) {
        return header;
    }

    public static String l(Parcel parcel, int header) {
        int end = end(parcel);
        String value = parcel.readString();
        check(parcel, end);
        return value;
    }

    public static String[] w(Parcel parcel, int header) {
        int end = end(parcel);
        String[] value = parcel.createStringArray();
        check(parcel, end);
        return value;
    }

    public static int f(Parcel parcel, int header) {
        int end = end(parcel);
        int value = parcel.readInt();
        check(parcel, end);
        return value;
    }

    /** Skips a field by its declared size. */
    public static void b(Parcel parcel, int header) {
        parcel.setDataPosition(end(parcel));
    }

    private static int end(Parcel parcel) {
        int size = parcel.readInt();
        if (size < 0) {
            throw new a_2("Negative size " + size, parcel);
        }
        return parcel.dataPosition() + size;
    }

    private static void check(Parcel parcel, int end) {
        if (parcel.dataPosition() > end) {
            throw new a_2("Overread allowed size end=" + end, parcel);
        }
        parcel.setDataPosition(end);
    }
}
