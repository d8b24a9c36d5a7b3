/*
 * Gets a WSO2 access token through the client credentials grant and caches it. token() posts the
 * configured client and secret as Basic auth to the configured token URL. It stores access_token
 * and an expiry time, and reuses the token until then. The method is synchronized, so concurrent
 * callers share one request and see both static fields consistent.
 */
package br.gov.go.detran.sad.util;

import br.gov.go.detran.core.exception.InfraException;
import br.gov.go.detran.sad.model.ClienteResponse;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Token de acesso do WSO2, pelo fluxo client credentials, guardado ate perto de expirar.
 */
public final class Wso2Util {

	private static String token;
	private static long validade;

	private Wso2Util() {
	}

	public static synchronized String token() {
		// Example: an expires_in of 3600 sets renewal 3540 s from now. An expires_in under 60
		// makes the next call fetch again.
		if (token == null || System.currentTimeMillis() >= validade) {
			String cliente = Util.configuracao("wso2.cliente") + ":" + Util.configuracao("wso2.segredo");
			Map<String, String> header = new HashMap<>();
			header.put("Authorization", "Basic " + Base64.encodeBase64String(cliente.getBytes(StandardCharsets.UTF_8)));
			header.put("Content-Type", "application/x-www-form-urlencoded");
			ClienteResponse resposta = ClientRest.post(Util.configuracao("wso2.token"),
					"grant_type=client_credentials".getBytes(StandardCharsets.UTF_8), header);
			try {
				JSONObject json = (JSONObject) new JSONParser().parse(resposta.getContent());
				token = (String) json.get("access_token");
				// Renova um minuto antes de expirar.
				validade = System.currentTimeMillis() + (((Number) json.get("expires_in")).longValue() - 60) * 1000;
			} catch (ParseException e) {
				throw new InfraException(e);
			}
		}
		return token;
	}
}
