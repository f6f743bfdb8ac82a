package com.dalrebex.revent.client;

import com.dalrebex.crowdsource.core.GoFlowException;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Base HTTP client. The server URL belongs to each instance, while credentials, session cookie,
 * lastLogin, rmqServerUrl and the SSL context are static and shared by every instance in the JVM.
 */
public class EventClient {
	protected static final String LOGIN = "user/login";
	protected static final String LOGOUT = "user/logout";
	protected static final String REGISTER_USER = "user/registerUser";
	protected static final String RESET_USER_PASSWORD = "user/resetUserPassword";
	protected static final String UNREGISTER_USER = "user/unregisterUser";
	protected static final String REGISTER_APP = "event/registerApp";
	protected static final String UNREGISTER_APP = "event/unregisterApp";
	protected static final String PUBLISHER_START = "event/publisherStart";
	protected static final String PUBLISHER_SEND = "event/publisherSend";
	protected static final String PUBLISHER_STOP = "event/publisherStop";
	protected static final String PUBLISHER_TERMINATE = "event/publisherTerminate";
	protected static final String PUBLISHER_INIT = "event/publisherInit";
	protected static final String SUBSCRIBER_REGISTER = "event/subscriberRegister";
	protected static final String SUBSCRIBER_UNREGISTER = "event/subscriberUnregister";
	protected static final String SUBSCRIBER_TERMINATE = "event/subscriberTerminate";
	protected static final String SUBSCRIBER_INIT = "event/subscriberInit";
	
	protected static final String ASSIGN_ADMIN = "event/assignAdmin";
	protected static final String ASSIGN_OWNER = "event/assignOwner";
	protected static final String ASSIGN_DEVELOPER = "event/assignDvlp";
	protected static final String ASSIGN_USER = "event/assignUser";
	
	protected String goFlowServerUrl;
	protected static String rmqServerUrl;
	protected static final String TOPIC_EXCHANGE_TYPE = "topic";	
	protected static final int CONNECTION_RESTART_TIMEOUT = 2000;
	protected static final int MAX_RESTART_TIMEOUT = 1800000;
	protected static int heartbeats = 10; 

	//Cookie for the session
	protected static String sessionCookie = null;
	
	//HttpsConfiguration variables
	static TrustManager[] trustManagers = null ;
	static SSLContext sslContext = null; 
	
	// Credentials of the client
	protected static String appId ="";
	protected static String user ="";
	protected static String pwd ="";
	public static long lastLogin = 0;
	/**
	 * 1200000 ms is 20 minutes.
	 */
	private static final long LOGIN_TIMEOUT = 1200000; //for how long we accept the session to be active on the client side, after that we must perform a login again to reactivate the session
	
	protected Gson gson = new Gson();
	
	/**
	 * The SSL context is built only by the first instance, so setTrustManagers must run before
	 * that to take effect. A null trust manager array makes init use the installed defaults.
	 * setDefaultSSLSocketFactory affects every HttpsURLConnection in the JVM.
	 */
	public EventClient(String serverUrl) throws GoFlowException{
		this.goFlowServerUrl = serverUrl;
		
		//Init HttpsConfiguration - default trust managers are used unless custom ones were set
		if (sslContext == null){
			try {
				sslContext = SSLContext.getInstance("SSL");
				sslContext.init(null, trustManagers, new SecureRandom());
				HttpsURLConnection.setDefaultSSLSocketFactory(sslContext
						.getSocketFactory());
			}catch (Exception e){
				throw new GoFlowException(GoFlowException.NETWORK_ERROR, "Unable to set HTTPS configuration");
			}
		}
		//End of HttpsConfiguration
	}

	/**
	 * setUserCredentials
	 * set the user credentials used during logins. Login will be performed when needed using these credentials with a renewable period.
	 * Note that passing here the same credentials will not issue any login. Logins are only performed if the credentials change or if 
	 * the last login is done more than 20 minutes ago.
	 * @param appId : the AppId on which the user credentials has to be used.
	 * @param user
	 * @param pwd
	 * @throws GoFlowException. Possible errors : 
	 * 			400 : invalid parameters
	 * 			605 : unable to login
	 */
	public synchronized void setUserCredentials(String appId, String user, String pwd) throws GoFlowException{
		if (appId == null || appId.equals("") || !validId(appId)){
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (appid must contain 4-30 characters a-z A-Z 0-9 _ + : -):"+appId);
		}
		if (user == null || user.equals("") || !validId(user)){
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (user must contain 4-30 characters a-z A-Z 0-9 _ + : -)"+user);
		}
		if (pwd == null || pwd.equals("")){
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (pwd)");
		}
		// The stored values start as "", and an empty appId is rejected above, so the first call
		// always logs in. Repeating the same credentials sends nothing.
		if (!EventClient.appId.equals(appId) || !EventClient.user.equals(user) || !EventClient.pwd.equals(pwd)){
			//If we have new credentials we reset the lastLogin value
			EventClient.appId = appId;
			EventClient.user = user;
			EventClient.pwd = pwd;
			// Zeroing lastLogin makes loginUser skip its 20-minute check and send the request.
			lastLogin = 0;
			loginUser(user, pwd, appId);
		}
	}
	
	
	/**
	 * getClientId
	 * @return the nickname used to establish the connection with the server.
	 */
	public synchronized String getClientId(){
		return user;
	}
	
	/**
	 * getAppId
	 * @return the appId on which the connection is established.
	 */
	public synchronized String getAppId(){
		return appId;
	}
	
	/**
	 * setHeartbeats
	 * Set the number of seconds between each heartbeats.
	 * @param hb : number of seconds
	 */
	public static void setHeartbeats(int hb){
		// No range check. The value is shared by all clients.
		heartbeats = hb;
	}
	
	
	/**
	 * loginUser
	 * 
	 * Login a user on the service. No login is sent while the last one is less than 20 minutes old.
	 * 
	 * @param nickname
	 * @param password
	 * @param appId 
	 * @throws GoFlowException if the login fails
	 */
	public void loginUser(String nickname, String password, String appId) throws GoFlowException{
		// While the session is fresh the arguments are ignored, even if they differ. For example,
		// with lastLogin at 1,000,000 ms, no request is sent until the clock passes 2,200,000 ms.
		long currentTime = System.currentTimeMillis();
		if ((lastLogin+LOGIN_TIMEOUT) > currentTime){
			//Session is still valid
			return;
		}else{
			JsonObject jsonParam = new JsonObject();
			jsonParam.addProperty("nickname", nickname);
			jsonParam.addProperty("password", password);
			jsonParam.addProperty("appId", appId);
			
			String res = sendJsonPostRequest(LOGIN, jsonParam.toString());
			if (res == null){
				throw new GoFlowException(GoFlowException.LOGIN_ERROR, "Unable to login");
			}
			// The body must be a JSON object with string values. A non-JSON body throws Gson's
			// unchecked exception rather than GoFlowException.
			Map<String, String> map = gson.fromJson(res, new TypeToken<Map<String, String>>(){}.getType());
			rmqServerUrl = map.get("result");
			if (rmqServerUrl == null){
				throw new GoFlowException(GoFlowException.LOGIN_ERROR, "Unable to login");
			}
			
			//Else login succeeded
			lastLogin = currentTime;
		}	
	}
	

	/**
	 * logoutUser
	 * 
	 * Logout the current user from the service
	 * 
	 * @throws GoFlowException if the request fails
	 */
	public void logoutUser() throws GoFlowException{
		String requestStr= "";
		sendGetRequest(LOGOUT,requestStr);	
		// Zeroing lastLogin forces the next loginUser to send a request.
		lastLogin = 0;
	}

	
	/**
	 * validId
	 * Check if an id is valid
	 * Valid id must contain only letters, digits and _ + : -
	 * @param id
	 * @return
	 */
	protected boolean validId(String id){
		// The * lets "" match, so callers reject empty strings themselves. A null id throws
		// NullPointerException.
		String pattern= "^[a-zA-Z0-9_+:\\-]*$";
		return id.matches(pattern);
	}
	
	/**
	 * validEmail
	 * Check if an email is valid
	 * @param email
	 * @return
	 */
	protected boolean validEmail(String email){
		String pattern= "^[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+$";
		 return email.matches(pattern);

	}
	
	/**
	 * param is appended verbatim and must carry its own separators. A Content-Disposition with "="
	 * saves the body to a file and returns its name. This method never updates the session cookie.
	 */
	protected String sendGetRequest(String method, String param) throws GoFlowException{
		String requestUrl;

		if (goFlowServerUrl.endsWith("/")){
			requestUrl = goFlowServerUrl+method+param;
		}else{
			requestUrl = goFlowServerUrl+"/"+method+param;
		}
		
		HttpURLConnection connection = null;
		String result = "";
		int httpResult = -1;
		try{
			URL url = new URL(requestUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			// Redirects are not followed, so a 3xx lands in the error branch.
			connection.setInstanceFollowRedirects( false );
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("charset", "utf-8");
						
			if (sessionCookie != null && !sessionCookie.equals("")){
				connection.setRequestProperty("Cookie", sessionCookie);
			}
			connection.setUseCaches (false);

			//Initialiaze the connection
			connection.connect();
			
			//Get Response
			httpResult = connection.getResponseCode();
			if (httpResult == HttpURLConnection.HTTP_OK){
				String rawAttachement = connection.getHeaderField("Content-Disposition");
				if (rawAttachement != null && rawAttachement.indexOf("=")!=-1) {
				    // Takes the value after the first '=', up to a ';' and without quotes. For
				    // example, "attachment; filename=\"data.csv\"; size=10" gives "data.csv".
				    String fileName = attachmentFileName(rawAttachement.split("=")[1].split(";")[0].replace("\"", ""));
				    if (fileName == null){
				    	throw new GoFlowException(GoFlowException.NETWORK_ERROR, "Invalid attachment file name");
				    }
				    // A bare name resolves against the working directory.
				    File newFile = new File(fileName);
				    byte[] buffer = new byte[4096];
			        InputStream input = connection.getInputStream();
			        OutputStream output = new FileOutputStream(newFile);          
			        int n = 0;
			        while (-1 != (n = input.read(buffer))) {
			            if (n > 0) {
			                output.write(buffer, 0, n);
			            }
			        }
			        output.close();
			        result = fileName;
				}else{
					BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					String line;
					while ((line=rd.readLine())!=null){
						// Lines are joined without separators.
						result += line;
					}
					rd.close();
				}

			}else{
				//Some error occured; an answer with no body has no error stream
				if (connection.getErrorStream() != null){
					BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
					String line;
					while ((line=rd.readLine())!=null){
						result += line;
					}
					rd.close();
				}
				
				try{
					connection.disconnect();
				}catch(Exception e){
				}

				throw new GoFlowException(httpResult, result);
			}
		}catch(GoFlowException e){
				throw e;
		}catch(Exception e){
				// Any other failure, such as a malformed URL or an I/O error, becomes 603.
				throw new GoFlowException(GoFlowException.NETWORK_ERROR, "Network error when sending json get : "+e.getMessage()+" with reason "+e.getMessage());
		}
		try{
			connection.disconnect();
		}catch(Exception e){
		}
		
		return result;	
	}
	
	
/**
 * Returns the body on 200 and throws otherwise. A non-empty Set-Cookie on a 200 replaces the
 * session cookie; a missing one keeps the old cookie.
 */
protected String sendJsonPostRequest(String method, String requestContent) throws GoFlowException{
		String requestUrl;

		if (goFlowServerUrl.endsWith("/")){
			requestUrl = goFlowServerUrl+method;
		}else{
			requestUrl = goFlowServerUrl+"/"+method;
		}
		
		HttpURLConnection connection = null;
		String result = "";
		int httpResult = -1;
		try{
			URL url = new URL(requestUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setInstanceFollowRedirects( false );
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
			connection.setRequestProperty("Accept","application/json");
			connection.setRequestProperty("Content-Length", Integer.toString(requestContent.getBytes(StandardCharsets.UTF_8).length));
			
			if (sessionCookie != null && !sessionCookie.equals("")){
				connection.setRequestProperty("Cookie", sessionCookie);
			}

			connection.setUseCaches (false);
			//Initialiaze the connection
			connection.connect();
			
			//Send request
			DataOutputStream outStream = new DataOutputStream(connection.getOutputStream());
			outStream.write(requestContent.getBytes(StandardCharsets.UTF_8));
			outStream.flush();
			outStream.close();
			
			//Get Response
			httpResult = connection.getResponseCode();
			if (httpResult == HttpURLConnection.HTTP_OK){
				String tmpCookie = getCookieFromHeaders(connection);
				if (tmpCookie != null && !tmpCookie.equals("")){
					sessionCookie = tmpCookie;
				}
				
				BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				String line;
				while ((line = rd.readLine()) != null) {
					result += line;
				}
				rd.close();
				if (connection != null){
					try {
						connection.disconnect();
						connection = null;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (connection != null){
					try {
						connection.disconnect();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return result;
			}else{
				//Some error occured; an answer with no body has no error stream
				if (connection.getErrorStream() != null){
					BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
					String line;
					while ((line=rd.readLine())!=null){
						result += line;
					}
					rd.close();
				}
				if (connection!=null){
					try{
						connection.disconnect();
						connection = null;
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				GoFlowException e;
				// 401, 402, 403 and 405 are all reported as 400, so callers cannot tell them
				// apart. Other codes pass through unchanged.
				switch(httpResult){
					case HttpURLConnection.HTTP_BAD_REQUEST:
						e = new GoFlowException(GoFlowException.INVALID_PARAMETERS, result);
						break;
					case HttpURLConnection.HTTP_UNAUTHORIZED:
						e = new GoFlowException(GoFlowException.INVALID_PARAMETERS, result);
						break;
					case HttpURLConnection.HTTP_PAYMENT_REQUIRED: 
						e = new GoFlowException(GoFlowException.INVALID_PARAMETERS, result);
						break;
					case HttpURLConnection.HTTP_FORBIDDEN: 
						e = new GoFlowException(GoFlowException.INVALID_PARAMETERS, result);
						break;
					case HttpURLConnection.HTTP_BAD_METHOD:
						e = new GoFlowException(GoFlowException.INVALID_PARAMETERS, result);
						break;
					default:
						e = new GoFlowException(httpResult, result);
				}
				if (connection != null){
					try{
						connection.disconnect();
						connection = null;
					}catch(Exception ex){
					}
				}
				throw e;
			}
		}catch(IOException e){
			GoFlowException ex;
			// If a status was already read, it is kept. 604 means no response was obtained.
			if (httpResult != -1){
				ex = new GoFlowException(httpResult, e.getMessage());
			}else{
				ex = new GoFlowException(GoFlowException.OTHER_ERROR, e.getMessage());
			}
			if (connection != null){
				try{
					connection.disconnect();
				}catch(Exception ei){
				}
			}
			throw ex;
		}	
	}

	/**
	 * Keeps only the text after the last '/', '\\' or ':'. For example, "../tmp/x.txt" gives
	 * "x.txt". A result of "", "." or ".." returns null.
	 */
	private static String attachmentFileName(String rawName){
		String name = rawName.trim();
		int sep = Math.max(name.lastIndexOf('/'), Math.max(name.lastIndexOf('\\'), name.lastIndexOf(':')));
		name = name.substring(sep + 1);
		if (name.isEmpty() || name.equals(".") || name.equals("..")){
			return null;
		}
		return name;
	}

	private String getCookieFromHeaders(HttpURLConnection wsConnection){
		String headerName = "";
		String headerValue = null;
		int i = 0;
		while (true){
			// HttpURLConnection gives the status line at index 0 with a null key, so a null at i=0
			// is not treated as the end. Only the first Set-Cookie value is returned, attributes
			// included.
			headerName = wsConnection.getHeaderFieldKey(i);
			if (headerName != null && headerName.equalsIgnoreCase("Set-Cookie")){
				headerValue = wsConnection.getHeaderField(i);
				return headerValue;
			}else{
				// Reaching the end without a Set-Cookie header returns null.
				if (i>0 && (headerName == null || headerName.equals(""))){
					return headerValue;
				}
				i++;
			}
		}
	}
	
	public static void setTrustManagers(TrustManager[] trustManagers){
		// A null argument keeps the previous managers.
		if (trustManagers != null){
			EventClient.trustManagers = trustManagers;
		}
	}
}
