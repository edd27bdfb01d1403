/*
 * Builds GET query strings for monitored data and crowd-sourced data dumps and sends them through
 * the inherited sendGetRequest, returning the server's reply as a raw string. The constructor
 * checks the credentials and logs in once, so every later call runs on that login. Each query
 * method creates an instance of the given GoFlowData class by reflection to get its class id, and
 * reads the public CLASS_VERSION of its location and value classes. It then appends those to the
 * query and maps any failure to a GoFlowException.
 */
package com.dalrebex.revent.client;

import com.dalrebex.crowdsource.core.GoFlowException;
import com.dalrebex.crowdsource.data.FilterOp;
import com.dalrebex.crowdsource.data.GoFlowData;
import com.dalrebex.crowdsource.data.GoFlowLocation;
import com.dalrebex.crowdsource.data.GoFlowValue;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Vector;

public class ServerManagerClient extends EventClient {

	/**
	 * The checks run in order (appId, then user, then pwd), and only the first failing one is
	 * reported; empty strings count as invalid just like null.
	 */
	public ServerManagerClient(String goFlowServerUrl, String appId, String user, String pwd) throws GoFlowException {
		super (goFlowServerUrl);
		if (appId == null || appId.equals("") || !validId(appId)) 
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (appid must contain 4-30 characters a-z A-Z 0-9 _ + : -):" + appId);
		else if (user == null || user.equals("")) 
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (user): null or empty");
		else if (pwd == null || pwd.equals("")) 
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (pwd): null or empty");
		
		// The credentials are stored on the instance before the login attempt, so they are set
		// even when loginUser then fails.
		this.appId = appId;
		this.user = user;
		this.pwd = pwd;
		
		try {
			// loginUser takes user, pwd, appId in that order, unlike this constructor, so keep the
			// arguments aligned if either signature changes.
			this.loginUser(user, pwd, appId);
		} catch (Exception e) {
			// Any login exception is printed and replaced by LOGIN_ERROR with a fixed message, so
			// the cause shows up only in the stack trace output.
			e.printStackTrace();
			throw new GoFlowException(GoFlowException.LOGIN_ERROR, "Unable to log in");
		}
	}
	
   /**
    * Unlike the other query methods, this one does the reflection before validating locationId, so
    * a bad class is reported as OTHER_ERROR even when locationId is also invalid. A null reply
    * becomes OTHER_ERROR, while exceptions from sendGetRequest are not wrapped here.
    */
   public String getMonitoredData (String  locationId, int freshnessSec, Class<?> clazz) throws GoFlowException
	{
		/* clazz must be a subclass of GoFlowData */
		Integer locationVersion = null;
		String classId = null;
		Integer valueVersion = null;
		
		try {
			// newInstance needs an accessible no-argument constructor, and a null clazz throws
			// NullPointerException here; every such failure is rethrown below with only the
			// exception's message, which may be null.
			GoFlowData dataObject = (GoFlowData) clazz.newInstance();
			classId = dataObject.getClassId();
			
			Class<?> locationClazz = dataObject.locationClass();
			GoFlowLocation locationInstance = (GoFlowLocation) locationClazz.newInstance();
			// getField finds only public fields, inherited ones included. The cast to Integer
			// fails with ClassCastException if CLASS_VERSION is not an int or Integer.
			Field locationVersionField = locationClazz.getField("CLASS_VERSION");
			locationVersion =(Integer) locationVersionField.get(locationInstance);
			
			Class<?> dataClazz = dataObject.dataClass();
			GoFlowValue dataInstance = (GoFlowValue) dataClazz.newInstance();
			Field dataVersionField  = dataClazz.getField("CLASS_VERSION");
			valueVersion = (Integer) dataVersionField.get(dataInstance);
		} catch (Exception e) {
			throw new GoFlowException(GoFlowException.OTHER_ERROR, e.getMessage());
		}
		
		if (locationId == null || locationId.equals("") || !validId(locationId)) 
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (locationId must contain 4-30 characters a-z A-Z 0-9 _ + : -):" + locationId);
		else if (classId == null || classId.equals(""))
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (classId):" + classId);
		else if (freshnessSec < -1) 		freshnessSec = -1;
		else if (freshnessSec > 24*60*60) 	freshnessSec = 24*60*60;
		
		// locationId and classId go in unencoded; validId is the only check on locationId. With
		// freshness 60, valueVersion 2 and locationVersion 3 the query reads
		// ?freshness=60&locationId=loc1&dataType=<classId>&valueVersion=2&locationVersion=3.
		String requestStr = "?freshness=" + freshnessSec + "&locationId=" + locationId + "&dataType=" + classId ;
		if (valueVersion != null)
			requestStr += "&valueVersion=" + valueVersion;
		if (locationVersion != null)
			requestStr += "&locationVersion=" + locationVersion;
		
		String res = this.sendGetRequest("event/getMonitoredData", requestStr);
		if (res == null) {
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to get monitored data for " + requestStr);
		}
		return res;
	}

   /**
    * Variant taking a date range instead of freshness. The date strings are only checked for null
    * or empty and are sent URL-encoded.
    */
   public String getMonitoredData (String  locationId, String startDate, String endDate, Class<?> clazz) throws GoFlowException
   {
       /* clazz must be a subclass of GoFlowData */
       if (startDate == null || startDate.equals("")) 
           throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (startDate):" + startDate);
       
       else if (endDate == null || endDate.equals("")) 
           throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (endDate):" + endDate);
       
       else if (locationId == null || locationId.equals("") || !validId(locationId)) 
           throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (locationId must contain 4-30 characters a-z A-Z 0-9 _ + : -):" + locationId);
       
       else if (clazz == null )
           throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (clazz):" + clazz);

           // These stay null unless the reflection below completes far enough to set them.
           Integer locationVersion = null;
           String classId = null;
           Integer valueVersion = null;
           
          // Every exception here is swallowed. The versions stay null and are left out of the
          // query; a class that yields no classId is rejected just below.
          try {
              // A failure at any step leaves the later values null; for example, a missing
              // CLASS_VERSION on the location class also leaves valueVersion unset, because the
              // value class is never reached.
              GoFlowData dataObject = (GoFlowData) clazz.newInstance();
              classId = dataObject.getClassId();
              
              Class<?> locationClazz = dataObject.locationClass();
              GoFlowLocation locationInstance = (GoFlowLocation) locationClazz.newInstance();
              Field locationVersionField = locationClazz.getField("CLASS_VERSION");
              locationVersion =(Integer) locationVersionField.get(locationInstance);
              
              Class<?> dataClazz = dataObject.dataClass();
              GoFlowValue dataInstance = (GoFlowValue) dataClazz.newInstance();
              Field dataVersionField  = dataClazz.getField("CLASS_VERSION");
              valueVersion = (Integer) dataVersionField.get(dataInstance);
          } catch (Exception e) {
          }
          // This is the only check on clazz beyond null, and it also catches a class whose
          // getClassId returns null or an empty string.
          if (classId == null || classId.equals(""))
              throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (classId):" + classId);

       // Only the two dates are encoded, so "2020-01-01 10:00" is sent as 2020-01-01+10%3A00.
       String requestStr = "?startDate=" + encode(startDate) + "&endDate=" + encode(endDate) +"&locationId=" + locationId + "&dataType=" + classId ;
       if (valueVersion != null)
           requestStr += "&valueVersion=" + valueVersion;
       if (locationVersion != null)
           requestStr += "&locationVersion=" + locationVersion;
       
       // Both a null reply and any exception from sendGetRequest become OTHER_ERROR with the full
       // query in the message; the original cause is dropped.
       try {
           String res = this.sendGetRequest("event/getMonitoredData", requestStr);
           if (res == null) {
               throw new IOException("Unable to get monitored data for " + requestStr);
           }
           return res;
           
       } catch (Exception e) {
           throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to get monitored data for " + requestStr);
       }
    }
  
   
   /**
    * Overload with epoch-style long dates; each optional parameter can be switched off by the
    * caller. Send freshness 0 or less, or a negative date, to leave that parameter out. For
    * example, freshness 0, startDate 1000 and endDate -1 add only &startDate=1000.
    */
   public String getCSDataDumpSync (String  locationId, int freshness, long startDate, long endDate, Class<?> clazz) throws GoFlowException
   {
       /* clazz must be a subclass of GoFlowData */
       Integer locationVersion = null;
       String classId = null;
       Integer valueVersion = null;
          
  
      
      // Here the arguments are validated before the reflection, so an invalid locationId is
      // reported first.
      if (locationId == null || locationId.equals("") || !validId(locationId)) 
         throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (locationId must contain 4-30 characters a-z A-Z 0-9 _ + : -):" + locationId);
      else if (clazz == null )
         throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (clazz):" + clazz);
      
      try {
          GoFlowData dataObject = (GoFlowData) clazz.newInstance();
          classId = dataObject.getClassId();
          
          Class<?> locationClazz = dataObject.locationClass();
          GoFlowLocation locationInstance = (GoFlowLocation) locationClazz.newInstance();
          Field locationVersionField = locationClazz.getField("CLASS_VERSION");
          locationVersion =(Integer) locationVersionField.get(locationInstance);
          
          Class<?> dataClazz = dataObject.dataClass();
          GoFlowValue dataInstance = (GoFlowValue) dataClazz.newInstance();
          Field dataVersionField  = dataClazz.getField("CLASS_VERSION");
          valueVersion = (Integer) dataVersionField.get(dataInstance);
      } catch (Exception e) {
      }
      if (classId == null || classId.equals(""))
         throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (classId):" + classId);
      
      String requestStr = "?locationId=" + locationId + "&dataType=" + classId ;
      if (valueVersion != null)
         requestStr += "&valueVersion=" + valueVersion;
      if (locationVersion != null)
         requestStr += "&locationVersion=" + locationVersion;
      // Zero and negative freshness are both omitted, so there is no way to send freshness=0 or -1
      // through this method.
      if (freshness > 0)
         requestStr += "&freshness=" + freshness;
      // A date of 0 is still sent, because the test is >= 0.
      if (startDate >= 0)
         requestStr += "&startDate=" + startDate;
      if (endDate >= 0)
         requestStr += "&endDate=" + endDate;
      
      try {
         String res = this.sendGetRequest("event/getCSDataDumpSync", requestStr);
         if (res == null) {
            throw new IOException("Unable to get data dump for " + requestStr);
         }
         return res;
         
      } catch (Exception e) {
          throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to get data dump for " + requestStr);
      }
   }

   /**
    * Overload with string dates that sends to event/getCSDataDumpAsyncUrl, not the
    * event/getCSDataDumpSync endpoint used by the other two overloads of this name.
    */
   public String getCSDataDumpSync (String  locationId, int freshness, String startDate, String endDate, Class<?> clazz) throws GoFlowException
   {
       /* clazz must be a subclass of GoFlowData */
       Integer locationVersion = null;
       String classId = null;
       Integer valueVersion = null;
          
  
      
      if (locationId == null || locationId.equals("") || !validId(locationId)) 
         throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (locationId must contain 4-30 characters a-z A-Z 0-9 _ + : -):" + locationId);
      else if (clazz == null )
         throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (clazz):" + clazz);
      
      try {
          GoFlowData dataObject = (GoFlowData) clazz.newInstance();
          classId = dataObject.getClassId();
          
          Class<?> locationClazz = dataObject.locationClass();
          GoFlowLocation locationInstance = (GoFlowLocation) locationClazz.newInstance();
          Field locationVersionField = locationClazz.getField("CLASS_VERSION");
          locationVersion =(Integer) locationVersionField.get(locationInstance);
          
          Class<?> dataClazz = dataObject.dataClass();
          GoFlowValue dataInstance = (GoFlowValue) dataClazz.newInstance();
          Field dataVersionField  = dataClazz.getField("CLASS_VERSION");
          valueVersion = (Integer) dataVersionField.get(dataInstance);
      } catch (Exception e) {
      }
      if (classId == null || classId.equals(""))
         throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (classId):" + classId);
      
      String requestStr = "?locationId=" + locationId + "&dataType=" + classId ;
      if (valueVersion != null)
         requestStr += "&valueVersion=" + valueVersion;
      if (locationVersion != null)
         requestStr += "&locationVersion=" + locationVersion;
      if (freshness > 0)
         requestStr += "&freshness=" + freshness;
      // The date strings are URL-encoded, with no format check.
      if (startDate != null)
         requestStr += "&startDate=" + encode(startDate);
      // Only null omits a date; an empty string is still sent as &endDate= with no value.
      if (endDate != null)
         requestStr += "&endDate=" + encode(endDate);
      
      try {
         // The reply is returned as received; this method does not read or follow it.
         String res = this.sendGetRequest("event/getCSDataDumpAsyncUrl", requestStr);
         if (res == null) {
            throw new IOException("Unable to get data dump for " + requestStr);
         }
         return res;
         
      } catch (Exception e) {
          throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to get data dump for " + requestStr);
      }
   }

   
   /* A query value, URL-encoded so that characters such as '+', '&', ' ' or '"' reach the server. */
   private static String encode(String value) throws GoFlowException {
       // UTF-8 is a charset that every Java platform must support, so the catch only satisfies the
       // checked exception. encode("a b+c") returns a+b%2Bc, with the space becoming '+' as in
       // form encoding.
       try {
           return URLEncoder.encode(value, "UTF-8");
       } catch (UnsupportedEncodingException e) {
           throw new GoFlowException(GoFlowException.OTHER_ERROR, e.getMessage());
       }
   }

   /**
    * As a non-static inner class, each instance holds a reference to an enclosing
    * ServerManagerClient; its two fields are package-private.
    */
   public class FilterParam {
       String property;
       String value;
   }
   
   /**
    * Same query as the string-date dump overload, plus optional JSON filters, but sent to
    * event/getCSDataDumpSync. Null filters omit the parameter, while an empty Vector is still sent
    * as an encoded empty array, %5B%5D.
    */
   public String getCSDataDumpSync (String  locationId, int freshness, String startDate, String endDate, Vector<FilterOp> filters, Class<?> clazz) throws GoFlowException
   {
       /* clazz must be a subclass of GoFlowData */
       Integer locationVersion = null;
       String classId = null;
       Integer valueVersion = null;
          
  
      
      if (locationId == null || locationId.equals("") || !validId(locationId)) 
         throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (locationId must contain 4-30 characters a-z A-Z 0-9 _ + : -):" + locationId);
      else if (clazz == null )
         throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (clazz):" + clazz);
      
      try {
          GoFlowData dataObject = (GoFlowData) clazz.newInstance();
          classId = dataObject.getClassId();
          
          Class<?> locationClazz = dataObject.locationClass();
          GoFlowLocation locationInstance = (GoFlowLocation) locationClazz.newInstance();
          Field locationVersionField = locationClazz.getField("CLASS_VERSION");
          locationVersion =(Integer) locationVersionField.get(locationInstance);
          
          Class<?> dataClazz = dataObject.dataClass();
          GoFlowValue dataInstance = (GoFlowValue) dataClazz.newInstance();
          Field dataVersionField  = dataClazz.getField("CLASS_VERSION");
          valueVersion = (Integer) dataVersionField.get(dataInstance);
      } catch (Exception e) {
      }
      if (classId == null || classId.equals(""))
         throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (classId):" + classId);
      
      String requestStr = "?locationId=" + locationId + "&dataType=" + classId ;
      if (valueVersion != null)
         requestStr += "&valueVersion=" + valueVersion;
      if (locationVersion != null)
         requestStr += "&locationVersion=" + locationVersion;
      if (freshness > 0)
         requestStr += "&freshness=" + freshness;
      if (startDate != null)
         requestStr += "&startDate=" + encode(startDate);
      if (endDate != null)
         requestStr += "&endDate=" + encode(endDate);
      if (filters != null) {
          // A default Gson is built on each call; with default settings, fields that are null in a
          // FilterOp are left out of the JSON.
          GsonBuilder gsonBuilder = new GsonBuilder();
          Gson gson = gsonBuilder.create();
          // Gson writes the Vector as a JSON array of the FilterOp fields, which is URL-encoded
          // into the query.
          String filtersJson = gson.toJson(filters);
          // The filters go last and are encoded as a whole, so JSON quotes, braces and commas do
          // not break the query.
          if (filtersJson != null) {
              requestStr += "&filters=" + encode(filtersJson);
          }
      }
      
      try {
         // As in the other overloads, a null reply and any exception from the request both surface
         // as OTHER_ERROR naming the query, which here includes the encoded filters.
         String res = this.sendGetRequest("event/getCSDataDumpSync", requestStr);
         if (res == null) {
            throw new IOException("Unable to get data dump for " + requestStr);
         }
         return res;
         
      } catch (Exception e) {
          throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to get data dump for " + requestStr);
      }
   }
   
   
}
