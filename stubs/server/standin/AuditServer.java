/*
 * Stand-in for the audit server: HTTPS on localhost (key in stubs/server.p12). Per registered
 * service it serves the agent's config, keeps the audit records the agent posts (and applies its
 * updates to them), and answers queries over those records with scroll tokens and counts.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zoho.accounts.audit.common.ARMAgent;
import com.zoho.accounts.audit.common.ARMAgent.APIRequestKey;
import com.zoho.accounts.fw.storage.query.Criteria;
import com.zoho.accounts.fw.storage.query.QueryFunction;
import com.zoho.accounts.fw.storage.query.SelectQuery;
import com.zoho.accounts.fw.storage.query.Table;
import com.zoho.accounts.fw.storage.response.QueryResponse;
import com.zoho.arm.agent.AgentDynamicConfig;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class AuditServer {

	static final String KEY_STORE = "stubs/server.p12";
	private static final char[] KEY_STORE_PASSWORD = "changeit".toCharArray();
	private static final long SCROLL_LIFETIME_MS = 60_000;

	private record Scroll(List<Map<String, Object>> rest, int size) {
	}

	private final HttpsServer server;
	private final PrintStream log;
	private final Map<String, JSONObject> configs = new ConcurrentHashMap<>();
	private final Map<String, List<String>> auditTypes = new ConcurrentHashMap<>();
	private final Map<String, List<JSONObject>> records = new ConcurrentHashMap<>();
	private final Map<String, Scroll> scrolls = new ConcurrentHashMap<>();

	/**
	 * Listens on the port (0 for a free one) of localhost; prints each record it receives to log
	 * when log is not null.
	 */
	public AuditServer(int port, PrintStream log) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEY_STORE)) {
			keyStore.load(in, KEY_STORE_PASSWORD);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, KEY_STORE_PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		this.log = log;
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext(ARMAgent.InternalAPI.AGENT_CONFIG_API.getUrl(), handler(this::config));
		server.createContext(ARMAgent.InternalAPI.API_MESSAGINGSYSTEM.getUrl(), handler(this::message));
		server.createContext(ARMAgent.InternalAPI.SEARCH_QUERY_API.getUrl(), handler(this::query));
		server.start();
	}

	public String getUrl() {
		return "https://localhost:" + server.getAddress().getPort();
	}

	/**
	 * Builds the service's config and serves it from now on, in place of any earlier one. The
	 * service's own audit types are the ones its records may have.
	 */
	public void register(AgentDynamicConfig.AgentDynamicConfigBuilder builder) {
		Map<String, List<String>> serviceAuditTypes = builder.getAllAuditType();
		JSONObject config = new JSONObject(builder.build().serialize(true));
		String service = config.getString("serviceName");
		auditTypes.put(service, serviceAuditTypes.get(service));
		configs.put(service, config);
	}

	/**
	 * The records kept for the service's audit type, as they come: each with its space, kafkaKey,
	 * stats and data.
	 */
	public List<JSONObject> getRecords(String service, String auditType) {
		return records.computeIfAbsent(service + "/" + auditType, key -> new CopyOnWriteArrayList<>());
	}

	private interface Endpoint {
		JSONObject answer(HttpExchange exchange, Map<String, String> form) throws Exception;
	}

	private static HttpHandler handler(Endpoint endpoint) {
		return exchange -> {
			JSONObject reply;
			try (InputStream in = exchange.getRequestBody()) {
				reply = endpoint.answer(exchange, readForm(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
			} catch (Exception e) {
				reply = failure("AG101", e.toString());
			}
			byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		};
	}

	private static Map<String, String> readForm(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			String[] nameValue = pair.split("=", 2);
			if (nameValue.length == 2) {
				form.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static JSONObject success(Object response) {
		return new JSONObject().put(ARMAgent.Response.STATUS.toString(), ARMAgent.Message.SUCCESS.toString())
				.put(ARMAgent.Response.RESPONSE.toString(), response);
	}

	private static JSONObject failure(String code, String description) {
		return new JSONObject().put(ARMAgent.Response.STATUS.toString(), ARMAgent.Message.FAILED.toString())
				.put(ARMAgent.Message.ERROR.toString(), new JSONObject().put(ARMAgent.Message.CODE.toString(), code)
						.put(ARMAgent.Message.DESCRIPTION.toString(), description));
	}

	private JSONObject config(HttpExchange exchange, Map<String, String> form) {
		JSONObject config = configs.get(form.get("service"));
		return config != null ? success(config) : failure("AG111", "Unknown service: " + form.get("service"));
	}

	/**
	 * A POST keeps the record under the agent's service and the audit type; a PUT sets the update's
	 * fields on each kept record that matches its criteria.
	 */
	private JSONObject message(HttpExchange exchange, Map<String, String> form) {
		String service = exchange.getRequestHeaders().getFirst(ARMAgent.KafkaKeys.AGENT_SERVICE.getName());
		String auditType = form.get(APIRequestKey.AUDIT_TYPE.getName());
		List<String> known = service != null ? auditTypes.get(service) : null;
		if (known == null || !known.contains(auditType)) {
			return failure("AG111", "Unknown service or audit type: " + service + "/" + auditType);
		}
		JSONObject data = new JSONObject(form.get(APIRequestKey.AUDIT_DATA.getName()));
		List<JSONObject> kept = getRecords(service, auditType);
		if ("PUT".equals(form.get(APIRequestKey.OPERATION.getName()))) {
			JSONObject update = new JSONObject(form.get(APIRequestKey.CRITERIA.getName()));
			Criteria criteria = Criteria.loadFromJSON(update.getJSONObject(APIRequestKey.CRITERIA.getName()).toString());
			for (JSONObject record : kept) {
				JSONObject recordData = record.getJSONObject("data");
				if (matches(criteria, recordData.toMap())) {
					data.keySet().forEach(field -> recordData.put(field, data.get(field)));
					print("UPDATED " + service + "/" + auditType + " " + record);
				}
			}
		} else {
			JSONObject record = new JSONObject().put("space", form.get(APIRequestKey.SERVICE.getName()))
					.put("kafkaKey", form.get(APIRequestKey.KAFKA_KEY.getName()))
					.put("stats", new JSONObject(form.get(APIRequestKey.STATS_TIME.getName()))).put("data", data);
			kept.add(record);
			print("RECEIVED " + service + "/" + auditType + " " + record);
		}
		return success(new JSONObject());
	}

	private void print(String line) {
		if (log != null) {
			log.println(line);
		}
	}

	/**
	 * The records of the query's table and space that match its criteria, at most size of them
	 * with a scroll token while more remain, and the counts of each function.
	 */
	private JSONObject query(HttpExchange exchange, Map<String, String> form) {
		String token = form.get(ARMAgent.AgentQueryApiParams.TOKEN.getName());
		if (token != null) {
			Scroll scroll = scrolls.remove(token.split("\\.")[0]);
			return scroll != null ? page(scroll.rest(), scroll.size(), new HashMap<>()) : failure("QE101", "Unknown scroll token");
		}
		SelectQuery query = SelectQuery.loadFromJSON(form.get(ARMAgent.AgentQueryApiParams.QUERY.getName()));
		Table table = query.getTable().get(0);
		List<Map<String, Object>> matched = new ArrayList<>();
		for (JSONObject record : getRecords(table.getServiceName(), table.getTableName())) {
			Map<String, Object> data = record.getJSONObject("data").toMap();
			if (record.getString("space").equals(table.getSpace()) && (!query.hasCriteria() || matches(query.getCriteria(), data))) {
				matched.add(data);
			}
		}
		Map<String, Map<String, Long>> counts = new HashMap<>();
		for (QueryFunction function : query.getFunction()) {
			Map<String, Long> perValue = new HashMap<>();
			matched.stream().map(data -> valueAt(data, function.getField())).filter(value -> value != null)
					.forEach(value -> perValue.merge(String.valueOf(value), 1L, Long::sum));
			Map<String, Long> top = new LinkedHashMap<>();
			perValue.entrySet().stream().sorted(Map.Entry.<String, Long>comparingByValue().reversed()).limit(function.getSize())
					.forEach(entry -> top.put(entry.getKey(), entry.getValue()));
			counts.put(function.getField(), top);
		}
		return page(matched, query.getSize(), counts);
	}

	private JSONObject page(List<Map<String, Object>> matched, int size, Map<String, Map<String, Long>> counts) {
		String token = null;
		if (size > 0 && matched.size() > size) {
			String id = UUID.randomUUID().toString();
			scrolls.put(id, new Scroll(new ArrayList<>(matched.subList(size, matched.size())), size));
			token = id + "." + (System.currentTimeMillis() + SCROLL_LIFETIME_MS);
		}
		List<Map<String, Object>> first = new ArrayList<>(matched.subList(0, Math.min(size, matched.size())));
		return success(new JSONObject(new QueryResponse(first, token, counts).serialize(true)));
	}

	/**
	 * A criteria's own condition (none when empty) and its AND sub-criteria all hold, or any of its
	 * OR sub-criteria holds.
	 */
	static boolean matches(Criteria criteria, Map<String, Object> data) {
		boolean holds = criteria.isEmptyCriteria() || compare(criteria, valueAt(data, criteria.getField()));
		for (Criteria and : criteria.getAND()) {
			holds = holds && matches(and, data);
		}
		return holds || criteria.getOR().stream().anyMatch(or -> matches(or, data));
	}

	private static boolean compare(Criteria criteria, Object value) {
		Object[] values = criteria.getValue();
		return switch (criteria.getComparator()) {
		case EQUALS -> same(value, values[0]);
		case IN -> Arrays.stream(values).anyMatch(each -> same(value, each));
		case NOT_IN -> Arrays.stream(values).noneMatch(each -> same(value, each));
		case BETWEEN -> value instanceof Number && number(value).compareTo(number(values[0])) >= 0
				&& number(value).compareTo(number(values[1])) <= 0;
		};
	}

	private static boolean same(Object value, Object expected) {
		if (value instanceof Number && expected instanceof Number) {
			return number(value).compareTo(number(expected)) == 0;
		}
		return value != null && expected != null && value.toString().equals(expected.toString());
	}

	private static BigDecimal number(Object value) {
		return new BigDecimal(value.toString());
	}

	/**
	 * The value at a dotted path such as "a.b", or null.
	 */
	private static Object valueAt(Map<String, Object> data, String path) {
		Object value = data;
		for (String part : path.split("\\.")) {
			value = value instanceof Map ? ((Map<?, ?>) value).get(part) : null;
		}
		return value;
	}
}
