/*
 * Keeps a per-contact "selected" flag in three SQLite tables, chosen by list_id 0, 1 or 2, and a
 * recording-type string in the default shared preferences. Call getinstance first, because
 * loadrectype and saverectype read the context it stores. Every database method builds a
 * CallDbHelper from CallRecorderApp rather than from that context. isinlist reads a flag and, for
 * a userid with no row in the chosen table, seeds all three tables through addtolist. Errors are
 * printed and logged to Crashlytics rather than thrown, so callers get a quiet default.
 */
package com.zenrelix.callrecorder;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import lib.common.util.prefs.PrefsUtil;

public class ContactDbList {

    static final String rec_type_key = "rec_type";
      /**
       * Every getinstance call overwrites this with the application context, so the preference
       * methods always use the latest one passed in.
       */
      private static Context m_context;
      private static ContactDbList instance;

      /**
       * Creates the single shared instance on the first call and returns that same object on every
       * later call.
       */
      public static ContactDbList getinstance(Context cxt){
          m_context = cxt.getApplicationContext();
          if (instance == null){
              instance = new ContactDbList();
          }
          return instance;
      }

      /**
       * userid must parse as an int; a non-numeric id throws NumberFormatException, which is
       * caught and logged, and nothing is inserted. A list_id outside 0 to 2 inserts nothing.
       * Locking on this keeps an insert from interleaving with deleteLists.
       */
      public void addtolist(String userid, int list_id, int val){

          synchronized (this)
          {
              try
              {
                  int uiid = Integer.parseInt(userid);
                  SQLiteDatabase db = new CallDbHelper(CallRecorderApp.getInstance()).getDbInstance();
                  if (list_id == 0)
                  {
                      ContentValues initialValues = new ContentValues();
                      initialValues.put("userid", uiid);
                      initialValues.put("selected", val);
                      // The insert result is ignored; SQLiteDatabase.insert reports a failed row
                      // by returning -1, not by throwing.
                      db.insert("all_contact_list", null, initialValues);
                  } else if (list_id == 1)
                  {
                      ContentValues initialValues = new ContentValues();
                      initialValues.put("userid", uiid);
                      initialValues.put("selected", val);
                      db.insert("contact_contact_list", null, initialValues);

                  } else if (list_id == 2)
                  {
                      ContentValues initialValues = new ContentValues();
                      initialValues.put("userid", uiid);
                      initialValues.put("selected", val);
                      db.insert("unknown_contact_list", null, initialValues);
                  }
              } catch (Exception e)
              {
                  e.printStackTrace();
                  Crashlytics.logException(e);
              }
          }
      }

      /**
       * val is written into the SQL text as an int, while userid is bound as a string argument. A
       * list_id outside 0 to 2 changes nothing, and an unknown userid matches no row.
       */
      public void updateSelected(String userid, int list_id, int val)
      {
          try{
              SQLiteDatabase db = new CallDbHelper(CallRecorderApp.getInstance()).getDbInstance();
              if (list_id == 0){
                  String sql = "UPDATE all_contact_list SET selected = " + val + " WHERE userid = ?";
                  db.execSQL(sql, new Object[]{userid});

              } else if (list_id == 1){
                  String sql = "UPDATE contact_contact_list SET selected = " + val + " WHERE userid = ?";
                  db.execSQL(sql, new Object[]{userid});
              } else if (list_id == 2){
                  String sql = "UPDATE unknown_contact_list SET selected = " + val + " WHERE userid = ?";
                  db.execSQL(sql, new Object[]{userid});
              }
          }  catch (Exception e){
              e.printStackTrace();
              Crashlytics.logException(e);
          }
      }

      /**
       * Returns true when the stored flag is 1 and false when it is any other value. If no row
       * exists, the contact is seeded with defaults and the answer matches those defaults.
       */
      public boolean isinlist(String userid,int list_id){
          Cursor c = null;
            try{
                SQLiteDatabase db = new CallDbHelper(CallRecorderApp.getInstance()).getDbInstance();
                if (list_id == 0){

                    c= db.rawQuery("SELECT * FROM all_contact_list WHERE userid = ?",
                            new String[]{String.valueOf(userid)});

                } else if (list_id == 1){
                    c= db.rawQuery("SELECT * FROM contact_contact_list WHERE userid = ?",
                            new String[]{String.valueOf(userid)});
                } else if (list_id == 2){
                    c= db.rawQuery("SELECT * FROM unknown_contact_list WHERE userid = ?",
                            new String[]{String.valueOf(userid)});
                }

                // For a list_id outside 0 to 2, c is still null here; the NullPointerException is
                // caught and the method falls through to return false.
                if(c.getCount()>0)
                {
                    c.moveToFirst();
                    // Only the first matching row is read if a userid appears more than once.
                    int in = c.getInt(c.getColumnIndex("selected"));
                    if (in == 1){
                        return true;
                    } else {
                        return false;
                    }

                } else {
                    // Unknown contact: create default entries in all three lists
                    addtolist(userid,0,1);
                    addtolist(userid,1,1);
                    addtolist(userid,2,0);
                }
                // Reached only after seeding. Example: a new userid "42" queried with list_id 2
                // inserts selected values 1, 1 and 0 into the three tables and returns false; the
                // same query with list_id 0 returns true.
                if (list_id == 0 || list_id == 1){
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e){
                e.printStackTrace();
                Crashlytics.logException(e);
            } finally{
                if (c != null){
                    c.close();
                }
            }
        return false;
      }

      /**
       * True only when a row exists with selected = 0. A missing row gives false, and unlike
       * isinlist nothing is seeded.
       */
      public boolean isunchecked(String userid,int list_id){

          Cursor c = null;
          try{
              SQLiteDatabase db = new CallDbHelper(CallRecorderApp.getInstance()).getDbInstance();
              if (list_id == 0){

                  c= db.rawQuery("SELECT * FROM all_contact_list WHERE userid = ? AND selected = 0",
                          new String[]{String.valueOf(userid)});

              } else if (list_id == 1){
                  c= db.rawQuery("SELECT * FROM contact_contact_list WHERE userid = ? AND selected = 0",
                          new String[]{String.valueOf(userid)});

              } else if (list_id == 2) {
                  c= db.rawQuery("SELECT * FROM unknown_contact_list WHERE userid = ? AND selected = 0",
                          new String[]{String.valueOf(userid)});
              }
              // An invalid list_id leaves c null; the exception is caught and false is returned.
              if(c.getCount()>0){
                  return true;
              } else {
                  return false;
              }
          }  catch (Exception e){
              e.printStackTrace();
              Crashlytics.logException(e);
          } finally{
              if (c != null){
                  c.close();
              }
          }
          return false;
      }

      public String loadrectype(){
          String vrc;
          SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_context);
          // "999" is returned when no type has been saved yet.
          vrc = prefs.getString(rec_type_key, "999");
          return vrc;
      }

      public void saverectype(String vrc){
          SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_context);
          SharedPreferences.Editor editor = prefs.edit();
          editor.putString(rec_type_key, vrc);
          PrefsUtil.apply(editor);
      }
      /**
       * Removes every row but keeps the tables, so the next isinlist call for any userid seeds its
       * defaults again.
       */
      public void deleteLists(){
          synchronized (this)
          {
              try
              {
                  SQLiteDatabase db = new CallDbHelper(CallRecorderApp.getInstance()).getDbInstance();
                  db.delete("all_contact_list", null, null);
                  db.delete("contact_contact_list", null, null);
                  db.delete("unknown_contact_list", null, null);
              } catch (Exception e)
              {
                  e.printStackTrace();
                  Crashlytics.logException(e);
              }
          }
      }
}
