/*
 * Builds a map that describes the current request for audit use. It reads thread-bound state from
 * CommonUtil, IAMUtil and IAMProxy: server and thread identity, request id and type, the acting
 * user's zaid and zuid, the token type, and hashed token digests. When a current request exists it
 * also adds the client IP, user agent, URL and referer, followed by service and app-service ids.
 * Token digests pass through maskTokenDigest, which hashes them with the user's zuid.
 */
package com.zoho.arm.agent;

import com.adventnet.iam.AppService;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OAuthToken;
import com.adventnet.iam.Ticket;
import com.adventnet.iam.User;
import com.zoho.accounts.AccountsAuditConstants;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.audit.common.CommonUtil;
import com.zoho.resource.CodecUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class RequestInfo
{
	private static final Logger LOGGER = Logger.getLogger(RequestInfo.class.getName());
	
	/**
	 * Keys are put even when their value is null, for example TokenType when no token type is
	 * known.
	 */
	public static Map<String,Object> getRequestInfo()
	{
		Map<String,Object> info = new HashMap<>();
		info.put("ServerIp", CommonUtil.getLocalHostAddress());
		info.put("Grid", CommonUtil.getZACGridName());
		info.put("ThreadID",Thread.currentThread().getId());
		info.put("ThreadName",Thread.currentThread().getName());
		info.put("RequestID",CommonUtil.getRequestId());
		info.put("RequestType",CommonUtil.getRequestType());
		
		// When no actual user is present, Zaid and Zuid are left out and a null zuid is passed to
		// the hashing step.
		User ctUser = IAMUtil.getCurrentActualUser();
		String currentUserZaid = null;
		String currentUserZuid = null;
		if(ctUser != null)
		{
			currentUserZaid = ctUser.getZaid();
			currentUserZuid = ctUser.getZuid();
			info.put("Zaid", currentUserZaid);
			info.put("Zuid", currentUserZuid);
		}
		IAMUtil.TokenType tokenType = IAMUtil.getCurrentTokenType();
		String auditDigest = null;
		String actualDigest = null;
		if(tokenType != null)
		{
			switch(tokenType)
			{
			case TICKET:
			case SIGNIN_TOKEN:
				// A user who is not a Ticket, or no user, adds no digest or TicketType.
				if(ctUser instanceof Ticket)
				{
					Ticket currentValidatedTicket = (Ticket)ctUser;
					auditDigest = currentValidatedTicket.getAuditDigest();
					AccountsAuditConstants.TicketType ticketType = AccountsAuditConstants.TicketType.getTicketType(currentValidatedTicket.getTicket());
					info.put("TicketType",ticketType.getType());
				}
				break;
			// For OAuth and API key tokens, the audit digest comes from the token data's
			// REFRESH_TOKEN entry and the actual digest from the auth token itself.
			case OAUTHTOKEN:
			case ZAPIKEY:
				OAuthToken oAuthToken = AccountsUtil.getCurrentOAuthToken();
				if(oAuthToken != null)
				{
					auditDigest = (String) oAuthToken.getData().get("REFRESH_TOKEN");
					actualDigest = oAuthToken.getAuthToken();					
				}
				break;
			default:break;	
			}	
		}
		
		// Hashing failures are logged at INFO and do not stop the map from being built.
		try
	    {
			auditDigest = maskTokenDigest(currentUserZuid,auditDigest);
			actualDigest = maskTokenDigest(currentUserZuid,actualDigest);
	    }
	    catch(Throwable th)
	    {
	    	LOGGER.log(Level.INFO, "Exception at Hashing", th);
	    }
		
		// Without a current request, the IP, user agent, URL and referer keys are absent.
		HttpServletRequest req = IAMUtil.getCurrentRequest();
		if(req != null)
		{
			String userIpAddress = IAMProxy.getInstance().getRemoteIPAddr(req);
			String userAgent = IAMUtil.getUserAgent(req);
			// For scheduler tokens, the request attributes X_USER_IP and X_USER_UA, when valid,
			// replace the IP and user agent. X_USER_UT replaces the audit digest, and the actual
			// digest is taken from the current ticket.
			if(tokenType == IAMUtil.TokenType.SCHEDULER_TOKEN)
			{
				if(IAMUtil.isValid(req.getAttribute("X_USER_IP")))
				{
					userIpAddress = (String) req.getAttribute("X_USER_IP");
				}
				if(IAMUtil.isValid(req.getAttribute("X_USER_UA")))
				{
					userAgent = (String) req.getAttribute("X_USER_UA");
				}
				try
			    {
					if(IAMUtil.isValid(req.getAttribute("X_USER_UT")))
					{
						auditDigest = maskTokenDigest(currentUserZuid,(String) req.getAttribute("X_USER_UT"));
					}
					actualDigest = maskTokenDigest(currentUserZuid,IAMUtil.getCurrentTicket());
			    }
			    catch(Throwable th)
			    {
			    	LOGGER.log(Level.INFO, "Exception at Hashing", th);
			    }
			}
			// RemoteIpAddress is always taken from IAMUtil, while IpAddress may hold the scheduler
			// override.
			info.put("RemoteIpAddress", IAMUtil.getRemoteIPAddress(req));
			info.put("IpAddress", userIpAddress);
			info.put("UserAgent", userAgent);
			info.put("PageURL", req.getRequestURL().toString());
			info.put("Referer", req.getHeader("Referer"));
		}
		info.put("TokenType",tokenType != null ? tokenType.name() : null);
		info.put("TokenDigest", auditDigest);
		info.put("ActualTokenDigest", actualDigest);
		info.put("AppId",IAMProxy.getCurrentServiceId());
		
		boolean isClientPortal = IAMUtil.isValid(IAMUtil.getCurrentClientPortal());
		
		info.put("IsClientRequest", isClientPortal);
	
		AppService appService = IAMUtil.getCurrentAppService();
		if(appService != null)
		{
			info.put("AppServiceID", appService.getZid());
			info.put("SorgType",appService.getOrgType());
			// A parent zaaid of -1 means there is no parent, and the parent id is stored as a
			// String.
			if(appService.getParentZaaid() != -1)
			{
				info.put("ParentAppServiceID", String.valueOf(appService.getParentZaaid()));
				info.put("ParentSorgType", appService.getParentOrgType());
			}
		}
		return info;
	}
	
	/**
	 * Returns null for an invalid token. Otherwise it returns CodecUtil's truncated SHA-512 hash,
	 * called with the zuid, 32 and the token.
	 */
	public static String maskTokenDigest(String zuid,String token) throws Exception
	{
		if (!IAMUtil.isValid(token))
		{
			return null;
		}

		return CodecUtil.getTruncatedSHA512Hash(zuid, 32, new String[]
		{ token });
	}
}
