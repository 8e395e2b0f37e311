package com.google.android.gms.plus;

/**
 * Stand-in for the Play services value that plus/b.java writes and reads: a version, an account
 * name, three string arrays and three strings, kept under the names b.java reads them by.
 */
public class a {
    private final int version;
    private final String accountName;
    private final String[] array2, array3, array4;
    private final String string5, string6, string7;

    public a(int version, String accountName, String[] array2, String[] array3, String[] array4,
             String string5, String string6, String string7) {
        this.version = version;
        this.accountName = accountName;
        this.array2 = array2;
        this.array3 = array3;
        this.array4 = array4;
        this.string5 = string5;
        this.string6 = string6;
        this.string7 = string7;
    }

    public int i() {
        return version;
    }

    public String getAccountName() {
        return accountName;
    }

    public String[] by() {
        return array2;
    }

    public String[] bz() {
        return array3;
    }

    public String[] bA() {
        return array4;
    }

    public String bB() {
        return string5;
    }

    public String bC() {
        return string6;
    }

    public String bD() {
        return string7;
    }
}
