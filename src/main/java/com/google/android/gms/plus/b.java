/*
 * Writes and reads a parcelable value of type a as a list of numbered fields, and serves as its
 * Parcelable.Creator. The static method a writes the account name as field 1, the result of i() as
 * field 1000 and the values of by() through bD() as fields 2 to 7, all between the calls to d and
 * C. u reads the same ids back in any order they appear, and createFromParcel and newArray
 * delegate to u and U.
 */
package com.google.android.gms.plus;

import android.os.Parcel;
import android.os.Parcelable;

public class b implements Parcelable.Creator {
    /**
     * The int returned by d is kept and passed to C after the last field, so every field write has
     * to stay between these two calls.
     */
    static void a(a value, Parcel parcel, int flags) {
        int pos = com.google.android.gms.common.internal.safeparcel.b.d(parcel);
        com.google.android.gms.common.internal.safeparcel.b.a(parcel, 1, value.getAccountName(), false);
        com.google.android.gms.common.internal.safeparcel.b.c(parcel, 1000, value.i());
        com.google.android.gms.common.internal.safeparcel.b.a(parcel, 2, value.by(), false);
        com.google.android.gms.common.internal.safeparcel.b.a(parcel, 3, value.bz(), false);
        com.google.android.gms.common.internal.safeparcel.b.a(parcel, 4, value.bA(), false);
        com.google.android.gms.common.internal.safeparcel.b.a(parcel, 5, value.bB(), false);
        com.google.android.gms.common.internal.safeparcel.b.a(parcel, 6, value.bC(), false);
        com.google.android.gms.common.internal.safeparcel.b.a(parcel, 7, value.bD(), false);
        com.google.android.gms.common.internal.safeparcel.b.C(parcel, pos);
    }

    public a[] U(int size) {
        return new a[size];
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        return u(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return U(size);
    }

    public a u(Parcel parcel) {
        int end = com.google.android.gms.common.internal.safeparcel.a.c(parcel);
        String accountName = null;
        String[] array2 = null;
        String[] array3 = null;
        String[] array4 = null;
        String string5 = null;
        String string6 = null;
        String string7 = null;
        int version = 0;
        // Reads one header per pass until the position reaches the end offset from c, and
        // dispatches on the id taken from it. Ids 2 to 4 are read with w into string arrays, ids
        // 1, 5, 6 and 7 are read with l into strings, and any other id goes to the default branch.
        while (parcel.dataPosition() < end) {
            int header = com.google.android.gms.common.internal.safeparcel.a.b(parcel);
            int type = com.google.android.gms.common.internal.safeparcel.a.m(header);
            // Id 1000 skips the switch and reaches the version read below, while every other id
            // ends its pass with continue. Fields absent from the parcel keep their starting
            // values, so a parcel holding only ids 1 and 1000 yields an object whose arrays and
            // strings 5 to 7 are null.
            if (type != 1000) {
                switch (type) {
                    case 1:
                        accountName = com.google.android.gms.common.internal.safeparcel.a.l(parcel, header);
                        continue;
                    case 2:
                        array2 = com.google.android.gms.common.internal.safeparcel.a.w(parcel, header);
                        continue;
                    case 3:
                        array3 = com.google.android.gms.common.internal.safeparcel.a.w(parcel, header);
                        continue;
                    case 4:
                        array4 = com.google.android.gms.common.internal.safeparcel.a.w(parcel, header);
                        continue;
                    case 5:
                        string5 = com.google.android.gms.common.internal.safeparcel.a.l(parcel, header);
                        continue;
                    case 6:
                        string6 = com.google.android.gms.common.internal.safeparcel.a.l(parcel, header);
                        continue;
                    case 7:
                        string7 = com.google.android.gms.common.internal.safeparcel.a.l(parcel, header);
                        continue;
                    default:
                        com.google.android.gms.common.internal.safeparcel.a.b(parcel, header);
                        continue;
                }
            }
            version = com.google.android.gms.common.internal.safeparcel.a.f(parcel, header);
        }
        // The loop stops only once the position is at or past end, so this throws when the last
        // field read ran past the bound, with end in the message.
        if (parcel.dataPosition() != end) {
            throw new com.google.android.gms.common.internal.safeparcel.a.a_2("Overread allowed size end=" + end, parcel);
        }
        return new a(version, accountName, array2, array3, array4, string5, string6, string7);
    }
}
