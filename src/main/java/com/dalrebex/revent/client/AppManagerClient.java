/*
 * Client for app and user administration against the server that the base EventClient talks to.
 * The constructor validates credentials and logs in. Each method then validates its arguments,
 * builds a small JSON object and posts it to an endpoint constant through sendJsonPostRequest.
 * Invalid arguments raise GoFlowException with INVALID_PARAMETERS before any request is sent. A
 * null response is the only failure that is checked, and it becomes OTHER_ERROR; any non-null
 * response counts as success and its content is not read.
 */
package com.dalrebex.revent.client;

import com.dalrebex.crowdsource.core.GoFlowException;
import com.google.gson.JsonObject;

public class AppManagerClient extends EventClient {

	/*
	 * Validates the parameters and logs the user in to the given app
	 */
	public AppManagerClient(String goFlowServerUrl, String appId, String user, String pwd) throws GoFlowException {
		super(goFlowServerUrl);

		// Identifiers must be non-null, non-empty and accepted by validId; the same three-part
		// check guards every id argument in this class.
		if (appId == null || appId.equals("") || !validId(appId))
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (appid must contain 4-30 characters a-z A-Z 0-9 _ + : -):" + appId);
		if (user == null || user.equals(""))
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (user): null or empty");
		if (pwd == null || pwd.equals(""))
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (pwd): null or empty");

		this.appId = appId;
		this.user = user;
		this.pwd = pwd;
		// Any exception from loginUser, checked or unchecked, is replaced by a LOGIN_ERROR
		// GoFlowException, so the original cause and message are not passed on.
		try {
			loginUser(user, pwd, appId);
		} catch (Exception e) {
			throw new GoFlowException(GoFlowException.LOGIN_ERROR, "Unable to log in");
		}
	}
	
	public void registerNewApp(String newAppId, String name, String description, String pwd) throws GoFlowException {
		if (newAppId == null || newAppId.equals("") || !validId(newAppId))
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (appId must contain 4-30 characters a-z A-Z 0-9 _ + : -): " + newAppId);
		// Name and description only need to be non-null; empty strings are accepted and sent as
		// they are.
		if (name == null)
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (name):" + name);
		if (description == null)
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (description): " + description);
		
		
		JsonObject jsonParam = new JsonObject();
		jsonParam.addProperty("appId", newAppId);
		jsonParam.addProperty("appName", name);
		jsonParam.addProperty("appDescription", description);
		jsonParam.addProperty("pwd", pwd);
		
		// The response body is not inspected; only a null result is treated as failure.
		String res = sendJsonPostRequest(REGISTER_APP, jsonParam.toString());
		if (res == null)
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to register app " + newAppId);
	}
	public void unregisterApp(String deletedAppId) throws GoFlowException {
		if (deletedAppId == null || deletedAppId.equals("") || !validId(deletedAppId))
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (appId must contain 4-30 characters a-z A-Z 0-9 _ + : -):" + deletedAppId);
		
		
		JsonObject jsonParam = new JsonObject();
		// The id goes under the key "app" here, while registerNewApp sends it as "appId".
		jsonParam.addProperty("app", deletedAppId);
		String res = sendJsonPostRequest(UNREGISTER_APP, jsonParam.toString());
		if (res == null)
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to unregister app");
	}
	public int registerUser(String userId, String email, String pwd) throws GoFlowException {
		if (userId == null || userId.equals("") || !validId(userId))
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (userId must contain 4-30 characters a-z A-Z 0-9 _ + : -):" + userId);
		if (email == null || email.equals(""))
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (email):" + email);
		// The password must pass the same validId check as the ids, and this error message leaves
		// out the rejected value.
		if (pwd == null || pwd.equals("") || !validId(pwd))
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (pwd must contain 4-30 characters a-z A-Z 0-9 _ + : -):");	
		
		
		
		JsonObject jsonParam = new JsonObject();
		// Payload keys are "nickname", "email" and "password"; unregisterUser later identifies the
		// user by the same "nickname" key.
		jsonParam.addProperty("nickname", userId);
		jsonParam.addProperty("email", email);
		jsonParam.addProperty("password", pwd);

		String res = sendJsonPostRequest(REGISTER_USER, jsonParam.toString());
		if (res == null)
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to register user");
		
		// Always returns 0 when it returns; every failure is reported by an exception instead.
		return 0;
	}
	public int resetUserPassword(String userId, String pwd, String appId) throws GoFlowException {
		if (userId == null || userId.equals("") || !validId(userId))
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (userId must contain 4-30 characters a-z A-Z 0-9 _ + : -):" + userId);
		if (appId == null || appId.equals("") || !validId(appId))
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (appId must contain 4-30 characters a-z A-Z 0-9 _ + : -):" + appId);
		if (pwd == null || pwd.equals("") || !validId(pwd))
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (pwd must contain 4-30 characters a-z A-Z 0-9 _ + : -):");
		
		
		JsonObject jsonParam = new JsonObject();
		jsonParam.addProperty("userId", userId);
		jsonParam.addProperty("password", pwd);
		jsonParam.addProperty("appId", appId);
		
		// The payload uses the keys "userId", "password" and "appId", which differ in spelling
		// from the "userid" key used by the assign methods.
		String res = sendJsonPostRequest(RESET_USER_PASSWORD, jsonParam.toString());
		if (res == null)
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to register user");
		
		return 0;
	}
	public void unregisterUser(String userId) throws GoFlowException {
		if (userId == null || userId.equals("") || !validId(userId))
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (userId must contain 4-30 characters a-z A-Z 0-9 _ + : -):" + userId);
		
		
		JsonObject jsonParam = new JsonObject();
		jsonParam.addProperty("nickname", userId);
		String res = sendJsonPostRequest(UNREGISTER_USER, jsonParam.toString());
		if (res == null)
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to unregister user");
	}
	//assignAdmin
	public void assignAdmin(String userid, String op) throws GoFlowException {
		if (userid == null || userid.equals("") || !validId(userid))
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (userid must contain 4-30 characters a-z A-Z 0-9 _ + : -):" + userid);
		// op must equal "add" or "delete" exactly, including case, so values such as "Add" or
		// "remove" are rejected. The same rule applies in the three assign methods below.
		if (op == null || op.equals("") || !(op.equals("add") || op.equals("delete")))
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (op): must be add or delete");
		
		
		// Payload keys are "userid" and "op". assignOwner, assignDeveloper and assignUser build
		// the same object and differ only in the endpoint constant they post to.
		JsonObject jsonParam = new JsonObject();
		jsonParam.addProperty("userid", userid);
		jsonParam.addProperty("op", op);

		String res = sendJsonPostRequest(ASSIGN_ADMIN, jsonParam.toString());
		if (res == null)
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to assignAdmin");
	}
	/**
	 * Uses the same validation and payload as assignAdmin, posted to ASSIGN_OWNER.
	 */
	public void assignOwner(String userid, String op) throws GoFlowException {
		if (userid == null || userid.equals("") || !validId(userid))
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (userid must contain 4-30 characters a-z A-Z 0-9 _ + : -):" + userid);
		if (op == null || op.equals("") || !(op.equals("add") || op.equals("delete")))
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (op): must be add or delete");


		JsonObject jsonParam = new JsonObject();
		jsonParam.addProperty("userid", userid);
		jsonParam.addProperty("op", op);

		String res = sendJsonPostRequest(ASSIGN_OWNER, jsonParam.toString());
		if (res == null)
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to assignOwner");
	}
	public void assignDeveloper(String userid, String op) throws GoFlowException {
		if (userid == null || userid.equals("") || !validId(userid))
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (userid must contain 4-30 characters a-z A-Z 0-9 _ + : -):" + userid);
		if (op == null || op.equals("") || !(op.equals("add") || op.equals("delete")))
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (op): must be add or delete");


		JsonObject jsonParam = new JsonObject();
		jsonParam.addProperty("userid", userid);
		jsonParam.addProperty("op", op);

		String res = sendJsonPostRequest(ASSIGN_DEVELOPER, jsonParam.toString());
		if (res == null)
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to assignDeveloper");
	}
	public void assignUser(String userid, String op) throws GoFlowException {
		if (userid == null || userid.equals("") || !validId(userid))
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (userid must contain 4-30 characters a-z A-Z 0-9 _ + : -):" + userid);
		if (op == null || op.equals("") || !(op.equals("add") || op.equals("delete")))
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (op): must be add or delete");


		JsonObject jsonParam = new JsonObject();
		jsonParam.addProperty("userid", userid);
		jsonParam.addProperty("op", op);

		// A null response raises OTHER_ERROR; otherwise the call returns without reading the
		// response.
		String res = sendJsonPostRequest(ASSIGN_USER, jsonParam.toString());
		if (res == null)
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Unable to assignUser");
	}
}
