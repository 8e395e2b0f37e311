package cz.dratemex.ihcma.async;

/**
 * Result kinds for data loading; noerror marks success.
 */
public enum DataErrors {
    connection, //nejde spojit
    parse,      //spatne naparsovana data z licu
    exportpub,  //nejsou to data export save
    general,     //obecna chyba programu
    noerror, //vsechno ok
    prepare,
    notFound, // nenašlo zařízení
    empty // chybějící data
}
