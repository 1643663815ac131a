/*
 * Gives the app one SQLite database, CitySafe.db in its private storage, behind the handle db and
 * a single shared cursor c. The expected order is CopyDataBaseIfNeed, then OpenDataBase, then
 * queries and writes, then CloseDataBase. The query and write methods use db without a null check,
 * so before opening or after closing they either throw or, where they catch errors, return null.
 * Each query first closes any cursor still held in c, so the helper keeps at most one cursor open.
 * Reads look up cameralist and smsuserlist columns by name, while inserts, edits and deletes pass
 * their values as bound parameters.
 */
package com.syvetor.powermaxcontrol;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

/**
 * The Activity base class supplies the MODE_PRIVATE constant that OpenDataBase uses.
 */
public class DataBaseHelper extends Activity {
        
    
    Context ctx;
    /**
     * Null until OpenDataBase succeeds, and set back to null by CloseDataBase.
     */
    SQLiteDatabase db = null;
    /**
     * Every query method reuses this one cursor, closing any open one before it replaces it;
     * CloseDataBase closes it too.
     */
    Cursor c = null;
    
    /*CONSTRUCTOR*/
    public DataBaseHelper(MainActivity mainActivity) {
		ctx=mainActivity;
	}
	/*-------------------------------------------------copy Database--------------------------------------*/
	public void CopyDataBaseIfNeed(Context ctx){
		try{
			// The copy work is handed to DBClassHelper, and any exception it throws is logged and
			// dropped, so the caller always goes on to open the database.
			DBClassHelper dbclass = new DBClassHelper(ctx);
		   	  dbclass.copyDatabaseFile();
	     		}catch(Exception e) {
						 Log.d("citysafe", "CopyDataBaseIfNeed ERROR ");
						 e.printStackTrace();
						}	
	}
	
	/*-------------------------------------------------open Database--------------------------------------*/
	public void OpenDataBase(Context ctx){
		
		if (c != null && !c.isClosed()) {
            c.close();
        }
		Log.d("citysafe", "DB open");
		try{
			// openOrCreateDatabase creates an empty file when none exists, so a failed copy shows
			// up later as missing tables rather than here; if the open throws, db keeps its
			// previous value.
			db = ctx.openOrCreateDatabase("CitySafe.db", MODE_PRIVATE, null);
		   	  		}catch(Exception e) {
						 Log.d("citysafe", "Error DB open");
						 e.printStackTrace();
						}
		
	}
	
	/*-------------------------------------------------Close Database--------------------------------------*/
	public void CloseDataBase(Context ctx){
		
		try{
			if (c != null && !c.isClosed()) {
            	c.close();
           		  }
			// If db is already null this throws, and the catch only logs it, so a second close
			// produces just an error log.
			db.close();
			db=null;
			Log.d("citysafe", "Close Database");
		}catch(Exception e) {
							Log.d("citysafe", "Close Database Error");
							e.printStackTrace();
						}
	}
	
	/*******************************************************************
     * Get CameraName list (sql smsuserlist) 
     *******************************************************************/
    public ArrayList<String> SqlGetSmsUsersList() {
                    
    	Log.d("citysafe", "SqlGetCameraList");
    	
    	if (c != null && !c.isClosed()) {
            c.close();
        }
        /*------------------------------GET Camera LIST -------------------------------------*/
                    ArrayList<String> CameraListArray=new ArrayList<String>();
                    String SQL_COMMAND = "select * from smsuserlist";
                    // There is no try here, so a null db or a missing table throws to the caller.
                    // For an empty table, moveToFirst leaves the cursor after the last row, the
                    // loop never runs and an empty list is returned.
                    c = db.rawQuery(SQL_COMMAND, null );
                    c.moveToFirst();
                            
                        while (c.isAfterLast() == false) {
                                 int cindex = c.getColumnIndex("CameraName");
                                 Log.d("Syvetor", String.valueOf(c.getCount()));
                                 Log.d("Syvetor", "myindex=" + c.getString(0));
                                 // Each entry is the first column, a '-' and the CameraName
                                 // column; for example, a row whose first column is 3 and whose
                                 // CameraName is Gate gives "3-Gate".
                                 CameraListArray.add((c.getString(0))+'-'+c.getString(cindex));
                                c.moveToNext();
                                 }

                       c.close();
                       

        return CameraListArray;
    }
	
	
    
	/*******************************************************************
     * Get Camera param (sql cameralist) 
     *******************************************************************/
    public String SqlCameraParam(String ReturnField ,int CameraIndex) {
       	Log.d("mygate", "SqlCameraParam");
       	
       	  if (c != null && !c.isClosed()){
       		  c.close();
       		  Log.d("citysafe", "SqlCameraParam Clsoe Cursor");
       	  }
       
    	// CameraIndex is an int, so the number goes straight into the SQL text and rows are
    	// matched on myindex.
    	String SQL_COMMAND = "select * from cameralist where myindex = " + String.valueOf(CameraIndex);
        String sTempstring=null;
        try{   
        	// The cursor is kept in the field c, so the next query closes it if this one throws.
        	c = db.rawQuery(SQL_COMMAND, null );
       		            
       		// When no row matches, moveToFirst leaves the cursor unpositioned and the getString
       		// call throws, and the catch then returns null.
       		c.moveToFirst();
            int cindex = c.getColumnIndex(ReturnField);
            sTempstring=c.getString(cindex);
       		c.close();
       
        }catch(Exception e) {
			Log.d("citysafe", "SqlCameraParam ERROR");
			sTempstring=null;
			e.printStackTrace();
		 	}

		
        
         return sTempstring;
    }
    
  /*******************************************************************
   * Get CameraName Get param by pos
   ******************************************************************/
   public String SqlParamByPos(String ReturnField ,int pos) {
      	Log.d("citysafe", "SqlParamByPos");
      	if (c != null && !c.isClosed()){
     		  c.close();
     	  }
      	String SQL_COMMAND = "select * from cameralist";
      	String sTempstring=null;
      	
      	try{
            c = db.rawQuery(SQL_COMMAND, null ); 
      	 	c.moveToPosition(pos);
             int cindex = c.getColumnIndex(ReturnField);
             sTempstring = c.getString(cindex);
            c.close();
     	  }catch(Exception e) {
      					 Log.d("citysafe", "SqlParamByPos ERROR");
      					 sTempstring=null;
      					 e.printStackTrace();
      						}
        
                    
        return sTempstring;
   }
   
   /*******************************************************************
    * Get cameras count
    ******************************************************************/
    public int SqlParamGetCount() {
       
    	if (c != null && !c.isClosed()){
      		  c.close();
      	  	}
    
        
        String SQL_COMMAND = "select * from cameralist";
        c = db.rawQuery(SQL_COMMAND, null ); 
        return c.getCount();
    }
    
    
    /*******************************************************************
     * INSERT nEW camera to sql database
     *******************************************************************/
     public void SqlInsertNew(String CameraName,String Ip,String Port,String UserName,String Password,String gatedist,String mypath) {
         // gatedist is stored in the Type column and mypath in path. myindex is not listed here,
         // so its value comes from the table's own definition.
         String SQL_COMMAND = "INSERT INTO cameralist (CameraName, Ip,Port,UserName,Password,Type,path) VALUES (?,?,?,?,?,?,?)";
         Log.d("Syvetor", SQL_COMMAND);
         db.execSQL(SQL_COMMAND, new Object[]{CameraName,Ip,Port,UserName,Password,gatedist,mypath});
     }
     
     /*******************************************************************
      * Edit Camera in sql database
      *******************************************************************/
      public void SqlEditCamera(String index,String CameraName,String Ip,String Port,String UserName,String Password,String gatedist,String mypath) {
          // The seven column values are bound first and index last, matching the placeholder
          // order. SQLite column names ignore case, so Myindex is the same myindex column the
          // queries use. An index that matches no row changes nothing and raises no error.
          String SQL_COMMAND = "Update  cameralist set CameraName=?,Ip=?,Port=?,UserName=?,Password=?,Type=?,path=? where Myindex=?";
          Log.d("Syvetor", SQL_COMMAND);
          db.execSQL(SQL_COMMAND, new Object[]{CameraName,Ip,Port,UserName,Password,gatedist,mypath,index});
      }
      
      /*******************************************************************
       * Delete Camera in sql database
       *******************************************************************/
       public void SqlDeleteCamera(String index) {
           // Deleting an index that matches no row removes nothing and raises no error.
           String SQL_COMMAND = "Delete From cameralist where Myindex=?";
           Log.d("Syvetor", SQL_COMMAND);
           db.execSQL(SQL_COMMAND, new Object[]{index});
       }
    
  
    
}
