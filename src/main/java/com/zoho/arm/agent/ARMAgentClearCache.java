/*
 * Servlet that spreads a cache clear across servers. A POST to the CLEARCACHE URL posts a signed
 * request to the INTERCLEARCACHE URL on port 8080 of each server IP in the mapping, and returns a
 * per-IP status JSON object, URL-encoded, as the body. A POST to the INTERCLEARCACHE URL clears
 * ARMMessenger's cache locally and returns a URL-encoded SUCCESS status; any other URI gets an
 * empty response.
 */
package com.zoho.arm.agent;

import com.adventnet.iam.security.SecurityUtil;
import com.zoho.accounts.audit.common.ARMAgent;
import com.zoho.accounts.audit.common.CommonUtil;
import com.zoho.accounts.audit.common.RESTUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ARMAgentClearCache extends HttpServlet {
  
  private static final long serialVersionUID = 1L;
  private static final Logger LOGGER = Logger.getLogger(ARMAgentClearCache.class.getName());

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		PrintWriter responseOutWriter = null;
		try {
			responseOutWriter = response.getWriter();
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception in Getting PrintWriter Object :: ", new Object[] { e });
			return;
		}
		JSONObject returnObj = new JSONObject();
		String requestURI = request.getRequestURI();
		if (requestURI.equalsIgnoreCase(ARMAgent.InternalAPI.CLEARCACHE.getUrl())) {
			// Only the keys, the server IPs, are used; the grid-name values are ignored.
			Map<String, String> map = ARMAgentUtil.optServerIpvsGridName();
			for (Map.Entry<String, String> entry : map.entrySet()) {
				String ip = entry.getKey();
				String actionUrl = ARMAgent.InternalAPI.INTERCLEARCACHE.getUrl();
				try {
					String url = "http://" + ip + ":8080";
					String param = "iscsignature=" + SecurityUtil.sign();
					// Each server gets its own try block, so one failing server records an error
					// entry and the loop goes on to the rest.
					String respCheck = RESTUtil.httpConnectWithRetryWithException(CommonUtil.Operation.POST, url + actionUrl, 1000, -1, param, null, 3);
					if (respCheck == null) {
						returnObj.put(ip, ARMAgent.Message.FAILED);
						continue;
					}
					// The reply is URL-decoded first because the INTERCLEARCACHE branch
					// URL-encodes its JSON body.
					String resp = URLDecoder.decode(respCheck, "UTF-8");
					try {
						JSONObject json = new JSONObject(resp);
						returnObj.put(ip, json.optString(ARMAgent.Response.STATUS.toString()));
					} catch (Exception e) {
						LOGGER.log(Level.INFO, "Exception while parsing JSON . Value - {0}", new Object[] { resp });
						returnObj.put(ip, ARMAgent.Message.JSON_EXCEPTION);
					}
				} catch (Exception e) {
					returnObj.put(ip, ARMAgent.Message.INTERNALCLEARCACHE_EXCEPTION.toString());
					LOGGER.log(Level.SEVERE, "Exception in getting response from internalclearcache", e);
				}
			}
			responseOutWriter.write(URLEncoder.encode(returnObj.toString(), "UTF-8"));
			return;
		} else if (requestURI.equalsIgnoreCase(ARMAgent.InternalAPI.INTERCLEARCACHE.getUrl())) {
			ARMMessenger.clearCache();
			returnObj.put(ARMAgent.Response.STATUS.toString(), ARMAgent.Message.SUCCESS.toString());
			responseOutWriter.write(URLEncoder.encode(returnObj.toString(), "UTF-8"));
			return;
		}
	}
}
