/*
 * Sends audit records and updates to a messaging endpoint as form-encoded HTTP POST bodies, and
 * runs select queries against a separate query server. For sends and updates, the audit type picks
 * the connection config that supplies host and timeout. The record must be an ARMJson, which
 * carries the metric object stamped with a request time and the headers sent with the request.
 * getResponse signs the headers, posts, and reports success only when the reply's status equals
 * SUCCESS; a false result goes to the messenger's exception handler with AG112 rather than being
 * thrown. Queries build either a scroll-token map or a serialized-query map, URL-encode it, post
 * it, and turn the validated reply into a QueryResponse bound to the original query.
 */
package com.zoho.arm.agent;

import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.accounts.audit.common.ARMAgent;
import com.zoho.accounts.audit.common.ARMException;
import com.zoho.accounts.audit.common.ARMMsgMetric;
import com.zoho.accounts.audit.common.CommonUtil;
import com.zoho.accounts.audit.common.RESTUtil;
import com.zoho.accounts.fw.storage.query.Criteria;
import com.zoho.accounts.fw.storage.query.SelectQuery;
import com.zoho.accounts.fw.storage.response.QueryResponse;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class ARMAgentApiPublish implements ARMAgentMessenger {
	private static final Logger LOGGER = Logger.getLogger(ARMAgentApiPublish.class.getName());

	/**
	 * Shared source of the service name, internal API config, Kafka keys and exception handler for
	 * every operation here.
	 */
	private final ARMMessenger messenger;


	ARMAgentApiPublish(ARMMessenger messenger) {
		this.messenger = messenger;
	}
	
	@Override
	public void sendMessage(String auditType, JSONObject auditedData) throws ARMException {
		// Defaults the space to the messenger's own service name.
		sendMessage(messenger.getServiceName(), auditType, auditedData);
	}

	@Override
	public void sendMessage(String space, String auditType, JSONObject auditedData) throws ARMException {
		// Connection settings are resolved per audit type, so different audit types may be posted
		// to different hosts.
		MessengerConnectionConfig connection = messenger.getInternalAPI().getConfig().getMessengerConfigForAuditType(auditType);
		String url = connection.getHost() + ARMAgent.InternalAPI.API_MESSAGINGSYSTEM.getUrl();
		// The cast means a plain JSONObject fails here with ClassCastException, before any network
		// call.
		ARMJson dataWrapper = (ARMJson) auditedData;
		ARMMsgMetric statsTimeObj = dataWrapper.getStatsTime();
		// Stamped before getStatsTimeJsonStr is read below, so the serialized stats are taken
		// after this time is set.
		statsTimeObj.setApiReqTime(System.currentTimeMillis());
		StringBuilder postPayLoad = formPOSTMessagePayLoad(space, auditType, auditedData, statsTimeObj.getStatsTimeJsonStr());
		boolean isSucess = getResponse(url, postPayLoad, connection.getTimeOut(), dataWrapper.getHeader());
		// Only a non-SUCCESS status reaches the handler; exceptions thrown inside getResponse
		// propagate to the caller instead.
		if (!isSucess) {
			messenger.getARMAgentExceptionHandler().handleException(space, auditType, auditedData.toString(), AgentErrorCode.AG112);
		}
	}

	
	@Override
	public void update(String auditType, Criteria criteria, JSONObject updateData) throws ARMException {
		MessengerConnectionConfig connection = messenger.getInternalAPI().getConfig().getMessengerConfigForAuditType(auditType);
		String url = connection.getHost() + ARMAgent.InternalAPI.API_MESSAGINGSYSTEM.getUrl();
		ARMJson dataWrapper = (ARMJson) updateData;
		ARMMsgMetric statsTimeObj = dataWrapper.getStatsTime();
		statsTimeObj.setApiReqTime(System.currentTimeMillis());
		// Criteria travel as a JSON string holding a received time plus the criteria's own JSON
		// form.
		JSONObject criteriaJSON = new JSONObject();
		criteriaJSON.put(ARMAgent.APIRequestKey.RECEIVED_TIME.getName(), System.currentTimeMillis());
		criteriaJSON.put(ARMAgent.APIRequestKey.CRITERIA.getName(), criteria.toJSON());
		// Unlike sendMessage, the service written into the payload is always the messenger's own
		// name.
		StringBuilder postPayLoad = formPUTMessagePayLoad(auditType, criteriaJSON.toString(), updateData, statsTimeObj.getStatsTimeJsonStr());
		boolean isSucess = getResponse(url, postPayLoad, connection.getTimeOut(), dataWrapper.getHeader());
		if (!isSucess) {
			messenger.getARMAgentExceptionHandler().handleException(auditType, criteria, updateData.toString(), AgentErrorCode.AG112);
		}
	}
	
	
	
	@Override
	public QueryResponse executeQuery(SelectQuery query) throws ARMException {

		// Queries use a query-server host from config, not the per-audit-type messaging host.
		String url = messenger.getInternalAPI().getConfig().getQueryServerHost() + ARMAgent.InternalAPI.SEARCH_QUERY_API.getUrl();
		Map<String, Object> payLoad = getAsApiPayload(query);
		return executeQueryInServer(url, query, payLoad);
	}

	
	
	
	
	/**
	 * Builds key=value pairs joined by & in the order service, Kafka key, operation POST, audit
	 * type, audit data, stats time. Only the audit data is URL-encoded; space, audit type, Kafka
	 * key and stats string are appended as they are. Any Throwable raised while building becomes
	 * ARMException AG201.
	 */
	private StringBuilder formPOSTMessagePayLoad(String space, String auditType, JSONObject postMessage, String statsTimeJsonStr) throws ARMException {
		try {
			StringBuilder payloadBuilder = new StringBuilder();
			payloadBuilder.append(ARMAgent.APIRequestKey.SERVICE.getName()).append("=").append(space).append("&").append(ARMAgent.APIRequestKey.KAFKA_KEY.getName()).append("=")
			.append(messenger.getInternalAPI().getKafkaKey(space, auditType)).append("&").append(ARMAgent.APIRequestKey.OPERATION.getName())
			.append("=").append(CommonUtil.Operation.POST).append("&").append(ARMAgent.APIRequestKey.AUDIT_TYPE.getName()).append("=").append(auditType).
			append("&").append(ARMAgent.APIRequestKey.AUDIT_DATA.getName()).append("=").append(IAMEncoder.encodeURL(postMessage.toString()))
			.append("&").append(ARMAgent.APIRequestKey.STATS_TIME.getName()).append("=").append(statsTimeJsonStr);
			return payloadBuilder;
		} catch (Throwable e) {
			throw new ARMException(AgentErrorCode.AG201, e);
		}
	}
	
	/**
	 * Same layout as the POST payload with operation PUT and an extra URL-encoded criteria pair
	 * between audit type and audit data.
	 */
	private StringBuilder formPUTMessagePayLoad(String auditType, String criteria, JSONObject updateData , String statsTimeJsonStr) throws ARMException {
		try {
			StringBuilder payloadBuilder = new StringBuilder();
			payloadBuilder.append(ARMAgent.APIRequestKey.SERVICE.getName()).append("=").append(messenger.getServiceName()).append("&").append(ARMAgent.APIRequestKey.KAFKA_KEY.getName()).append("=")
			.append(messenger.getInternalAPI().getKafkaKey(messenger.getServiceName(), auditType)).append("&").append(ARMAgent.APIRequestKey.OPERATION.getName())
			.append("=").append(CommonUtil.Operation.PUT).append("&").append(ARMAgent.APIRequestKey.AUDIT_TYPE.getName()).append("=").append(auditType).
			append("&").append(ARMAgent.APIRequestKey.CRITERIA.getName()).append("=").append(IAMEncoder.encodeURL(criteria))
			.append("&").append(ARMAgent.APIRequestKey.AUDIT_DATA.getName()).append("=").append(IAMEncoder.encodeURL(updateData.toString()))
			.append("&").append(ARMAgent.APIRequestKey.STATS_TIME.getName()).append("=").append(statsTimeJsonStr);
			return payloadBuilder;
		} catch (Throwable e) {
			throw new ARMException(AgentErrorCode.AG201, e);
		}
	}

	/**
	 * JSON parse failures and NullPointerException map to AG102; every other exception, including
	 * transport failures, maps to AG108.
	 */
	private boolean getResponse(String url, StringBuilder payload, int timeOut, Map<String, String> header) throws ARMException {
		try {
			// The signed header map replaces the caller's map for this request.
			header = CommonUtil.getISCSignatureHeader(header);
			// The connect and read timeouts both take the configured timeout, and 3 is passed to
			// the retrying HTTP helper.
			String resp = RESTUtil.httpConnectWithRetryWithException(CommonUtil.Operation.POST, url, timeOut, timeOut, payload.toString(), header, 3);
			JSONObject response = new JSONObject(resp);
			// A reply without a status key throws JSONException and so becomes AG102, while a
			// present but different status is logged and returns false.
			if (response.getString(ARMAgent.Response.STATUS.toString()).equals(ARMAgent.Message.SUCCESS.toString())) {
				return true;
			}
			LOGGER.log(Level.INFO, "Error while getting response from ARM, Reason-{0}", new Object[] {resp });
			return false;
		} catch (JSONException ex) {
			throw new ARMException(AgentErrorCode.AG102, ex);
		} catch (NullPointerException ex) {
			throw new ARMException(AgentErrorCode.AG102, ex);
		} catch (Exception ex) {
			throw new ARMException(AgentErrorCode.AG108, ex);
		}

	}

	/**
	 * A scroll token takes priority: when present, only the token and action=token are sent and
	 * the query body is not serialized.
	 */
	private static Map<String, Object> getAsApiPayload(SelectQuery query) throws ARMException {
		Map<String, Object>  payLoad = new HashMap<>();
		if(query.hasScroll()) {
			payLoad.put(ARMAgent.AgentQueryApiParams.TOKEN.getName(), query.getScroll());
			payLoad.put("action", "token");
			return payLoad;
		}
		
		String serQuery = query.toString(true, 0);
		payLoad.put(ARMAgent.AgentQueryApiParams.QUERY.getName(), serQuery);
		return payLoad;
	}

	private QueryResponse executeQueryInServer(String url, SelectQuery query, Map<String, Object> payLoad) throws ARMException
	{
		try
		{
			StringBuilder payloadBuilder = new StringBuilder();
			// Values are stringified and UTF-8 URL-encoded while keys are not, and a trailing & is
			// left after the last pair; a scroll request yields something like action=token& plus
			// the token pair, in HashMap order.
			for(String key : payLoad.keySet())
			{
				String val = String.valueOf(payLoad.get(key));
				val = URLEncoder.encode(val, StandardCharsets.UTF_8.name());
				payloadBuilder.append(key).append("=").append(val).append("&");
			}

			Map<String, String> headers = ARMAgentUtil.getHeaderForRestAPI(messenger);
			CommonUtil.getISCSignatureHeader(headers);
			int timeOut = messenger.getInternalAPI().getConfig().queryAPITimeout();
			String resp = RESTUtil.httpConnectWithException(CommonUtil.Operation.POST, url, payloadBuilder.toString() , headers,
					timeOut, timeOut, null);
			// QE101 is passed in as the error code to use if the reply fails validation.
			JSONObject dataObj = ARMAgentUtil.validateURLRouterResponseFromServer(resp, AgentErrorCode.QE101);
			Map<String, Object> serDataMap = dataObj.toMap();
			QueryResponse qResponse = QueryResponse.deSerializeData(serDataMap, true, null);
			qResponse.setQuery(query);
			return qResponse;
		}catch(Exception e) {
			LOGGER.log(Level.INFO, "Exception while Querying" , e);
			// ARMException is rethrown unchanged so its own code survives; anything else is logged
			// and wrapped as QE101.
			if(e instanceof ARMException) {
				throw (ARMException) e;
			}
			throw new ARMException(AgentErrorCode.QE101, e);
		}
	}
}
