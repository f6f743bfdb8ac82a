/*
 * Builds HTTP GET queries against a remote event server after logging in with an application id,
 * user and password, and returns the server's raw string replies. Each request method first
 * instantiates the caller's data-model class by reflection to read its class id and the
 * CLASS_VERSION constants of its location and value classes. It then appends those values and the
 * caller's time window to a query string that starts with "?" and passes it, with an endpoint
 * path, to the inherited sendGetRequest. The constructor only returns after a successful login, so
 * request methods run on an object whose credentials are already set.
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

/**
 * Extends EventClient, which supplies sendGetRequest, loginUser, validId and the appId, user and
 * pwd fields assigned in the constructor.
 */
public class ServerManagerClient extends EventClient{
	

	

	/**
	 * Rejects bad arguments with INVALID_PARAMETERS before any network call, then logs in;
	 * construction fails with LOGIN_ERROR if the login does not succeed.
	 */
	public ServerManagerClient(String goFlowServerUrl, String appid, String user, String pwd) throws GoFlowException{
		
		// The server URL is handed to the superclass unchecked; only the three credentials are
		// validated here.
		super(goFlowServerUrl);
		
		// The null and empty checks run before validId, so validId never receives null; the
		// allowed format itself is decided by validId.
		if (appid == null || appid.equals("") || !validId(appid))
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (appid must contain 4-30 characters a-z A-Z 0-9 _ + : -):" + appid);
		
		if (user == null || user.equals("")){ 
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (user): null or empty");
		}
		
		if (pwd == null || pwd.equals("")) {
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (pwd): null or empty");
		}
			
		this.appId = appid;
		this.user = user;
		this.pwd = pwd;
		
		// Any exception thrown by loginUser, checked or runtime, is replaced by LOGIN_ERROR; the
		// original is only printed to standard error and is not attached as a cause.
		try {
			this.loginUser(user, pwd, appid);
		} catch (Exception e) {
			e.printStackTrace();
			throw new GoFlowException(GoFlowException.LOGIN_ERROR, "Unable to log in");
		}
			
	}
	
	
	/**
	 * Requests data for a relative window given by freshness, clamped to the range -1 to 86400.
	 * Unlike the other request methods, a failed reflective lookup of the model class is fatal
	 * here and raises OTHER_ERROR.
	 */
	public String getMonitoredData(String locationId, boolean isServerTS, int freshness, Class<?> dataModelClass) throws GoFlowException{
		
		String classId;
		
		Integer locationVersion;
		
		Integer valueVersion;
		
		try {
			// newInstance needs an accessible no-argument constructor; a null dataModelClass or a
			// class that is not a GoFlowData ends in the general catch below as OTHER_ERROR.
			Object dataObject = dataModelClass.newInstance();
			
			classId = ((GoFlowData) dataObject).getClassId();
			
			Class locationClass = ((GoFlowData) dataObject).locationClass();
			GoFlowLocation locationObject = (GoFlowLocation) locationClass.newInstance();
			
			// getField finds only public fields, inherited ones included; a class without
			// CLASS_VERSION throws NoSuchFieldException, which the general catch converts.
			Field locationVersionField = locationClass.getField("CLASS_VERSION");
			locationVersion =  (Integer) locationVersionField.get(locationObject);
			
			Class valueClass = ((GoFlowData) dataObject).dataClass();
			GoFlowValue value = (GoFlowValue) valueClass.newInstance();
			
			Field valueVersionField = valueClass.getField("CLASS_VERSION");
			valueVersion =  (Integer) valueVersionField.get(locationObject);
			
			
		} catch (SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException e1) {
			throw new GoFlowException(GoFlowException.OTHER_ERROR, e1.getMessage());
		} catch (Exception e) {
			throw new GoFlowException(GoFlowException.OTHER_ERROR, e.getMessage());
		}
		
		
		// The id is checked only after the reflection, so an unusable model class is reported
		// before an invalid locationId.
		if (locationId == null || locationId.equals("") || !validId(locationId)){
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (locationId must contain 4-30 characters a-z A-Z 0-9 _ + : -):" + locationId);
		}			
		
		if (classId == null || classId.equals("")){
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (classId):" + classId);
		}
		
		// Values below -1 are raised to -1 here, for example -5 becomes -1; -1 and 0 pass through
		// unchanged.
		if (freshness < -1) {
			freshness = -1;
		}
		
		
		// The upper bound is applied inline, so 100000 is sent as 86400 while 3600 is sent as
		// 3600.
		String requestStr = "?freshness=" + (freshness > 86400 ? 86400 : freshness) + "&locationId=" + locationId +"&dataType=" + classId + "&isServerTS=" + isServerTS;
		
		// Version parameters are appended only when a value was read, so the query carries only
		// versions that were found.
		if (valueVersion != null){
			requestStr += "&valueVersion=" + valueVersion;
		}
		
		if (locationVersion != null){
			requestStr += "&locationVersion=" + locationVersion;
		}
		
		
		
		// The endpoint path and the query string are passed separately; the query already begins
		// with "?".
		String res = sendGetRequest("event/getMonitoredData", requestStr);
		
		// A null reply becomes OTHER_ERROR whose message includes the full query, which helps tell
		// which location and window failed.
		if (res == null) {
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to get monitored data for " + requestStr);
		}
		
		return res;
	}	

	/**
	 * Requests data between two caller-supplied date strings; all arguments are checked before any
	 * reflection, and the reflective lookup is best effort rather than fatal.
	 */
	public String getMonitoredData(String locationId, boolean isServerTS, String startDate, String endDate, Class<?> dataModelClass) throws GoFlowException{
		
		if (startDate == null || startDate.equals("")){
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (startDate):" + startDate);
		}
		
		if (endDate == null || endDate.equals("")){
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (endDate):" + endDate);
		}			
		
		if (locationId == null || locationId.equals("") || !validId(locationId)){
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (locationId must contain 4-30 characters a-z A-Z 0-9 _ + : -):" + locationId);
		}		
		
		if (dataModelClass == null){
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (clazz):" + dataModelClass);
		}
		
		// These defaults stay null whenever the lookup below fails, which drops the matching query
		// parameters.
		Integer valueVersion = null;
		Integer locationVersion = null;
		String classId = null;
		
		// A failure anywhere in this block is swallowed; values read before the failing step are
		// kept, so classId can be set while both versions stay null.
		try {
			Object dataObject = dataModelClass.newInstance();
			
			classId = ((GoFlowData) dataObject).getClassId();
			
			Class locationClass = ((GoFlowData) dataObject).locationClass();
			GoFlowLocation locationObject = (GoFlowLocation) locationClass.newInstance();
			
			Field locationVersionField = locationClass.getField("CLASS_VERSION");
			locationVersion =  (Integer) locationVersionField.get(locationObject);
			
			Class valueClass = ((GoFlowData) dataObject).dataClass();
			GoFlowValue value = (GoFlowValue) valueClass.newInstance();
			
			Field valueVersionField = valueClass.getField("CLASS_VERSION");
			valueVersion =  (Integer) valueVersionField.get(locationObject);
			
			
		} catch (SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException e1) {
			// null params as default
		} catch (Exception e) {
			// null params as default
		}
		
		
		// If classId stayed null, string concatenation writes the literal text null as the
		// dataType value; the date strings are inserted exactly as given.
		String requestStr = "?startDate=" + startDate + "&endDate=" + endDate + "&locationId=" + locationId +"&dataType=" + classId + "&isServerTS=" + isServerTS;
		
		if (valueVersion != null){
			requestStr += "&valueVersion=" + valueVersion;
		}
		
		if (locationVersion != null){
			requestStr += "&locationVersion=" + locationVersion;
		}
		
		// The null reply is turned into an IOException only so that it shares the catch below;
		// every failure leaves as OTHER_ERROR with the query in the message and the cause dropped.
		try {
			String res = sendGetRequest("event/getMonitoredData", requestStr);
			if (res == null) {
				throw new IOException("Unable to get monitored data for " + requestStr);
			}
			return res;
		} catch (Exception e) {
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to get monitored data for " + requestStr);
		}
	}

	/**
	 * Asks for a synchronous data-dump URL with dates given as numbers; a negative startDate or
	 * endDate means that bound is left out of the query.
	 */
	public String getCSDataDumpSyncUrl(String locationId, boolean isServerTS, int freshness, long startDate, long endDate,Class<?> dataModelClass) throws GoFlowException{
		
		if (locationId == null || locationId.equals("") || !validId(locationId)){
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (locationId must contain 4-30 characters a-z A-Z 0-9 _ + : -):" + locationId);
		}		
		
		if (dataModelClass == null){
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (clazz):" + dataModelClass);
		}
		
		Integer valueVersion = null;
		Integer locationVersion = null;
		String classId = null;
		
		try {
			Object dataObject = dataModelClass.newInstance();
			
			classId = ((GoFlowData) dataObject).getClassId();
			
			Class locationClass = ((GoFlowData) dataObject).locationClass();
			GoFlowLocation locationObject = (GoFlowLocation) locationClass.newInstance();
			
			Field locationVersionField = locationClass.getField("CLASS_VERSION");
			locationVersion =  (Integer) locationVersionField.get(locationObject);
			
			Class valueClass = ((GoFlowData) dataObject).dataClass();
			GoFlowValue value = (GoFlowValue) valueClass.newInstance();
			
			Field valueVersionField = valueClass.getField("CLASS_VERSION");
			valueVersion =  (Integer) valueVersionField.get(locationObject);
			
			
		} catch (SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException e1) {
			// null params as default
		} catch (Exception e) {
			// null params as default
		}			
		
		
		// locationId and dataType always lead the query; the optional parameters follow in a fixed
		// order, with isServerTS appended last.
		String requestStr = "?locationId=" + locationId +"&dataType=" + classId;
		
		if (valueVersion != null){
			requestStr += "&valueVersion=" + valueVersion;
		}
		
		if (locationVersion != null){
			requestStr += "&locationVersion=" + locationVersion;
		}
		
		// Only a positive freshness is sent; 0 or any negative value omits the parameter, unlike
		// getMonitoredData, which sends -1 and 0.
		if (freshness > 0){
			requestStr += "&freshness=" + freshness;
		}
		
		// Zero counts as a bound: startDate 0 with endDate -1 adds "&startDate=0" and no endDate.
		if (startDate >= 0){
			requestStr += "&startDate=" + startDate;
		}
		
		if (endDate >= 0){
			requestStr += "&endDate=" + endDate;
		}				
		
		requestStr += "&isServerTS=" + isServerTS;
		
		
		// Failures are reported the same way as in the date-string getMonitoredData: a null reply
		// or any exception becomes OTHER_ERROR.
		try {
			String res = sendGetRequest("event/getCSDataDumpSyncUrl", requestStr);
			if (res == null) {
				throw new IOException("Unable to get data dump for " + requestStr);
			}
			return res;
		} catch (Exception e) {
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to get data dump for " + requestStr);
		}
		
	}
	
	/**
	 * Builds the same query as the numeric synchronous variant but sends it to the
	 * getCSDataDumpAsyncUrl endpoint.
	 */
	public String getCSDataDumpAsyncUrl(String locationId, boolean isServerTS, int freshness, long startDate, long endDate, Class<?> dataModelClass) throws GoFlowException{
		
		if (locationId == null || locationId.equals("") || !validId(locationId)){
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (locationId must contain 4-30 characters a-z A-Z 0-9 _ + : -):" + locationId);
		}		
		
		if (dataModelClass == null){
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (clazz):" + dataModelClass);
		}
		
		Integer valueVersion = null;
		Integer locationVersion = null;
		String classId = null;
		
		try {
			Object dataObject = dataModelClass.newInstance();
			
			classId = ((GoFlowData) dataObject).getClassId();
			
			Class locationClass = ((GoFlowData) dataObject).locationClass();
			GoFlowLocation locationObject = (GoFlowLocation) locationClass.newInstance();
			
			Field locationVersionField = locationClass.getField("CLASS_VERSION");
			locationVersion =  (Integer) locationVersionField.get(locationObject);
			
			Class valueClass = ((GoFlowData) dataObject).dataClass();
			GoFlowValue value = (GoFlowValue) valueClass.newInstance();
			
			Field valueVersionField = valueClass.getField("CLASS_VERSION");
			valueVersion =  (Integer) valueVersionField.get(locationObject);
			
			
		} catch (SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException e1) {
			// null params as default
		} catch (Exception e) {
			// null params as default
		}			
		
		
		// Same parameter order as the synchronous variant, so both endpoints receive identical
		// queries for identical arguments.
		String requestStr = "?locationId=" + locationId +"&dataType=" + classId;
		
		if (valueVersion != null){
			requestStr += "&valueVersion=" + valueVersion;
		}
		
		if (locationVersion != null){
			requestStr += "&locationVersion=" + locationVersion;
		}
		
		// Positive freshness only; 0 and negative values are omitted.
		if (freshness > 0){
			requestStr += "&freshness=" + freshness;
		}
		
		// Negative bounds are omitted, while 0 is sent.
		if (startDate >= 0){
			requestStr += "&startDate=" + startDate;
		}
		
		if (endDate >= 0){
			requestStr += "&endDate=" + endDate;
		}		
		
		requestStr += "&isServerTS=" + isServerTS;
		
		try {
			String res = sendGetRequest("event/getCSDataDumpAsyncUrl", requestStr);
			if (res == null) {
				throw new IOException("Unable to get data dump for " + requestStr);
			}
			return res;
		} catch (Exception e) {
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to get data dump for " + requestStr);
		}
		
	}		

	/**
	 * String-date form of the asynchronous dump request; a null date omits that bound.
	 */
	public String getCSDataDumpAsyncUrl(String locationId, boolean isServerTS, int freshness, String startDate, String endDate, Class<?> dataModelClass) throws GoFlowException{
		
		if (locationId == null || locationId.equals("") || !validId(locationId)){
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (locationId must contain 4-30 characters a-z A-Z 0-9 _ + : -):" + locationId);
		}		
		
		if (dataModelClass == null){
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (clazz):" + dataModelClass);
		}
		
		Integer valueVersion = null;
		Integer locationVersion = null;
		String classId = null;
		
		try {
			Object dataObject = dataModelClass.newInstance();
			
			classId = ((GoFlowData) dataObject).getClassId();
			
			Class locationClass = ((GoFlowData) dataObject).locationClass();
			GoFlowLocation locationObject = (GoFlowLocation) locationClass.newInstance();
			
			Field locationVersionField = locationClass.getField("CLASS_VERSION");
			locationVersion =  (Integer) locationVersionField.get(locationObject);
			
			Class valueClass = ((GoFlowData) dataObject).dataClass();
			GoFlowValue value = (GoFlowValue) valueClass.newInstance();
			
			Field valueVersionField = valueClass.getField("CLASS_VERSION");
			valueVersion =  (Integer) valueVersionField.get(locationObject);
			
			
		} catch (SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException e1) {
			// null params as default
		} catch (Exception e) {
			// null params as default
		}			
		
		
		String requestStr = "?locationId=" + locationId +"&dataType=" + classId;
		
		if (valueVersion != null){
			requestStr += "&valueVersion=" + valueVersion;
		}
		
		if (locationVersion != null){
			requestStr += "&locationVersion=" + locationVersion;
		}
		
		if (freshness > 0){
			requestStr += "&freshness=" + freshness;
		}
		
		// Only null is treated as absent: an empty string still adds "&startDate=" with no value.
		if (startDate != null){
			requestStr += "&startDate=" + startDate;
		}
		
		if (endDate != null){
			requestStr += "&endDate=" + endDate;
		}				
		
		requestStr += "&isServerTS=" + isServerTS;
		
		
		// The same endpoint as the numeric asynchronous overload; only the date format in the
		// query differs.
		try {
			String res = sendGetRequest("event/getCSDataDumpAsyncUrl", requestStr);
			if (res == null) {
				throw new IOException("Unable to get data dump for " + requestStr);
			}
			return res;
		} catch (Exception e) {
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to get data dump for " + requestStr);
		}
		
	}		

	/**
	 * String-date form of the synchronous dump request, with the same null-means-absent rule for
	 * both dates.
	 */
	public String getCSDataDumpSyncUrl(String locationId, boolean isServerTS, int freshness, String startDate, String endDate, Class<?> dataModelClass) throws GoFlowException{
		
		if (locationId == null || locationId.equals("") || !validId(locationId)){
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (locationId must contain 4-30 characters a-z A-Z 0-9 _ + : -):" + locationId);
		}		
		
		if (dataModelClass == null){
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (clazz):" + dataModelClass);
		}
		
		Integer valueVersion = null;
		Integer locationVersion = null;
		String classId = null;
		
		try {
			Object dataObject = dataModelClass.newInstance();
			
			classId = ((GoFlowData) dataObject).getClassId();
			
			Class locationClass = ((GoFlowData) dataObject).locationClass();
			GoFlowLocation locationObject = (GoFlowLocation) locationClass.newInstance();
			
			Field locationVersionField = locationClass.getField("CLASS_VERSION");
			locationVersion =  (Integer) locationVersionField.get(locationObject);
			
			Class valueClass = ((GoFlowData) dataObject).dataClass();
			GoFlowValue value = (GoFlowValue) valueClass.newInstance();
			
			Field valueVersionField = valueClass.getField("CLASS_VERSION");
			valueVersion =  (Integer) valueVersionField.get(locationObject);
			
			
		} catch (SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException e1) {
			// null params as default
		} catch (Exception e) {
			// null params as default
		}			
		
		
		String requestStr = "?locationId=" + locationId +"&dataType=" + classId;
		
		if (valueVersion != null){
			requestStr += "&valueVersion=" + valueVersion;
		}
		
		if (locationVersion != null){
			requestStr += "&locationVersion=" + locationVersion;
		}
		
		if (freshness > 0){
			requestStr += "&freshness=" + freshness;
		}
		
		// An empty string is still sent as an empty value; only null drops the parameter.
		if (startDate != null){
			requestStr += "&startDate=" + startDate;
		}
		
		if (endDate != null){
			requestStr += "&endDate=" + endDate;
		}				
		
		requestStr += "&isServerTS=" + isServerTS;		
		
		// Replies and failures are handled as in the other dump methods, so callers see
		// OTHER_ERROR for both a null reply and a transport error.
		try {
			String res = sendGetRequest("event/getCSDataDumpSyncUrl", requestStr);
			if (res == null) {
				throw new IOException("Unable to get data dump for " + requestStr);
			}
			return res;
		} catch (Exception e) {
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to get data dump for " + requestStr);
		}
		
	}		
	
	/**
	 * A property and value pair. As a non-static inner class, each instance is bound to an
	 * enclosing ServerManagerClient, so it can only be created through one.
	 */
	public class FilterParam {
		
		String property;
		
		String value;
		
	}
	
	/**
	 * Like the string-date synchronous dump request, but it can also send a list of FilterOp
	 * conditions as a single JSON query parameter.
	 */
	public String getCSDataDumpSyncUrl(String locationId, boolean isServerTS, int freshness, String startDate, String endDate, Vector<FilterOp> filters, Class<?> dataModelClass) throws GoFlowException{
		
		if (locationId == null || locationId.equals("") || !validId(locationId)){
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (locationId must contain 4-30 characters a-z A-Z 0-9 _ + : -):" + locationId);
		}		
		
		if (dataModelClass == null){
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (clazz):" + dataModelClass);
		}
		
		Integer valueVersion = null;
		Integer locationVersion = null;
		String classId = null;
		
		try {
			Object dataObject = dataModelClass.newInstance();
			
			classId = ((GoFlowData) dataObject).getClassId();
			
			Class locationClass = ((GoFlowData) dataObject).locationClass();
			GoFlowLocation locationObject = (GoFlowLocation) locationClass.newInstance();
			
			Field locationVersionField = locationClass.getField("CLASS_VERSION");
			locationVersion =  (Integer) locationVersionField.get(locationObject);
			
			Class valueClass = ((GoFlowData) dataObject).dataClass();
			GoFlowValue value = (GoFlowValue) valueClass.newInstance();
			
			Field valueVersionField = valueClass.getField("CLASS_VERSION");
			valueVersion =  (Integer) valueVersionField.get(locationObject);
			
		} catch (SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException e1) {
			// null params as default
		} catch (Exception e) {
			// null params as default
		}			
		
		
		// The base query matches the other dump methods; the filters parameter, when present, is
		// appended after isServerTS.
		String requestStr = "?locationId=" + locationId +"&dataType=" + classId;
		
		if (valueVersion != null){
			requestStr += "&valueVersion=" + valueVersion;
		}
		
		if (locationVersion != null){
			requestStr += "&locationVersion=" + locationVersion;
		}
		
		if (freshness > 0){
			requestStr += "&freshness=" + freshness;
		}
		
		if (startDate != null){
			requestStr += "&startDate=" + startDate;
		}
		
		if (endDate != null){
			requestStr += "&endDate=" + endDate;
		}				
		
		requestStr += "&isServerTS=" + isServerTS;	
		
		// A null vector sends no filters parameter, while an empty vector is still sent, as the
		// JSON array [] in encoded form.
		if (filters != null){
			GsonBuilder gsonBuilder = new GsonBuilder();
			Gson gson = gsonBuilder.create();
			// The default Gson instance serializes each FilterOp by its fields, and the resulting
			// JSON is appended to the query URL-encoded.
			String filtersJson = gson.toJson(filters);		
			if (filtersJson != null){				
				try {
					// Encoding is needed because JSON braces, quotes and commas would otherwise
					// break the query; Java platforms must support UTF-8, so the catch below does
					// not run in practice.
					requestStr += "&filters=" + URLEncoder.encode(filtersJson, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (filters)");
				}
			}
		}
		
		// The URL-encoded filters make this query longer than the others, and the error message
		// repeats the whole query, filters included.
		try {
			String res = sendGetRequest("event/getCSDataDumpSyncUrl", requestStr);
			if (res == null) {
				throw new IOException("Unable to get data dump for " + requestStr);
			}
			return res;
		} catch (Exception e) {
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to get data dump for " + requestStr);
		}
		
	}		
	
}
