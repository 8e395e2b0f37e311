package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcel;

/**
 * Stand-in for Play services' SafeParcel writer, as plus/b.java calls it, on Android's Parcel:
 * an object is a marker int and a size int (filled in by C at the end) before its fields; each
 * field is its id int and a size int before its content, so a reader can skip ids it doesn't know.
 * A null value is left out unless writeNull asks for it.
 */
public class b {

    /** Opens an object; returns where its content starts. */
    public static int d(Parcel parcel) {
        parcel.writeInt(a.OBJECT);
        return open(parcel);
    }

    /** Closes the object or field whose content started at start by writing its size before it. */
    public static void C(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    public static void a(Parcel parcel, int id, String value, boolean writeNull) {
        if (value != null || writeNull) {
            int start = field(parcel, id);
            parcel.writeString(value);
            C(parcel, start);
        }
    }

    public static void a(Parcel parcel, int id, String[] value, boolean writeNull) {
        if (value != null || writeNull) {
            int start = field(parcel, id);
            parcel.writeStringArray(value);
            C(parcel, start);
        }
    }

    /**
     * An int field gets its own size int here; Play services packs the size 4 into the header int.
     */
    public static void c(Parcel parcel, int id, int value) {
        int start = field(parcel, id);
        parcel.writeInt(value);
        C(parcel, start);
    }

    private static int field(Parcel parcel, int id) {
        parcel.writeInt(id);
        return open(parcel);
    }

    private static int open(Parcel parcel) {
        parcel.writeInt(0);
        return parcel.dataPosition();
    }
}
