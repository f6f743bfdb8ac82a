/*
 * Wraps the server's administration calls (app registration, user accounts, password reset and
 * role assignment) as JSON POST requests on top of EventClient. The constructor validates the
 * credentials and logs in; the login response's session cookie is kept in a static field and
 * attached to every later request, so the constructor must succeed before any other method is
 * useful. Each method checks its arguments locally, builds a small JsonObject and posts it to a
 * path constant. Server failures come back as GoFlowException from sendJsonPostRequest, with HTTP
 * 400, 401, 402, 403 and 405 mapped to INVALID_PARAMETERS and other codes passed through.
 */
package com.dalrebex.revent.client;

import com.dalrebex.crowdsource.core.GoFlowException;
import com.google.gson.JsonObject;

public class AppManagerClient extends EventClient{
	/**
	 * super(serverUrl) builds the SSL context only when the static sslContext is still null, so
	 * only the first client in the JVM sets the default HTTPS socket factory.
	 */
	public AppManagerClient(String serverUrl, String appId, String user, String pwd) throws GoFlowException {
		super(serverUrl);
		// validId checks only the character set, and its pattern ends in '*', so it accepts the
		// empty string; the separate equals("") test is what rejects "". For example, "my.app"
		// fails because '.' is not in the allowed set.
		if (appId == null || appId.equals("") || !validId(appId)){
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (appid must contain 4-30 characters a-z A-Z 0-9 _ + : -):"+appId);
		}
		// Unlike the app id, user and pwd are only tested for null or empty here, so any
		// characters pass.
		if (user == null || user.equals("")){
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (user): null or empty");
		}
		if (pwd == null || pwd.equals("")){
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (pwd): null or empty");
		}
		// appId, user and pwd are static fields of EventClient, so these writes replace the
		// credentials seen by every client instance in the JVM.
		this.appId = appId;
		this.user = user;
		this.pwd = pwd;
		// loginUser sends nothing while the static lastLogin is under 1,200,000 ms (20 minutes)
		// old, so a second client built inside that window reuses the existing session. Any
		// failure, including a server error message, is replaced by a plain LOGIN_ERROR.
		try{
			loginUser(this.user, this.pwd, appId);
		}catch(Exception e){
			throw new GoFlowException(GoFlowException.LOGIN_ERROR, "Unable to log in");
		}
	}
	
	public void registerNewApp(String newAppId, String name, String description, String pwd) throws GoFlowException{
		if (newAppId == null || newAppId.equals("") || !validId(newAppId)){
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (appId must contain 4-30 characters a-z A-Z 0-9 _ + : -): "+newAppId);
		}
		// Only null is rejected for name and description; empty strings are sent as they are.
		if (name == null){
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (name):"+name);
		}
		if (description == null){
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (description): "+description);
		}
		JsonObject jsonParam = new JsonObject();
		jsonParam.addProperty("appId", newAppId);
		jsonParam.addProperty("appName", name);
		jsonParam.addProperty("appDescription", description);
		jsonParam.addProperty("pwd", pwd);
		// The request carries the session cookie stored by the constructor's login, which is how
		// the server knows who is registering the app.
		String res= sendJsonPostRequest(REGISTER_APP, jsonParam.toString());
		if (res == null){
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to register app "+newAppId);
		}
	}
	
	public void unregisterApp(String deletedAppId) throws GoFlowException{
		if (deletedAppId == null || deletedAppId.equals("") || !validId(deletedAppId)){
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (appId must contain 4-30 characters a-z A-Z 0-9 _ + : -):"+deletedAppId);
		}
		
		JsonObject jsonParam = new JsonObject();
		// The app id is sent under the key "app", not "appId" as in registerNewApp.
		jsonParam.addProperty("app", deletedAppId);
		String res= sendJsonPostRequest(UNREGISTER_APP, jsonParam.toString());
		if (res == null){
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to unregister app");
		}	
	}
	
	/**
	 * Returns 0 when the request succeeds; every failure is reported by throwing.
	 */
	public int registerUser(String userId, String email, String pwd) throws GoFlowException{
		if (userId == null || userId.equals("") || !validId(userId)){
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (userId must contain 4-30 characters a-z A-Z 0-9 _ + : -):"+userId);
		}
		if (email == null || email.equals("")){
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (email):"+email);
		}
		// Here the password is held to the validId character set, e.g. "p@ss" is rejected, while
		// the constructor accepts any non-empty password.
		if (pwd == null || pwd.equals("") || !validId(pwd)){
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (pwd must contain 4-30 characters a-z A-Z 0-9 _ + : -):");
		}
		
		JsonObject jsonParam = new JsonObject();
		// The user id travels under "nickname", the same key loginUser sends.
		jsonParam.addProperty("nickname", userId);
		jsonParam.addProperty("email", email);
		jsonParam.addProperty("password", pwd);
		
		String res= sendJsonPostRequest(REGISTER_USER, jsonParam.toString());
		if (res == null){
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to register user");
		}
		return 0;			
	}
	
	public int resetUserPassword(String userId, String pwd, String appId) throws GoFlowException{
		if (userId == null || userId.equals("") || !validId(userId)){
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (userId must contain 4-30 characters a-z A-Z 0-9 _ + : -):"+userId);
		}
		if (appId == null || appId.equals("") || !validId(appId)){
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (appId must contain 4-30 characters a-z A-Z 0-9 _ + : -):"+appId);
		}
		if (pwd == null || pwd.equals("") || !validId(pwd)){
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (pwd must contain 4-30 characters a-z A-Z 0-9 _ + : -):");
		}
		
		// The body holds only the user id and the new password.
		JsonObject jsonParam = new JsonObject();
		jsonParam.addProperty("userId", userId);
		jsonParam.addProperty("password", pwd);
		
		String res= sendJsonPostRequest(RESET_USER_PASSWORD, jsonParam.toString());
		if (res == null){
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to register user");
		}
		return 0;			
	}
	
	public void unregisterUser(String userId) throws GoFlowException{
		if (userId == null || userId.equals("") || !validId(userId)){
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (userId must contain 4-30 characters a-z A-Z 0-9 _ + : -):"+userId);
		}
		
		JsonObject jsonParam = new JsonObject();
		// Uses the "nickname" key, matching registerUser.
		jsonParam.addProperty("nickname", userId);
		String res= sendJsonPostRequest(UNREGISTER_USER, jsonParam.toString());
		if (res == null){
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to unregister user");
		}	
	}

	public void assignAdmin(String userid, String op) throws GoFlowException{
		if (userid == null || userid.equals("") || !validId(userid)){
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (userid must contain 4-30 characters a-z A-Z 0-9 _ + : -):"+appId);
		}
		// The comparison is case-sensitive, so "Add" or "DELETE" is rejected before any request is
		// sent.
		if (op == null || op.equals("")  || (!op.equals("add") && !op.equals("delete"))){
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (op): must be add or delete");
		}
		
		JsonObject jsonParam = new JsonObject();
		jsonParam.addProperty("userid", userid);
		jsonParam.addProperty("op", op);
		String res= sendJsonPostRequest(ASSIGN_ADMIN, jsonParam.toString());
		if (res == null){
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to assignAdmin");
		}	
	}
	
	/**
	 * Same checks and body as assignAdmin, posted to the owner path instead.
	 */
	public void assignOwner(String userid, String op) throws GoFlowException{
		if (userid == null || userid.equals("") || !validId(userid)){
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (userid must contain 4-30 characters a-z A-Z 0-9 _ + : -):"+appId);
		}
		if (op == null || op.equals("")  || (!op.equals("add") && !op.equals("delete"))){
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (op): must be add or delete");
		}
		
		JsonObject jsonParam = new JsonObject();
		jsonParam.addProperty("userid", userid);
		jsonParam.addProperty("op", op);
		String res= sendJsonPostRequest(ASSIGN_OWNER, jsonParam.toString());
		if (res == null){
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to assignOwner");
		}	
	}
	
	/**
	 * Same checks and body as assignAdmin; the path constant resolves to "event/assignDvlp".
	 */
	public void assignDeveloper(String userid, String op) throws GoFlowException{
		if (userid == null || userid.equals("") || !validId(userid)){
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (userid must contain 4-30 characters a-z A-Z 0-9 _ + : -):"+appId);
		}
		if (op == null || op.equals("")  || (!op.equals("add") && !op.equals("delete"))){
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (op): must be add or delete");
		}
		
		JsonObject jsonParam = new JsonObject();
		jsonParam.addProperty("userid", userid);
		jsonParam.addProperty("op", op);
		String res= sendJsonPostRequest(ASSIGN_DEVELOPER, jsonParam.toString());
		if (res == null){
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to assignDeveloper");
		}	
	}
	
	/**
	 * Same checks and body as assignAdmin, posted to the user-role path.
	 */
	public void assignUser(String userid, String op) throws GoFlowException{
		if (userid == null || userid.equals("") || !validId(userid)){
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (userid must contain 4-30 characters a-z A-Z 0-9 _ + : -):"+appId);
		}
		if (op == null || op.equals("")  || (!op.equals("add") && !op.equals("delete"))){
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (op): must be add or delete");
		}
		
		JsonObject jsonParam = new JsonObject();
		jsonParam.addProperty("userid", userid);
		jsonParam.addProperty("op", op);
		String res= sendJsonPostRequest(ASSIGN_USER, jsonParam.toString());
		if (res == null){
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to assignUser");
		}	
	}
}
