/*
 * Saves and looks up climm records in the provider's clims table, where each record is a name and
 * a type string plus its row id. Both lookups return a new Climm whose fields stay null and 0 when
 * nothing matches. Columns are read by their position in the projection.
 */
package cz.dratemex.ihcma.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

public class ClimmMeta implements BaseColumns {
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.elko.climmeta";

	public static final Uri CONTENT_URI = Uri
	.parse("content://cz.dratemex.ihcma.provider.databaseProvider/clims");

	  private static final String TYPE = "type";
	  private static final String NAME = "name";

	/**
	 * Insert new climm
	 */
	public static void insertClimm(ContentResolver resolver, Climm climm){

		ContentValues resultValues = new ContentValues();
		resultValues.put(NAME, climm.name);
		resultValues.put(TYPE, climm.type);		
				
		resolver.insert(CONTENT_URI, resultValues);
	}
	
	  public static Climm getClimm(ContentResolver resolver,
		      String Name) {

		    Cursor cursor = resolver.query(CONTENT_URI,
		        new String[] { NAME, TYPE, BaseColumns._ID}, NAME + "=?", new String[] { String.valueOf(Name) },
		        null);
		    // If several rows share the name, only the first is copied.
		    Climm climm = new Climm();
		    try {
		      if (cursor.moveToFirst()) {
		        climm.name = cursor.getString(0);
		        climm.type = cursor.getString(1);
		        climm.id = cursor.getInt(2);
		      }
		    } finally {
		      cursor.close();
		    }

		    return climm;
		  }
	  
	  public static Climm getClimm(ContentResolver resolver,
			      int Id) {

			    Cursor cursor = resolver.query(CONTENT_URI,
			        new String[] { NAME, TYPE, BaseColumns._ID}, BaseColumns._ID + "=" + Id, null,
			        null);
			    Climm climm = new Climm();
			    try {
			      if (cursor.moveToFirst()) {
			        climm.name = cursor.getString(0);
			        climm.type = cursor.getString(1);
			        climm.id = cursor.getInt(2);
			      }
			    } finally {
			      cursor.close();
			    }

			    return climm;
			  }
	
	public static void deleteAll(ContentResolver resolver) {
		resolver.delete(CONTENT_URI, null, null);
	}
	
	public static class Climm {
		public String name;
		public String type;
		public int id;
	}
	
}
